/*
 * Runs the long-lived Android service behind calling. At creation it adjusts device-specific
 * preferences, configures the native XMPP layer and signs in with a stored Google account, and
 * later it drives outgoing, incoming, answered and ended calls. For sign-in, register starts a
 * RegisterThread, loginWithStoredCredentials asks AccountManager for a fresh OAuth token through
 * AuthTokenCallback, and onLoginResult takes the outcome, restarts or cancels the NetworkKeeper
 * retry timer and broadcasts the status. Call progress lives in ServiceState flags: dial and
 * onIncomingCall replace them, answerCall and clearCallState pass 1 to setFlags, and
 * notifyCallState reads the previous flags to log the call and count misses. Sign-in, retry and
 * call-screen flags are shared across threads under flagLock.
 */
package com.lorsarix.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsarix.ServiceState;
import com.lorsarix.R;
import com.lorsarix.ui.CallScreenActivity;
import com.lorsarix.ui.notification.CallNotificationManager;
import com.lorsarix.ui.notification.MissedCallNotifier;
import com.lorsarix.utilities.AudioRouter;
import com.lorsarix.utilities.BlockedNumbersStore;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.utilities.CallLogDatabase;
import com.lorsarix.utilities.DeviceUtils;
import com.lorsarix.utilities.NetworkChangeReceiver;
import com.lorsarix.utilities.NetworkKeeper;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.utilities.StringStore;
import com.lorsarix.utilities.ToneHelper;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.utilities.contacts.ContactUtils;
import com.lorsarix.utilities.contacts.PhoneEntry;
import com.lorsarix.xmpp.XMPPJNI;

import java.util.Date;
import java.util.Timer;

public class LorsaRixService extends Service {
    /**
     * Assigned only in onCreate on API 14 and later; on older releases both stay null, and logCall
     * checks tracker for null before sending.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    /**
     * Static so that setCallHelperState can reach it, but it is assigned in onCreate, so static
     * callers need the service to be created first.
     */
    private static CallHelper callHelper = null;
    /**
     * Guards missedCallCount, which notifyCallState increments and resetMissedCount zeroes; the
     * incremented value is the count shown in the missed-call notification.
     */
    private static final Object missedCallLock = new Object();
    /**
     * Guards keepAliveTimer, which setKeepAliveInterval replaces and onDestroy cancels.
     */
    private static final Object timerLock = new Object();
    private static int missedCallCount = 0;
    private static CallLogDatabase callLog;
    private final IBinder binder = new ServiceBinder(this);
    ServiceState state = ServiceState.getInstance();
    SharedPreferences preferences = null;
    private CallNotificationManager notifier = null;
    private NetworkKeeper networkKeeper = new NetworkKeeper();
    private NetworkChangeReceiver networkReceiver;
    ActivityTracker activityTracker = ActivityTracker.getInstance();
    ToneHelper tonePlayer = null;
    /**
     * Runs the delayed DTMF segments from dial and the delayed task from autoAcceptCall; onDestroy
     * cancels it and sets it to null.
     */
    protected Timer dialTimer = new Timer();
    /**
     * Runs the AutoAnswerTask that onIncomingCall schedules.
     */
    protected Timer delayTimer = new Timer();
    /**
     * Stays null while the keep-alive interval is zero or less.
     */
    protected Timer keepAliveTimer = null;
    /**
     * Holds the blocked numbers; onIncomingCall checks each caller against it.
     */
    private StringStore numberChecker = null;
    /**
     * Set before the first register in onCreate and cleared by onLoginResult; while it is set,
     * onStartCommand does not start another sign-in.
     */
    private static Boolean loggingIn = false;
    private static Boolean inCallScreen = false;
    /**
     * Cleared by retryRegistration and set again when a sign-in succeeds or a session is already
     * active; while it is cleared, a failed login cancels the retry timer instead of restarting
     * it.
     */
    private static Boolean keepTrying = true;
    /**
     * A single lock for loggingIn, inCallScreen and keepTrying; every accessor below reads or
     * writes these fields inside it.
     */
    private static final Object flagLock = new Object();

    private static AccountManager accountManager;
    private static final XMPPJNI xmpp = XMPPJNI.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        getString(R.string.Log_tag);
        // Analytics is set up only on API 14 and later, and only when getInstance returns a
        // non-null instance.
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            analytics = GoogleAnalytics.getInstance(this);
            if (analytics != null) {
                analytics.g();
                tracker = analytics.newTracker("UA-00000000-0");
                tracker.b();
                tracker.d();
                tracker.c();
                tracker.setScreenName("LorsaRixService");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("App Startup")
                        .setAction("On Create")
                        .setLabel("Enter")
                        .setValue(1l).build());
            }

        }

        // Get the call notification creator
        notifier = CallNotificationManager.setup(this);

        // Get the preferences manager
        boolean incorrectMode = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Initialize shared preferences
        SharedPreferences.Editor editor = preferences.edit();
        // Check audio settings match the requirements of the device
        incorrectMode = preferences.getBoolean("syncvoice", true) && !preferences.getBoolean("syncvoice", false) && DeviceUtils.isLegacySamsungDevice();
        // The two reads of one key disagree only when it has never been stored (default true
        // against default false), so each block like this writes the device check's result, which
        // is true there, only for an unset key on a matching device. Values the user has stored
        // are left as they are, and the XML defaults loaded later do not overwrite what is written
        // here.
        if (incorrectMode) {
            editor.putBoolean("syncvoice", DeviceUtils.isLegacySamsungDevice());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean("partiallock", true) && !preferences.getBoolean("partiallock", false) && DeviceUtils.isVmOrThunderDevice();
        if (incorrectMode) {
            editor.putBoolean("partiallock", DeviceUtils.isVmOrThunderDevice());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean(getString(R.string.audiooutputpref), true) && !preferences.getBoolean(getString(R.string.audiooutputpref), false) && DeviceUtils.isPreHoneycomb();
        if (incorrectMode) {
            editor.putBoolean(getString(R.string.audiooutputpref), DeviceUtils.isPreHoneycomb());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean(getString(R.string.multiplepref), true) && !preferences.getBoolean(getString(R.string.multiplepref), false) && !DeviceUtils.isJellyBeanCompatible();
        if (incorrectMode) {
            editor.putBoolean(getString(R.string.multiplepref), !DeviceUtils.isJellyBeanCompatible());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean(getString(R.string.enablepushpref), true) && !preferences.getBoolean(getString(R.string.enablepushpref), false) && DeviceUtils.isPrestoDevice();
        if (incorrectMode) {
            editor.putBoolean(getString(R.string.enablepushpref), DeviceUtils.isPrestoDevice());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean("setaudioout", true) && !preferences.getBoolean("setaudioout", false) && DeviceUtils.needsAudioWorkaround();
        if (incorrectMode) {
            editor.putBoolean("setaudioout", DeviceUtils.needsAudioWorkaround());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean("musicstream", true) && !preferences.getBoolean("musicstream", false) && DeviceUtils.isGtN8013Model();
        if (incorrectMode) {
            editor.putBoolean("musicstream", DeviceUtils.isGtN8013Model());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean("audiohack", true) && !preferences.getBoolean("audiohack", false) && DeviceUtils.isRoamerDevice();
        if (incorrectMode) {
            editor.putBoolean("audiohack", DeviceUtils.isRoamerDevice());
            editor.commit();
        }
        incorrectMode = preferences.getBoolean("audiomodehack", true) && !preferences.getBoolean("audiomodehack", false) && DeviceUtils.isLegacyAudioDevice();
        if (incorrectMode) {
            editor.putBoolean("audiomodehack", DeviceUtils.isLegacyAudioDevice());
            editor.commit();
        }
        // The device echo preference is seeded only while echocancel is off.
        if (!preferences.getBoolean("echocancel", false)) {
            incorrectMode = preferences.getBoolean(getString(R.string.DevicePref), true) && !preferences.getBoolean(getString(R.string.DevicePref), false) && DeviceUtils.isNexusTablet();
            if (incorrectMode) {
                editor.putBoolean(getString(R.string.DevicePref), DeviceUtils.isNexusTablet());
                editor.commit();
            }
        }
        incorrectMode = preferences.getBoolean("screenalive", true) && !preferences.getBoolean("screenalive", false) && DeviceUtils.isHtcLegacyDevice();
        if (incorrectMode) {
            editor.putBoolean("screenalive", DeviceUtils.isHtcLegacyDevice());
            editor.commit();
        }
        // Reading with defaults 14 and 15 again tests whether micgain is unset. If it is unset and
        // 16 plus the device's delay offset is not 14, that sum is stored: an offset of 0 stores
        // 16, while an offset of -2 gives 14 and stores nothing.
        int micGain = preferences.getInt("micgain", 14);
        int defaultMicGain = preferences.getInt("micgain", 15);
        int deviceMicGain = 16 + DeviceUtils.getAudioDelayOffset();
        if (micGain != defaultMicGain && deviceMicGain != 14) {
            editor.putInt("micgain", deviceMicGain);
            editor.commit();
        }

        // Load default preferences if needed
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        NetworkKeeper.attach(this);
        // The receiver is built around this service's networkKeeper. It is registered as not
        // exported; connectivity changes are broadcast by the system, so they still reach it.
        networkReceiver = new NetworkChangeReceiver(networkKeeper);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        ActivityTracker.setService(this);

        callHelper = CallHelper.getInstance(this);

        accountManager = AccountManager.get(this);

        // Setup a pointer to this service in the JNI custom client code
        XMPPJNI.setService(this);
        // The mic buffer size (default "4800") and the speaker volume preference (default "4") are
        // stored as strings and parsed here before they go to the native layer.
        XMPPJNI.XMPPSetBuffers(Integer.parseInt(preferences.getString("micbufferpref", "4800")),//Mic buffer size
                Integer.parseInt(preferences.getString(getString(R.string.SpeakerVolPref), "4")));

        // The music stream is used when musicstream is on, and that preference falls back to the
        // GT-N8013 check when unset; otherwise the voice-call stream is used.
        XMPPJNI.XMPPSetTrackStreamType(preferences.getBoolean("musicstream", DeviceUtils.isGtN8013Model()) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        //Set the audio ports for the system
        int port = 19000;
        int range = 100;
        String portString = preferences.getString(getString(R.string.Port), "19000");
        String rangeString = preferences.getString(getString(R.string.Range), "100");
        // Both values come from one try block. If the range fails to parse after the port
        // succeeded, the port is reset as well: "20000" and "abc" end as 19000 and 100. The range
        // keeps its default 100 whenever its own parse does not finish.
        try {
            port = Integer.parseInt(portString);
            range = Integer.parseInt(rangeString);
        } catch (Exception e) {
            port = 19000;
        }
        XMPPJNI.XMPPSetAudioPorts(port, range);

        // Configure the keep alive interval
        long keepAliveInterval = 0;
        String keepAliveString = preferences.getString(getString(R.string.KeepAlivePref), "0");
        // The preference holds seconds: "30" becomes 30000 ms. If parsing fails the interval stays
        // 0, and setKeepAliveInterval treats 0 as "no timer".
        try {
            keepAliveInterval = Long.parseLong(keepAliveString) * 1000;
        } catch (Exception e) {
            getString(R.string.Log_tag);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Log.getStackTraceString(e));
        }
        setKeepAliveInterval(keepAliveInterval);

        numberChecker = new BlockedNumbersStore(this);

        // Get the call log db reference
        callLog = CallLogDatabase.getInstance(this);

        // Check the device supports push notifications
        if (DeviceUtils.isPlayServicesAvailable(this)) {
            getString(R.string.Log_tag);
        } else {
            getString(R.string.Log_tag);
        }

        // Create the tone player - not on the GT-N8013
        if (!Build.MODEL.equalsIgnoreCase("GT-N8013")) {
            // Because tonePlayer stays null on that model, notifyCallState checks it before
            // playing the disconnect tone.
            tonePlayer = new ToneHelper(this, true);
        }

        // Show the notification for the current state
        updateNotification();

        // Sign in if credentials are stored
        if (hasCredentials() == true) {
            // The flag is raised before register so that an onStartCommand arriving while this
            // sign-in runs does not start a second one.
            synchronized (flagLock) {
                loggingIn = true;
            }
            register();
        }
    }

    /**
     * Despite the name, this needs more than stored credentials. It returns true only when a
     * username and an encrypted password are stored, ServiceState reports no active session, and
     * NetworkKeeper says the network is usable.
     */
    private boolean hasCredentials() {
        String username = preferences.getString("username", "");
        String password = preferences.getString("encryptedPassword", "");

        boolean ret = (username != null) && !username.equalsIgnoreCase("") &&
                (password != null) && !password.equalsIgnoreCase("") &&
                !ServiceState.isActive() && NetworkKeeper.isNetworkUsable();

        return ret;
    }

    public static boolean isLoggingIn() {
        boolean ret;
        synchronized (flagLock) {
            ret = loggingIn;
        }
        return ret;
    }

    /**
     * Flags other than 256 mean a call is in progress: the call notification then shows the caller
     * number and, if a contact is found, its lookup name. With no call, regnotify (default on)
     * chooses the signed-in or signed-out notification; with regnotify off, the service leaves the
     * foreground and removes its notification.
     */
    final void updateNotification() {
        boolean showRegistration = preferences.getBoolean("regnotify", true);
        boolean active = ServiceState.isActive();
        if (ServiceState.getCurrentFlags() != 256L) {
            ContactRecord cRecord = ServiceState.getCallerInfo();
            String cName = null;
            if (cRecord != null) {
                cName = cRecord.getLookupName();
            }
            notifier.showCallNotification(ServiceState.getCallerNumber(), cName);
        } else {
            if (showRegistration == true) {
                if (active == true) {
                    notifier.showSignedInNotification();
                } else {
                    notifier.showSignedOutNotification();
                }
            } else {
                this.stopForeground(true);
            }
        }
    }

    /**
     * Returns 1 when no count has been stored yet.
     */
    public final int getCallCount() {
        int count = preferences.getInt("CallCount", 1);
        return count;
    }

    public final void setCallCount(int count) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CallCount", count);
        editor.commit();
    }

    private static void setKeepTrying(boolean aBool) {
        synchronized (flagLock) {
            keepTrying = aBool;
        }
    }

    private static boolean isKeepTrying() {
        boolean ret;
        synchronized (flagLock) {
            ret = keepTrying;
        }
        return ret;
    }

    /**
     * keepTrying is cleared before registering. If this attempt then fails, onLoginResult cancels
     * the retry timer rather than restarting it, and it goes on doing so until a sign-in succeeds.
     */
    public final void retryRegistration() {
        getString(R.string.Log_tag);
        setKeepTrying(false);
        register();
    }

    // Attempt to register login in a background thread
    public final void register() {
        // Returns at once, and the work runs on RegisterThread. Unlike the path in onCreate, this
        // method does not set loggingIn itself.
        getString(R.string.Log_tag);
        new StringBuilder("register no arg with keepTrying ").append(isKeepTrying());
        startRegisterThread();
    }

    final void startRegisterThread() {
        getString(R.string.Log_tag);
        new RegisterThread(this, (byte) 0).start();
    }

    /**
     * Each start command clears the in-call-screen flag. It then starts a sign-in only when
     * hasCredentials holds and no sign-in is marked as running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset the in-call screen state
        setInCallScreen(false);
        // Check to see if we are already logged in
        if (hasCredentials() == true) {
            boolean notLoggingIn;
            synchronized (flagLock) {
                notLoggingIn = !loggingIn;
            }
            if (notLoggingIn) {
                // Since we are registered let us initiate the login process
                register();
            }
        }
        // Return to restart the service if it gets killed
        return START_STICKY;
    }

    /**
     * Returns the first account of type "com.google" whose name matches aUserName without regard
     * to case, or null if none match. accountManager must already be set by onCreate.
     */
    private static Account findGoogleAccount(String aUserName) {
        // Check if the user has selected an account
        Account matchingAccount = null;
        Account[] googleAccts;

        googleAccts = accountManager.getAccountsByType("com.google");
        for (Account activeAccount : googleAccts) {
            // Find the account selected by the user
            if (aUserName.equalsIgnoreCase(activeAccount.name)) {
                matchingAccount = activeAccount;
                break;
            }
        }

        return matchingAccount;
    }

    /**
     * Goes ahead only when AutoLogin is off and both a username and an encrypted password are
     * stored; otherwise it returns false. Returns false when no Google account matches. If a
     * request is made, it returns true after restarting the network timer, even if that request
     * threw. The token arrives later through AuthTokenCallback.
     */
    @SuppressLint("NewApi")
    public final boolean loginWithStoredCredentials()
    {
        getString(R.string.Log_tag);
        boolean signInAuto = (preferences.getBoolean(getString(R.string.AutoLogin),
                false));

        // Check to see if we are already logged in
        String username = preferences.getString("username", "");
        String password = preferences.getString("encryptedPassword", "");

        // Check to make sure we can be signed into
        if ((!signInAuto) && (username != null) && !username.equalsIgnoreCase("") &&
                (password != null) && !password.equalsIgnoreCase("")) {
            // Try to find the user's account
            getString(R.string.Log_tag);
            try {
                // The decrypted stored value is invalidated as a cached token, so the request that
                // follows gets a fresh one. Any failure at this step is caught and sign-in goes
                // on.
                String authToken = PasswordCipher.decrypt("GrooVeIP",
                        password);
                getString(R.string.Log_tag);
                accountManager.invalidateAuthToken("com.google", authToken);
            } catch (Throwable t) {
                getString(R.string.Log_tag);
                new StringBuilder("Unable to refresh token - ").append(Log.getStackTraceString(t));
            }
            Account gvAccount = findGoogleAccount(username);

            // Lookup the auth token in a background thread
            if (gvAccount != null) {
                getString(R.string.Log_tag);
                try {
                    if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                        // API 14 and later use the overload that takes an options bundle (null
                        // here); older releases use the form without it. Both ask for an
                        // auth-failure notification and pass a null handler, so the callback runs
                        // on the main thread.
                        accountManager.getAuthToken(gvAccount, "oauth2:https://www.googleapis.com/auth/googletalk", null, true, new AuthTokenCallback(this), null);
                    } else {
                        accountManager.getAuthToken(gvAccount, "oauth2:https://www.googleapis.com/auth/googletalk", true, new AuthTokenCallback(this), null);
                    }
                } catch (Exception e) {
                    getString(R.string.Log_tag);
                    new StringBuilder("Unable to login - ").append(Log.getStackTraceString(e));
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        // Bump up the timer
        networkKeeper.startTimer();

        // We have started the thread
        return true;
    }

    /**
     * status is the outcome of this attempt, resultString its message, and login whether it came
     * from a sign-in attempt; onDestroy passes false. currentStatus is read before ServiceState is
     * updated so that a change can be detected further down.
     */
    public final void onLoginResult(boolean status, String resultString, boolean login) {
        // Update the preferences
        boolean currentStatus = ServiceState.isActive();

        synchronized (flagLock) {
            loggingIn = false;
        }

        // For example, after retryRegistration has cleared keepTrying, a failed attempt with login
        // true skips the retry branch below and the timer is cancelled. Only a success, or a
        // session that was already active, sets keepTrying again.
        if ((status == true) || (currentStatus == true)) {
            setKeepTrying(true);
        }

        // See if we need to re-start the timer
        if ((status == false) && (login == true) && isKeepTrying()) {
            // Only this exact message, compared without regard to case, triggers a new token
            // request. The retry timer restarts whether or not that request is made.
            if (resultString.equalsIgnoreCase("The username or password you entered is incorrect")) {
                // Try to reconnect with a refreshed token
                loginWithStoredCredentials();
            }
            // Bump up the timer
            networkKeeper.startTimer();
        } else {
            // Cancel the timer
            NetworkKeeper.cancelTimer();
        }

        // Update the service state
        ServiceState.setActive(status, resultString);

        // Display a status notification
        if (status != currentStatus) {
            // When the connection is lost, ringing and call tones stop and the flags go back to
            // 256. updateNotification then shows the signed-out state rather than a call.
            if (status == false) {
                AudioRouter.stopRinging();
                AudioRouter.stopCallTone();
                // Reset the service flags when the connection is lost
                if (ServiceState.getCurrentFlags() != 256L) {
                    ServiceState.replaceFlags(256L);
                }
            }
            updateNotification();
        }

        // Pass the status back to any listeners waiting for it
        try {
            // The broadcast is sticky, so a receiver registered later still gets the last status.
            // Its action comes from the SignIn string resource, and any failure to send is
            // swallowed.
            Intent intent = new Intent(getString(R.string.SignIn));
            intent.putExtra("Status", status);
            intent.putExtra(getString(R.string.Log_tag), true);

            if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1)) {
                // From API 12, broadcasts skip stopped packages unless this flag is set.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            this.sendStickyBroadcast(intent);
        } catch (Throwable t) {
            getString(R.string.Log_tag);
        }
    }

    public static void setInCallScreen(boolean aBool) {
        synchronized (flagLock) {
            inCallScreen = aBool;
        }
    }

    public static boolean isInCallScreen() {
        boolean ret;
        synchronized (flagLock) {
            ret = inCallScreen;
        }
        return ret;
    }

    /**
     * Normalises the number, places the call to its part before the first comma through the native
     * layer, and schedules each later part as delayed DTMF tones. It then marks the call as
     * outgoing, updates the notification and opens the call screen. Returns true on every path
     * that completes.
     */
    public final boolean dial(String number) {
        // Check if a default gateway has been set and if so adjust the number as required.

        // Check to see if the number should have gateway prepended.
        String phoneNumber = PhoneNumberUtils.stripSeparators(number);
        // Only numbers of exactly 7 characters get the default prefix. For example, "555-1234"
        // strips to "5551234", and a prefix of "212" makes it "2125551234".
        if (phoneNumber.length() == 7) {
            // Try to add the default gateway prefix
            String gateway = preferences.getString("callprefix", "");
            if ((gateway != null) && !gateway.equals("")) {
                // The prefix is used only if it parses as an int. Anything else, including digits
                // beyond int range, leaves the number unchanged.
                try {
                    Integer.parseInt(gateway);
                    phoneNumber = gateway.concat(phoneNumber);
                } catch (Throwable t) {
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The stored last number carries the prefix and any commas.
        editor.putString("lastNumber", phoneNumber);
        editor.commit();

        //The code below takes care of the dialing the numbers with comma.
        int prevIndex = 0, currIndex = 0;
        int noOfHalfSecond = 0;
        int digitCount = 0;
        int index = phoneNumber.indexOf(',');
        String tempString = null;
        String firstString = phoneNumber;
        // Trace for "5551234,,12,3": the first part "5551234" becomes firstString and is not
        // scheduled. The two commas give noOfHalfSecond 2, so "12" is scheduled at 2*2000 + 0*400
        // = 4000 ms. One more comma makes it 3, and "3" is scheduled at 3*2000 + 2*400 = 6800 ms.
        // A number with no commas skips this loop, and firstString stays the whole number.
        while (index != -1) {
            tempString = phoneNumber.substring(prevIndex, index);
            String nextNumber = phoneNumber.substring(index);

            if (prevIndex == 0) {
                firstString = tempString;
            } else {
                // Each comma adds 2000ms and each earlier digit 400ms
                getString(R.string.Log_tag);
                new StringBuilder("Dialing----").append(tempString).append(" with delay of ").append(noOfHalfSecond);
                int timing = noOfHalfSecond * 2000 + digitCount * 400;
                dialTimer.schedule(new DtmfDialTask(this, toDtmfTones(tempString)), timing);
                digitCount = digitCount + tempString.length();
            }

            int count = 0, noOfHalfSecondtemp;

            // Counts the consecutive commas at this position; each one adds a pause unit.
            while (nextNumber.startsWith(",", count)) {
                ++count;
            }

            noOfHalfSecondtemp = count;

            noOfHalfSecond = noOfHalfSecond + noOfHalfSecondtemp;
            count = index + count;
            prevIndex = count;
            currIndex = count;

            index = phoneNumber.indexOf(',', currIndex);

            // With no comma left, the text after the last run of commas is scheduled as the final
            // segment.
            if (index == -1) {
                getString(R.string.Log_tag);
                new StringBuilder("Dialing----").append(phoneNumber).append(" with delay of ").append(noOfHalfSecond);
                tempString = phoneNumber.substring(prevIndex);
                int timing = noOfHalfSecond * 2000 + digitCount * 400;
                dialTimer.schedule(new DtmfDialTask(this, toDtmfTones(tempString)), timing);
                digitCount = digitCount + tempString.length();
            }
        }

        Boolean gvdial = preferences.getBoolean("dialviagv", false);
        String gvnumber = preferences.getString(getString(R.string.GVnumberPref), "");
        getString(R.string.Log_tag);
        new StringBuilder("gvDial = ").append(gvdial).append(" gvNumber = ").append(gvnumber);
        String phoneNumberTodial = null;
        // When dial-via is on and a different number is stored under GVnumberPref, that stored
        // number is what gets dialled, and the real target goes to callHelper. Otherwise
        // callHelper's dial number is cleared and the target is dialled directly. Caller info
        // always names the target.
        if (true == gvdial && gvnumber != null && !gvnumber.equals("") &&
                !PhoneNumberUtils.compare(gvnumber, firstString)) {
            callHelper.setDialNumber(firstString);
            getString(R.string.Log_tag);

            new StringBuilder("phoneNumber = ").append(firstString).append(" gvNumber = ").append(gvnumber);
            ServiceState.setCallerInfo(firstString, ContactUtils.lookupContactByNumber(this, firstString));
            phoneNumberTodial = gvnumber;

        } else {
            callHelper.setDialNumber(null);
            ServiceState.setCallerInfo(firstString, ContactUtils.lookupContactByNumber(this, firstString));
            phoneNumberTodial = firstString;
        }

        // Dial the number using the JNI interface
        XMPPJNI.dial(PhoneNumberUtils.stripSeparators(phoneNumberTodial));

        // 1026 lacks the 0x200 bit that notifyCallState reads as incoming, so this call is logged
        // as outgoing. onIncomingCall sets 514, which carries that bit.
        ServiceState.replaceFlags(1026L);
        // Update the notifications
        updateNotification();

        //Open the Call Screen
        Intent intent = new Intent(this, CallScreenActivity.class);
        // A call screen already on top is reused and any activities above it are cleared. NEW_TASK
        // is required because a service has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        return true;
    }

    /**
     * Returns one entry per input character: digits, '*' and '#' map to their KeyEvent key codes,
     * and every other character, including ',', maps to -1. For example, "1*a" gives KEYCODE_1,
     * KEYCODE_STAR, -1.
     */
    public static int[] toDtmfTones(String number) {
        int[] tones = new int[number.length()];
        int index = 0;
        for (index = 0; index < number.length(); ++index) {
            char digit = number.charAt(index);
            switch (digit) {
                case '0':
                    tones[index] = KeyEvent.KEYCODE_0;
                    break;
                case '1':
                    tones[index] = KeyEvent.KEYCODE_1;
                    break;
                case '2':
                    tones[index] = KeyEvent.KEYCODE_2;
                    break;
                case '3':
                    tones[index] = KeyEvent.KEYCODE_3;
                    break;
                case '4':
                    tones[index] = KeyEvent.KEYCODE_4;
                    break;
                case '5':
                    tones[index] = KeyEvent.KEYCODE_5;
                    break;
                case '6':
                    tones[index] = KeyEvent.KEYCODE_6;
                    break;
                case '7':
                    tones[index] = KeyEvent.KEYCODE_7;
                    break;
                case '8':
                    tones[index] = KeyEvent.KEYCODE_8;
                    break;
                case '9':
                    tones[index] = KeyEvent.KEYCODE_9;
                    break;
                case '*':
                    tones[index] = KeyEvent.KEYCODE_STAR;
                    break;
                case '#':
                    tones[index] = KeyEvent.KEYCODE_POUND;
                    break;
                default:
                    tones[index] = -1;
                    break;
            }
        }
        return tones;
    }

    /**
     * Numbers in the blocked list skip the call screen and go to BlockedCallThread. Both paths
     * return true.
     */
    public final boolean onIncomingCall(String number) {
        // Caller info is set before the blocked check, so both paths have it.
        ServiceState.setCallerInfo(number, ContactUtils.lookupContactByNumber(this,
                number));
        if (numberChecker.containsItem(number)) {
            getString(R.string.Log_tag);
            ServiceState.replaceFlags(514L);
            // A blocked call gets no ringing, no notification update and no call screen.
            new BlockedCallThread(this, number).start();
            return true;
        } else {

            // The ringtone starts only while the phone itself has no call.
            if (ServiceState.getPhoneCallState() == TelephonyManager.CALL_STATE_IDLE) {
                AudioRouter.startRinging(this);
            }

            ServiceState.replaceFlags(514L);
            // Update the notifications
            updateNotification();

            //Open the Call Screen
            Intent intent = new Intent(this, CallScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // Schedule the follow-up task if it is enabled
            Boolean autoReconnect = preferences.getBoolean(getString(R.string.AutoReconnectPref),
                    false);
            // With AutoReconnectPref on, an AutoAnswerTask runs 4000 ms after the call screen
            // opens.
            if (autoReconnect) {
                delayTimer.schedule(new AutoAnswerTask(this), 4000L);
            }

            return true;
        }
    }

    /**
     * After a reset, the next missed call is numbered 1 in its notification.
     */
    public static void resetMissedCount() {
        synchronized (missedCallLock) {
            missedCallCount = 0;
        }
    }

    public final void endCall() {
        // Returns at once; CallEndThread does the work off the calling thread.
        new CallEndThread(this).start();
    }

    /**
     * Sets the flags to 256, the value updateNotification treats as "no call", so the registration
     * notification comes back.
     */
    public final void resetCallState() {
        // Clear any flags
        ServiceState.replaceFlags(256L);
        updateNotification();
    }

    /**
     * Reads the flags that were in force before the call ended. Bit 1 means the call was answered
     * and bit 0x200 means it came in. Answered and incoming logs type 0, and answered and outgoing
     * logs type 1. Unanswered and incoming logs type 2 and may notify a miss. Unanswered and
     * outgoing is also logged as type 1.
     */
    public final void notifyCallState() {
        if ((ServiceState.getPreviousFlags() & 1L) > 0) {
            // Sound a disconnect for the client if it is in a call
            if (tonePlayer != null) {
                tonePlayer.playTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 250);
            }

            if ((ServiceState.getPreviousFlags() & 0x200L) > 0) {
                // Mark the call as incoming
                logCall(ServiceState.getCallerNumber(), 0);

            } else {
                // Mark the call as outgoing
                logCall(ServiceState.getCallerNumber(), 1);
            }
        } else {
            if ((ServiceState.getPreviousFlags() & 0x200L) > 0) {
                // Log the missed call
                logCall(ServiceState.getCallerNumber(), 2);

                //Allow user to see missed calls if indicated and present an alert
                if (preferences.getBoolean("missedcallnotify", true)) {
                    int count;
                    synchronized (missedCallLock) {
                        // The increment and the read happen under one lock, so two misses close
                        // together show distinct counts.
                        missedCallCount++;
                        count = missedCallCount;
                    }
                    MissedCallNotifier.showMissedCallNotification(this,
                            ServiceState.getCallerNumber(), count);
                }
            } else {
                // Log the failed call
                logCall(ServiceState.getCallerNumber(), 1);
            }
        }

        AudioRouter.stopRinging();

        AudioRouter.stopCallTone();

        if (isInCallScreen()) {
            // Only when the call screen has marked itself as showing does the tracker close it.
            activityTracker.exit(this);
        }
    }

    /**
     * Ringing and call tones stop before the native answer. Passing 1 to setFlags supplies the bit
     * that notifyCallState later tests to log the call as answered.
     */
    public static void answerCall() {
        AudioRouter.stopRinging();

        AudioRouter.stopCallTone();

        ServiceState.setFlags(1L);
        XMPPJNI.answer();

    }

    /**
     * acceptcalldelay counts tenths of a second: the default 16 waits 1600 ms, and zero or a
     * negative value is raised to 1, which waits 100 ms. The task is given no tones.
     */
    public final void autoAcceptCall() {
        // Answer the call if it is set
        boolean autoAnswer = preferences.getBoolean("autoaccept", false);
        getString(R.string.Log_tag);
        if (autoAnswer) {
            int autoDelay = preferences.getInt("acceptcalldelay", 16);
            if (autoDelay <= 0) {
                autoDelay = 1;
            }

            // Schedule the dial task without tones
            dialTimer.schedule(new DtmfDialTask(this, null), (autoDelay * 100));
        }
    }

    /**
     * Same as answerCall but without the native answer.
     */
    public static void clearCallState() {
        AudioRouter.stopRinging();

        AudioRouter.stopCallTone();

        ServiceState.setFlags(1L);
    }

    /**
     * Builds up to two lines: the call time, when durationMs is positive, and an echo result. The
     * toast is shown, centred and long, only if at least one line was added.
     */
    public final void showCallInfoToast(Long durationMs, String finalTime) {
        // Show the user a call report
        boolean report = false;
        StringBuffer statsBuffer = new StringBuffer();

        if ((durationMs != null) && (durationMs > 0)) {
            report = true;
            // Format the output to display call duration
            statsBuffer.append("Call time ");
            statsBuffer.append(finalTime);
        }

        // See if we should add an echo tail result
        boolean echoCancel = preferences.getBoolean("echocancel", false);
        boolean deviceEC = preferences.getBoolean(getString(R.string.DevicePref),
                false);
        // The echo line appears only when either echo-cancel preference is on and echotail is
        // still "-1".
        boolean echoDetect = (((echoCancel == true) || (deviceEC == true)) && (Integer.parseInt(preferences.getString("echotail", "-1")) == -1));
        if (echoDetect == true) {
            if (report == true) {
                statsBuffer.append("\n");
            }

            // Check whether the echo tail was detected
            int tail = ServiceState.getEchoTail();
            if (tail > 0) {
                statsBuffer.append("Detected echo tail setting - " + String.valueOf(tail));
            } else {
                statsBuffer.append("No echo detected");
            }
            report = true;
        }

        if (report) {
            // Display the toast
            Toast infoToast;
            infoToast = Toast.makeText(this, statsBuffer.toString(), Toast.LENGTH_LONG);
            infoToast.setGravity(Gravity.CENTER, 0, 0);
            infoToast.show();
        }
    }

    /**
     * Maps callType for the stored log: 0 becomes "0" and Incoming, 1 becomes "2" and Outgoing, 2
     * becomes "1" and Missed; any other value keeps a null type and "Unknown". The display name
     * comes from the contact lookup, or "Unknown" if none is found.
     */
    public final void logCall(String phoneNumber, int callType) {
        String typeString, time, display;
        String labelString = "";
        typeString = "Unknown";

        // Build the call log values
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, phoneNumber);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());

        Long duration = CallScreenActivity.getCallDuration();

        values.put(CallLog.Calls.DURATION, duration);

        // Retrieve the symbolic caller name
        ContactRecord crecord = ContactUtils.lookupContactByNumber(this, phoneNumber);
        if (crecord != null) {
            // The label comes from the contact entry that matches this number, if that entry has a
            // label.
            PhoneEntry entry = crecord.findEntry(phoneNumber);
            display = crecord.getLookupName();
            if ((entry != null) && (entry.getLabel() != null)) {
                labelString = entry.getLabel();
            }
        } else {
            display = "Unknown";
        }

        //Set all the details for the Call Log
        String callType_db = null;
        switch (callType) {
            case 0:
                callType_db = "0";
                typeString = "Incoming";
                break;
            case 1:
                callType_db = "2";
                typeString = "Outgoing";
                break;
            case 2:
                callType_db = "1";
                typeString = "Missed";
                break;

            default:
        }

        if (tracker != null) {
            tracker.setScreenName("InsertPlaceholderCall");
            // The analytics event carries the call type as its action and the call duration as its
            // value.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Call End").setAction(typeString)
                    .setLabel("NA")
                    .setValue(duration.longValue()).build());
        }

        StringBuffer cNamestr = new StringBuffer();
        // A label such as "Mobile" is stored as "Mobile:", and no label leaves the field empty.
        if ((labelString != null) && !labelString.equalsIgnoreCase("")) {
            cNamestr.append(labelString);
            cNamestr.append(":");
        }

        // A zero duration, or a failure to read the time string, records "00:00".
        if (duration > 0) {
            try {
                time = CallScreenActivity.getCallTimeString();

            } catch (Throwable t) {
                getString(R.string.Log_tag);
                time = "00:00";
            }
        } else {
            time = "00:00";
        }

        Boolean groovecalllog = preferences.getBoolean("groovecalllog", true);
        // The call goes into the app's own call log database only when groovecalllog is on, which
        // it is by default.
        if (groovecalllog) {
            Date dt = new Date(System.currentTimeMillis());
            String dt1 = dt.toLocaleString();
            CallLogDatabase.insertCall(display, phoneNumber, cNamestr.toString(),
                    dt1, time, callType_db, dt.getTime());
        }
    }

    /**
     * Any existing timer is cancelled before a new one is built, all under timerLock. A positive
     * interval runs RestartAlarmTask first after one interval and then repeatedly at that
     * interval: 30000 means every 30 s. Zero or less leaves no timer.
     */
    public final void setKeepAliveInterval(long aInterval) {
        synchronized (timerLock) {
            try {
                // Destroy any existing timers
                if (keepAliveTimer != null) {
                    keepAliveTimer.cancel();
                    keepAliveTimer.purge();
                    keepAliveTimer = null;
                }
            } catch (Exception e) {
            }

            // Setup the new timer
            if (aInterval > 0) {
                keepAliveTimer = new Timer();

                // Run the keep alive task at the given interval
                keepAliveTimer.schedule(new RestartAlarmTask(this), aInterval, aInterval);
            }
        }
    }

    /**
     * Returns true when multiplepref is off. If it is unset, a device that passes the Jelly Bean
     * check defaults to false here and so returns true.
     */
    public final boolean isCallNotifyEnabled() {
        return (preferences.getBoolean(getString(R.string.multiplepref),
                !DeviceUtils.isJellyBeanCompatible()) == false);
    }

    /**
     * Needs callHelper, which is assigned in onCreate.
     */
    public static void setCallHelperState(int aState) {
        callHelper.applyAudioModeDelayed(aState);
    }

    /**
     * A final login result is reported first (status false, login false), which cancels the retry
     * timer, marks the session inactive and broadcasts that. Then callHelper is released, the
     * network receiver is removed, every timer is cancelled, and the native XMPP client is stopped
     * last.
     */
    @Override
    public void onDestroy() {
        getString(R.string.Log_tag);

        // Report the logout on the destroy event
        this.onLoginResult(false, "Application exiting", false);

        // Explicitly call the release method
        callHelper.release();
        unregisterReceiver(networkReceiver);

        // Clear up the timers
        if (dialTimer != null) {
            dialTimer.cancel();
            dialTimer.purge();
            dialTimer = null;
        }

        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = null;
        }
        synchronized (timerLock) {
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer.purge();
                keepAliveTimer = null;
            }
        }

        // Stop XMPP
        XMPPJNI.stopXMPP(0, "Application exited");

        return;
    }
}
