package com.lorsarix.sms;

import android.view.View;

/**
 * Opens message options for the fragment's pending id, with -1 for both coordinates.
 */
final class ImageClickListener implements View.OnClickListener {
	final ImageLoadCallback owner;

	ImageClickListener(ImageLoadCallback owner) {
		this.owner = owner;
	}

	public final void onClick(View view) {
		SMSConversationFragment.openImageViewer(this.owner.fragment, view, this.owner.fragment.photoPath, -1.0D, -1.0D, true);
	}
}
