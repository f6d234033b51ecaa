/*
 * Holds one detected device and decodes fields from fixed positions in its name. Character 14
 * gives the trigger type, characters 12 and 13 give a hex seconds value, and characters 16, 17 and
 * 18 are each read through Base62.toBase10 as the connection count, the radius and twice the
 * subtype. The first 12 characters are the ID. update appends a timestamped RSSI reading and
 * re-decodes the name, and calculateMovingAvg then averages recent readings into avgRssi.
 * Parceling carries only the four ints, the name and the mac; the readings, bluetoothDevice and
 * isMatrix are not carried.
 */
package and.dev.cell;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TriggerInfo implements Parcelable {
    String name;
    String mac;
    private int avgRssi;
    private int rssiRadius;
    private int triggerType;
    private int subType;
    BluetoothDevice bluetoothDevice;
    List<RSSIReading> rssiReadings = new ArrayList<>();
    boolean isMatrix = false;

    @Override
    @NonNull
    public String toString() {
        return " type: " + triggerType + "subType: " + subType;
    }


    /**
     * Decodes the fields and then calls update, which stores the first reading and, for names
     * longer than 12 characters, decodes the same fields again.
     */
    TriggerInfo(int rssi, String dType, String macArg) {
        this.name = dType;
        this.mac = macArg;
        this.triggerType = getTriggerType(dType);
        this.subType = getSubType(dType);
        this.rssiRadius = getRadius(dType);
        update(rssi, dType);
    }

    /**
     * The int array order (avgRssi, rssiRadius, triggerType, subType) must match writeToParcel,
     * which is why index 2 is the trigger type and index 3 the subtype.
     */
    TriggerInfo(Parcel in) {
        int[] data = new int[4];
        in.readIntArray(data);
        this.avgRssi = data[0];
        this.rssiRadius = data[1];
        this.subType = data[3];
        this.triggerType = data[2];
        this.name = in.readString();
        this.mac = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeIntArray(new int[] {avgRssi, rssiRadius, triggerType, subType});
        out.writeString(name);
        out.writeString(mac);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public TriggerInfo createFromParcel(Parcel source) {
            return new TriggerInfo(source);
        }

        @Override
        public TriggerInfo[] newArray(int size) {
            return new TriggerInfo[size];
        }
    };

    /**
     * Parses characters 12 and 13 as hex; for example, "1E" gives 30. Names of 13 characters or
     * fewer, or non-hex characters, give 0.
     */
    int getMachineryMoveTime() {
        try {
            if (name.length() <= 13) { return 0; }
            String secondsHex = name.substring(12, 14);
            return Integer.parseInt(secondsHex, 16);
        } catch (Exception e) {ExceptionTracker.log(e); return 0;}
    }

    /**
     * Needs at least 17 characters. Shorter names return -1.
     */
    int getBeaconConnections() {
        try {
            if (name.length() > 16) {
                return Base62.toBase10(name.substring(16, 17));
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return -1;
    }

    /**
     * Needs at least 19 characters. Integer halving means a decoded 3 gives 1.
     */
    private int getSubType(String dType) {
        try {
            if (dType.length() > 18) {
                return Base62.toBase10(dType.substring(18, 19)) / 2;
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return 0;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Names shorter than 12 characters throw inside substring, which is logged and gives null.
     */
    public String getBeaconID() {
        try {
            return name.substring(0, 12);
        } catch (Exception e) {ExceptionTracker.log(e); return null;}
    }

    public int getTriggerType() {
        return triggerType;
    }

    public String getName() {
        return name;
    }

    public int getRssiRadius() {
        return rssiRadius;
    }

    public int getAvgRssi() {
        return avgRssi;
    }

    /**
     * Walks from the newest reading to the oldest, since readings are appended in time order.
     * Readings newer than windowStart are summed. Older readings beyond
     * Policy.onPremRssiMaxHistory are removed. If nothing fell in the window, the newest older
     * reading still within history is used alone. Example with a window of 2000: readings of -61
     * at now-500 and -70 at now-1500 give -131/2, which truncates to -65.
     */
    private int getMovingAvgRssi(List<RSSIReading> rssiReadings, int rssiWindow) {
        synchronized (this) {
            long currentTime = System.currentTimeMillis();
            long windowStart = currentTime - rssiWindow;
            int count = 0;
            int rssiSum = 0;
            StringBuilder gString = null;
            try {
                // The per-reading trace is built only when Policy.debugRSSI is 4 or more.
                if (Policy.debugRSSI >= 4) {
                    gString = new StringBuilder("rssis for " + this.getBeaconID());
                }
                for (int i = rssiReadings.size()-1; i >= 0; i--) {
                    if (rssiReadings.get(i).time > windowStart) {
                        if (gString != null) {
                            gString.append(" ").append(rssiReadings.get(i).rssi);
                        }
                        count++;
                        rssiSum += rssiReadings.get(i).rssi;
                    } else {
                        if (rssiReadings.get(i).time < System.currentTimeMillis() -
                                Policy.onPremRssiMaxHistory) {
                            // Removing index i while counting down leaves the lower, not yet
                            // visited indices unchanged.
                            rssiReadings.remove(i);
                        } else {
                            // nothing inside the window: fall back to the newest older reading
                            if (count == 0) {
                                int lastRssi = rssiReadings.get(i).rssi;
                                rssiSum += lastRssi;
                                count++;
                                if (gString != null) {
                                    gString.append(" ").append(lastRssi + "*");
                                }
                                break;
                            }
                        }
                    }
                }
                if (gString != null) {
                    GeneralInfo.log(gString.toString());
                }
                if (count > 0) {
                    return rssiSum / count;
                }
                // Reached when no reading survives, for example right after every reading was
                // removed as too old.
                return 0;
            } catch (Exception e) {
                ExceptionTracker.log(e);
                return 0;
            }
        }
    }

    private int getRadius(String dType) {
        try {
            return dType.length() > 17 ? Base62.toBase10(dType.substring(17, 18)) : 0;
        } catch (Exception e) {ExceptionTracker.log(e);}
        return 0;
    }

    /**
     * Only '5', '6' or '7' at index 14 is taken as the type. Any other character, or a name
     * shorter than 15 characters (its exception is logged), gives 5.
     */
    private int getTriggerType(String dType) {
        int defaultType = 5;
        try {
            switch (dType.charAt(14)) {
                case '6':
                case '7':
                case '5':
                    return Character.getNumericValue(dType.charAt(14));
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return defaultType;
    }

    /**
     * Always adds a reading. Names of 12 characters or fewer leave the previously decoded name,
     * radius, type and subtype unchanged.
     */
    @SuppressWarnings("UnusedReturnValue")
    public synchronized TriggerInfo update(int rssi, String dType) {
        try {
            rssiReadings.add(new RSSIReading(rssi));
            if (dType.length() > 12) {
                rssiRadius = getRadius(dType);
                this.name = dType;
                this.triggerType = getTriggerType(dType);
                this.subType = getSubType(dType);
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return this;
    }

    /**
     * Types 6 and 7 both count. isOnPremise narrows this to type 7 only.
     */
    public boolean isHeavyMachinery() {
        try {
            switch (triggerType) {
                case 7:
                case 6:
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {ExceptionTracker.log(e); return false;}
    }

    public boolean isOnPremise() {
        try {
            return triggerType == 7;
        } catch (Exception e) {ExceptionTracker.log(e); return false;}
    }

    /**
     * Needs both type 7 and subtype 1.
     */
    public boolean isSafeZone() {
        try {
            return triggerType == 7 && subType==1;
        } catch (Exception e) { ExceptionTracker.log(e); return false;}
    }

    public int getSubType() {
        return subType;
    }

    /**
     * A later update with a name longer than 12 characters decodes the subtype again and
     * overwrites this value, while isMatrix stays true.
     */
    public void setMatrixSubType(int mSubType) {
        this.subType = mSubType;
        this.isMatrix = true;
    }

    /**
     * Synchronized on this, like update, so a reading cannot be appended while the average is
     * pruning the list.
     */
    public synchronized void calculateMovingAvg(int rssiWindow) {
        try {
            avgRssi = getMovingAvgRssi(rssiReadings, rssiWindow);
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    class RSSIReading {
        int rssi;
        long time;
        /**
         * The timestamp is taken at construction, so a reading's age counts from when update ran.
         */
        RSSIReading(int rssi) {
            this.rssi = rssi;
            this.time = System.currentTimeMillis();
        }
        @Override
        public String toString() {
            return rssi + " " + new Date(time);
        }
    }

    /**
     * Sets the same values that getTriggerType and getSubType fall back to. A later update with a
     * long enough name decodes them again.
     */
    public void setNonNordic() {
        triggerType = 5;
        subType = 0;
    }
}
