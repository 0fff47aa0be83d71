/*
 * Handles a tap on a sent row's message bubble by opening an action sheet with one item, "Copy";
 * choosing it goes to AdapterCopyTextClickListener with this adapter and row holder.
 */
package com.lorsarix.sms;

import android.app.AlertDialog;
import android.view.View;

final class CopyMenuClickListener implements View.OnClickListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	CopyMenuClickListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		AlertDialog.Builder actionSheet = new AlertDialog.Builder(this.adapter.context);
		actionSheet.setItems(new String[] { "Copy" }, new AdapterCopyTextClickListener(this.adapter, this.holder));
		actionSheet.show();
	}
}
