package com.lorsarix.utilities.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.device.messaging.ADM;
import com.lorsarix.a.handler.RequestHandler;
import com.lorsarix.a.request.BaseRequest;
import com.lorsarix.a.request.CreateArnRequest;
import com.lorsarix.a.request.DeviceTokenRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.a.request.UpdateTokenRequest;
import com.lorsarix.lookup.LookupTask;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that gets a push registration ID from ADM when that class exists and is supported,
 * otherwise from GCM. It reports the ID to the lookup server along with the stored Id and Token.
 */
public final class PushRegistrar implements RequestHandler {
    static Context context;
    static ADM admClient;

    /**
     * context and prefs are static and set only here. getRegistrationId and setForceRegistration
     * need an instance to exist first, or prefs is null.
     */
    private PushRegistrar(Context context) {
        PushRegistrar.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        registerDevice(false);
    }

    public final void registerDevice(boolean checkRegistrationStatus) {
        boolean newRegistrationSent = true;
        boolean supportsAmazonPush = true;

        try {
            // Checking for the class by name keeps devices without the ADM library from failing at
            // new ADM below.
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException cnfe) {
            supportsAmazonPush = false;
        }

        if (supportsAmazonPush) {
            provider = "ADM";
            admClient = new ADM(context);

            if (admClient.isSupported()) {
                String admTempId = admClient.getRegistrationId();

                // The force flag is set before registering because it is cleared only by handle,
                // after an HTTP_OK reply to a DeviceTokenRequest.
                if ((isForceRegistration()) || (admTempId == null)) {
                    // Time to register
                    setForceRegistration();
                    admClient.startRegister();
                } else {
                    // The ADM ID differs from the stored one, case ignored, so it is treated as a
                    // newly received ID.
                    if (!admTempId.equalsIgnoreCase(getRegistrationId())) {
                        onRegistrationId(admClient.getRegistrationId());
                    } else {
                        // The ID is unchanged. When checkRegistrationStatus is true it is still
                        // re-sent below.
                        newRegistrationSent = false;
                    }
                }
            } else {
                // Fallback to GCM
                newRegistrationSent = registerWithGcm(isForceRegistration());
            }
        } else {
            // Fallback to GCM
            newRegistrationSent = registerWithGcm(isForceRegistration());
        }

        if ((!newRegistrationSent) && (checkRegistrationStatus)) {
            sendRegistrationToServer(getRegistrationId());
        }
    }

    public final void scheduleRegistration() {
        Thread registrationRetryThread = new RegistrationRetryThread(this);
        registrationRetryThread.start();
    }

    /* ****************************************************
     * Singleton Design Pattern Code
     * ****************************************************
     */
    private static PushRegistrar instance;
    private static final Object instanceLock = new Object();

    /**
     * The first caller's context is kept for the life of the process, and construction starts
     * registration at once.
     */
    public static PushRegistrar getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new PushRegistrar(context);
            }
        }

        return instance;
    }

    public static PushRegistrar initialize(Context context) {
        return getInstance(context);
    }

    public static String getPushToken() {
        return getRegistrationId();
    }

    public static String getPushType() {
        return getProvider();
    }

    /*
     * Retry registering with GCM for push notifications.
     */
    public final void retryRegistration() {
        // Always goes through GCM and sets provider to GCM, even on ADM devices.
        registerWithGcm(true);
    }

    /*
     * Request a new GCM token from Google when forced or when none is stored.
     */
    private boolean registerWithGcm(boolean sendToServer) {
        // Set before the fetch because GcmTokenTask passes getProvider() as the second getToken
        // argument, and the server requests carry it too.
        provider = "GCM";
        String registrationId = getRegistrationId();

        // Returns true when a token fetch was started, not when the server has received the ID.
        if ((sendToServer) || (registrationId.equalsIgnoreCase(""))) {
            setForceRegistration();
            fetchGcmToken();

            // New registration sent
            return true;
        } else {
            return false;
        }
    }

    /*
     * Push provider in use: "ADM" or "GCM".
     */
    private static String provider;

    public static String getProvider() {
        return (provider);
    }

    /*
     * For Push Notification registration.
     */
    private static List<RegistrationListener> listeners = new LinkedList<RegistrationListener>();
    private static SharedPreferences prefs;
    private static final Object registrationLock = new Object();

    public static void addListener(RegistrationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public static void notifyListeners(String registrationId) {
        synchronized (listeners) {
            for (RegistrationListener l : listeners) {
                l.onRegistered(registrationId);
            }
        }
    }

    /*
     * Most recently received registration ID, returned while none has been stored yet.
     */
    private static String tempRegistrationId = "";

    /**
     * Until handle stores registration_id, the last received ID is returned instead, or empty if
     * none has arrived yet.
     */
    public static String getRegistrationId() {
        String regId = prefs.getString("registration_id", "");

        if (regId.equalsIgnoreCase("")) {
            StringBuilder sb = new StringBuilder();
            sb.append("Registration not found.  Return temp registration - ").append(tempRegistrationId);

            return tempRegistrationId;
        } else {
            return regId;
        }
    }

    /*
     * Fetch the GCM token from Google in the background.
     */
    final void fetchGcmToken() {
        GcmTokenTask tokenTask = new GcmTokenTask(this);
        tokenTask.execute(null, null, null);
    }

    /*
     * Called when a registration ID is received.  We need to compare the registration Id
     * to the one the app has stored to detect if the user has changed.  If they have changed
     * then we have to request an update token so that all future messages are directed to the
     * correct user.  Otherwise this is a new registration - send directly to lookup server
     * to store this in the database.
     */
    public final void onRegistrationId(String tempRegId) {
        synchronized (registrationLock) {
            // Set first so that, with nothing stored, getRegistrationId returns this same ID. A
            // fresh install then takes the send branch below.
            tempRegistrationId = tempRegId;
            String regId = getRegistrationId();

            // When the IDs differ and the user is not logged in (Id 0), nothing is sent and the
            // new ID is kept only in tempRegistrationId.
            if ((regId.equals("")) || (regId.equalsIgnoreCase(tempRegId))) {
                // A new app is being installed or the same one is reinstalling.  Send to server.
                sendRegistrationToServer(tempRegId);
            } else if (prefs.getInt("Id", 0) != 0) {
                // Logged in: ask the server to replace the stored token with the new one
                int id = prefs.getInt("Id", 0);
                String token = prefs.getString("Token", "");
                // Sends both the stored ID and the newly received one.
                UpdateTokenRequest updateTokenRequest = new UpdateTokenRequest(id, token, regId, tempRegId, provider);

                LookupTask task = new LookupTask(context, this, null);
                task.execute(new BaseRequest[]{updateTokenRequest});
            }
        }
    }

    /* **********************************************************************
     * send the registration token to our server so push notifications can be
     * delivered.  If it fails for some reason retry after 5 minutes.
     * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
     * ********************************************************************** */
    static void setForceRegistration() {
        // Flag that registration has to be done again
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag is on disk before registration starts.
        editor.putBoolean("force_registration", true);
        editor.commit();
    }

    private static boolean isForceRegistration() {
        return prefs.getBoolean("force_registration", false);
    }

    private void sendRegistrationToServer(String token) {
        // Return if we are not logged in as we need a user id in the registration
        if (prefs.getInt("Id", 0) == 0) {
            return;
        }

        int id = prefs.getInt("Id", 0);
        String auth = prefs.getString("Token", "");

        CreateArnRequest request = new CreateArnRequest(id, auth, token, provider);
        LookupTask task = new LookupTask(context, this, null);
        task.execute(new BaseRequest[]{request});
    }

    /*
     * Called when a lookup request has completed.  Stores the registration ID on success
     * and retries the request later on failure.
     */
    @Override
    public final void handle(LookupResult lr) {
        // Null results are ignored.
        if (lr != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("onRequestComplete: Code = ").append(lr.getResponseCode()).append(" - ").append(lr.getResponse());

            switch (lr.getRequestCode()) {
                case 1007:
                case 1008:
                    Object request = lr.getRequest();

                    /*
                     * If there is a problem start a thread and schedule this request to be executed in
                     * a bit (5 minutes).
                     */
                    if (lr.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            // Only a DeviceTokenRequest stores the ID. Storing it also clears the
                            // force flag, so registerDevice stops re-registering.
                            if (request instanceof DeviceTokenRequest) {
                                String deviceToken = ((DeviceTokenRequest) request).getDeviceToken();

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("registration_id", deviceToken);
                                editor.putBoolean("force_registration", false);
                                editor.commit();
                            }
                        } catch (Throwable t) {
                        }
                    } else {
                        sb = new StringBuilder();
                        sb.append("Failed to send Push Notification registration ID Code = ").append(lr.getResponseCode()).append(" - ").append(lr.getResponse());

                        try {
                            // Set a new thread to update this in a bit
                            Thread s = new RequestRetryThread(this, request);
                            s.start();
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    }
}
