/*
 * Watches the rotation-vector sensor and calls resetPassengerDetection on the passenger screen
 * once the device turns beyond a small threshold from its first reading. The first event sets a
 * three-component baseline, and each later event is compared with it component by component. On
 * devices without that sensor, a background handler thread fires the same reset after
 * Policy.rotationTimeout instead. stop() ends both paths and is called before each reset.
 */
package and.dev.cell.passenger;

import and.dev.cell.ExceptionTracker;
import and.dev.cell.GeneralInfo;
import and.dev.cell.PassengerScreenBase;
import and.dev.cell.Policy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class RotationSensor implements SensorEventListener {

    private SensorManager sensorManager;
    private boolean gotFirstReading = false;
    private float[] firstReading = new float[3];
    private Handler mHandler;

    PassengerScreenBase mPassengerScreen;
    public RotationSensor(Context context, PassengerScreenBase passengerScreen) {
        try {
            mPassengerScreen = passengerScreen;
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // When no sensor service is returned, neither the listener nor the fallback timer is
            // set up, so no reset ever comes from this object.
            if (sensorManager != null) {
                Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (rotationSensor == null) {
                    useHandlerThreadInstead();
                }
                else {
                    sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void useHandlerThreadInstead() {
        try {
            HandlerThread handlerThread = new HandlerThread("cancelAutomation");
            handlerThread.start();
            // The handler runs on its own thread, so the delayed reset and its stop() call run
            // there and not on the constructor's thread.
            mHandler = new Handler(handlerThread.getLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GeneralInfo.log("resetting passenger detection because there is no rotation sensor on the phone!");
                    stop();
                    mPassengerScreen.resetPassengerDetection();
                }
            }, Policy.rotationTimeout);
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    public void stop() {
        try {
            GeneralInfo.log("stopping rotation sensor");
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                // Quitting the looper ends the fallback thread. This happens whether stop() is
                // called from the timer itself or from elsewhere.
                mHandler.getLooper().quit();
            }
            sensorManager.unregisterListener(this);
            stopped = true;
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Limit on the absolute difference of any single component from the baseline, not on a
     * combined angle.
     */
    private final float threshold = 0.043619387F;

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (!stopped) {
                for (int i = 0; i < 3; i++) {
                    if (!gotFirstReading) {
                        firstReading[i] = event.values[i];
                    } else {
                        // Worked example: with a baseline of 0.10, a reading of 0.15 differs by
                        // 0.05, which is above the limit and triggers a reset. A reading of 0.13
                        // differs by 0.03 and is ignored.
                        if (Math.abs(event.values[i] - firstReading[i]) > threshold) {
                            //rotation happened!
                            GeneralInfo.log("too much rotation!");
                            stop();
                            mPassengerScreen.resetPassengerDetection();
                            break;
                        }
                    }
                }
            }
            // The flag is set only after the loop, so the first event fills all three baseline
            // slots before any comparison happens.
            if (!gotFirstReading) gotFirstReading = true;
        }
        catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Set by stop(). Events delivered afterwards fail the check at the top of onSensorChanged and
     * are ignored.
     */
    private boolean stopped = false;

    /**
     * Accuracy changes are ignored; only the values compared in onSensorChanged matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
