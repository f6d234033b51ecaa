/*
 * Samples the accelerometer in short bursts and starts CellService with the accel trigger action
 * when movement follows a long still stretch. Each start() resets the read count and registers for
 * normal-rate updates, and onSensorChanged unregisters at the second reading, so each start yields
 * about two samples. Each sample is compared per axis with the previous one: a change above 1 on
 * any axis counts as movement and resets the still counter, otherwise the counter grows.
 * recentAccelUpdate tells callers whether any reading arrived within the last minute.
 */
package and.dev.cell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Date;

public class AccelerometerListener implements SensorEventListener {

    /**
     * Static, so constructing another instance replaces the manager and sensor used by every
     * instance.
     */
    private static volatile SensorManager mSensorManager;
    private static volatile Sensor sensorAccelerometer;
    private Context mContext;
    /**
     * Wall-clock milliseconds of the latest reading; while it is 0 the difference in
     * recentAccelUpdate is huge, so it returns false until a first reading arrives.
     */
    private volatile long lastAccelTime = 0L;
    private int accelReadCount = 0;
    /**
     * The last values start at zero, so on a device at rest the first reading after construction
     * usually differs by gravity on one axis and counts as movement.
     */
    private float lastAccelX = 0f;
    private float lastAccelY = 0f;
    private float lastAccelZ = 0f;
    private int accelState = 0; // number of readings in a row the device hasn't moved. (resets on movement)
    private volatile boolean canTriggerAccel = false;  // whether more than 10 still readings in a row have been seen
    
    private final int ALARM_RATE = 60000;   // one minute
    
    AccelerometerListener(Context context)
    {
        try {
        
            mContext = context;
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            sensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
        
    }
    
    public void setAccelState(int state) {
        accelState = state;
    }
    
    public int getAccelState() { 
        return accelState; 
    }
    
    /**
     * True when the last reading is at most 60000 ms old, e.g. a reading 59 s ago gives true and
     * one 61 s ago gives false.
     */
    boolean recentAccelUpdate(){
    
        long diff = new Date().getTime()-lastAccelTime;
        if (diff <= ALARM_RATE)
            return true;
        
        return false;
    }
    
    public void start(){
    
        try {
            // Resetting here makes the stop-after-second-reading check in onSensorChanged count
            // from this start.
            accelReadCount = 0;
            mSensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    
    }
    
    public void stop(){
        
        try {
            mSensorManager.unregisterListener(this);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    
    }
    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    
        try {
        
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            
                lastAccelTime = new Date().getTime();
                
                accelReadCount++;
                // Only the listener stops here; the current reading is still evaluated below.
                if (accelReadCount > 1) {
                            
                    // two readings per start are enough, stop listening
                    mSensorManager.unregisterListener(this);
                
                }
                            
                float gCurrentAccelX = event.values[0];
                float gCurrentAccelY = event.values[1];
                float gCurrentAccelZ = event.values[2];

                // movement above the threshold on any axis
                if ( (Math.abs(lastAccelX-gCurrentAccelX) > 1) ||
                     (Math.abs(lastAccelY-gCurrentAccelY) > 1) ||
                     (Math.abs(lastAccelZ-gCurrentAccelZ) > 1)) {
                
                    ServerCommunication.incrementStat(mContext, "Accel Events");
                    
                    accelState = 0; // reset count
                    // Armed only after a long still run; clearing it allows one trigger per still
                    // stretch.
                    if (canTriggerAccel) {
                        CellService.start(mContext, "and.dev.cell.TRIGGER_ACCEL");
                        canTriggerAccel = false;
                        ServerCommunication.incrementStat(mContext, "FullAccelTriggers");
                    }
                    
                } else { // still reading; count it
                    accelState++;
                    // The counter must reach 11, meaning eleven still readings in a row since the
                    // last movement; at about two readings per start this spans several start
                    // calls.
                    if (accelState > 10) // after more than 10 still readings trigger on the next movement
                        canTriggerAccel = true;
                }
                            
                // Stored even across stop and start, so the next burst compares against the last
                // reading of the previous one.
                lastAccelX = gCurrentAccelX;
                lastAccelY = gCurrentAccelY;
                lastAccelZ = gCurrentAccelZ;
                
            }

            
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    
    }

}
