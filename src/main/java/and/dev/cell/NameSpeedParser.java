package and.dev.cell;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * Reads the vehicle speed out of box names and characteristic strings and turns it into blocking.
 * <p>
 * Inputs look like "cellcon" + type character + speed + data (for example "cellconF030020",
 * "cellconF2020", "cellcon3" + speed4 + orientation + " 3") or "celcon" + type character + speed
 * + data for classic boxes; the speed is the two hex digits after the type character, in mph.
 * Other box names ("asteroid...", "cce...", "ccf...", "00043...", "cellcontrol...") carry it in
 * characters 12 and 13, as BLE names do.
 * <p>
 * The distance driven since the session started is integrated from the speeds into
 * newconnectionDelayCounter, in millimetres (1,600,000 is about a mile). Once it reaches the trip
 * delay (Policy.getTripDelayLevel() metres) the trip report starts and every moving reading sends
 * BLOCK. A standstill longer than the stop light delay sends UNBLOCK.
 */
class NameSpeedParser {
    private final Context mContext;

    /**
     * Distance since the session started, in mm.
     */
    volatile long newconnectionDelayCounter = 0;
    /**
     * 1 once newconnectionDelayCounter has reached the trip delay.
     */
    volatile int newconnectionDelayPassed = 0;
    /**
     * Miles driven, as text for the "mileage" record; "" while there is nothing to report.
     */
    volatile String lastMilleage = "";
    /**
     * How many times in a row the same string was parsed, and that string.
     */
    volatile int identicalCount = 0;
    volatile String lastRecordedName = "";
    /**
     * 1 when the box's odometer status is not valid (set by LegacyBLETrip); no mileage is then
     * reported.
     */
    volatile int skipMiles = 0;
    /**
     * Set to 1 when the vehicle stops after moving, so LegacyBLETrip fetches the bulk data sooner
     * (it sets 2 once it has).
     */
    volatile int zeroSpeedPendingBulk = 0;
    /**
     * 1 once the session's own scan has seen the box (set by LegacyBLETrip).
     */
    volatile int foundBLEDevice = 0;

    private int lastSpeed = 0;
    private long lastParseTime = 0;
    private long stoppedSince = 0;

    NameSpeedParser(Context context) {
        mContext = context;
    }

    synchronized void parse(String name) {
        try {
            if (name == null) {
                return;
            }
            if (name.equals(lastRecordedName)) {
                identicalCount++;
            } else {
                identicalCount = 0;
                lastRecordedName = name;
            }

            int speed = decodeSpeed(name);
            if (Policy.debugProcessName >= 2) {
                GeneralInfo.log("name speed: " + name + " speed: " + speed + " distance: " + newconnectionDelayCounter);
            }
            if (speed < 0) {
                return;
            }

            long now = System.currentTimeMillis();
            if (lastParseTime != 0) {
                // The previous speed is held until this reading; gaps count at most one minute.
                long elapsed = Math.min(now - lastParseTime, 60000L);
                // mph * 0.44704 = m/s, and m/s * ms = mm
                newconnectionDelayCounter += (long) (lastSpeed * 0.44704 * elapsed);
            }
            lastParseTime = now;
            lastSpeed = speed;

            Globals.savedSpeed = speed;
            FastRelease.check(mContext);

            if (skipMiles == 0 && newconnectionDelayCounter > 0) {
                lastMilleage = String.format(Locale.US, "%.2f", newconnectionDelayCounter / 1.6E6);
            } else {
                lastMilleage = "";
            }

            if (speed > 0) {
                stoppedSince = 0;
                Globals.zeroSpeedCounter = 0;
                zeroSpeedPendingBulk = 0;

                if (newconnectionDelayPassed == 0 && newconnectionDelayCounter >= Policy.getTripDelayLevel() * 1000L) {
                    newconnectionDelayPassed = 1;
                    GeneralInfo.log("trip delay passed: " + newconnectionDelayCounter + "/" + Policy.getTripDelayLevel() * 1000);
                    if (TripReport.getStartTime() == -1) {
                        new TripReport(Policy.newTriggerMode, Globals.deviceMAC);
                    }
                }

                if (newconnectionDelayPassed == 1) {
                    TripReport.setLastMoving(now);
                    if (!Globals.moving) {
                        Globals.moving = true;
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BlockDriveIDThread.ACTION_START_MOVING));
                    }
                    CellService.start(mContext, CellService.BLOCK);
                    return;
                }
            } else {
                Globals.zeroSpeedCounter++;
                if (stoppedSince == 0) {
                    stoppedSince = now;
                }
                if (Globals.moving) {
                    if (zeroSpeedPendingBulk == 0) {
                        zeroSpeedPendingBulk = 1;
                    }
                    if (now - stoppedSince >= Policy.getStopLightDelaySeconds() * 1000L) {
                        GeneralInfo.log("stopped for " + (now - stoppedSince) + " ms... unblocking");
                        Globals.moving = false;
                        CellService.start(mContext, CellService.UNBLOCK);
                        return;
                    }
                }
            }
            // A reading without BLOCK still tells CellService that speed data is arriving.
            CellService.start(mContext, CellService.ACTION_LAST_PROCESS_NAME_SPEED_CHECK);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Speed in mph, or -1 when the string holds no hex speed where its kind puts it.
     */
    static int decodeSpeed(String name) {
        int start = 12;
        if (!name.contains("cellcontrol")) {
            if (name.contains("cellcon")) {
                start = name.indexOf("cellcon") + 8;
            } else if (name.contains("celcon")) {
                start = name.indexOf("celcon") + 7;
            }
        }
        if (name.length() < start + 2) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(start, start + 2), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    synchronized void dispose() {
        try {
            // Only a parser that has seen speed data owns the shared moving state.
            if (lastParseTime != 0) {
                lastParseTime = 0;
                Globals.moving = false;
                Globals.savedSpeed = 0;
                Globals.zeroSpeedCounter = 0;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
