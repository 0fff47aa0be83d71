/*
 * Reads photoPath from the owner's fragment at click time and passes it, with the clicked view and
 * true, to the fragment's static openImageViewer.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Opens the previewed photo full screen, with -1 for both sizes since none is known.
 */
final class PreviewImageClickListener implements View.OnClickListener {
	final ImageLoadCallback owner;

	PreviewImageClickListener(ImageLoadCallback owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
		SMSConversationFragment.openImageViewer(this.owner.fragment, view, this.owner.fragment.photoPath, -1.0D, -1.0D, true);
	}
}
