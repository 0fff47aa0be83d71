/*
 * Dialog handler that copies a message row's title text to the clipboard. From Honeycomb on it
 * sets a plain-text ClipData; on older releases it uses the android.text ClipboardManager. Any
 * exception is dropped, so a failed copy does not end the dialog with a crash.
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

final class CopyTextClickListener implements DialogInterface.OnClickListener {
	final SMSConversationFragment fragment;
	final PlayerViewHolder holder;

	CopyTextClickListener(SMSConversationFragment fragment, PlayerViewHolder holder) {
		this.fragment = fragment;
		this.holder = holder;
	}

	/**
	 * NewApi lint is suppressed because the SDK check guards the newer clipboard classes.
	 */
	@SuppressLint(value = "NewApi")
	public final void onClick(DialogInterface dialog, int which) {
		try {
			String text = this.holder.titleView.getText().toString();
			if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
				((ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("simple text", text));
			} else {
				((android.text.ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
			}

			Log.e("SMSConversationFragment", "Copied - " + text);
		} catch (Throwable ignored) {
			;
		}

	}
}
