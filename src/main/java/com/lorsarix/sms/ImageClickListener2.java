package com.lorsarix.sms;

import android.view.View;

/**
 * Passes the image path and the scaled height and width stored by loadImageFile to the zoom
 * callback.
 */
final class ImageClickListener2 implements View.OnClickListener {
	final PlayerViewHolder h;
	final SmsMessageAdapter adapter;

	ImageClickListener2(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder h) {
		this.adapter = smsMessageAdapter;
		this.h = h;
	}

	@Override
	public final void onClick(View v) {
		this.adapter.imageZoomLauncher.onLocationSelected(v, this.h.messageText, this.h.latitude, this.h.longitude);
	}
}
