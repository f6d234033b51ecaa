/*
 * Runs a GPS trip session on a background thread that polls global speed and GPS counters every 3
 * seconds, and ends the trip once the phone has stayed slow for long enough or the GPS counter
 * grows too large. While speed is at most 3, the thread adds up stop time; once that passes 5
 * seconds plus the policy's stop-light delay, it asks CellService to unblock. A speed above 3
 * resets both counters. On termination it refreshes the fleet UI, logs a data-store record and
 * broadcasts a trip-end action. The constructor starts the thread immediately.
 */
package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class GPSTrip extends Session {
    Context mContext;
    /**
     * Guards run against re-entry: it is set when the loop starts and cleared in finally.
     */
    private boolean gpTripRunning = false;
    private String deviceMAC;

    GPSTrip(Context context) {
        super(context);
        try {
            type = 3;

            mContext = context;
            // Identifier written into the termination record: "GPS" followed by the phone number.
            deviceMAC = "GPS" + Globals.phoneNumber;

            Thread t = new GPSTripThread();
            t.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private class GPSTripThread extends Thread {
        @Override
        public void run() {
            if (!gpTripRunning) {
                try {
                    int zeroSpeedCounter = 0;
                    int totalStopTime = 0;
                    long lastD = 0;

                    boolean go = true;

                    gpTripRunning = true;
                    // Both globals are zeroed so leftover values cannot end or stall this trip at
                    // once.
                    Globals.lastSawGPS = 0;
                    Globals.lastGPSSpeed = 0;

                    PowerManager powerManager = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE));

                    while (go) {
                        // Counts ticks; with the 3-second sleep, passing 20 ends the trip after
                        // about a minute unless something else resets the counter.
                        Globals.lastSawGPS++;
                        if (Globals.lastGPSSpeed <= 3) {
                            zeroSpeedCounter++;
                            if (Policy.recordNewAppData > 0) {
                                // When new app data is being recorded, walking events add extra
                                // weight, so a still trip ends sooner.
                                zeroSpeedCounter += Globals.hadWalkingEvents;
                            }
                        }

                        if (Globals.lastGPSSpeed <= 3) {
                            long thisD = System.currentTimeMillis();
                            // lastD is 0 only on the first tick, where 1 ms is added because no
                            // interval exists yet. Later ticks add the real gap of about 3000 ms.
                            // For example, with a 10-second stop-light delay the threshold is
                            // 15000, which is passed on the sixth fully stopped tick (1 + 5 × 3000
                            // = 15001).
                            if (lastD != 0) {
                                if (Globals.lastGPSSpeed > 1) {
                                    // slow movement counts as half the elapsed stop time
                                    totalStopTime += (thisD - lastD) / 2;
                                } else {
                                    totalStopTime += (thisD - lastD);
                                }
                            } else {
                                totalStopTime++;
                            }
                            if (totalStopTime > 5000 + Policy.getStopLightDelaySeconds() * 1000) {
                                GeneralInfo.log("calling dostopblockwindow from GpsTrip: " + totalStopTime + " / " + Policy.getStopLightDelaySeconds() * 1000);
                                CellService.start(mContext, "and.dev.cell.UNBLOCK");
                                // Resetting makes the unblock request repeat after another full
                                // stop period rather than on every tick.
                                totalStopTime = 0;
                            }
                        } else if (Globals.lastGPSSpeed > 3) {
                            totalStopTime = 0;
                            zeroSpeedCounter = 0;
                        }

                        // isPowerSaveMode needs API 21, hence SDK above 20; once the GPS counter
                        // passes 2, the screen is woken if it is off and power-save mode is on.
                        if (Policy.wakeScreenAppOnlyPowerSave && Globals.lastSawGPS > 2 && android.os.Build.VERSION.SDK_INT > 20) {
                            if (!Globals.isScreenOn
                                    && powerManager != null && powerManager.isPowerSaveMode()) {

                                GeneralInfo.log("not getting GPS samples while screen off in power save mode");

                                BlackActivity.wakeScreen(mContext);
                            }
                        }

                        // For example, about 101 slow ticks (roughly five minutes, fewer with
                        // walking weight) or 21 ticks of the GPS counter end the loop.
                        if (zeroSpeedCounter > 100 || Globals.lastSawGPS > 20) {
                            if (Policy.speak) {
                                CellTTS.speak(mContext, "stopping GPS trip");
                            }
                            go = false;
                            GeneralInfo.log("Terminating GPS trip due to too much zero speed... hadWalkingEvents: " + Globals.hadWalkingEvents);

                            Utils.updateFleetUI(mContext);

                            ServerCommunication.logDataStore(mContext, "and.dev.cell.DATA_STORE_CACHE_RESETS", System.currentTimeMillis() + "|" + deviceMAC + "|0|!");

                        }

                        // Taken after the checks, so the next tick measures the sleep interval
                        // plus that tick's work.
                        lastD = System.currentTimeMillis();

                        if (go) {
                            Thread.sleep(3000);
                        }
                    }

                    // Reached only when the loop ends normally; an exception skips the trip-end
                    // broadcast, but finally still clears the running flag.
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    broadcastManager.sendBroadcast(new Intent("and.dev.cell.ACTION_TRIP_END"));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                } finally {
                    gpTripRunning = false;
                }
            }
        }
    }
}
