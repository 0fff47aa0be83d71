package com.lorsarix.sms;

import android.graphics.Bitmap;

/**
 * Applies a loaded avatar for received rows. A null bitmap clears the avatar and turns off
 * receive-side avatar loading.
 */
final class ReceiveImageCallback implements BitmapCallback {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	ReceiveImageCallback(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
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
					this.adapter.setReceiveBitmap(bitmap);
				}
			} catch (Throwable e) {
				// ignore
			}
		} else {
			if (holder.avatarView != null) {
				try {
					this.holder.avatarView.setImageBitmap(null);
				} catch (Throwable e) {
					// ignore
				}
			}
			this.adapter.setReceiveImageEnabled(false);
		}
	}
}
