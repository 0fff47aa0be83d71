/*
 * Drives the in-call screen from ServiceState: listener calls post CallScreenUpdateRunnable to the
 * UI thread, and updateCallScreen redraws caller, controls and timer from the current flags,
 * reposting itself every second while bit 1 is set. A static listener stamps when bit 1 first
 * appears and when bit 0x100 follows, and getCallDuration derives the call time from those two
 * stamps for every screen. When bit 0x100 is set or the service is inactive, callEnded runs
 * cleanUp, which undoes every registration from onCreate exactly once, and then finishes, starts
 * the delayed task or shows the failed-call dialog.
 */
package com.lorsarix.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.dialpad.AudibleDtmfPad;
import com.lorsarix.dialpad.DialPad;
import com.lorsarix.dialpad.DialPadListener;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.service.ServiceBinder;
import com.lorsarix.ui.utilities.DelayedServiceCallTask;
import com.lorsarix.utilities.CallHelper;
import com.lorsarix.utilities.PhoneCaller;
import com.lorsarix.utilities.contacts.ContactRecord;
import com.lorsarix.xmpp.XMPPJNI;

import java.util.Locale;
import java.util.Timer;

/**
 * The in-call screen around CallFrame: caller, call timer, DTMF dial pad, proximity and headset
 * button handling, and a help dialog when an outgoing call does not go through.
 */
public class CallScreenActivity extends BaseAppCompatActivity implements IntCallback, StatusListener,
        ServiceConnection, DialPadListener {

    static final Object dtmfLock = new Object();
    static final Object dtmfTimerLock = new Object();
    static Timer dtmfTimer = null;
    /** True while a call is up, so a covered proximity sensor raises the touch-blocking overlay. */
    static boolean pocketDialProtection = false;

    /**
     * Written by the static listener and read by getCallDuration from any caller; volatile makes
     * each read see the latest stamp, and 0 means not set.
     */
    private static volatile long callStartTime = 0L;
    private static volatile long callEndTime = 0L;
    /**
     * The screen that proximityUpdated redraws. It is set at the end of onCreate and cleared in
     * cleanUp only if it still points at this instance, so a newer screen stays registered.
     */
    private static CallScreenActivity current = null;

    /** Times the connected part of each call from the flags, whether or not the screen shows. */
    private static final StatusListener callTimer = new StatusListener() {
        @Override
        public void onStateChanged(boolean active) {
        }

        @Override
        public void onFlagsChanged(long flags) {
            // Bit 0x100 is tested before bit 1, so flags 0x101 stop the timer. For example, flags
            // 1 at 10,000 ms set the start, flags 0x101 at 75,000 ms set the end once, later 0x100
            // updates leave the end alone, and flags with neither bit reset both stamps to 0.
            if ((flags & 0x100L) > 0) {
                if (callStartTime != 0L && callEndTime == 0L) {
                    callEndTime = System.currentTimeMillis();
                }
            } else if ((flags & 1L) > 0) {
                if (callStartTime == 0L) {
                    callStartTime = System.currentTimeMillis();
                }
            } else {
                callStartTime = 0L;
                callEndTime = 0L;
            }
        }
    };

    static {
        // Registered in the static initializer, so it is added once per process and never removed.
        ServiceState.addListener(callTimer);
    }

    ServiceState serviceState = ServiceState.getInstance();
    SharedPreferences prefs = null;
    boolean layoutFixed = false;
    View squareView = null;
    CallHelper callAudio = null;
    AudibleDtmfPad keypadFeedback = null;

    private LorsaRixService service = null;
    private boolean bound = false;
    private boolean cleanedUp = false;
    private boolean hungUpHere = false;
    private CallFrame callFrame = null;
    private DialPad dialPad = null;
    private TextView nameView = null;
    private TextView timeView = null;
    private SensorManager sensorManager = null;
    private ProximityListener proximityListener = null;
    private MediaButtonReceiver mediaButtonReceiver = null;
    private final Handler handler = new Handler();
    private final Runnable updater = new CallScreenUpdateRunnable(this);

    /** Connected time of the current or last call in ms; 0 when it never connected. */
    public static Long getCallDuration() {
        long start = callStartTime;
        long end = callEndTime;
        // For example, a start of 10,000 with the end still 0, at a current time of 75,000, gives
        // 65,000; once the end is 80,000 the result stays 70,000.
        if (start == 0L) {
            return 0L;
        }
        return (end != 0L ? end : System.currentTimeMillis()) - start;
    }

    /** The connected time as "mm:ss". */
    public static String getCallTimeString() {
        long seconds = getCallDuration() / 1000L;
        // Only whole seconds count, and minutes are not wrapped into hours: 65,000 ms gives 01:05
        // and 3,725,000 ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    static void proximityUpdated() {
        CallScreenActivity screen = current;
        if (screen != null) {
            // Posts a redraw of the current screen to its UI thread; with no current screen the
            // call does nothing.
            screen.runOnUiThread(new CallScreenUpdateRunnable(screen));
        }
    }

    static void onSquareViewSized(CallScreenActivity cs) {
        cs.layoutFixed = true;
        cs.squareView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callscreen);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        callAudio = CallHelper.getInstance(this);
        keypadFeedback = new AudibleDtmfPad(this, true);
        // Binding is asynchronous: service stays null until onServiceConnected, which is why every
        // hang-up path checks it.
        bound = bindService(new Intent(this, LorsaRixService.class), this, Context.BIND_AUTO_CREATE);

        nameView = (TextView) findViewById(R.id.call_name);
        timeView = (TextView) findViewById(R.id.call_time);
        squareView = findViewById(R.id.call_square);
        callFrame = (CallFrame) findViewById(R.id.call_frame);
        callFrame.addListener(this);
        dialPad = (DialPad) findViewById(R.id.call_dial_pad);
        dialPad.addListener(this);
        findViewById(R.id.call_screen_layout).getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSizeListener(this));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Devices without a proximity sensor get no listener, and cleanUp skips the unregister
        // when it is null.
        if (proximitySensor != null) {
            proximityListener = new ProximityListener(this);
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The headset button reaches the screen while it is open.
        mediaButtonReceiver = new MediaButtonReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // From API 33 the flag form is used to declare the runtime receiver as exported; older
        // releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mediaButtonReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mediaButtonReceiver, filter);
        }

        ServiceState.addListener(this);
        // current is set and the first redraw runs only after every view and listener exists,
        // because updateCallScreen may go straight to callEnded and cleanUp, which use them.
        current = this;
        updateCallScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateCallScreen();
    }

    @Override
    protected void onDestroy() {
        // cleanUp may already have run from callEnded; its guard makes this second call return at
        // once.
        cleanUp();
        super.onDestroy();
    }

    /** Shows the caller, the controls for the current flags and the call timer, or ends the screen. */
    final void updateCallScreen() {
        if (cleanedUp) {
            return;
        }
        // Dropping the pending redraw first keeps at most one repost queued, however often flag
        // changes arrive.
        handler.removeCallbacks(updater);
        long flags = ServiceState.getCurrentFlags();
        if ((flags & 0x100L) > 0 || !ServiceState.isActive()) {
            callEnded();
            return;
        }

        pocketDialProtection = true;
        callFrame.updateState(flags);
        ContactRecord info = ServiceState.getCallerInfo();
        String number = ServiceState.getCallerNumber();
        // With a known lookup name the view shows the name and the number on two lines; otherwise
        // it shows the number alone.
        nameView.setText(info != null && info.getLookupName() != null ? info.getLookupName() + "\n" + number : number);

        if ((flags & 1L) > 0) {
            timeView.setText(getCallTimeString());
            if (dialPad.getVisibility() != View.VISIBLE) {
                dialPad.setVisibility(View.VISIBLE);
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300L);
                fadeIn.setAnimationListener(new ClearAnimationListener(this, dialPad));
                dialPad.startAnimation(fadeIn);
            }
            // Reposting each second keeps the mm:ss timer moving while bit 1 stays set; the other
            // branches post nothing and wait for the next listener call.
            handler.postDelayed(updater, 1000L);
        } else if ((flags & 0x200L) > 0) {
            timeView.setText("Incoming call");
        } else {
            timeView.setText("Calling…");
        }
    }

    private void callEnded() {
        // The previous flags and the service are read before cleanUp, which removes the listeners
        // and unbinds.
        long previous = ServiceState.getPreviousFlags();
        pocketDialProtection = false;
        if (dialPad.getVisibility() == View.VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300L);
            fadeOut.setAnimationListener(new HideAnimationListener(this, dialPad));
            dialPad.startAnimation(fadeOut);
        }
        timeView.setText(getCallTimeString());
        LorsaRixService endService = service;
        cleanUp();

        // A call with connected time and a bound service gets the delayed task and finishes.
        // Without a service it falls through to the checks below. There, (previous & 0x401) ==
        // 0x400 holds for previous flags 0x400 but not for 0x401 or 0.
        if (getCallDuration() > 0 && endService != null) {
            // The call report toast follows about a second after the screen closes.
            new DelayedServiceCallTask(endService, getCallDuration(), getCallTimeString()).execute();
            finish();
        } else if (!hungUpHere && (previous & 0x401L) == 0x400L
                && !prefs.getBoolean(getString(R.string.pref_never_show_again), false)) {
            // An outgoing call that ended before it connected, and not by this screen.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.call_failed_title)
                    .setMessage(R.string.call_failed_message)
                    .setPositiveButton(R.string.call_failed_ok, new FinishClickListener(this))
                    .setNeutralButton(R.string.call_failed_faq, new FaqClickListener(this))
                    .setNegativeButton(R.string.call_failed_never, new PrefSaveClickListener(this))
                    .setCancelable(false)
                    .show();
        } else {
            finish();
        }
    }

    /** Stops every listener, receiver and binding of the screen; runs once. */
    final void cleanUp() {
        if (cleanedUp) {
            return;
        }
        // The flag is set first so any later call, such as onDestroy after callEnded, returns at
        // the guard.
        cleanedUp = true;
        handler.removeCallbacks(updater);
        ServiceState.removeListener(this);
        callFrame.removeListener(this);
        dialPad.removeListener(this);
        if (proximityListener != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; any throwable here is ignored so the remaining steps still run.
            unregisterReceiver(mediaButtonReceiver);
        } catch (Throwable t) {
        }
        keypadFeedback.release();
        if (bound) {
            unbindService(this);
            bound = false;
        }
        if (current == this) {
            current = null;
        }
    }

    /** The headset button answers a ringing call and otherwise hangs up. */
    final void handleMediaButton() {
        long flags = ServiceState.getCurrentFlags();
        // For example, flags 0x200 answer the call, flags 0x201 fail the mask test and hang up
        // instead, and any flags with bit 0x100 set do nothing.
        if ((flags & 0x201L) == 0x200L) {
            onValue(2);
        } else if ((flags & 0x100L) == 0) {
            onValue(3);
        }
    }

    @Override
    public void onValue(int value) {
        switch (value) {
            case 1:
                // Move the call to the phone's own dialer.
                String number = ServiceState.getCallerNumber();
                if ((ServiceState.getCurrentFlags() & 0x100L) == 0 && service != null) {
                    // hungUpHere is set before endCall so that callEnded skips the failed-call
                    // dialog; the number was read before the call ends.
                    hungUpHere = true;
                    service.endCall();
                }
                PhoneCaller.placeCallDirect(this, number);
                break;
            case 2:
                // Answering is static on the service class, so it works before the binding
                // connects.
                LorsaRixService.answerCall();
                break;
            case 3:
                if (service != null) {
                    hungUpHere = true;
                    service.endCall();
                }
                break;
            case 4:
                // There is no SIP hold: holding stops the microphone until the call is resumed.
                XMPPJNI.XMPPMute(1, 0);
                break;
            case 5:
                // Passes 1 while the microphone is muted and 0 otherwise.
                XMPPJNI.XMPPMute(callAudio.isMicMuted() ? 1 : 0, 0);
                break;
            case 6:
                callAudio.setMicMuted(true);
                break;
            case 7:
                callAudio.setMicMuted(false);
                break;
            case 8:
                callAudio.setScreenAlive(true);
                break;
            case 9:
                callAudio.setScreenAlive(false);
                break;
            case 16:
                callAudio.setSpeakerOn(true);
                break;
            case 17:
                callAudio.setSpeakerOn(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onKeyPressed(int keyCode, int toneIndex) {
        // Each key press runs on its own thread, so tone work stays off the UI thread.
        new DtmfThread(this, keyCode, toneIndex).start();
    }

    @Override
    public void onStateChanged(boolean active) {
        // Listener calls may come from outside the UI thread, so the redraw is posted rather than
        // run here.
        runOnUiThread(new CallScreenUpdateRunnable(this));
    }

    @Override
    public void onFlagsChanged(long flags) {
        runOnUiThread(new CallScreenUpdateRunnable(this));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so binding expects LorsaRixService to return that
        // type.
        service = ((ServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
