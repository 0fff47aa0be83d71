package com.lorsarix.sms;

import android.graphics.Bitmap;

/**
 * Applies a loaded sender avatar, and caches it on the adapter only when the row has no avatar
 * view. A null bitmap turns off send-side avatar loading.
 */
final class SendImageCallback implements BitmapCallback {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	SendImageCallback(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		if (null != bitmap) {
			try {
				if (this.holder.avatarView != null) {
					this.holder.avatarView.setImageBitmap(bitmap);
				} else {
					this.adapter.setSendBitmap(bitmap);
				}
			} catch (Throwable e) {
				// ignore errors
			}
		} else {
			this.adapter.setSendImageEnabled(false);
		}
	}
}
