// Stand-in for Amazon Device Messaging (ADM) ADMMessageReceiver: ignores every broadcast, ADM is unsupported.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    public ADMMessageReceiver(Class<?> handlerClass) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
