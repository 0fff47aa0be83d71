/*
 * Process-wide singleton that adjusts audio, power, Wi-Fi and Bluetooth SCO state around VoIP
 * calls. It registers as a ServiceState listener, and onFlagsChanged takes one branch per
 * call-state change, testing bit 0x100 (teardown), then 2 (ringing), then 4, then 1 (active call).
 * The active branch sets audio mode, routing, gains and echo cancelling, and may schedule DTMF
 * dialing on the shared Timer. Speaker, screen-alive and mute flags are boxed Booleans read and
 * written inside synchronized blocks, and the wake locks are released only in the teardown branch.
 * CallReceiver listens to system phone-state broadcasts, skips the ones this class sends, and
 * feeds the phone call state back into ServiceState.
 */
package com.lorsarix.utilities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lorsarix.R;
import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.ui.CallScreenActivity;
import com.lorsarix.utilities.audio.AudioFocusManager;
import com.lorsarix.utilities.credits.CreditManager;
import com.lorsarix.xmpp.XMPPJNI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

public final class CallHelper implements StatusListener {
	protected Context context = null;
	protected AudioManager audioManager = null;
	private TelephonyManager telephonyManager;
	protected ContentResolver contentResolver = null;
	/**
	 * Baseline Wi-Fi sleep policy, read at construction and again on each ringing event; teardown
	 * writes it back.
	 */
	protected int savedWifiSleepPolicy = 0;
	protected PowerManager powerManager = null;
	protected SharedPreferences preferences = null;
	/**
	 * speakerOn selects gains and routing; teardown resets it to false and screenAlive to true for
	 * the next call.
	 */
	protected Boolean speakerOn = false;
	protected Boolean screenAlive = true;
	protected Boolean micMuted = false;
	protected Boolean routingActive = false;
	protected NetworkKeeper wifiSleepController = null;

	/**
	 * Despite its name this is a bright-screen lock that also wakes the device; it is taken only
	 * when a ringing event carries bit 0x200.
	 */
	protected WakeLock cpuWakeLock = null;
	protected WakeLock screenWakeLock = null;
	protected WakeLock partialWakeLock = null;
	protected Object stateLock = new Object();
	/**
	 * Stays null when the device does not report support for the proximity level, so every use
	 * checks for null first.
	 */
	protected WakeLock proximityWakeLock = null;
	
	protected ServiceState callState = null;
	private BluetoothScoHelper scoHelper = null;
	private CallReceiver callReceiver = null;
	
	private static CallHelper instance = null;
	
	AcousticEchoCanceler echoCanceler = null;
	AutomaticGainControl gainControl = null;
	NoiseSuppressor noiseSuppressor = null;
	
	/**
	 * Runs the delayed DtmfTask instances; delays are in milliseconds from the moment of
	 * scheduling.
	 */
	protected Timer timer = new Timer();
	private String dialNumber = null;
	/**
	 * volatile so setDtmfMode writes are seen by readers on other threads without a lock.
	 */
	private volatile boolean dtmfMode = false;
	/**
	 * -1 means no audio mode is saved; the active branch saves the mode once, and teardown
	 * restores it and resets this back to -1.
	 */
	protected int savedAudioMode = -1;
	
	/**
	 * Registered in the constructor and unregistered in release.
	 */
	private BroadcastReceiver scoReceiver = new ScoStateReceiver(this);
	
	private CallHelper(Context context) {
		this.context = context;
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		contentResolver = this.context.getContentResolver();
		savedWifiSleepPolicy = Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
		// All three locks are created non-reference-counted, and every acquire or release is
		// wrapped in an isHeld check.
		cpuWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.context.getString(R.string.app_name));
		cpuWakeLock.setReferenceCounted(false);
		screenWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, this.context.getString(R.string.app_name));
		screenWakeLock.setReferenceCounted(false);
		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.context.getString(R.string.app_name));
		partialWakeLock.setReferenceCounted(false);
		scoHelper = new BluetoothScoHelper(context);
		
		// From API 33 the exported flag is passed explicitly; older versions use the two-argument
		// form. A registration failure is caught so construction continues.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED), Context.RECEIVER_EXPORTED);
			else this.context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
		} catch (Exception e) {
			this.context.getString(R.string.app_name);
		}
		
		callReceiver = new CallReceiver(this);
		AudioFocusManager.initialize();
		synchronized (stateLock) {
			try {
				// look up the proximity wake lock level by reflection and check that the device supports it
				Class<PowerManager> powerClass = PowerManager.class;
				Field f = powerClass.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				int proximityScreenOffWakeLock = (Integer) f.get(null);
				boolean levelSupported = false;
				int supportedFlags = 0;
				// getSupportedWakeLockFlags returns a bitmask; when it is unavailable the code
				// falls back to asking isWakeLockLevelSupported for the single level.
				try {
					Method m = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
					levelSupported = false;
					supportedFlags = (Integer)m.invoke(powerManager);
				} catch (Throwable t) {
					context.getString(R.string.app_name);
					try {
						Method m = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", new Class[]{Integer.TYPE});
						levelSupported = (Boolean)m.invoke(powerManager, proximityScreenOffWakeLock);
					} catch (Throwable t2) {
						// not available on this platform version
					}
					context.getString(R.string.app_name);
				}
				
				// On the fallback path supportedFlags stays 0, so only levelSupported can allow
				// the lock.
				boolean hardwareSupported = (supportedFlags & proximityScreenOffWakeLock) != 0;
				if (levelSupported || hardwareSupported) {
					context.getString(R.string.app_name);
					proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, this.context.getString(R.string.app_name));
					proximityWakeLock.setReferenceCounted(false);
				}
			} catch (Throwable e) {
				context.getString(R.string.app_name);
			}
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		wifiSleepController = new NetworkKeeper();
		callState = ServiceState.getInstance();
		// Seeds the phone call state from telephony before the receiver is registered, so the
		// state is known before the first broadcast arrives.
		ServiceState.setPhoneCallState(telephonyManager.getCallState());
		ServiceState.addListener(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.context.registerReceiver(callReceiver, filter, Context.RECEIVER_EXPORTED);
		else this.context.registerReceiver(callReceiver, filter);
	}
	
	/**
	 * Clears the singleton, so the next service gets a hooked-up helper; each step
	 * is guarded so one failure does not skip the rest.
	 */
	public final void release() {
		// Cleared first, so the next getInstance builds a new helper; each later step catches its
		// own failure so one does not skip the rest.
		instance = null;
		ServiceState.removeListener(this);
		try {
			context.unregisterReceiver(callReceiver);
		} catch (Exception e) {
			context.getString(R.string.app_name);
		}
		
		try {
			context.unregisterReceiver(scoReceiver);
		} catch (Exception e) {
			context.getString(R.string.app_name);
		}
		
		try {
			NetworkKeeper.releaseAll();
		} catch (Throwable t) {
			context.getString(R.string.app_name);
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build one helper; the context argument is ignored
	 * once the instance exists.
	 */
	public static synchronized CallHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CallHelper(context);
		}
		
		return instance;
	}
	
	public final boolean isScreenAlive() {
		// Reads the "screenalive" preference, not the screenAlive field; the field is what
		// isProximityActive returns.
		return preferences.getBoolean("screenalive", false);
	}
	
	/**
	 * With Wi-Fi active, the sleep policy is set to never and the high-performance lock taken; it
	 * returns true only when the screenalive preference is also on.
	 */
	private boolean holdScreenWake() {
		if (NetworkKeeper.isWifiActive()) {
			Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			NetworkKeeper.acquireHighPerfWifiLock();
			if (isScreenAlive()) {
				//acquire the screen wakelock to prevent the Wi-Fi sleep policy from kicking in
				context.getString(R.string.app_name);
				synchronized (screenWakeLock) {
					if (!screenWakeLock.isHeld()) {
						screenWakeLock.acquire();
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final void onFlagsChanged(long flags) {
		// Bits are tested in priority order, so flags 0x101 take only this teardown branch and
		// skip the active-call branch.
		if ((flags & 0x100L) > 0) {
			// call ended: release audio effects, restore audio settings and drop the locks
			try {
				context.getString(R.string.app_name);
				try {
					if (gainControl != null) {
						if (gainControl.getEnabled()) {
							context.getString(R.string.app_name);
						}
						gainControl.release();
						gainControl = null;
					}
					
					if (echoCanceler != null) {
						if (echoCanceler.getEnabled()) {
							context.getString(R.string.app_name);
						}
						echoCanceler.release();
						echoCanceler = null;
					}
					
					if (noiseSuppressor != null) {
						if (noiseSuppressor.getEnabled()) {
							context.getString(R.string.app_name);
						}
						noiseSuppressor.release();
						noiseSuppressor = null;
					}
				} catch (Throwable t) {
					context.getString(R.string.app_name);
				}
				
				setScreenAlive(false);
				if ((ServiceState.getPreviousFlags() & 0x400L) > 0) {
					try {
						setScreenAlive(false);
					} catch (Exception e) {
						context.getString(R.string.app_name);
					}
				}
				
				setSpeakerOn(false);
				setMicMuted(false);
				// Restores the mode the active branch saved before it switched to in-call routing.
				if (savedAudioMode != -1) {
					context.getString(R.string.app_name);
					new StringBuilder("CallHelper release locks setMode ").append(savedAudioMode);
					audioManager.setMode(savedAudioMode);
					savedAudioMode = -1;
				}
				
				// When the audiofocus preference is off (its default when
				// DeviceUtils.isJellyBeanCompatible is true), the mode is forced to normal even
				// after a restore above.
				if (!preferences.getBoolean(context.getString(R.string.audiofocus), !DeviceUtils.isJellyBeanCompatible())) {
					context.getString(R.string.app_name);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
				
				AudioFocusManager.abandonFocus(audioManager);
				// Carries the app-name extra, so this helper's own CallReceiver ignores it.
				sendPhoneStateBroadcast(TelephonyManager.EXTRA_STATE_IDLE, ServiceState.getCallerNumber());
				if (!preferences.getBoolean(context.getString(R.string.nostreamsolo), false)) {
					audioManager.setStreamSolo(getStreamType(), false);
				}
				
				// Each lock is released under its own monitor, and only if held.
				synchronized (stateLock) {
					if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
						proximityWakeLock.release();
					}
				}
				
				synchronized (cpuWakeLock) {
					if (cpuWakeLock.isHeld()) {
						cpuWakeLock.release();
					}
				}
				
				synchronized (screenWakeLock) {
					if (screenWakeLock.isHeld()) {
						screenWakeLock.release();
					}
				}
				
				synchronized (partialWakeLock) {
					if (partialWakeLock.isHeld()) {
						partialWakeLock.release();
					}
				}
				
				// Writes back the policy snapshot taken at the last ringing event or at
				// construction.
				Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, savedWifiSleepPolicy);
				NetworkKeeper.releaseHighPerfWifiLock();
				synchronized (speakerOn) {
					speakerOn = false;
				}
				
				// Leaves the field true for the next call, after setScreenAlive(false) above has
				// already turned SCO off.
				synchronized (screenAlive) {
					screenAlive = true;
				}
				
				synchronized (micMuted) {
					micMuted = false;
				}
			} catch (Throwable t) {
				context.getString(R.string.app_name);
			}
			
			// Previous flags with bit 1 or bit 0x400 set lead to a credit update request.
			if ((ServiceState.getPreviousFlags() & 0x401L) > 0) {
				CreditManager.getInstance().requestUpdate(30);
			}
		} else if ((flags & 2L) > 0) {
			sendPhoneStateBroadcast(TelephonyManager.EXTRA_STATE_RINGING, ServiceState.getCallerNumber());
			// The bright, waking lock is taken only when the ringing flags also carry 0x200.
			if ((flags & 0x200L) > 0) {
				synchronized (cpuWakeLock) {
					if (!cpuWakeLock.isHeld()) {
						cpuWakeLock.acquire();
					}
				}
			}
			
			// Snapshot taken before holdScreenWake overwrites the policy, so teardown can restore
			// the user's value.
			savedWifiSleepPolicy = Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			boolean wifiActive = holdScreenWake();
			// holdScreenWake returns true only when the screenalive preference is on, so the
			// proximity lock is taken whenever that preference is off.
			if (!wifiActive && !isScreenAlive()) {
				context.getString(R.string.app_name);
				synchronized (stateLock) {
					if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
						proximityWakeLock.acquire();
					}
				}
			}
			
			// Stored as a string and parsed; -1 is passed on as source 0.
			int micSource = Integer.parseInt(preferences.getString("micsourcepref", "0"));
			if (micSource == -1) {
				micSource = 0;
			}
			
			XMPPJNI.XMPPSetAudioSource(micSource);
		} else if ((flags & 4L) > 0) {
			// Bit 4 has an effect only together with 0x400, and then only when SCO is allowed and
			// screenAlive is already true.
			if ((flags & 0x400L) > 0) {
				boolean proximityActive = isProximityActive();
				context.getString(R.string.app_name);
				if (proximityActive) {
					setScreenAlive(true);
				}
			}
		} else if ((flags & 1L) > 0) {
			// Captured on entry, before any routing change below, and used to re-enable
			// screen-alive at the end.
			boolean proximityActive = isProximityActive();
			context.getString(R.string.app_name);
			sendPhoneStateBroadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, ServiceState.getCallerNumber());
			AudioFocusManager.requestFocus(audioManager, getStreamType());
			
			boolean setOut = preferences.getBoolean("setaudioout", false);
			boolean setIn = preferences.getBoolean("setaudioin", false);
			// The original mode is saved only once, so repeated active events keep the first
			// value. If the routing is, say, MODE_NORMAL, the mode goes to IN_CALL first and then
			// to NORMAL.
			if (setIn || setOut) {
				if (savedAudioMode == -1) {
					savedAudioMode = audioManager.getMode();
				}
				
				context.getString(R.string.app_name);
				new StringBuilder("CallHelper getMode ").append(savedAudioMode);
				
				if (getAudioRouting() != AudioManager.MODE_IN_CALL) {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
				
				audioManager.setMode(getAudioRouting());
				context.getString(R.string.app_name);
				new StringBuilder("CallHelper setMode ").append(getAudioRouting());
			}
			
			synchronized (partialWakeLock) {
				if (!partialWakeLock.isHeld()) {
					partialWakeLock.acquire();
				}
			}
			
			boolean speakerIsOn = false;
			synchronized (speakerOn) {
				speakerIsOn = speakerOn;
			}
			
			// speakerIsOn is the current field value, so the speaker state from before this event
			// carries into the call. The Bluetooth path starts ScoRetryThread only when the
			// speaker is off.
			if (preferences.getBoolean("audiohack", DeviceUtils.isRoamerDevice())) {
				context.getString(R.string.app_name);
				audioManager.setRouting(getAudioRouting(), speakerIsOn ? AudioManager.ROUTE_SPEAKER : AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
			} else if (!speakerIsOn && preferences.getBoolean(context.getString(R.string.bluetoothotoggle), DeviceUtils.isPrestoDevice())) {
				setSpeakerOn(speakerIsOn);
				new ScoRetryThread(this).start();
			} else {
				setSpeakerOn(speakerIsOn);
			}
			
			if (proximityActive) {
				setScreenAlive(true);
			}
			
			if (!preferences.getBoolean(context.getString(R.string.nostreamsolo), false)) {
				audioManager.setStreamSolo(getStreamType(), true);
			}
			
			applyGains(speakerIsOn);
			
			boolean echoCancel = preferences.getBoolean("echocancel", false);
			boolean overideEchoCancel = preferences.getBoolean(context.getString(R.string.overideechocancel), false);
			if (echoCancel || overideEchoCancel) {
				// Stored as a string in hundreds of milliseconds: "3" becomes 300, while -1 is
				// passed unchanged.
				String echoDelayStr = preferences.getString("echotail", "-1");
				Boolean echoPost = preferences.getBoolean("echopost", true);
				
				
				int echoDelay = Integer.parseInt(echoDelayStr);
				if (echoDelay != -1) {
					echoDelay = echoDelay * 100;
				}
				
				// The last argument tells the native side whether echocancel itself is on, as
				// opposed to only the override.
				XMPPJNI.XMPPEchoCancelerOn(echoDelay, echoPost ? 1 : 0, echoCancel ? 1 : 0);
			}
			
			if (preferences.getBoolean("syncvoice", false)) {
				XMPPJNI.XMPPUseSyncMicAlgorithm();
			}
			
			// Runs only when a number was set and the previous flags had 0x400. Each tone is
			// budgeted 400 ms. With default delay 1600, prefix "12" is sent as "12#" at 1600
			// (three tones), "2" at 3*400+3200 = 4400, and the number at 4200+4*400 = 5800.
			// Without a prefix, "2" goes at 1600 and the number at 2600+400 = 3000.
			if (dialNumber != null && (ServiceState.getPreviousFlags() & 0x400L) > 0) {
				// dial the optional prefix, then "2", then the number, each as DTMF tones after a delay
				String indvidualprefix = preferences.getString(context.getString(R.string.individualprefix), "");
				int delay = preferences.getInt("acceptcalldelay", 16) * 100;
				
				int toneCount = 0;
				int prefixDelay;
				// A null or empty prefix skips the prefix task, and prefixDelay is then 0.
				if (indvidualprefix != null && !indvidualprefix.equals("")) {
					String tones = indvidualprefix + "#";
					prefixDelay = delay;
					context.getString(R.string.app_name);
					timer.schedule(new DtmfTask(this, LorsaRixService.toDtmfTones(tones)), prefixDelay);
					toneCount = tones.length();
				} else {
					prefixDelay = 0;
				}
				
				int menuDelay = prefixDelay + delay;
				context.getString(R.string.app_name);
				new StringBuilder("Dialing----").append("2").append(" with delay of ").append(menuDelay);
				timer.schedule(new DtmfTask(this, LorsaRixService.toDtmfTones("2")), toneCount * 400 + menuDelay);
				toneCount += "2".length();
				
				String tones = dialNumber + "#";
				int numberDelay = menuDelay + 1000;
				context.getString(R.string.app_name);
				new StringBuilder("Dialing----").append(tones).append(" with delay of ").append(numberDelay);
				timer.schedule(new DtmfTask(this, LorsaRixService.toDtmfTones(tones)), numberDelay + toneCount * 400);
			}
		}
		
		
	}
	
	/**
	 * Audio effects are set up on a separate thread only while the audiofocus preference is off.
	 */
	public final void applyAudioModeDelayed(int audioSessionId) {
		if (!preferences.getBoolean(context.getString(R.string.audiofocus), !DeviceUtils.isJellyBeanCompatible())) {
			new AudioEffectsThread(this, audioSessionId).start();
		}
	}
	
	public final int getStreamType() {
		// The default comes from a DeviceUtils model check; the preference overrides it either
		// way.
		if (preferences.getBoolean("musicstream", DeviceUtils.isGtN8013Model())) {
			return AudioManager.STREAM_MUSIC;
		} else { 
			return AudioManager.STREAM_VOICE_CALL;
		}
	}
	
	/**
	 * The app-name extra marks the broadcast as this helper's own, and only receivers holding
	 * READ_PHONE_STATE get it. Failures are swallowed.
	 */
	private void sendPhoneStateBroadcast(String state, String number) {
		try {
			Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			phoneState.putExtra(TelephonyManager.EXTRA_STATE, state);
			if (number != null) {
				phoneState.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
			}
			
			phoneState.putExtra(context.getString(R.string.app_name), true);
			context.sendBroadcast(phoneState, android.Manifest.permission.READ_PHONE_STATE);
		} catch (Throwable t) {
			context.getString(R.string.app_name);
		}
	}
	
	/**
	 * The base mode comes from DeviceUtils.getAudioWorkaround; with audiomodehack on, it becomes
	 * MODE_NORMAL when the speaker is on and MODE_IN_CALL otherwise.
	 */
	private int getAudioRouting() {
		int routing = DeviceUtils.getAudioWorkaround();
		boolean routingReductionHack = preferences.getBoolean("audiomodehack", DeviceUtils.isLegacyAudioDevice());
		if (routingReductionHack) { 
			synchronized (speakerOn) {
				routing = speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL;
			}
			
			context.getString(R.string.app_name);
		}
		
		return routing;
	}
	
	/**
	 * Updates the field, the system mic mute and the native mute (second argument 0); CallReceiver
	 * uses a different second argument on an off-hook state.
	 */
	public final void setMicMuted(boolean mute) {
		synchronized (micMuted) {
			micMuted = mute;
		}
		
		
		if (!mute) {
			audioManager.setMicrophoneMute(false);
			XMPPJNI.XMPPMute(0, 0);
		} else {
			audioManager.setMicrophoneMute(true);
			XMPPJNI.XMPPMute(1, 0);
		}
	}
	
	/**
	 * Stored gains are offset before being sent: mic 14 becomes -2 and speaker 10 becomes 0. The
	 * Bluetooth gain preferences replace them only while both SCO screen-alive and routing are
	 * active.
	 */
	private void applyGains(boolean speakerOn) {
		int micGain = preferences.getInt("micgain", 14);
		int spkGain = preferences.getInt("speakergain", 10);
		if (isProximityActive() && isRoutingActive()) {
			context.getString(R.string.app_name);
			
			micGain = preferences.getInt(context.getString(R.string.bluetoothmicgain), micGain);
			spkGain = preferences.getInt(context.getString(R.string.bluetoothspeakergain), spkGain);
		}
		
		micGain = (micGain - 16);
		spkGain = (spkGain - 10);
		
		// Both branches send the same values.
		if (speakerOn) {
			micGain = micGain + 0;
			XMPPJNI.XMPPMicLevel(micGain);
			XMPPJNI.XMPPSpeakerLevel(spkGain);
		} else {
			XMPPJNI.XMPPMicLevel(micGain);
			XMPPJNI.XMPPSpeakerLevel(spkGain);
		}
	}
	
	public final void reapplyGains() {
		boolean sp = false;
		synchronized (speakerOn) {
			sp = speakerOn;
		}
		
		applyGains(sp);
	}
	
	/**
	 * applyGains uses the parameter, so calling it before the field update does not change the
	 * values sent.
	 */
	public final void setSpeakerOn(boolean on) {
		applyGains(on);
		synchronized (speakerOn) {
			speakerOn = on;
		}
		
		if (preferences.getBoolean("audiohack", DeviceUtils.isRoamerDevice())) {
			context.getString(R.string.app_name);
			audioManager.setRouting(getAudioRouting(), on ? AudioManager.ROUTE_SPEAKER : AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		} else {
			audioManager.setSpeakerphoneOn(on);
		}
	}
	
	public final boolean isSpeakerOn() {
		boolean on = false;
		synchronized (speakerOn) {
			on = speakerOn;
		}
		
		return on;
	}
	
	/**
	 * Returns false whenever scoHelper disallows SCO, regardless of the screenAlive field.
	 */
	public final boolean isProximityActive() {
		if (!scoHelper.isScoAllowed()) {
			return false;
		}
		
		boolean screenAlive = false;
		synchronized (this.screenAlive) {
			screenAlive = this.screenAlive;
		}
		
		return screenAlive;
	}
	
	private boolean isRoutingActive() {
		boolean routingActive = false;
		synchronized (this.routingActive) {
			routingActive = this.routingActive;
		}
		
		return routingActive;
	}
	
	public final boolean isMicMuted() {
		boolean muted = false;
		synchronized (micMuted) {
			muted = micMuted;
		}
		
		return muted;
	}
	
	/**
	 * Switches SCO together with the flag under its lock, then reapplies gains because the
	 * Bluetooth gain choice depends on isProximityActive.
	 */
	public final void setScreenAlive(boolean alive) {
		synchronized (screenAlive) {
			screenAlive = alive;
			scoHelper.setScoOn(alive);
		}
		
		reapplyGains();
	}
	
	/**
	 * While DTMF digits are being sent from the call screen the microphone is kept muted, so the
	 * local key tones do not reach the call; leaving the mode restores the user's mute setting.
	 */
	public final boolean isDtmfMode() {
		return dtmfMode;
	}

	/**
	 * Native mute is 1 when either DTMF mode or the user's mute is on, so leaving DTMF mode while
	 * muted keeps the mic muted.
	 */
	public final void setDtmfMode(boolean on) {
		dtmfMode = on;
		XMPPJNI.XMPPMute((on || isMicMuted()) ? 1 : 0, 0);
	}

	/**
	 * Read by the active-call branch to schedule DTMF dialing.
	 */
	public final void setDialNumber(String number) {
		dialNumber = number;
	}
	
	@Override
	public final void onStateChanged(boolean state) {}
	
	public class CallReceiver extends BroadcastReceiver {
		final CallHelper owner;
		
		public CallReceiver(CallHelper owner) {
			this.owner = owner;
		}
		
		@Override
		public void onReceive(Context context, Intent i) {
	        try {
	        	Bundle bundle = i.getExtras();

	        	// Broadcasts without extras, without a state, or sent by this helper are dropped
	        	// before any state changes.
	        	if (bundle == null) {
	        		return;
	        	}
	        	
	        	// ignore the broadcasts this helper sends itself
	        	if (bundle.containsKey(owner.context.getString(R.string.app_name))) {
	        		return;
	        	}
	        	
	        	if (!bundle.containsKey(TelephonyManager.EXTRA_STATE)) {
	        		return;
	        	}
	        	
	        	String stateStr = bundle.getString(TelephonyManager.EXTRA_STATE);
	        	if (stateStr == null) {
	        		return;
	        	}
	        	
				int state = 0;
				// An unknown state string leaves state at 0, which equals CALL_STATE_IDLE. When
				// our call is active (bit 1), idle unmutes the native mic and off-hook mutes it.
				if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
					state = TelephonyManager.CALL_STATE_IDLE;
					long flags = ServiceState.getCurrentFlags();
					if ((flags & 1L) > 0) {
						//unmute the mic
						XMPPJNI.XMPPMute(0, 0);
					}
				} else if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					state = TelephonyManager.CALL_STATE_OFFHOOK;
					long flags = ServiceState.getCurrentFlags();
					if ((flags & 1L) > 0) {
						//mute the mic
						XMPPJNI.XMPPMute(1, 1);
					}
				} else if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
					state = TelephonyManager.CALL_STATE_RINGING;
				}
				
				ServiceState.getPhoneCallState();
				// The phone call state is updated before the incoming-number check, so it changes even
				// when no number is present.
				ServiceState.setPhoneCallState(state);
				if (!bundle.containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
					return;
				}
				
				String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// Applies only while the service is active and the current flags are not exactly
				// 0x100, and the ringing number matches the stored caller under
				// PhoneNumberUtils.compare.
				if (TelephonyManager.CALL_STATE_RINGING == state && ServiceState.isActive() && ServiceState.getCurrentFlags() != 256L && PhoneNumberUtils.compare(ServiceState.getCallerNumber(), incomingNumber)) {
					// the ringing number is the current caller: bring the call screen back to the front
					AudioRouter.stopRinging();
					
					try {
						// Waits two seconds after stopping the ring before bringing the call
						// screen back; an interrupt only cuts the wait short.
						Thread.sleep(2000);
					} catch (InterruptedException e) {}
					
					Intent intent = new Intent(owner.context, CallScreenActivity.class);
					// NEW_TASK is needed to start an activity from a non-activity context;
					// SINGLE_TOP with CLEAR_TOP brings an existing call screen to the front.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					owner.context.startActivity(intent);
				}
			} catch (Throwable t) {}
		}
	}
}
