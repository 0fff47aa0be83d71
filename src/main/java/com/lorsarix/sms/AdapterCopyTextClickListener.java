/*
 * A dialog click handler for a message row's copy action. It reads the text shown in the holder's
 * titleView and puts it on the system clipboard, choosing the clipboard API by SDK level. Any
 * failure, such as a missing view or service, is swallowed, so the click never throws.
 */
package com.lorsarix.sms;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.lorsarix.utilities.DeviceUtils;

/**
 * Copies the row's text to the clipboard. The menu has only one item, so index is ignored.
 */
final class AdapterCopyTextClickListener implements DialogInterface.OnClickListener {
	final PlayerViewHolder holder;
	final SmsMessageAdapter adapter;

	AdapterCopyTextClickListener(SmsMessageAdapter smsMessageAdapter, PlayerViewHolder holder) {
		this.adapter = smsMessageAdapter;
		this.holder = holder;
	}

	/**
	 * The lint warning is suppressed because the ClipData calls are guarded at runtime by the SDK
	 * check below.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void onClick(DialogInterface dialog, int index) {
		try {
			String text = this.holder.titleView.getText().toString();
			// ClipData and content.ClipboardManager exist from API 11. Older devices use
			// text.ClipboardManager.
			if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
				ClipboardManager clipboard = (ClipboardManager) this.adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
				// "simple text" is only the clip's label; the copied content is the text argument.
				ClipData clip = ClipData.newPlainText("simple text", text);
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) this.adapter.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
			// The copied text is logged at error level.
			Log.e("GrooVe IP", "Copied - " + text);
		} catch (Throwable e) {
			// trap errors, ignore, we just cant copy
		}
	}
}
