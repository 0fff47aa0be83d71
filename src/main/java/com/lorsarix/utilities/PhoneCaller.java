/*
 * Starts outgoing calls by firing ACTION_CALL intents, either with the app's own URI scheme from
 * R.string.grooveiptel plus a Prefix extra, or with a plain tel: URI. The Activity-based entry
 * points first check the CALL_PHONE permission. If it is missing, they only request it and place
 * no call, so the caller must dial again after the grant. placeCallWithPrefix goes straight to
 * dispatch with no permission check.
 */
package com.lorsarix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorsarix.OutgoingCallReceiver;
import com.lorsarix.R;

/**
 * Helpers for placing calls.
 */
public final class PhoneCaller {

    /**
     * Dials a given number with reprefixing enabled, requesting the call permission if needed
     *
     * @param a_activity  Activity used for the permission request
     * @param a_number    Destination phone number
     */
    public static void placeCall(Activity a_activity, String a_number) {
        // Uses the app scheme, and reprefixing is always turned on.
        PhoneCaller.placeCallOrRequestPermission(a_activity, a_number, false);
    }

    /**
     * Dials a given number
     *
     * @param a_context                 Context to use for intent dispatching
     * @param a_number                  Destination phone number
     * @param a_prefix                  Indicate if we should attempt to reprefix the dialed numbers
     *                                  when the outgoing call receiver intercepts this.
     */
    public static void placeCallWithPrefix(Context a_context, String a_number, boolean a_prefix) {
        PhoneCaller.startDialIntent(a_context, a_number, a_prefix);
    }

    /**
     * Places a call to a phone number directly with a tel: intent, requesting the call
     * permission if needed
     *
     * @param a_activity The invoking activity instance
     * @param a_number   Destination phone number
     */
    public static void placeCallDirect(Activity a_activity, String a_number) {
        PhoneCaller.placeCallOrRequestPermission(a_activity, a_number, true);
    }

    /**
     * Either places a call or requests permission to do so, if not granted
     *
     * @param a_activity  Used for the permission request
     * @param a_number    Destination number
     * @param a_direct    Indicate if to dial with a tel: intent instead of the app's own dial intent
     */
    private static void placeCallOrRequestPermission(Activity a_activity, String a_number, boolean a_direct) {
        // The permission is checked once, at call time; a grant that arrives later does not resume
        // this call, and the request uses code 2004.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(a_activity,
                android.Manifest.permission.CALL_PHONE);

        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            // If we have permission, just dial
            if(a_direct)
            {
                // Only the direct path records the number in the receiver's static field; the
                // app-scheme path leaves it as it was.
                OutgoingCallReceiver.lastNumber = a_number;
                Intent in = new Intent(android.content.Intent.ACTION_CALL);
                in.setData(Uri.fromParts("tel", a_number, null));
                a_activity.startActivity(in);
                return;
            }
            // Reprefixing is forced on here.
            PhoneCaller.startDialIntent(a_activity, a_number, true);
            return;
        }
        // otherwise, prompt for permission
        android.support.v4.app.ActivityCompat.requestPermissions(a_activity,
                new String[]{android.Manifest.permission.CALL_PHONE},
                2004);

    }

    /**
     * Actually dispatches call intent
     *
     * @param a_context  Context to use for intent dispatching
     * @param a_number   Destination number
     * @param a_prefix   Indicate if we should enable reprefixing or not
     */
    private static void startDialIntent(Context a_context, String a_number, boolean a_prefix) {
        // Nothing here checks CALL_PHONE; without that grant startActivity throws a
        // SecurityException for ACTION_CALL.
        Intent in = new Intent(Intent.ACTION_CALL);
        // The scheme comes from a string resource, so only activities registered for that scheme
        // receive the call.
        in.setData(Uri.fromParts(a_context.getString(R.string.grooveiptel), a_number, null));
        // Passes the reprefix choice as a boolean extra named Prefix to whatever handles the
        // intent.
        in.putExtra("Prefix", a_prefix);
        // Required because a_context may be a non-Activity context, and starting an activity from
        // one needs a new task.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a_context.startActivity(in);
    }
}
