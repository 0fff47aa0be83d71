/*
 * Dialog button handler that requests WRITE_EXTERNAL_STORAGE with request code 2003. The result
 * goes to the activity's permission callback, not to this listener.
 */
package com.lorsarix.sms;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class WriteStoragePermissionListener implements DialogInterface.OnClickListener {
	final SMSConversationFragment fragment;

	WriteStoragePermissionListener(SMSConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(this.fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2003);
	}
}
