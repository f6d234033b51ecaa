/*
 * Keeps a static, timestamped log backed by a DataStore named "generalInfo". Lines logged before
 * init are buffered in a string and flushed into the store when init creates it. log(duration,
 * text) throttles repeated messages per calling source line. The remaining methods pass clearing,
 * size queries, upload, encoding checks, locking and stream export through to the store.
 */
package and.dev.cell;

import android.content.Context;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeneralInfo {
    private static DataStore dataStore;
    /**
     * Holds the lines logged before init; it is emptied once written to the store.
     */
    private static String pendingGeneralInfos = "";
    private static SimpleDateFormat dateFormat;
    private static Map<String, Message> messages;

    public static DataStore getDataStore() {

        return dataStore;
    }

    public static synchronized void init(Context context) {
        try {
            // Each call replaces the store. The init entry is written directly, before the
            // backlog, so it lands ahead of earlier buffered lines.
            dataStore = new DataStore(context, "generalInfo");
            log("init new GeneralInfo");
            if (pendingGeneralInfos.length() > 0) {
                dataStore.log(pendingGeneralInfos);
                pendingGeneralInfos = "";
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void clear() {
        try {
            if (dataStore != null) {
                dataStore.clear();
            } else {
                log("no handle on dataStore could not delete");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void log(String logString) {
        try {
            if (dataStore != null) {
                // Every entry starts on a new line with an "[AD]" tag and a timestamp.
                dataStore.log("\r\n[AD] " + getTimestamp() + ": " + logString);
            } else {
                pendingGeneralInfos += "\r\n[AD] " + getTimestamp() + ": " + logString;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Logs logString unless the same caller line logged identical text less than duration
     * milliseconds ago. For example, with duration 60000 and a call every 5 s with unchanged text,
     * one line is written a minute, while changed text is written at once.
     */
    public static void log(long duration, String logString) {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            boolean next = false;
            String line = "";

            // the first frame outside this file identifies the caller
            for (StackTraceElement element : elements) {
                // Frames before the first GeneralInfo frame, such as the getStackTrace machinery,
                // are skipped. The key is the caller's "File.java:line", or "" if no such frame is
                // found.
                if (element.getFileName().equals("GeneralInfo.java")) {
                    next = true;
                } else if (next) {
                    line = element.getFileName() + ":" + element.getLineNumber();
                    break;
                }
            }

            if (GeneralInfo.messages == null) {
                GeneralInfo.messages = new HashMap<>();
            }

            // Entries are replaced only when a line is actually written, so the time window
            // restarts only then.
            Message m = GeneralInfo.messages.get(line);
            if (m == null) {
                GeneralInfo.messages.put(line, new Message(logString));
                log(logString);
            } else {
                if (!logString.equals(m.message) || (System.currentTimeMillis() - m.timestamp) >= duration) {
                    GeneralInfo.messages.put(line, new Message(logString));
                    log(logString);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private static class Message {
        String message;
        long timestamp;

        Message (String msg) {
            try {
                message = msg;
                timestamp = System.currentTimeMillis();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    public synchronized static void writeToOutputStreamWriter(OutputStreamWriter out) throws Exception {
        try {
            dataStore.writeToOutputStreamWriter(out);
        } catch (Exception e) {
            ExceptionTracker.log(e);

            // Logs and rethrows so the caller still sees the failure.
            throw e;
        }
    }

    private static synchronized String getTimestamp() {
        try {
            if  (dateFormat == null) {
                // Created lazily and reused; SimpleDateFormat keeps mutable state, so access is
                // serialized by synchronized.
                dateFormat = new SimpleDateFormat("EEE yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            }

            String timestamp = dateFormat.format(new Date());
            try {
                // The pattern yields 32 characters: day name and space (4), date (10), 'T' (1),
                // time with milliseconds (12) and a 5-character offset. Characters 0–29 end after
                // the offset's hours, so "+0530" becomes "+05:30".
                timestamp = String.format("%s%c%s", timestamp.substring(0, 30), ':', timestamp.substring(30, 32));
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            return timestamp;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        // Fallback text used when formatting fails.
        return new Date().toString();
    }

    public static long getSize() {
        try {
            if (dataStore != null) {
                return dataStore.getSize();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        // -1 signals that no store exists yet.
        return -1;
    }

    public static synchronized void sendToS3() {
        try {
            if (dataStore != null) {
                dataStore.sendToS3();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void checkEncoding() {
        try {
            if (dataStore != null) {
                dataStore.checkEncoding();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static synchronized void lock(boolean lock) {
        try {
            // Logs only on a real transition, judged against the store's current locked flag, then
            // forwards the request.
            if (lock && !dataStore.locked) {
                log("locking GeneralInfos...");
            }
            else if (!lock && dataStore.locked) {
                log("unlocking GeneralInfos...");
            }

            if (dataStore != null) {
                dataStore.lock(lock);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
