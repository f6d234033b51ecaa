/*
 * Records numbered events as timestamped entries in one shared file-backed DataStore named
 * "touchPoints.txt", created on the first log call. Each entry is whole epoch seconds, a comma,
 * the flag and a "|". For example, flag 7 logged at 1700000000123 ms appends "1700000000,7|". The
 * other methods forward to the store and do nothing while it does not exist yet, in which case
 * getSize returns 0. The int constants are flag codes passed to log.
 */
package and.dev.cell;

import android.content.Context;

import java.io.OutputStreamWriter;

public class TouchPoints {

    static final int SELF_LOCATION = 3;
    static final int GLOBAL_LOCATION = 4;
    static final int ACCESSIBILITY = 5;
    static final int DRAW_OVERLAYS = 6;
    public static final int RECORD_AUDIO = 7;
    static final int CAMERA = 8;
    static final int DO_NOT_DISTURB = 9;
    static final int USAGE_STATS = 10;
    static final int NOTIFICATIONS = 11;
    static final int DEFAULT_DIALER = 13;
    static final int UPDATE = 2;
    public static final int ORIENTATION = 0;
    public static final int VOLTAGE = 1;


    private static DataStore dataStore;

    /**
     * Before the first log call there is nothing to clear, so only a message is logged.
     */
    public static void clear() {
        try {
            if (dataStore != null) {
                dataStore.clear();
            } else {
                GeneralInfo.log("TouchPoints: no handle on dataStore could not delete");
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    public static long getSize() {
        long size = 0;
        try {
            if (dataStore != null) {
                size = dataStore.getSize();
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
        return size;
    }

    public static void log(Context context, int flag) {
        try {
            log(context, Integer.toString(flag));
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    public static void log(Context context, String flag) {
        try {
            String fileName = "touchPoints.txt";
            if (dataStore == null) {
                dataStore = new DataStore(context, fileName);
            }
            // Integer division drops the milliseconds, so entries have one-second resolution.
            long timeStamp = (System.currentTimeMillis() / 1000);
            dataStore.log(timeStamp + "," + flag + "|");
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    /**
     * Unlike the other forwarders, this one rethrows after logging, so the caller sees a failed
     * write.
     */
    public static void writeToOutputStreamWriter(OutputStreamWriter outputWriter) throws Exception {
        try {
            if (dataStore != null) {
                dataStore.writeToOutputStreamWriter(outputWriter);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
            throw e;
        }
    }

    public static void checkEncoding() {
        try {
            if (dataStore != null) {
                dataStore.checkEncoding();
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    public static DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Before the first log call getDataStore returns null, and the resulting exception is only
     * logged.
     */
    public static void sendToS3() {
        try {
            getDataStore().sendToS3();
        } catch (Exception e) {ExceptionTracker.log(e);}
    }
}
