/*
 * Builds the ongoing notifications that keep the service in the foreground: one for an active
 * call, one for signed in and one for signed out. setup(service) creates a single shared instance,
 * and getInstance() returns it afterwards but throws until setup has run. The constructor resolves
 * the activity a tap opens, creates the notification channel on Android 8.0 and later, and caches
 * the default shared preferences. Each show method then reads the alternate-icon preference,
 * builds a notification on that channel and passes it to startForeground.
 */
package com.lorsarix.ui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorsarix.service.LorsaRixService;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.R;

/**
 * Helper class for showing the service's call and sign-in notifications.
 */
public final class CallNotificationManager {

    /**
     * Name of the system service looked up in the constructor; it is public and mutable, so a
     * change takes effect only if made before setup().
     */
    public static String notificationService = Context.NOTIFICATION_SERVICE;
    /**
     * The one shared instance, assigned only by setup() while it is still null.
     */
    private static CallNotificationManager instance = null;
    private static NotificationManager notificationManager;
    private LorsaRixService service = null;
    /**
     * Activity launched when any of these notifications is tapped.
     */
    private Class<?> mainActivityClass = null;

    /**
     * Default and alternate small icons; each show call picks one set from the alternate-icon
     * preference.
     */
    private int signedInIcon = R.drawable.signedIn;
    private int signedOutIcon = R.drawable.signedOut;

    private int signedInAltIcon = R.drawable.signedInAlt;
    private int signedOutAltIcon = R.drawable.signedOutAlt;

    private int callIcon = R.drawable.inCall;
    private int callAltIcon = R.drawable.inCallAlt;

    /**
     * Channel created in the constructor and used by every builder here; MissedCallNotifier posts
     * with the same literal id.
     */
    private String channelId = "lorsarix_notification";
    private SharedPreferences preferences = null;

    /**
     * Private, so instances come only from setup(). Everything runs inside one try, so a failure
     * is not thrown out of setup; fields assigned before the failure keep their values, and the
     * rest keep their initial ones.
     */
    private CallNotificationManager(final LorsaRixService service) {
        try {

            this.service = service;

            try {
                // If the first class name can't be loaded, the in-package Main class is tried; if
                // that also fails, the outer catch ends construction with mainActivityClass still
                // null.
                this.mainActivityClass = Class.forName("com.snrblabs.grooveip.Main");
            } catch (Throwable e) {
                this.mainActivityClass = Class.forName("com.lorsarix.Main");
            }

            // Notification channels exist only from Android 8.0 (API 26); there a notification
            // posted to a channel that was never created is not shown, and creating an existing
            // channel again does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final CharSequence notificationChannelName = "GrooVeIP Running";
                final String notificationChannelDescription = "GrooVeIP Service Running.";
                final NotificationChannel notificationChannel = new NotificationChannel(this.channelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(notificationChannelDescription);
                final NotificationManager notificationManager = this.service.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            CallNotificationManager.notificationManager = (NotificationManager) this.service.getSystemService(CallNotificationManager.notificationService);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.service); // Invoke once on init
        } catch (final Exception e) {
        }
    }

    /**
     * Returns an instance of a call notification manager. This assumes that the
     * manager has already been properly set up.
     *
     * @return A properly set up call notification manager
     * @throws IllegalStateException Thrown if this is called without first calling setup
     */
    public static CallNotificationManager getInstance() {
        // Throws rather than building an instance, because construction needs the service that
        // only setup() supplies.
        if (CallNotificationManager.instance == null) {
            throw new IllegalStateException("getInstance called before setup");
        }
        return CallNotificationManager.instance;
    }

    /**
     * Sets up a call notification manager. This must be called before anyone
     * else should request to get the manager through
     * {@link #getInstance()}.
     *
     * @param service The service this manager is being set up in
     * @return A properly set up call notification manager
     */
    public static CallNotificationManager setup(final LorsaRixService service) {
        // Only the first call builds the instance; later calls return it and ignore their service
        // argument.
        if (CallNotificationManager.instance == null) {
            CallNotificationManager.instance = new CallNotificationManager(service);
        }
        return CallNotificationManager.instance;
    }

    /**
     * Shows the ongoing call notification under id 1, so it and the signed-in notification replace
     * each other. For example, a null or empty name with number "5551234" gives the fixed prefix
     * followed by 5551234; any other name is shown instead of the number.
     */
    public final void showCallNotification(final String number, final String name) {
        try {
            CharSequence contentTitle = "";

            contentTitle = this.service.getString(R.string.appName);

            // When the key is unset, the result of DeviceUtils.isPreHoneycomb() decides between
            // the two icon sets.
            final boolean bAlternateIcon = this.preferences.getBoolean(this.service.getString(R.string.alternateIconKey),
                    DeviceUtils.isPreHoneycomb());
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.service, this.channelId);
            final Intent notificationIntent = new Intent(this.service, this.mainActivityClass);
            // All three show methods use request code 0 and the same target intent, so they share
            // one PendingIntent; FLAG_IMMUTABLE stops whoever fires it from changing its intent.
            final PendingIntent contentIntent = PendingIntent.getActivity(this.service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            if (bAlternateIcon) {
                mBuilder.setSmallIcon(this.callAltIcon);
            } else {
                mBuilder.setSmallIcon(this.callIcon);
            }

            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentIntent(contentIntent);
            // Ongoing and not auto-cancelled, so the user can't swipe it away or clear it by
            // tapping it.
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);

            final StringBuffer sbVal = new StringBuffer("GrooVe IP call - ");

            if (name != null && !name.equalsIgnoreCase("")) {
                sbVal.append(name);
            } else {
                sbVal.append(number);
            }

            mBuilder.setContentText(sbVal);

            // Puts the service in the foreground with this notification; the catch below keeps any
            // failure from reaching the caller.
            this.service.startForeground(1, mBuilder.build());
        } catch (final Exception e) {
            this.service.getString(R.string.appName);
            new StringBuilder("Error in notification ").append(Log.getStackTraceString(e));
        }
    }

    /**
     * Shows the signed-in notification as the service's foreground notification.
     */
    public final void showSignedInNotification() {
        try {
            CharSequence contentTitle = "";

            contentTitle = this.service.getString(R.string.appName);

            final boolean bAlternateIcon = this.preferences.getBoolean(this.service.getString(R.string.alternateIconKey),
                    DeviceUtils.isPreHoneycomb());
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.service, this.channelId);
            final Intent notificationIntent = new Intent(this.service, this.mainActivityClass);
            final PendingIntent contentIntent = PendingIntent.getActivity(this.service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            if (bAlternateIcon) {
                mBuilder.setSmallIcon(this.signedInAltIcon);
            } else {
                mBuilder.setSmallIcon(this.signedInIcon);
            }

            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);

            // Shows the stored ringto_number, or nothing after the prefix when that preference is
            // unset.
            mBuilder.setContentText("Signed in as " + this.preferences.getString("ringto_number", ""));

            this.service.startForeground(1, mBuilder.build());
        } catch (final Exception e) {
            this.service.getString(R.string.appName);
            new StringBuilder("Error in notification ").append(Log.getStackTraceString(e));
        }
    }

    /**
     * Shows the signed-out notification as the service's foreground notification.
     */
    public final void showSignedOutNotification() {
        try {

            CharSequence contentTitle = "";

            contentTitle = this.service.getString(R.string.appName);

            final boolean bAlternateIcon = this.preferences.getBoolean(this.service.getString(R.string.alternateIconKey),
                    DeviceUtils.isPreHoneycomb());
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.service, this.channelId);
            final Intent notificationIntent = new Intent(this.service, this.mainActivityClass);
            final PendingIntent contentIntent = PendingIntent.getActivity(this.service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            if (bAlternateIcon) {
                mBuilder.setSmallIcon(this.signedOutAltIcon);
            } else {
                mBuilder.setSmallIcon(this.signedOutIcon);
            }

            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);

            mBuilder.setContentText("Signed out - " + this.preferences.getString("ringto_number", ""));

            // Uses id 2, whereas the call and signed-in notifications share id 1 and replace each
            // other.
            this.service.startForeground(2, mBuilder.build());
        } catch (final Exception e) {
            this.service.getString(R.string.appName);
            new StringBuilder("Error in notification ").append(Log.getStackTraceString(e));
        }
    }
}
