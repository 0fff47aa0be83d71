/*
 * Deletes a confirmed conversation with a background task and resets an open conversation pane.
 */
package com.lorsarix.sms;

import android.content.DialogInterface;
import android.view.View;

import com.lorsarix.R;

final class DeleteYesListener implements DialogInterface.OnClickListener {
	final DeleteConfirmListener parent;

	DeleteYesListener(DeleteConfirmListener parent) {
		this.parent = parent;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The built text is never used.
		StringBuilder logText = new StringBuilder();
		logText.append("On item long click - ");
		logText.append(this.parent.number);
		(new DeleteSmsTask(this.parent.fragment.getActivity(), this.parent.fragment)).execute(new String[]{this.parent.number, "false"});
		View conversationPane = this.parent.fragment.getActivity().findViewById(R.id.slidingFragmentContainer);
		// If the side pane is showing, it is cleared with a null contact and reloaded, even when
		// it was showing a different conversation.
		if (conversationPane != null && conversationPane.getVisibility() == View.VISIBLE) {
			SMSConversationFragment conversationFragment = (SMSConversationFragment) this.parent.fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.slidingFragmentContainer);
			if (conversationFragment != null) {
				conversationFragment.showContact(null);
				conversationFragment.loadConversation();
			}
		}

	}
}
