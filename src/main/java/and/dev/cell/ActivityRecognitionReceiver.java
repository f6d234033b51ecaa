/*
 * Receives activity-recognition broadcasts on the GET_ACTIVITIES action and acts on the most
 * probable detected activity. The constructor registers the receiver on the given context, and
 * unregister removes it again. On foot increments Globals.hadWalkingEvents; in vehicle resets it
 * and, depending on Policy, asks CellService either to start a potential GPS trip carrying the
 * confidence or to run a 10-second device search. Other handled types are only logged, and types
 * not in the switch are ignored.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionReceiver extends BroadcastReceiver {

    public ActivityRecognitionReceiver(Context c)
    {
        try {
            c.registerReceiver(this, new IntentFilter("and.dev.cell.GET_ACTIVITIES"));
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }
    
    public void unregister(Context ctx)
    {
        try {
            ctx.unregisterReceiver(this);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }
    
    @Override
    public void onReceive(Context c, Intent i) {

        try {
            
            // If the intent carries no result, extractResult gives null and the next call throws,
            // which the catch block logs.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(i);  
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // Get the confidence % (probability)
            int confidence = mostProbableActivity.getConfidence();

            // Get the detected activity type
            int activityType = mostProbableActivity.getType();

            switch (activityType){
                case DetectedActivity.ON_BICYCLE:{
                    GeneralInfo.log("DetectedActivity.ON_BICYCLE");
                    break;
                }
              
                case DetectedActivity.ON_FOOT: {
                    
                    GeneralInfo.log("DetectedActivity.ON_FOOT");
                    // Counts on-foot detections since the last in-vehicle detection, which resets
                    // it to 0.
                    Globals.hadWalkingEvents++;
                    
                    break;
                }
              
                case DetectedActivity.IN_VEHICLE: {
                    
                    Globals.hadWalkingEvents = 0;
                    
                    // Trigger mode 3 takes the GPS trip path; the device search below is reached
                    // only in other modes.
                    if (Policy.newTriggerMode == 3) {
                        if (Policy.speak)
                            CellTTS.speak(c, "in vehicle " +  confidence);
                        // This log line is written only while no GPS trip is in progress.
                        if (Globals.gpsTripState==Globals.GpsTripState.NOT_IN_TRIP)
                            GeneralInfo.log("in vehicle: " + confidence);
                        
                        // The trip request is skipped only when checkActiveCal(true) returns 2.
                        if (Policy.checkActiveCal(true) != 2)
                        {
                            Intent gpsIntent = new Intent(c, CellService.class);
                            gpsIntent.setAction("and.dev.cell.ACTION_START_POTENTIAL_GPS_TRIP");
                            gpsIntent.putExtra("and.dev.cell.EXTRA_CONFIDENCE", confidence);
                            CellService.start(c, gpsIntent);
                        }    
                    } else if (Policy.deviceSearchInVehicle) {
                        
                        // Reached when the trigger mode is not 3 and deviceSearchInVehicle is set.
                        Intent scanIntent = new Intent(c, CellService.class);
                        scanIntent.setAction("and.dev.cell.ACTION_DEVICE_SEARCH");
                        scanIntent.putExtra("and.dev.cell.EXTRA_SCAN_LENGTH", 10000); // 10s
                        
                        CellService.start(c, scanIntent);
                    }
                
                   
                    // Logged whichever branch ran, including when no service was started.
                    GeneralInfo.log("DetectedActivity.IN_VEHICLE");   
                    break;
                }

                case DetectedActivity.RUNNING: {
                    GeneralInfo.log("DetectedActivity.RUNNING");
                    break;
                }

                case DetectedActivity.STILL: {
                    GeneralInfo.log("DetectedActivity.STILL");
                    break;
                }

                case DetectedActivity.UNKNOWN:{
                    GeneralInfo.log("DetectedActivity.UNKNOWN");
                    break;
                }
            }
        
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
      
    }
    
}
