/*
 * One listener is built per row holder. The holder's imagePath, imageHeight and imageWidth are
 * read when the click happens, not when the listener is built, so later updates to the holder are
 * passed on.
 */
package com.lorsarix.sms;

import android.view.View;

/**
 * Passes the image path and the scaled height and width stored by loadImageFile to the zoom
 * callback.
 */
final class MessageImageClickListener implements View.OnClickListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	MessageImageClickListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		this.adapter.imageZoomLauncher.onImageClick(v, this.holder.imagePath, this.holder.imageHeight, this.holder.imageWidth);
	}
}
