/*
 * Registers itself with the accelerometer only while landscape is switched on. It forwards the raw
 * x and y gravity values of each reading to the listener the caller sets. setLandscape(false) is
 * what stops the readings.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the phone's tilt from the accelerometer while the screen is in landscape.
 */
public class OrientationHelper implements SensorEventListener {

    public interface Listener {
        /**
         * Gravity in m/s^2 along the two screen axes of landscape (display rotation 1, the
         * phone's top to the left): x is along the screen's up direction (the device x axis, so
         * tipping the top edge away gives a negative x) and y along its left direction (the
         * device y axis, so lowering the right edge gives a positive y). For reverse landscape
         * the receiver negates both.
         */
        void onAccelerateCallback(float x, float y);
    }

    /**
     * Set by the owner; while it is null, readings are dropped.
     */
    public Listener listener = null;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    /**
     * Guards against registering twice or unregistering when not registered, across repeated
     * setLandscape calls.
     */
    private boolean registered = false;

    public OrientationHelper(Context ctx) {
        // The application context is used, so the registration does not keep an activity
        // reachable.
        sensorManager = (SensorManager) ctx.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * true starts listening to the accelerometer (once), false stops it.
     */
    public void setLandscape(boolean on) {
        // Without a sensor service or accelerometer, this is a no-op.
        if (sensorManager == null || accelerometer == null) {
            return;
        }
        if (on && !registered) {
            // Keeps registerListener's result, so a failed registration leaves registered false
            // and a later call tries again.
            registered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else if (!on && registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are forwarded, and only while a listener is set; values[2] is
        // never passed on.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || listener == null) {
            return;
        }
        // In landscape the device x axis points up the screen and the device y axis points left.
        listener.onAccelerateCallback(event.values[0], event.values[1]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
