/*
 * Keeps one in-progress trip as a static singleton and mirrors every field into the "tripReport"
 * preference group, so a trip can outlive the process. A trip begins with the package-private
 * constructor, which records the start time and block window and writes all fields. The static
 * increment and set methods then change the singleton and persist each new value at once. On
 * startup, getTrips checks the stored inTrip flag and, if it is set, rebuilds the trip from
 * preferences and ends it straight away. endTrip appends the flattened record to the
 * "completeTrips" string and clears the singleton and the flag; getReport returns that accumulated
 * string.
 */
package and.dev.cell;

import java.util.Date;

public class TripReport {
    /**
     * Trigger type 2 changes the saved record: it writes "#3#3" instead of "#3#5" and leaves out
     * the miles, address and bulk-transfer fields.
     */
    private int triggerType = 0;
    private int blockWindow = 0;
    /**
     * Wall-clock milliseconds when the trip began; flattenReport subtracts it from lastMovingTime
     * to get the override timing.
     */
    private long startTime = 0;

    /**
     * Zero means never set; endTrip replaces a zero with the current time before saving.
     */
    private long lastMovingTime = 0;

    /**
     * The six screen, app, talk and hands-free time totals are stored raw and divided by ten only
     * when the record is flattened; driver and passenger times are not divided.
     */
    private int totTalkTime = 0;
    private int totHandsFreeTime = 0;
    private int totUnlockedTime = 0;
    private int totAppTime = 0;
    private int totAllowedAppTime = 0;
    private int totCallsIncoming = 0;
    private int totSMSIncoming = 0;
    private int totDriverTime = 0;
    private int totPassengerTime = 0;
    private int totAppsBlocked = 0;
    private int totCallsOutgoing = 0;
    private int totScreenOnTime = 0;
    private float offsetMiles;
    private int hadBulkTransfer = 0;
    /**
     * Read by flattenReport: 1 and 2 give all the time to the passenger, -1 gives it to the
     * driver, and any other value leaves both counts as accumulated.
     */
    private int triggeredImageOverride = 0;

    private String connectedAddress;

    /**
     * The one active trip shared by all static methods; null between trips. The increment methods
     * dereference it without a check, so with no active trip the NullPointerException is caught
     * and logged and the amount is dropped.
     */
    private static TripReport trip;

    // call this if inTrip is true on startup
    private TripReport() {
        // Each read passes the field's initial value as its default, so a key missing from
        // preferences leaves zero, or null for connectedAddress.
        try {
            triggerType = Prefs.getInt("tripReport", "triggerType", triggerType);
            blockWindow = Prefs.getInt("tripReport", "blockWindow", blockWindow);
            startTime = Prefs.getLong("tripReport", "startTime", startTime);
            lastMovingTime = Prefs.getLong("tripReport", "lastMovingTime", lastMovingTime);
            totTalkTime = Prefs.getInt("tripReport", "totTalkTime", totTalkTime);
            totHandsFreeTime = Prefs.getInt("tripReport", "totHandsFreeTime", totHandsFreeTime);
            totUnlockedTime = Prefs.getInt("tripReport", "totUnlockedTime", totUnlockedTime);
            totAppTime = Prefs.getInt("tripReport", "totAppTime", totAppTime);
            totAllowedAppTime = Prefs.getInt("tripReport", "totAllowedAppTime", totAllowedAppTime);
            totCallsIncoming = Prefs.getInt("tripReport", "totCallsIncoming", totCallsIncoming);
            totSMSIncoming = Prefs.getInt("tripReport", "totSMSIncoming", totSMSIncoming);
            totDriverTime = Prefs.getInt("tripReport", "totDriverTime", totDriverTime);
            totPassengerTime = Prefs.getInt("tripReport", "totPassengerTime", totPassengerTime);
            totAppsBlocked = Prefs.getInt("tripReport", "totAppsBlocked", totAppsBlocked);
            totCallsOutgoing = Prefs.getInt("tripReport", "totCallsOutgoing", totCallsOutgoing);
            totScreenOnTime = Prefs.getInt("tripReport", "totScreenOnTime", totScreenOnTime);
            offsetMiles = Prefs.getFloat("tripReport", "offsetMiles", offsetMiles);
            connectedAddress = Prefs.getString("tripReport", "connectedAddress", connectedAddress);
            hadBulkTransfer = Prefs.getInt("tripReport", "hadBulkTransfer", hadBulkTransfer);
            triggeredImageOverride = Prefs.getInt("tripReport", "triggeredImageOverride", triggeredImageOverride);
            put("inTrip", true);

            // Assigned only after every read has succeeded; an exception in any read skips this
            // line and leaves no active trip.
            trip = this;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // call this when a trip is started
    TripReport(int triggerType, String connectedAddress) {
        try {
            // Counters start at zero in memory and are written to preferences at once, replacing
            // any values left by an earlier trip.
            this.triggerType = triggerType;
            // The block setting is sampled once at the start and stays fixed for the trip, even if
            // the policy changes later.
            this.blockWindow = Policy.getBlockUnapprovedApps();
            this.startTime = new Date().getTime();
            this.connectedAddress = connectedAddress;

            // put logs and swallows its own failures, so a failed write does not stop the
            // constructor or the writes after it.
            put("triggerType", triggerType);
            put("blockWindow", blockWindow);
            put("startTime", startTime);
            put("connectedAddress", connectedAddress);
            put("lastMovingTime", lastMovingTime);
            put("totTalkTime", totTalkTime);
            put("totHandsFreeTime", totHandsFreeTime);
            put("totUnlockedTime", totUnlockedTime);
            put("totAppTime", totAppTime);
            put("totAllowedAppTime", totAllowedAppTime);
            put("totCallsIncoming", totCallsIncoming);
            put("totSMSIncoming", totSMSIncoming);
            put("totDriverTime", totDriverTime);
            put("totPassengerTime", totPassengerTime);
            put("totAppsBlocked", totAppsBlocked);
            put("totCallsOutgoing", totCallsOutgoing);
            put("totScreenOnTime", totScreenOnTime);
            put("offsetMiles", offsetMiles);
            put("hadBulkTransfer", hadBulkTransfer);
            put("triggeredImageOverride", triggeredImageOverride);
            put("inTrip", true);

            trip = this;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public long getStartTime() {
        // -1 signals that no trip is active.
        if (trip != null) return trip.startTime;
        else return -1;
    }

    /**
     * Returns every completed record saved so far, concatenated; empty when none have been saved
     * or when the read fails.
     */
    static public String getReport() {
        String str = "";
        try {
            str += Prefs.getString("tripReport", "completeTrips", "");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return str;
    }

    static private void saveTrips() {
        try {
            String newTrip = flattenReport(trip);

            // Appends by reading the stored string and writing it back longer. Each record ends
            // with '!', so the stored value looks like "#...!#...!" and can be split back into
            // trips.
            Prefs.put("tripReport", "completeTrips",
                    Prefs.getString("tripReport", "completeTrips", "") + newTrip);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Run at startup: a set inTrip flag means a trip was left open, so it is rebuilt from
     * preferences and ended at once, saving a record with the last persisted counts.
     */
    static public void getTrips() {
        try {
            boolean inTrip = Prefs.getBoolean("tripReport", "inTrip", false);
            if (inTrip) {
                GeneralInfo.log("inTrip is true");
                new TripReport();
                endTrip();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * All keys go into the "tripReport" group; exceptions are logged and swallowed so callers
     * carry on.
     */
    private static void put(String key, Object val) {
        try {
            Prefs.put("tripReport", key, val);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * When an override is set, this changes the given trip's driver and passenger counts in
     * memory, and those changes are not written back to preferences. A null trip gives an empty
     * string.
     */
    static private String flattenReport(TripReport trip) {
        String str = "";
        try {
            // Serializes the trip as '#'-separated fields, terminated by '!'
            if (trip != null) {
                if (trip.triggeredImageOverride != 0) {
                    // Worked example: start 1,000 and lastMoving 61,000 give 60,000. Mode 1 stores
                    // passenger 60,001 and driver 0, mode 2 stores passenger 60,002, and mode -1
                    // stores driver 60,002 and passenger 0.
                    long triggerTime = trip.lastMovingTime - trip.startTime;
                    if (trip.triggeredImageOverride == 1) {
                        trip.totPassengerTime = (int) triggerTime + 1;
                        trip.totDriverTime = 0;
                    } else if (trip.triggeredImageOverride == 2) {
                        trip.totPassengerTime = (int) triggerTime + 2;
                        trip.totDriverTime = 0;
                    } else if (trip.triggeredImageOverride == -1) {
                        trip.totPassengerTime = 0;
                        trip.totDriverTime = (int) triggerTime + 2;
                    }
                }

                // Every record begins with '#', so the first field follows a leading separator.
                str += "#" + trip.startTime;
                str += "#" + trip.triggerType;
                if (trip.triggerType == 2) {
                    str += "#3";
                    str += "#3";
                } else {
                    str += "#3";
                    str += "#5";
                }
                str += "#" + trip.blockWindow;
                str += "#" + trip.lastMovingTime;
                // Integer division runs before Math.round, so the value is truncated: 57 becomes 5
                // and 9 becomes 0.
                str += "#" + Math.round(trip.totTalkTime / 10);
                str += "#" + Math.round(trip.totHandsFreeTime / 10);
                str += "#" + Math.round(trip.totScreenOnTime / 10);
                str += "#" + Math.round(trip.totUnlockedTime / 10);
                str += "#" + Math.round(trip.totAppTime / 10);
                str += "#" + Math.round(trip.totAllowedAppTime / 10);
                str += "#" + trip.totCallsIncoming;
                str += "#" + trip.totCallsOutgoing;
                str += "#" + trip.totSMSIncoming;
                str += "#0";
                // Driver and passenger times are written as stored, without the division by ten.
                str += "#" + trip.totDriverTime;
                str += "#" + trip.totPassengerTime;
                str += "#" + trip.totAppsBlocked;

                // placeholder fields
                str += "#0";
                str += "#0";

                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";
                str += "#0";

                // After this separator a type 2 trip ends at once with "!", giving "#!". Other
                // types add the miles, the address with its colons removed (for example "AA:BB"
                // becomes "AABB") and the bulk flag, each followed by '#'.
                str += "#";
                if (trip.triggerType != 2) {
                    // A null connectedAddress throws here; the catch then returns the record built
                    // so far, without its closing '!'.
                    str += trip.offsetMiles + "#" + trip.connectedAddress.replaceAll(":", "") + "#" + trip.hadBulkTransfer + "#";
                }

                str += "!";
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return str;
    }

    /**
     * Saves the current trip as a completed record and closes it; does nothing when no trip is
     * active.
     */
    static public void endTrip() {
        try {
            if (trip != null) {
                // A trip that never reported movement is treated as having last moved at the
                // moment of this call.
                if (trip.lastMovingTime == 0) {
                    trip.lastMovingTime = new Date().getTime();
                }
                saveTrips();
                trip = null;
                // Clearing the flag stops getTrips from recovering this trip on the next startup.
                put("inTrip", false);

                saveTrips();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Writes the new total after each increment so a recovered trip keeps it; the other increment
     * methods below follow the same pattern.
     */
    static public void incrementTotTalkTime(int amount) {
        try {
            trip.totTalkTime += amount;
            put("totTalkTime", trip.totTalkTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void setOffsetMiles(float offsetMiles) {
        try {
            trip.offsetMiles = offsetMiles;
            put("offsetMiles", offsetMiles);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Drops the in-memory trip without saving it. The stored inTrip flag is cleared.
     */
    static public void abort() {
        // The counters stay in preferences until the next trip start overwrites them, and nothing
        // is appended to completeTrips.
        trip = null;
        put("inTrip", false);
    }

    /**
     * Ignored when no trip is active.
     */
    static public void setLastMoving(long lastMoving) {
        try {
            if (trip != null) {
                trip.lastMovingTime = lastMoving;
                put("lastMovingTime", trip.lastMovingTime);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Removes the whole group, including the completed records and the inTrip flag, so getTrips
     * finds nothing to recover afterwards.
     */
    static public void clear() {
        try {
            Prefs.clear("tripReport");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotHandsFreeTime(int amount) {
        try {
            trip.totHandsFreeTime += amount;
            put("totHandsFreeTime", trip.totHandsFreeTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotCallsIncoming(int amount) {
        try {
            trip.totCallsIncoming += amount;
            put("totCallsIncoming", trip.totCallsIncoming);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotAppsBlocked(int amount) {
        try {
            trip.totAppsBlocked += amount;
            put("totAppsBlocked", trip.totAppsBlocked);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotAllowedAppTime(int amount) {
        try {
            trip.totAllowedAppTime += amount;
            put("totAllowedAppTime", trip.totAllowedAppTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotAppTime(int amount) {
        try {
            trip.totAppTime += amount;
            put("totAppTime", trip.totAppTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotCallsOutgoing(int amount) {
        try {
            trip.totCallsOutgoing += amount;
            put("totCallsOutgoing", trip.totCallsOutgoing);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotDriverTime(int amount) {
        try {
            trip.totDriverTime += amount;
            put("totDriverTime", trip.totDriverTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotPassengerTime(int amount) {
        try {
            trip.totPassengerTime += amount;
            put("totPassengerTime", trip.totPassengerTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotSMSIncoming(int amount) {
        try {
            trip.totSMSIncoming += amount;
            put("totSMSIncoming", trip.totSMSIncoming);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static public void incrementTotUnlockedTime(int amount) {
        try {
            trip.totUnlockedTime += amount;
            put("totUnlockedTime", trip.totUnlockedTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Needs an active trip: with none, the NullPointerException is not caught and reaches the
     * caller, and the same holds for getTotPassengerTime.
     */
    static public int getTotDriverTime() {
        return trip.totDriverTime;
    }

    static public int getTotPassengerTime() {
        return trip.totPassengerTime;
    }

    /**
     * Checks for an active trip and does nothing without one, unlike the increment methods, which
     * throw and log.
     */
    static public void setHadBulkTransfer(int hadBulkTransfer) {
        try {
            if (trip != null) {
                trip.hadBulkTransfer = hadBulkTransfer;
                put("hadBulkTransfer", trip.hadBulkTransfer);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * No active-trip check here, so with no trip the catch only logs the failure.
     */
    static void setTriggeredImageOverride(int mode) {
        try {
            trip.triggeredImageOverride = mode;
            put("triggeredImageOverride", trip.triggeredImageOverride);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
