/*
 * Broadcast receiver for the call screen that passes media button presses to the activity's
 * handleMediaButton; broadcasts with any other action are ignored.
 */
package com.lorsarix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsarix.R;

final class MediaButtonReceiver extends BroadcastReceiver {

    final CallScreenActivity activity;

    MediaButtonReceiver(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        activity.getString(R.string.log_tag);
        new StringBuilder("Media Button Receiver ").append(intent);
        // ACTION_MEDIA_BUTTON is the platform action carried by headset and media key broadcasts.
        if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            activity.getString(R.string.log_tag);
            new StringBuilder("Media Button Pressed ").append(intent.getExtras());
            activity.handleMediaButton();
        }
    }
}
