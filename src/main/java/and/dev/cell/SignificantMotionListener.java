/*
 * Wraps the one-shot significant-motion trigger sensor. getListener returns null when the device
 * has no such sensor, and start arms it. Each trigger records the time, starts CellService with
 * the TRIGGER_ACCEL action and re-arms the sensor, so it keeps firing until stop cancels it.
 * getMillisecondsSinceTrigger reports how long ago the last trigger happened.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

@TargetApi(18)
public class SignificantMotionListener extends TriggerEventListener {

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Context mContext;
    /**
     * Long.MAX_VALUE before any trigger, so getMillisecondsSinceTrigger returns a negative number
     * until onTrigger has run once.
     */
    private long lastTrigger = Long.MAX_VALUE;

    /**
     * Private so that instances come only from getListener, which passes a non-null sensor.
     */
    private SignificantMotionListener(
                    Context context,
                    Sensor sensor,
                    SensorManager sensorManager) {
        try {
            mContext = context;
            mSensorManager = sensorManager;
            mSensor = sensor;
            GeneralInfo.log("created new significant motion listener");
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    public static SignificantMotionListener getListener(Context context) {
        try {
            SensorManager mSensorManager = (SensorManager) context.
                        getSystemService(Context.SENSOR_SERVICE);
            Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (mSensor != null) {
                return new SignificantMotionListener(context, mSensor, mSensorManager);
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return null;
    }

    public void start() {
        try {
            GeneralInfo.log("started significant motion listener");
            // requestTriggerSensor returns false when the sensor cannot be armed. That case is
            // only logged, and the listener stays idle.
            boolean success = mSensorManager.requestTriggerSensor(this, mSensor);
            if (!success) {
                GeneralInfo.log("could not start significant motion sensor!!");
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    @Override
    public void onTrigger( TriggerEvent event) {
        try {
            GeneralInfo.log("SIGNIFICANT MOTION");
            // Recorded before the service start and the re-arm, so the time is kept even if either
            // of those throws.
            lastTrigger = System.currentTimeMillis();
            CellService.start(mContext, "and.dev.cell.TRIGGER_ACCEL");
            // trigger sensors disarm after firing, so re-arm
            start();
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    public long getMillisecondsSinceTrigger() {
        return System.currentTimeMillis() - lastTrigger;
    }

    public void stop() {
        try {
            GeneralInfo.log("stopping significant motion sensor");
            mSensorManager.cancelTriggerSensor(this, mSensor);
        } catch (Exception e) {ExceptionTracker.log(e);}
    }
}
