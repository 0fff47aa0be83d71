/*
 * Posts a missed-call notification from the service. Its title is built from the app name, and its
 * text is either a count of missed calls or the caller's contact name and number. The
 * missedcallcollapse preference, true by default, chooses between one fixed id that each new miss
 * replaces and ids that vary with the count, so separate notifications accumulate. Tapping the
 * notification opens SwipeTabsActivity with the missed-call action.
 */
package com.lorsarix.ui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.SwipeTabsActivity;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.contacts.ContactUtils;
import com.lorsarix.R;

public final class MissedCallNotifier {

    private static String notificationService = Context.NOTIFICATION_SERVICE;

    /**
     * The alternate icon is a platform drawable; the default is the app's own.
     */
    private static int missedCallAltIcon = android.R.drawable.sym_call_missed;
    private static int missedCallIcon = R.drawable.missedCall;

    public static void showMissedCallNotification(final LorsaRixService service, final String number, final int missedCount) {
        int notId = 0;

        try {
            CharSequence contentTitle = "", contentText = "";

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);

            contentTitle = "Missed " + service.getString(R.string.appName) + " call";

            // An unset key falls back to DeviceUtils.isPreHoneycomb(), as in
            // CallNotificationManager.
            final boolean bAlternateIcon = settings.getBoolean(service.getString(R.string.alternateIconKey), DeviceUtils.isPreHoneycomb());

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service, "lorsarix_notification");
            final Intent notificationIntent = new Intent(service, SwipeTabsActivity.class);
            // The action string travels with the intent, so SwipeTabsActivity can tell this launch
            // apart; request code 0 means every call reuses the same PendingIntent.
            notificationIntent.setAction(service.getString(R.string.missedCallCollapseAction));
            final PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            if (bAlternateIcon) {
                mBuilder.setSmallIcon(MissedCallNotifier.missedCallAltIcon);
            } else {
                mBuilder.setSmallIcon(MissedCallNotifier.missedCallIcon);
            }

            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentIntent(contentIntent);

            final boolean collapseNotifications = settings.getBoolean("missedcallcollapse", true);
            // Collapsed mode keeps id 3000, so each new notification replaces the previous one;
            // with collapse on and missedCount of 1 or less, the caller's name or number is still
            // shown.
            notId = 3000;
            // Collapsed with several calls, the message is only a count, e.g. missedCount=3 gives
            // "3 missed calls".
            if (missedCount > 1 && collapseNotifications) {
                contentText = missedCount + " missed calls";
            } else {
                if (!collapseNotifications) {
                    // Uncollapsed ids stay in 3000–3999 and repeat every 1000 calls, e.g.
                    // missedCount=1234 gives id 3234.
                    notId += (missedCount % 1000);
                }
                // A null name from the contact lookup leaves just the number, for example
                // "5551234"; otherwise the text is the name followed by the number in parentheses.
                final String name = ContactUtils.getContactName(service, number);
                if (name != null) {
                    contentText = name + " (" + number + ")";
                } else {
                    contentText = number;
                }
            }

            mBuilder.setContentText(contentText);

            // collapse the notifications if that particular setting is true.
            mBuilder.setNumber(collapseNotifications ? 1 : missedCount);
            // Tapping opens the activity and clears the notification.
            mBuilder.setAutoCancel(true);

            final NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(MissedCallNotifier
                    .notificationService);
            // Posting again with an id that is already shown updates that notification in place.
            mNotificationManager.notify(notId, mBuilder.build());
        } catch (Throwable e) {
            Log.e(service.getString(R.string.appName), "Error in notification " + Log.getStackTraceString(e));
        }
    }
}
