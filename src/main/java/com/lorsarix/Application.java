/*
 * A process-wide singleton that receives push payloads and routes incoming messages. onCreate
 * stores the instance, loads the default preferences and registers it as a push listener.
 * onRegistered parses each payload and drops duplicates by MESSAGE_ID. It then either dispatches
 * the Bundle at once, or parks it in pendingMedia under its file name and starts an
 * ApiRequestThread. downloadMedia later writes the file and dispatches the parked Bundle.
 * smsListeners and pendingMedia are each read and written only under their own monitor.
 */
package com.lorsarix;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsarix.a.request.GetMediaRequest;
import com.lorsarix.a.request.LookupResult;
import com.lorsarix.api.HttpClient;
import com.lorsarix.utilities.push.PushRegistrar;
import com.lorsarix.utilities.push.RegistrationListener;
import com.lorsarix.sms.HandleMessageCallback;
import com.lorsarix.sms.SmsDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state, created by the manifest: the app preferences, the open SMS database, the
 * user's own number and the listeners that receive SMS messages.
 */
public class Application extends android.app.Application implements RegistrationListener {
    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static Application instance;
    /**
     * Public and assigned in onCreate, so reading it before then gives null.
     */
    public SharedPreferences prefs;
    private SQLiteDatabase database;
    private final List<HandleMessageCallback> smsListeners = new ArrayList<HandleMessageCallback>();
    // Received MMS messages waiting for their media file, by file name.
    private final Map<String, Bundle> pendingMedia = new HashMap<String, Bundle>();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PushRegistrar.addListener(this);
        com.lorsarix.utilities.credits.CreditManager.getInstance().init(this);
    }

    /**
     * Opens lazily and reopens a database that was closed elsewhere. Because the method is
     * synchronized, two threads cannot each open a connection at the same time.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = new SmsDatabase(this).getWritableDatabase();
        }
        return database;
    }

    public String getCurrentNumber() {
        return prefs.getString("ringto_number", null);
    }

    public void addSmsListener(HandleMessageCallback listener) {
        synchronized (smsListeners) {
            // Duplicates are ignored, so each listener is offered a given message at most once.
            if (!smsListeners.contains(listener)) {
                smsListeners.add(listener);
            }
        }
    }

    public void removeSmsListener(HandleMessageCallback listener) {
        synchronized (smsListeners) {
            smsListeners.remove(listener);
        }
    }

    /**
     * A push payload (the "default" extra GcmIntentService/ADMMessageHandler pass on): one JSON
     * object holding either "manualVerificationCode" (read by the sign-up screens) or a message
     * under the Bundle keys the SMS listeners read. A MESSAGE_ID already stored is dropped; an MMS
     * is dispatched once its media file has been fetched.
     */
    @Override
    public void onRegistered(String payload) {
        // PushRegistrar keeps its listeners for the process: only the live Application handles one.
        if (instance != this) {
            return;
        }
        try {
            JSONObject json = new JSONObject(payload);
            if (json.has("manualVerificationCode")) {
                // commit writes the value at once, and the return means a verification payload is
                // never treated as a message.
                prefs.edit().putInt("manualVerificationCode", json.getInt("manualVerificationCode")).commit();
                return;
            }
            Bundle data = new Bundle();
            data.putString("MESSAGE_TYPE", json.optString("MESSAGE_TYPE"));
            data.putString("CONTACT_NUMBER", json.optString("CONTACT_NUMBER"));
            data.putString("SMS_MESSAGE", json.optString("SMS_MESSAGE"));
            // A missing timestamp defaults to the time the payload arrives.
            data.putLong("SMS_TIMESTAMP", json.optLong("SMS_TIMESTAMP", System.currentTimeMillis()));
            data.putString("MESSAGE_ID", json.optString("MESSAGE_ID"));
            // The null default keeps "no attachment" apart from an empty name; optString without a
            // default would return "".
            data.putString("MMS_FILE_NAME", json.optString("MMS_FILE_NAME", null));
            data.putBoolean("MESSAGE_IS_READ", false);
            data.putString("SHOW_SMS", json.optString("SHOW_SMS", null));
            // The duplicate check runs before both the immediate dispatch and the media download.
            if (!SmsDatabase.isNewMessage(this, data.getString("MESSAGE_ID"), prefs.getString("server_email_address", ""))) {
                return;
            }
            String fileName = data.getString("MMS_FILE_NAME");
            // A missing key already gives null; this also treats an explicit "" in the JSON as no
            // attachment.
            if (fileName == null || fileName.equals("")) {
                dispatch(data);
                return;
            }
            synchronized (pendingMedia) {
                // The Bundle is parked before the thread starts, so downloadMedia finds it. A
                // second MMS with the same file name replaces the first Bundle.
                pendingMedia.put(fileName, data);
            }
            new ApiRequestThread(this, fileName).start();
        } catch (JSONException e) {
        }
    }

    /**
     * On the UI thread, hands the message to the first SMS listener that takes it; an SMS no
     * listener takes is stored here, unread.
     */
    void dispatch(final Bundle data) {
        // Posting to the main looper lets listeners touch views. A new Handler is made for each
        // call.
        new Handler(Looper.getMainLooper()).post(() -> {
            Message msg = Message.obtain();
            msg.setData(data);
            List<HandleMessageCallback> listeners;
            synchronized (smsListeners) {
                // The snapshot is taken under the lock, so a listener can add or remove listeners
                // from inside handleMessage without breaking the loop.
                listeners = new ArrayList<HandleMessageCallback>(smsListeners);
            }
            for (HandleMessageCallback listener : listeners) {
                // Returning true means the listener consumed the message: later listeners are not
                // asked and nothing is stored.
                if (listener.handleMessage(msg)) {
                    return;
                }
            }
            // Only an unhandled MESSAGE_TYPE of "SMS_MESSAGE", in any letter case, is stored;
            // other types are dropped.
            if ("SMS_MESSAGE".equalsIgnoreCase(data.getString("MESSAGE_TYPE"))) {
                SmsDatabase.insertMessage(this, data.getString("CONTACT_NUMBER"), data.getString("SMS_MESSAGE"),
                        data.getLong("SMS_TIMESTAMP"), "MESSAGE_DIRECTION_RECEIVE", false, true,
                        data.getString("MESSAGE_ID"), false, prefs.getString("server_email_address", ""),
                        prefs.getString("ringto_number", ""), data.getString("MMS_FILE_NAME"));
            }
        });
    }

    /**
     * Sends the GetMedia request of ApiRequestThread, saves the file into the folder
     * SmsMessageAdapter reads, then dispatches the message waiting for it.
     */
    void downloadMedia(GetMediaRequest request) {
        // The request's tag is the file name, which is also the key into pendingMedia.
        String fileName = (String) request.getTag();
        LookupResult result = HttpClient.sendRequest(request, this);
        // A null result, a status other than 200 or missing bytes skips the write. The message is
        // still dispatched below, so it arrives even without its file.
        if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK && result.getResponseBytes() != null) {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "grooveip/media/receiveMMS");
            dir.mkdirs();
            // try-with-resources closes the stream even when the write fails.
            try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
                out.write(result.getResponseBytes());
            } catch (IOException e) {
            }
        }
        Bundle data;
        // The entry is removed, not just read, so each parked message is dispatched at most once
        // even if downloadMedia runs twice for the same name.
        synchronized (pendingMedia) {
            data = pendingMedia.remove(fileName);
        }
        if (data != null) {
            dispatch(data);
        }
    }
}
