/*
 * Forwards a tap on a row's resend button to the adapter's ResendCallback with that row's holder,
 * which decides what to resend.
 */
package com.lorsarix.sms;

import android.view.View;

final class ResendClickListener implements View.OnClickListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	ResendClickListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		this.adapter.resendHandler.onResend(this.holder);
	}
}
