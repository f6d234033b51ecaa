/*
 * Counts exceptions by a key made from the exception text and the first stack frame in the
 * and.dev.cell package. Once a context is set through init, counts go to the "exceptions"
 * preference group. Without a context, or when writing there fails, counts build up in an
 * in-memory map that is merged into preferences on the next successful write. getExceptionReport
 * lists both stores and clear empties both. All three lock on the class. debug has an empty body,
 * so its calls have no effect.
 */
package and.dev.cell;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ExceptionTracker {

    /**
     * Only tested for null, to choose between preferences and memory; the Prefs calls are not
     * given it.
     */
    private static Context context;
    /**
     * In-memory counts per key. Null until first needed, and set back to null after a merge into
     * preferences.
     */
    private static Map<String, Integer> exceptions;
    private static void debug(String value){
    }

    /**
     * initializes exception tracker with a context so it will use shared preferences
     * @param context - context
     */
    public static void init(Context context){
        try {
            ExceptionTracker.context = context;
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * logs exception into memory for later use
     * uses shared preferences if context is available otherwise
     *   falls back to memory
     *
     *   no exception should logged from this class within this class
     *     because it will turn into an infinite loop
     * @param e - exception
     */
    public static synchronized void log(Throwable e){
        try {
            String key = "";
            StackTraceElement[] traces = e.getStackTrace();
            if (traces.length > 0) {
                StackTraceElement top = traces[0];
                // Uses the first frame from this package, falling back to traces[0] when no frame
                // matches.
                boolean found = false;
                for (StackTraceElement trace : traces) {
                    if (!found && trace.getClassName().contains("and.dev.cell")){
                        top = trace;
                        found = true;
                    }
                    // Checked on every frame, not only the chosen one, so an exception with any
                    // frame inside this class is only written as text and never counted.
                    if (trace.getClassName().contains("and.dev.cell.ExceptionTracker")) {
                        GeneralInfo.log(60000L, "ExceptionTracker.log being called from ExceptionTracker... not logging following exception: " +
                                e.toString() + ":" + top.getClassName() + ":" + top.getLineNumber());
                        return;
                    }
                }
                // Example key: "java.lang.IllegalStateException:
                // x:and.dev.cell.EmergencyDialer:188".
                key = e.toString() + ":" + top.getClassName() + ":" + top.getLineNumber();
                debug("Exception: " + key);
                debug(Log.getStackTraceString(e));
            } else {
                // With no frames there is no key, so the exception is logged as text and not
                // counted.
                GeneralInfo.log(60000L, "Exception has no elements in stack trace: " + e);
                return;
            }
            if (context != null) {
                try {
                    // Increments the stored count for this key, for example from 2 to 3.
                    Prefs.put("exceptions", key, Integer.valueOf(Prefs.getInt("exceptions", key, 0) + 1));
                    // Merges pending memory counts by adding them: memory {k:2} plus stored 1
                    // gives 3. The map is then dropped.
                    if (exceptions != null) {
                        for (Map.Entry<String, Integer> entry : exceptions.entrySet()) {
                            Prefs.put("exceptions", entry.getKey(), Integer.valueOf(Prefs.getInt("exceptions", entry.getKey(), 0) + entry.getValue()));
                        }
                        exceptions = null;
                    }
                    return;
                } catch (Exception ignored) {
                    // The suffix keeps counts from failed preference writes apart from preference
                    // keys, so they show as separate report lines.
                    key = key + "(in memory)";
                }
            }
            if (exceptions == null) exceptions = new HashMap<>();
            // A missing key counts from 0, so a first occurrence is stored as 1.
            Object value = exceptions.get(key);
            int total = 0;
            if (value == null)
                debug("o is null");
            else
                total = (Integer) value;
            ++total;
            exceptions.put(key, total);
        } catch (Exception ee){
            debug("exception trying to log exception: " + Log.getStackTraceString(ee));
        }
    }

    /**
     * gets a complete list of all exceptions
     *   of all types regardless of context available or not
     * @return String value of exception report
     */
    public static String getExceptionReport(){
        // Uses the same lock as the synchronized static methods, so a report never sees a merge
        // halfway through.
        synchronized (ExceptionTracker.class) {
            StringBuilder exceptionReport = new StringBuilder();
            try {
                if (exceptions != null) {
                    for (Map.Entry<String, Integer> entry : exceptions.entrySet()) {
                        // Memory entries are separated by ":" and preference entries by ": ",
                        // which tells the two stores apart; every line ends with CRLF.
                        exceptionReport.append(entry.getKey()).append(":").append(entry.getValue()).append("\r\n");
                    }
                }
                if (context != null) {
                    for (Map.Entry<String, ?> entry : Prefs.getAll("exceptions").entrySet()) {
                        exceptionReport.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                    }
                }
                debug("Exception report: " + exceptionReport);
                return exceptionReport.toString();
            } catch (Exception e) {
                debug("exception in ExceptionTracker::getExceptionReport " + e);
                // On failure, whatever part of the report was already built follows the stack
                // trace.
                return "EXCEPTION GENERATING EXCEPTION REPORT!!!!!\r\n" +
                        Log.getStackTraceString(e) +
                        exceptionReport;
            }
        }
    }

    /**
     * clears all exceptions of all types
     */
    public static synchronized void clear(){
        try {
            // The map is emptied rather than set to null, then the preference group is cleared.
            if (exceptions != null)
                exceptions.clear();
            Prefs.clear("exceptions");
        } catch (Exception e){
            debug("exception clearing exception report " + e);
        }
    }
}
