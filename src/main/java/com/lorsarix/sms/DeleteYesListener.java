package com.lorsarix.sms;

import android.content.DialogInterface;
import android.view.View;

import com.app.res.values.ViewIds;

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
		(new DeleteSmsTask(this.parent.fragment.k(), this.parent.fragment)).execute(new String[]{this.parent.number, "false"});
		View conversationPane = this.parent.fragment.k().findViewById(ViewIds.conversationFragment);
		// The pane is touched only when it exists and is visible.
		if (conversationPane != null && conversationPane.getVisibility() == View.VISIBLE) {
			SMSConversationFragment conversationFragment = (SMSConversationFragment) this.parent.fragment.k().c().a(ViewIds.conversationFragment);
			if (conversationFragment != null) {
				conversationFragment.setSelectedNumber((String) null);
				conversationFragment.refreshMessages();
			}
		}

	}
}
