/*
 * Decides whether call audio may use Bluetooth SCO and switches that routing through the
 * AudioManager. Every check requires API level 8, a false disablebt preference, a default adapter,
 * SCO available off-call and Bluetooth enabled. isScoAllowed also requires a connected or
 * connecting headset on API 14 and later. setScoOn gates on canUseSco instead, so it does not wait
 * for a headset.
 */
package com.lorsarix.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorsarix.R;

public final class BluetoothScoHelper {

	private AudioManager audioManager = null;
	private Context context = null;
    protected SharedPreferences preferences = null;
	
	public BluetoothScoHelper(Context a_context) {
		context = a_context;
		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns null instead of throwing when the default adapter cannot be obtained, so callers
	 * treat that as no Bluetooth.
	 */
	private BluetoothAdapter getAdapter() {
		BluetoothAdapter adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception e) {
			context.getString(R.string.bluetoothsco);
			return null;
		}
		
		return adapter;
	}
	
	public final boolean isScoAllowed() {
		// Is the Android version API 8 or higher?
		if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO))
			return false;

		// Is bluetooth allowed in preferences?
		if (preferences.getBoolean("disablebt", false))
			return false;
		
		BluetoothAdapter adapter = getAdapter();
		if(adapter==null)
			return false;

		// Is SCO available and possible?
		boolean scoReady = isScoReady(adapter);
		

		boolean connectedOrConnecting = false;
		
		// If no bluetooth headset connected or Android version lower
		// than API 14, rely on return value of isScoReady()
		if(DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {

			// getProfileConnectionState exists only from API 14, so older versions take the else
			// branch and count as connected.
			int state = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
			
			if ((state == BluetoothProfile.STATE_CONNECTED) || (state == BluetoothProfile.STATE_CONNECTING))
				connectedOrConnecting = true;
		}
		else
			connectedOrConnecting = true;
		
		// Both conditions must hold; for example, Bluetooth on with the headset disconnected gives
		// false.
		return ((scoReady) && (connectedOrConnecting));
	}
	
	/**
	 * Repeats its callers' version and preference checks, so the result holds even when called on
	 * its own.
	 */
	private boolean isScoReady(BluetoothAdapter adapter) {
		if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO))
			return false;
		
		if (preferences.getBoolean("disablebt", false))
			return false;
		
		if (adapter==null)
			return false;
		
		// Check in the AudioManager so if SCO is available to do phone voice calls
		if (!audioManager.isBluetoothScoAvailableOffCall()) {
			return false;
		}
		
		// If BluetoothAdapter is enabled is Bluetooth on? If not don't use it
		if (!adapter.isEnabled())
			return false;
	
		return true;
	}
	
	/**
	 * Same as isScoAllowed without the headset connection check.
	 */
	public final boolean canUseSco() {
		if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO))
			return false;

		if (preferences.getBoolean("disablebt", false))
			return false;

		BluetoothAdapter adapter = getAdapter();
		if(adapter==null)
			return false;
		
		boolean scoReady = isScoReady(adapter);
		
		return scoReady;
	}
	
	public final void setScoOn(boolean on) {
		context.getString(R.string.bluetoothsco);
		if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.FROYO))
			return;
		
		if (!canUseSco())
			return;
		
		try {
			// Sets the SCO routing flag before starting or stopping the SCO link. Any Throwable is
			// ignored, so a failure leaves routing wherever it stopped.
			audioManager.setBluetoothScoOn(on);
            if(on) {
            	context.getString(R.string.bluetoothsco);
            	audioManager.startBluetoothSco();
            }
            else {
            	context.getString(R.string.bluetoothsco);
            	audioManager.stopBluetoothSco();
            }
		} catch (Throwable e) { }
	}
}
