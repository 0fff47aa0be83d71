// Stand-in for the Google Cloud Messaging delivery side (the push service itself): not an SDK class,
// the entry a local API stub server calls to push a message to a token InstanceID handed out.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.iid.InstanceID;

import java.util.List;
import java.util.Map;

public final class GcmDelivery {
    private GcmDelivery() {
    }

    /**
     * Sends data to the app that holds token, as the real service does: a RECEIVE intent with the data as
     * extras, started on the app's service that filters for it. False when the token is unknown or no
     * service takes it.
     */
    public static boolean deliver(String token, Map<String, String> data) {
        Context context = InstanceID.contextForToken(token);
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return false;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        ComponentName started = context.startService(intent);
        return started != null;
    }
}
