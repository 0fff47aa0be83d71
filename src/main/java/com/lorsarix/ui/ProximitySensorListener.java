/*
 * Sensor listener that treats a far reading as uncovered and closes the TransparentScreen.
 */
package com.lorsarix.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Closes the pocket-dial overlay once the proximity sensor is uncovered again.
 */
final class ProximitySensorListener implements SensorEventListener {

    final TransparentScreen screen;

    ProximitySensorListener(TransparentScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // Far means at least 5 or at the sensor's maximum range: a sensor with range 1.0 reporting
        // 1.0 counts as far, while 3.0 on a range-8 sensor does not.
        if (distance >= 5.0f || distance >= event.sensor.getMaximumRange()) {
            TransparentScreen.resetProximity();
            screen.finish();
        }
    }
}
