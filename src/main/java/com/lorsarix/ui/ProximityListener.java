/*
 * Proximity sensor listener for the call screen. On each reading it cleans up and closes the
 * activity when there is no service state, when the service is inactive, or when the active
 * service reports flag bit 0x100. With pocket dial protection on, a near reading then opens a
 * TransparentScreen overlay, and every reading ends by notifying CallScreenActivity.
 */
package com.lorsarix.ui;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.lorsarix.ServiceState;

final class ProximityListener implements SensorEventListener {

    final CallScreenActivity activity;

    ProximityListener(CallScreenActivity cs) {
        activity = cs;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (activity.serviceState != null) {
            if (ServiceState.isActive()) {
                if ((ServiceState.getCurrentFlags() & 0x100L) > 0L) {
                    activity.cleanUp();
                    activity.finish();
                }
            } else {
                activity.cleanUp();
                activity.finish(); //Close activity
            }
        } else {
            activity.cleanUp();
            activity.finish(); //Close activity
        }
        if (CallScreenActivity.pocketDialProtection) { //Show overlay of there is risk of pocket dialing
            float distance = event.values[0];
            // A reading counts as near when it is at least 0, under 5 and under the sensor's
            // maximum range; on a sensor with range 5, a value of 3 opens the overlay while 5 does
            // not.
            if (distance >= 0.0 && distance < 5.0f && distance < event.sensor.getMaximumRange()) {
                Intent intent = new Intent(activity, TransparentScreen.class);
                activity.startActivity(intent);
            }
        }
        CallScreenActivity.proximityUpdated();
        return;
    }
}
