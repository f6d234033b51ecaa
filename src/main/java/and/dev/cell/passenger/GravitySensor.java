/*
 * Registers this listener for the device's gravity sensor and, on each reading, flags the
 * passenger screen as vertical or not by comparing the magnitude of the Y-axis component against a
 * threshold; stop ends the updates.
 */
package and.dev.cell.passenger;

import and.dev.cell.ExceptionTracker;
import and.dev.cell.PassengerScreenBase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Gravity sensor is the sensor class to set the vertical boolean to a given setting depending on the gravity Y
 */
public class GravitySensor implements SensorEventListener {
    PassengerScreenBase mPassengerScreen;

    SensorManager sensorManager;
    Sensor sensorGravity;

    /**
     * Readings whose absolute Y value is at or above this count as vertical; the field is public
     * and non-final, so other code can change it at runtime.
     */
    public static float VERTICAL_THRESHOLD = 7.3500004f;

    public GravitySensor(Context context, PassengerScreenBase passengerScreen) {
        try {
            mPassengerScreen = passengerScreen;
            // Get an instance of the SensorManager
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);

            // Get an instance of the Gravity Sensor
            sensorGravity = sensorManager
                    .getDefaultSensor(Sensor.TYPE_GRAVITY);

            sensorManager.registerListener(this, sensorGravity,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // The sign is ignored, so upside-down also counts: Y = -8.0 gives 8.0, which is
            // vertical, while Y = 5.0 is not.
            if (Math.abs(event.values[1]) < VERTICAL_THRESHOLD) {
                mPassengerScreen.setVertical(false);
            } else {
                mPassengerScreen.setVertical(true);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void stop() {
        try {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
