/*
 * Keeps this screen open only while ServiceState reports an active state without flag bit 0x100.
 * onCreate finishes at once when that does not hold; otherwise it registers with ActivityTracker
 * and as a ServiceState listener, routes volume keys to CallHelper's stream and attaches a
 * ProximitySensorListener. The state and flag callbacks finish the screen when the condition stops
 * holding, and onDestroy undoes the registrations.
 */
package com.lorsarix.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.lorsarix.ServiceState;
import com.lorsarix.StatusListener;
import com.lorsarix.utilities.ActivityTracker;
import com.lorsarix.utilities.CallHelper;

public class TransparentScreen extends BaseAppCompatActivity implements StatusListener {

    static boolean proximityReset = true;

    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private SensorEventListener sensorListener = null;

    private ActivityTracker activityTracker = ActivityTracker.getInstance();
    private ServiceState callState = ServiceState.getInstance();

    /**
     * Sets the static flag back to true and always returns true.
     */
    static boolean resetProximity() {
        proximityReset = true;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any registration when there is no state instance, the state is inactive
        // or bit 0x100 is set.
        if (callState == null || !ServiceState.isActive() || (ServiceState.getCurrentFlags() & 0x100L) > 0L) {
            finish();
            return;
        }

        activityTracker.register(this);
        ServiceState.addListener(this);

        setVolumeControlStream(CallHelper.getInstance(this).getStreamType());

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        sensorListener = new ProximitySensorListener(this);
        sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityTracker.unregister(this);
        ServiceState.removeListener(this);
        // The sensor fields are still null when onCreate finished early, so they are checked
        // before unregistering; any error there is ignored.
        try {
            if (sensorManager != null) {
                if (sensorListener != null) {
                    sensorManager.unregisterListener(sensorListener);
                }
            }
        } catch (Throwable t) {
            //Ignore
        }
    }

    @Override
    public final void onStateChanged(boolean isActive) {
        if (!isActive) {
            finish();
        }
    }

    @Override
    public final void onFlagsChanged(long flags) {
        // Same bit test as onCreate, so the screen closes as soon as the flag appears.
        if ((flags & 0x100L) > 0L) {
            finish();
        }
    }
}
