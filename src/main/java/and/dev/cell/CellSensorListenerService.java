package and.dev.cell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * Walk detection while GPS data is collected (Policy.recordNewAppData > 0): counts the step
 * detector's steps in windows of Policy.recordNewAppDataRate seconds. A window with at least one
 * step a second is a walking event (Globals.hadWalkingEvents, which ends GPS trips sooner); a
 * quieter one clears the count. Policy.walkunblock walking events in a row release blocking.
 */
public class CellSensorListenerService extends Service implements SensorEventListener {
    static final String ACTION_START = "and.dev.cell.ACTION_START";
    static final String ACTION_STOP = "and.dev.cell.ACTION_STOP";

    private SensorManager mSensorManager = null;
    private int steps = 0;
    private long windowStart = 0;

    static void start(Context context, String action) {
        try {
            Intent intent = new Intent(context, CellSensorListenerService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent == null ? null : intent.getAction();
            if (ACTION_START.equals(action)) {
                startListening();
            } else if (ACTION_STOP.equals(action)) {
                stopListening();
                stopSelf();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return START_NOT_STICKY;
    }

    private void startListening() {
        if (mSensorManager != null) {
            return;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetector = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (stepDetector == null) {
            GeneralInfo.log("no step detector... walk detection off");
            return;
        }
        steps = 0;
        windowStart = System.currentTimeMillis();
        mSensorManager = sensorManager;
        mSensorManager.registerListener(this, stepDetector, Policy.sensorDelay);
        if (Policy.debugWalk > 1) GeneralInfo.log("walk detection started");
    }

    private void stopListening() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            if (Policy.debugWalk > 1) GeneralInfo.log("walk detection stopped");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            steps++;
            long now = System.currentTimeMillis();
            long window = Math.max(1, Policy.recordNewAppDataRate) * 1000L;
            if (now - windowStart < window) {
                return;
            }
            if (steps * 1000L >= now - windowStart) {
                Globals.hadWalkingEvents++;
                if (Policy.debugWalk > 1) GeneralInfo.log("walking: " + steps + " steps, events: " + Globals.hadWalkingEvents);
                if (Policy.walkunblock > 0 && Globals.hadWalkingEvents >= Policy.walkunblock && Globals.inManagedState) {
                    GeneralInfo.log("walking... unblocking");
                    CellService.start(this, CellService.UNBLOCK);
                }
            } else {
                Globals.hadWalkingEvents = 0;
            }
            steps = 0;
            windowStart = now;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
