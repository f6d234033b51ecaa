/*
 * Static helpers for an Android app that reads device state (screen, keyguard, SIM, network,
 * standby bucket), converts units, parses Bluetooth LE advertisement records, looks up contacts,
 * and mutes or restores audio streams. Data-usage tracking is the longest chain: printDataStats
 * reads this app's traffic counters, handleDataUsage stores the increment under a
 * millisecond-timestamp key in the default shared preferences, and removeOldHistoryAndGetDataUsage
 * prunes and sums that history before metDataThreshold records the result in Prefs. Several
 * helpers cache reflected methods, system services or saved volumes in static fields and build
 * them lazily on first use. The mute helpers pair up: each silence call saves the current volumes
 * once, and the matching restore call writes those saved values back. Nearly every method catches
 * its exceptions, logs them through ExceptionTracker and returns a fallback value.
 */
package and.dev.cell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Utils {

    /**
     * Disconnect code 19, the one GATT code gattErrorToString names through a constant rather than
     * a bare number.
     */
    static final int GATT_CONN_TERMINATE_PEER_USER = 19;

    /**
     * Length in days of the recent window that removeOldHistoryAndGetDataUsage uses to project
     * monthly usage.
     */
    private static final int SHORT_TERM_DATE = 1;
    /**
     * History older than this many days is deleted from preferences; the same value multiplies the
     * recent usage to get a monthly projection.
     */
    private static final int LONG_TERM_DATE = 30;
    /**
     * Milliseconds in one day (86,400,000), used by shiftDate to turn a day count into a time
     * offset.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Cached "Z" formatter for getTimezone, created on first call and reused after that.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Set on the calling thread before the worker thread starts, so a second shortcutMute call
     * does nothing until shortcutRestoreMute clears the flag, and the reverse.
     */
    private static volatile boolean shortCutMuted;
    /**
     * Vibration magnitude that shortcutMute saved and shortcutRestoreMute writes back.
     */
    private static int currentVibrate;
    /**
     * Music volume saved by shortcutMute, kept apart from mediaVolume, which silenceMedia saves.
     */
    private static int musicVolume;
    private static int mediaVolume;
    private static int notificationVolume;
    private static int alarmVolume;
    private static int ringVolume;
    private static int ringerMode;
    private static boolean mediaSilenced;
    private static boolean notificationsSilenced;
    /**
     * KeyguardManager cached by isLocked after the first lookup.
     */
    private static KeyguardManager km;
    /**
     * Reflected collapse method on the status bar manager, set up by initStatusBar and invoked by
     * hideStatusBar.
     */
    private static Method collapseStatusBar;
    /**
     * Status bar service object that collapseStatusBar is invoked on; hideStatusBar uses a null
     * value as the sign that initStatusBar has not run yet.
     */
    private static Object statusBarService;
    /**
     * Reflected BluetoothDevice method found by initNameUpdate; updateName does nothing while this
     * is null.
     */
    private static Method updateNameMethod;
    private static boolean didInitNameUpdate;
    /**
     * Advertisement filter data and its mask, both built together by initManufacturerData the
     * first time either getter finds them null.
     */
    private static byte[] manufacturerData;
    private static byte[] manufacturerDataMask;
    /**
     * Volume of stream 6 saved by silenceMedia and restored when media is unsilenced.
     */
    private static int bluetoothVolume;

    // getStandbyBucket requires Android P.
    @TargetApi(28)
    public static String getStandbyBucket(Context context) {
        // Returns an empty string if the usage stats service is missing or the call throws, and
        // "error" for a bucket value that standbyBucketToString does not know.
        String xstring = "";

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            if (usageStatsManager != null)
                xstring = standbyBucketToString(usageStatsManager.getAppStandbyBucket());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return xstring;
    }

    /**
     * Check to be sure there is a sim installed on the device before
     * doing anything that involves cellular operations.
     *
     * @return boolean true if there is a sim installed, false if there is
     * no installed sim or if there are any exceptions.
     */
    public static boolean isSimSupport(Context context) {
        // Every SIM state other than absent counts as present, so unknown or locked states return
        // true; a missing service throws inside the try and gives false.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Maps a standby bucket constant to its name; exempted (5) and never (50) are matched as
     * literal numbers, and any other value gives "error".
     */
    private static String standbyBucketToString(int bucket) {
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                try {
                    return "STANDBY_BUCKET_ACTIVE";
                } catch (Exception xx) {
                    ExceptionTracker.log(xx);
                }
                break;
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                try {
                    return "STANDBY_BUCKET_WORKING_SET";
                } catch (Exception xx) {
                    ExceptionTracker.log(xx);
                }
                break;
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                try {
                    return "STANDBY_BUCKET_FREQUENT";
                } catch (Exception xx) {
                    ExceptionTracker.log(xx);
                }
                break;
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                try {
                    return "STANDBY_BUCKET_RARE";
                } catch (Exception xx) {
                    ExceptionTracker.log(xx);
                }
                break;
            case 5: // exempted bucket
                return "STANDBY_BUCKET_EXEMPTED";
            case 50: // never bucket
                try {
                    return "STANDBY_BUCKET_NEVER";
                } catch (Exception xx) {
                    ExceptionTracker.log(xx);
                }
                break;
            default:
                return "error";
        }
        return "error";
    }

    /**
     * Scans running services for this app's CellService class and returns true only when that
     * entry is marked foreground; a running background instance, a missing manager or an exception
     * all give false.
     */
    public static boolean isServiceRunningInForeground(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (CellService.class.getName().equals(service.service.getClassName())) {
                        if (service.foreground) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    // brings up the system in-call screen
    static void showInCallUI() {
        // Needs API 21 or later, the telecom service and READ_PHONE_STATE; if any is missing the
        // method returns quietly, and passing true asks the system screen to show its dialpad.
        try {
            Context context = CellApplication.getContext();
            if (Build.VERSION.SDK_INT >= 21) {
                TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

                if (telecom == null)
                    return;

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                    return;

                GeneralInfo.log("showing fullscreen call screen");

                telecom.showInCallScreen(true);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Deduplicates in place, keeping each element's first position, using equals and hashCode; for
     * example [a, b, a, c] becomes [a, b, c].
     */
    static <T> void removeDuplicates(List<T> list) {
        LinkedHashSet<T> set = new LinkedHashSet<T>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * A device without the touchscreen system feature counts as a feature phone; if the package
     * manager throws, the answer is false.
     */
    public static boolean isFeaturePhone(Context context) {
        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                return true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Asks the view to have window insets dispatched to it again; a null view is ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    static void applyInsets(View view) {
        if (view != null)
            view.requestApplyInsets();
    }

    /**
     * Margins apply only when the view's layout params support them; otherwise the call does
     * nothing, and requestLayout makes the new margins take effect.
     */
    static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * True only when the manufacturer matches one fixed name, ignoring case, and the lowercased
     * model is one of three listed models; any other device, or an exception, gives false.
     */
    static boolean shouldUseSonimApi() {
        try {
            String manufacturer = Build.MANUFACTURER;

            if (!manufacturer.equalsIgnoreCase("britetia"))
                return false;

            String model = Build.MODEL.toLowerCase(Locale.US);

            switch (model) {
                case "xp7700":
                case "xp5800":
                case "xp8800":
                    return true;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    /**
     * Scales by densityDpi / 160 and rounds; at 480 dpi the factor is 3, so 10 dp becomes 30 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * The inverse of convertDpToPixel: at 480 dpi, 30 px divided by 3 rounds to 10 dp.
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return Math.round(dp);
    }

    /**
     * Reports a height only on API 28 and later, and only when the platform's status_bar_height
     * dimension is taller than 28 dp.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                int result = getDimenFromResources(context, "status_bar_height");

                // only status bars taller than 28dp report a height, halved
                if (result > convertDpToPixel(28, context)) {
                    // Example at 480 dpi: 28 dp is 84 px, so a 96 px bar passes the check and 48
                    // is returned; a bar of 84 px or less gives 0.
                    return result / 2;
                }
                return 0;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return 0;
    }

    // returns the android dimension from resources based on the given key or 0 if it wasn't found or was an invalid dimension
    public static int getDimenFromResources(Context context, String key) {
        int result = 0;

        try {
            // Looks the name up among the framework's own dimension resources; getIdentifier
            // returns 0 when there is no match, which leaves the result at 0.
            int resourceId = context.getResources().getIdentifier(key, "dimen", "android");

            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return result;
    }

    // Loads a vector drawable, using VectorDrawableCompat before Android 5.0.
    public static Drawable setVectorForPreLollipop(int vector, Context context) {
        Drawable drawable = null;

        try {
            // Before Lollipop the support library inflates the vector; on newer versions the
            // framework does. Any failure is logged and null is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = VectorDrawableCompat.create(context.getResources(), vector, context.getTheme());
            } else {
                drawable = context.getResources().getDrawable(vector, context.getTheme());
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return drawable;
    }

    // Call into this method when your TextView has DrawableLeft and DrawableRight. Otherwise use the below method.
    public static void setVectorForPreLollipop(TextView textView, int drawableLeft, int drawableRight, Context context) {
        try {
            Drawable imgLeft;
            Drawable imgRight;

            // Both sides are loaded the same way, and top and bottom are cleared because null is
            // passed for them.
            if (Build.VERSION.SDK_INT < 21) {
                imgLeft = VectorDrawableCompat.create(context.getResources(), drawableLeft, context.getTheme());
                imgRight = VectorDrawableCompat.create(context.getResources(), drawableRight, context.getTheme());
            } else {
                imgLeft = context.getResources().getDrawable(drawableLeft, context.getTheme());
                imgRight = context.getResources().getDrawable(drawableRight, context.getTheme());
            }
            // Intrinsic bounds are used so each drawable keeps its own size without a separate
            // setBounds call.
            textView.setCompoundDrawablesWithIntrinsicBounds(imgLeft, null, imgRight, null);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // Call into this method when setting a vector left, right, top or bottom.
    @SuppressWarnings("unused")
    public static void setVectorForPreLollipop(TextView textView, int drawable, Context context, ApplicationConstants constants) {
        // This variant has no try block, so a failed drawable load throws to the caller.
        Drawable img;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            img = VectorDrawableCompat.create(context.getResources(), drawable, context.getTheme());
        } else {
            img = context.getResources().getDrawable(drawable, context.getTheme());
        }

        // Only the chosen side gets the drawable; the other three positions are cleared, which
        // replaces any drawable already set there.
        switch (constants) {
            case DRAWABLE_LEFT:
                textView.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                break;
            case DRAWABLE_RIGHT:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                break;
            case DRAWABLE_TOP:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
                break;
            case DRAWABLE_BOTTOM:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, img);
                break;
        }
    }

    /**
     * Formats the current local date as eight digits, year then month then day, using US digits;
     * returns an empty string on failure.
     */
    static String getCurrentDate() {
        String currentDate = "";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            currentDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return currentDate;
    }

    /**
     * Uses the running CellService as the context; returns false while no service instance exists.
     */
    public static boolean isScreenOn() {
        try {
            if (CellService.service != null)
                return isScreenOn(CellService.service);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * On API 20 and later interactive state stands in for screen-on; older versions use the older
     * isScreenOn call. A missing PowerManager gives false.
     */
    public static boolean isScreenOn(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                // isInteractive can be true while the screen is dimming, so this reports
                // interactive state, not strictly whether pixels are lit.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Reads this app's UID receive and transmit counters, which count from boot, feeds them to the
     * usage history and logs them with the computed boot time.
     */
    public static void printDataStats() {
        try {
            long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());

            handleDataUsage(rxBytes, txBytes);

            GeneralInfo.log("data used since last reboot(" + getLastRebootTime() + "): "
                    + "received: " + prettyPrintBytes(rxBytes) + " transmitted: " + prettyPrintBytes(txBytes));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Each preference key is parsed as a millisecond timestamp. Keys in the future are skipped,
     * keys older than 30 days are removed, and Long values are summed. The total covers all kept
     * history, including the last day.
     */
    private static long removeOldHistoryAndGetDataUsage(SharedPreferences preferences) {
        long totalDataUsage = 0;
        try {
            long shortTermDate = shiftDate(SHORT_TERM_DATE);
            long longTermDate = shiftDate(LONG_TERM_DATE);

            long shortTermUsage = 0;
            SharedPreferences.Editor editor = null;

            Map<String, ?> preferencesMap = preferences.getAll();

            for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
                // This reads every key in the default shared preferences, so a key that does not
                // parse as a long throws here and ends the loop through the outer catch.
                long date = Long.parseLong(entry.getKey());

                // just in case the user changes the date
                if (date > System.currentTimeMillis()) {
                    GeneralInfo.log(500L, "user probably changed the time on device");
                    continue;
                }

                // remove old history
                if (date < longTermDate) {
                    // The editor is made only when something must be removed, so a pass with
                    // nothing stale writes nothing.
                    if (editor == null) {
                        editor = preferences.edit();
                    }
                    editor.remove(entry.getKey());
                    continue;
                }

                // Entries from the last SHORT_TERM_DATE days go into shortTermUsage and older ones
                // straight into the total; non-Long values are ignored.
                if (entry.getValue() instanceof Long) {
                    // get short term usage
                    if (date > shortTermDate) {
                        shortTermUsage += (long) entry.getValue();
                    } else {
                        // get data usage
                        totalDataUsage += (long) entry.getValue();
                    }
                }
            }

            // The recent amount is added back so the returned figure covers every kept entry.
            totalDataUsage += shortTermUsage;

            // Projects the recent usage over a month: 100 MB in the last day times 30 gives 3,000
            // MB, compared against Policy.dataUsageRate.
            if (LONG_TERM_DATE * shortTermUsage > Policy.dataUsageRate) {
                GeneralInfo.log("[warn][" + getSplitVersion() + "]"
                        + " current data usage since " + SHORT_TERM_DATE + " day(s)"
                        + prettyPrintDataTransferred(shortTermUsage)
                        + " will exceed the total rate of " + prettyPrintDataTransferred(Policy.dataUsageRate) + " per month");
            }

            // Removals are applied asynchronously in one batch after the loop.
            if (editor != null) {
                editor.apply();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return totalDataUsage;
    }

    /**
     * Splits "4.2304" on the dot and returns "2304", since it has more than three characters; if
     * the part after the dot were three characters or fewer, the default "226" would be returned.
     */
    private static String getSplitVersion() {
        String sVersion = "4.2304";
        String result = "226";

        try {
            String[] xx = sVersion.split("\\.");
            String alphaCode = xx[1];
            if (alphaCode.length() > 3) {
                result = alphaCode;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return result;
    }

    /**
     * Picks a 1024-based unit from the logarithm and formats with at most one decimal; 1,500,000
     * bytes gives index 2 and 1.43, so the text is "1.4 MB". Zero or negative input gives "0".
     */
    private static String prettyPrintDataTransferred(long bytes) {
        String result = "0";

        try {
            if (bytes > 0) {
                String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
                // The index reaches 5 at 1024^5 bytes, past the five-entry units array; that
                // exception is caught and "0" is returned.
                int unitIndex = (int) (Math.log10(bytes) / Math.log10(1024));

                StringBuilder builder = new StringBuilder();
                builder.append(new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unitIndex)));
                builder.append(" ").append(units[unitIndex]);
                result = builder.toString();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return result;
    }

    /**
     * Returns the wall-clock time the given number of days ago; for example, shift 30 subtracts
     * 2,592,000,000 ms.
     */
    private static long shiftDate(int shift) {
        return System.currentTimeMillis() - (shift * ONE_DAY);
    }

    /**
     * Stores the increment since the last reading under the current time in millis. It then prunes
     * and sums the history and saves whether the total crosses the policy threshold.
     */
    private static void handleDataUsage(long rx, long tx) {
        try {
            long usage = calculateDataUsage(rx, tx);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CellApplication.getContext());
            // The timestamp key is what removeOldHistoryAndGetDataUsage later parses to date and
            // age the entry; two calls in the same millisecond would overwrite one entry.
            preferences.edit().putLong(Long.toString(System.currentTimeMillis()), usage).apply();

            // The sum is taken after the new entry is stored, so the latest increment counts
            // toward the threshold.
            boolean metDataThreshold = metDataThreshold(removeOldHistoryAndGetDataUsage(preferences));

            Prefs.put("metDataThreshold", metDataThreshold);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Long.MIN_VALUE in Policy.dataUsageThreshold means no threshold is set, and the result then
     * stays false.
     */
    private static boolean metDataThreshold(long dataUsage) {
        boolean result = false;

        try {
            // The comparison is strict, so usage exactly equal to the threshold does not count as
            // meeting it.
            if (Policy.dataUsageThreshold != Long.MIN_VALUE) {
                if (Policy.dataUsageThreshold < dataUsage) {
                    GeneralInfo.log("data usage exceeds threshold");
                    result = true;
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return result;
    }

    /**
     * The traffic counters restart at boot, so after a reboot the whole reading counts as new
     * usage; otherwise the last stored total is subtracted. Example: stored 40 MB, now 55 MB, so
     * the usage is 15 MB.
     */
    private static long calculateDataUsage(long rx, long tx) {
        long usage = 0;
        long data = rx + tx;

        try {
            // hasPhoneBeenRebooted also moves its own check time forward, so it must be called
            // exactly once per reading.
            if (hasPhoneBeenRebooted()) {
                usage = data;
            } else {
                // minus last data usage to get the correct statistics
                usage = data - Prefs.getLong("Preferencepx", "dataUsage", 0L);
            }
            // The new total is stored in both branches, so it becomes the baseline for the next
            // reading.
            Prefs.put("dataUsage", data);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return usage;
    }

    /**
     * Boot time is compared with the time of the previous check. The first check ever compares
     * against Long.MIN_VALUE, so it always reports a reboot.
     */
    private static boolean hasPhoneBeenRebooted() {
        boolean result = false;

        try {
            // Read before the new time is stored below, because storing first would compare the
            // boot time with the current time.
            long lastCheck = Prefs.getLong("Preferencepx", "lastRebootCheck", Long.MIN_VALUE);
            long rebootTime = getRebootTime();

            // Stored whether or not a reboot is found, so a later call compares against this
            // check.
            Prefs.put("lastRebootCheck", System.currentTimeMillis());

            if (rebootTime > lastCheck)
                result = true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return result;
    }

    /**
     * Formats the computed boot time with Date.toString for the usage log line.
     */
    private static String getLastRebootTime() {
        String xstring = "";
        try {
            long rebootTime = getRebootTime();
            xstring = new Date(rebootTime).toString();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return xstring;
    }

    /**
     * Wall-clock time minus milliseconds since boot; if elapsedRealtime is 3,600,000, boot was one
     * hour ago. A change to the wall clock moves this value too.
     */
    private static long getRebootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Uses 1024-based thresholds with two decimals: 1536 gives "1.50 KB", and values under 1024
     * print as a whole number followed by " b".
     */
    private static String prettyPrintBytes(long bytes) {
        StringBuilder builder = new StringBuilder();
        try {
            if (bytes >= 1073741824) {
                builder.append(String.format(Locale.US, "%.2f GB", (float) bytes / 1073741824));
            } else if (bytes >= 1048576) {
                builder.append(String.format(Locale.US, "%.2f MB", (float) bytes / 1048576));
            } else if (bytes >= 1024) {
                builder.append(String.format(Locale.US, "%.2f KB", (float) bytes / 1024));
            } else {
                builder.append(bytes);
                builder.append(" b");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return builder.toString();
    }

    /**
     * Window type for input overlays: the accessibility overlay when CellAccessibilityService is
     * enabled on API 22 or later, the application overlay on API 26 or later, and the system alert
     * type otherwise.
     */
    @SuppressWarnings("deprecation")
    public static int getInputLayer() {
        if (CellAccessibilityService.isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Window type for display-only overlays: the application overlay on API 26 or later, the older
     * system overlay type before that.
     */
    @SuppressWarnings("deprecation")
    static int getOverlayLayer() {
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Finds the hidden status bar manager through the "statusbar" service name and reflection; the
     * collapse method is named collapsePanels above API 16 and collapse at or below it.
     */
    @SuppressLint({"PrivateApi", "WrongConstant"})
    static void initStatusBar(Context context) {
        try {
            statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            // The method name depends on the version, so the lookup must match the running API
            // level or getMethod throws.
            if (Build.VERSION.SDK_INT > 16) {
                collapseStatusBar = statusBarManager.getMethod("collapsePanels");
            } else {
                collapseStatusBar = statusBarManager.getMethod("collapse");
            }

            collapseStatusBar.setAccessible(true);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Initializes the reflected call on first use and collapses the status bar only when
     * CellService reports an idle call state, so the panel is left alone during a call.
     */
    public static void hideStatusBar(Context context) {
        try {
            if (statusBarService == null)
                initStatusBar(context);

            if (CellService.callState == TelephonyManager.CALL_STATE_IDLE) {
                collapseStatusBar.invoke(statusBarService);
            }
        } catch (Exception e) {
            // A failure inside the reflected call is wrapped, so its cause is logged separately to
            // show the real reason.
            try {
                if (e.getCause() != null)
                    GeneralInfo.log("an exception occurred while hiding the status bar. Cause: " + e.getCause().toString());
            } catch (Exception e2) {
                ExceptionTracker.log(e2);
            }
            ExceptionTracker.log(e);
        }
    }


    /**
     * Defaults to true; only a TelephonyManager that reports PHONE_TYPE_NONE gives false, and a
     * missing service or an exception keeps true.
     */
    static boolean isPhone(Context context) {
        boolean result = true;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return result;
    }

    /**
     * Caches KeyguardManager on first use.
     */
    public static boolean isLocked(Context context) {
        try {
            if (km == null)
                km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (km != null) {
                return km.isKeyguardLocked();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // When the keyguard state cannot be read, the device is treated as locked.
        return true;
    }

    //returns the time zone offset as a string
    static String getTimezone() {
        try {
            // Made on first call and reused; "Z" formats the offset as sign, two hour digits and
            // two minute digits.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("Z", Locale.US);
            }
            String offset = dateFormat.format(new Date());

            // Puts a colon between hours and minutes, so "-0500" becomes "-05:00"; a failure gives
            // an empty string.
            return String.format("%s%c%s", offset.substring(0, 3), Character.valueOf(':'), offset.substring(3, 5));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return "";
    }

    /**
     * Logs total private dirty and PSS memory, which Debug.MemoryInfo reports in kilobytes, and
     * the native heap size and free amount in bytes.
     */
    static void printMemoryStats() {
        try {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);

            GeneralInfo.log("Memory: " + memoryInfo.getTotalPrivateDirty() + " " + memoryInfo.getTotalPss() +
                    " Native Heap: " + Debug.getNativeHeapSize() +
                    " Free: " + Debug.getNativeHeapFreeSize());
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Logs one line per frame of the current thread, including the frames for getStackTrace
     * itself.
     */
    public static void getStackTrace() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        GeneralInfo.log("stack trace: ");
        for (StackTraceElement trace : traces) {
            GeneralInfo.log("\t" + trace);
        }
    }

    /**
     * Tests whether buffer starts with pattern. An empty pattern matches anything, a pattern
     * longer than the buffer fails, and null input throws inside the try and gives false.
     */
    static boolean compareBytes(byte[] buffer, byte[] pattern) {
        try {
            if (Policy.debugConnections >= 10)
                GeneralInfo.log("comparing bytes: " + bytesToString(buffer) + " and " + bytesToString(pattern));

            if (pattern.length > buffer.length)
                return false;

            for (int i = 0; i < pattern.length; i++) {
                if (buffer[i] != pattern[i])
                    return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Formats each byte as a space and two lowercase hex digits; the formatter treats negative
     * bytes as unsigned, so (byte) 0xC5 prints " c5".
     */
    static String bytesToString(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : bytes)
                sb.append(String.format(" %02x", x));

            return sb.toString();
        } catch (Exception e) {
            // no logging
        }
        return "";
    }

    /**
     * Walks the advertisement data as a series of length, type and data entries and returns the
     * first shortened (0x08) or complete (0x09) local name, decoded with the platform default
     * charset; null if none is found.
     */
    static String getLocalNameFromScanRecord(byte[] scanRecord) {
        try {
            if (scanRecord == null) {
                if (Policy.debugConnections >= 7)
                    GeneralInfo.log("scan record null");
                return null;
            }

            for (int i = 0; i < scanRecord.length; ) {
                // The length byte counts the type byte plus the data; masking with 0xFF reads it
                // as unsigned 0 to 255.
                int len = scanRecord[i++] & 0xFF;

                // A zero length marks the end of the meaningful data; the rest of the buffer is
                // padding.
                if (len == 0) break;

                int type = scanRecord[i++] & 0xFF;
                // Taking off the type byte leaves the data length; for example, length 5 with type
                // 0x09 means four name bytes.
                len -= 1;

                switch (type) {
                    // If the length runs past the end of the array, arraycopy throws; the
                    // exception is logged and null is returned.
                    case 0x08:
                    case 0x09:
                        byte[] data = new byte[len];
                        System.arraycopy(scanRecord, i, data, 0, len);
                        return new String(data);
                    default:
                        i += len;
                }
            }
            if (Policy.debugConnections >= 7)
                GeneralInfo.log("getLocalNameFromScanRecord fail... scanRecord: " + bytesToString(scanRecord));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter and returns the display name of
     * the first match; an empty or null number, no match, or an error gives null.
     */
    static String getContactName(Context context, String phoneNumber) {
        try {
            if (phoneNumber == null || phoneNumber.equals(""))
                return null;

            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            // Needs the contacts read permission; without it the query throws and the method
            // returns null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]
                            {ContactsContract.PhoneLookup._ID,
                                    ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Moves from before the first row onto the first row; the count check above
                    // makes sure that row exists.
                    cursor.moveToNext();
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    cursor.close();
                    return name;
                }
                cursor.close();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    /**
     * True only for an active network that is connected.
     */
    static boolean isNetworkConnetionAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (Policy.debugConnections >= 2)
                GeneralInfo.log("networkInfo: " + networkInfo);

            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        // If the check itself throws, for example when the connectivity service is missing, the
        // network is assumed to be available.
        return true;
    }

    /**
     * Looks up a number by exact display name and returns it only when exactly one phone row
     * matches; none or several give null.
     */
    static String getPhoneNumber(Context context, String name) {
        try {
            String phoneNumber = null;
            // The name is passed as a selection argument, not joined into the query text.
            String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?";

            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    where,
                    new String[]{name},
                    null);

            if (cursor == null || cursor.getCount() == 0) {
                GeneralInfo.log("no matching names");
                if (cursor != null)
                    cursor.close();
                return null;
            }

            // Several rows can come from one contact with more than one number, and that case is
            // refused as well.
            if (cursor.getCount() > 1) {
                GeneralInfo.log("too many matching names");
                cursor.close();
                return null;
            }

            if (cursor.moveToFirst()) {
                phoneNumber = cursor.getString(0);
            }

            cursor.close();
            return phoneNumber;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return null;
    }

    /**
     * Drops parentheses, hyphens and question marks, then keeps only characters in the range the
     * check allows, so "(555) 123-4567" becomes "5551234567" and spaces and letters are removed.
     * Null input is caught and gives an empty string.
     */
    static String stripPhoneNumber(String phone_number) {
        String numberOnly = "";
        try {
            StringBuilder formattedNumber = new StringBuilder();
            for (char _char : phone_number.toCharArray()) {
                if (_char != '(' && _char != ')' && _char != '-' && _char != '?') {
                    // keep only characters from '/' to ':'
                    if (!(_char < 0x2f || _char > 0x3a))
                        formattedNumber.append(_char);
                }
            }
            numberOnly = formattedNumber.toString();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return numberOnly;
    }

    /**
     * Walks the advertisement entries the same way as getLocalNameFromScanRecord and returns true
     * when any manufacturer-specific (0xFF) entry has exactly the bytes of the fixed prefix table.
     */
    static boolean isThisBeacon(byte[] scanRecord) {
        try {
            if (scanRecord == null) {
                if (Policy.debugConnections >= 7)
                    GeneralInfo.log("scan record null");
                return false;
            }

            for (int i = 0; i < scanRecord.length; ) {
                int len = scanRecord[i++] & 0xFF;

                if (len == 0) break;

                int type = scanRecord[i++] & 0xFF;
                len -= 1;

                // Company Specific Data
                if (type == 0xFF) {
                    // Copies the data after the type byte; a length that runs past the buffer
                    // throws here and the result is false.
                    byte[] data = new byte[len];
                    System.arraycopy(scanRecord, i, data, 0, len);

                    byte[] beaconPrefix = new byte[]{
                            0x4C, 0x00, 0x02, 0x15, 0x70, (byte) 0xD9, 0x2A, (byte) 0xC0, 0x13, (byte) 0x80,
                            0x4B, (byte) 0xA7, (byte) 0x8E, 0x2E, (byte) 0xAE, (byte) 0xAA,
                            (byte) 0xBA, (byte) 0xBD, 0x2D, (byte) 0x8A, 0x00, 0x00, 0x00, 0x00, (byte) 0xC5
                    };

                    // Arrays.equals needs the same length and the same contents, so data with
                    // extra or missing bytes does not match.
                    if (Arrays.equals(data, beaconPrefix))
                        return true;
                }
                // Moves to the next entry whether or not the type matched.
                i += len;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    /**
     * Sends an asynchronous request to a public JSON endpoint through HTTPConnection; the response
     * is only logged, and errors go to the callback's base handling.
     */
    static void getExternalIPAddress() {
        try {
            HTTPConnection connection = new HTTPConnection("ifconfig.co/json", null, new HTTPConnectionCallback() {
                @Override
                void onResponse(String response) {
                    try {
                        GeneralInfo.log("json response: " + response);

                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }

                @Override
                void onError(Exception e) {
                    super.onError(e);
                }
            });
            connection.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Flat-earth distance in metres with the given radius, accurate over short spans. For example,
     * a 1 degree longitude step at the equator gives 0.017453 × 6,378,100, about 111,319 m.
     */
    static double equirectangularApproximation(double lat1, double lon1, double lat2, double lon2) {
        double distance = 0;
        try {
            double R = 6378100; // meters
            // Scaling the longitude difference by the cosine of the mean latitude shrinks
            // east-west distance toward the poles; at 60 degrees the factor is 0.5.
            double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
            double y = Math.toRadians(lat2 - lat1);
            distance = Math.sqrt(x * x + y * y) * R;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return distance;
    }

    /**
     * Collects every non-loopback address on every interface, IPv4 and IPv6, each preceded by a
     * newline, so a non-empty result starts with "\n".
     */
    static String getIPAddress() {
        StringBuilder ipaddress = new StringBuilder();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        ipaddress.append("\n");
                        ipaddress.append(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return ipaddress.toString();
    }

    /**
     * Logs the name of the location power-save mode, or the raw number if it is unknown; the
     * method needs API 28.
     */
    @TargetApi(28)
    static void printLocationPowerSaveMode(PowerManager pm) {
        try {
            int locationMode = pm.getLocationPowerSaveMode();

            switch (locationMode) {
                case PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF:
                    GeneralInfo.log("LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF");
                    break;
                case PowerManager.LOCATION_MODE_FOREGROUND_ONLY:
                    GeneralInfo.log("LOCATION_MODE_FOREGROUND_ONLY");
                    break;
                case PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF:
                    GeneralInfo.log("LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF");
                    break;
                case PowerManager.LOCATION_MODE_NO_CHANGE:
                    GeneralInfo.log("LOCATION_MODE_NO_CHANGE");
                    break;
                default:
                    GeneralInfo.log("LOCATION_MODE UNKNOWN: " + locationMode);
                    break;
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        } catch (Error e) {
            // Error is caught as well, so a missing platform method on older versions is logged
            // instead of crashing.
            GeneralInfo.log("error: " + e);
        }
    }

    /**
     * Maps a few numeric GATT status codes to text; any other code gives "gatt error" followed by
     * the number.
     */
    @SuppressWarnings("unused")
    static String gattErrorToString(int error) {
        String gatt_error = "";
        try {
            if (error == 0) {
                gatt_error = "success";
            } else if (error == 1) {
                gatt_error = "general L2cap failure";
            } else if (error == 8) {
                gatt_error = "connection timeout";
            } else if (error == GATT_CONN_TERMINATE_PEER_USER) {
                gatt_error = "connection terminate by peer user";
            } else if (error == 62) {
                gatt_error = "connection fail to establish";
            } else if (error == 34) {
                gatt_error = "connection fail for LMP response tout";
            } else if (error == 256) {
                gatt_error = "L2CAP connection cancelled";
            } else if (error == 22) {
                gatt_error = "connectionterminated by local host";
            } else {
                gatt_error = "gatt error " + error;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return gatt_error;
    }

    /**
     * Writes the UUID as 16 big-endian bytes, most significant half first, which is ByteBuffer's
     * default order.
     */
    static byte[] asBytes(UUID uuid) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
            bb.putLong(uuid.getMostSignificantBits());
            bb.putLong(uuid.getLeastSignificantBits());
            return bb.array();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return null;
    }

    /**
     * Logs the secure accessibility flag and the list of enabled services. A missing flag is
     * logged on its own, so the list is still logged afterwards.
     */
    static void isAccessibilityEnabled(Context context) {
        try {
            try {
                GeneralInfo.log("Accessibilty Enabled: " + Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
            } catch (Settings.SettingNotFoundException e) {
                GeneralInfo.log("Settings.Secure.ACCESSIBILITY_ENABLED not found");
            }
            GeneralInfo.log("enabled accessibility services: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Trusts the speed only when policy allows it, on API 26 or later, when the fix has speed
     * accuracy, and when the speed is more than twice its uncertainty. For example, 10 m/s with an
     * accuracy of 4 passes, because 10 > 8.
     */
    static boolean isSpeedAccurate(Location location) {
        try {
            if (!Policy.useSpeedAccuracy)
                return false;

            if (Build.VERSION.SDK_INT < 26)
                return false;

            if (!location.hasSpeedAccuracy())
                return false;

            if (location.getSpeed() > (2 * location.getSpeedAccuracyMetersPerSecond()))
                return true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    // detects the company's devices by their bluetooth address prefix
    static boolean isCellcontrolDevice(String bluetoothAddress) {
        try {
            // The first three and last prefixes are compared as written, with case mattering;
            // "00a" and "001a" are compared against the lowercased address. A null address throws
            // inside the try and gives false.
            return bluetoothAddress.startsWith("00043") ||
                    bluetoothAddress.startsWith("0017") ||
                    bluetoothAddress.startsWith("0018") ||
                    bluetoothAddress.toLowerCase().startsWith("00a") ||
                    bluetoothAddress.toLowerCase().startsWith("001a") ||
                    bluetoothAddress.startsWith("945493");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    /**
     * Lists launcher activities and, at the first one from a fixed package name, shows an
     * uninstall notification and stops, so the notification appears at most once per call.
     */
    static void checkIfPlayStoreInstalled(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> ril = packageManager.queryIntentActivities(intent, 0);

            // Each launcher activity is one entry, so a package with several launcher activities
            // can appear more than once; the break stops after the first.
            for (ResolveInfo info : ril) {
                String packageName = info.activityInfo.packageName;

                if (Policy.debugData >= 6)
                    GeneralInfo.log("package: " + packageName);

                if (packageName.equals("com.trucesoftware.truce")) {
                    GeneralInfo.log("playstore version was found on device");
                    CellNotification notification = new CellNotification(context);
                    notification.showPackageUninstall();
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns the last seven characters of Globals.phoneNumber; a null or shorter number throws,
     * is logged, and gives an empty string.
     */
    static String getPhoneLast7() {
        String xstring = "";
        try {
            xstring = Globals.phoneNumber.substring(Globals.phoneNumber.length() - 7);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return xstring;
    }

    /**
     * Replaces the first digit d with d + 10 written in base 20, so 0 to 9 become 'a' to 'j';
     * "5551234" becomes "f551234". A non-digit first character leaves the value unchanged.
     */
    static String getPhoneLast7Matrix() {
        String phoneLast7 = getPhoneLast7();

        try {
            int first = Integer.parseInt(phoneLast7.substring(0, 1), 10);
            first += 10;
            // Integer.toString with radix 20 writes values 10 to 19 as the lowercase letters 'a'
            // to 'j'.
            phoneLast7 = Integer.toString(first, 20) + phoneLast7.substring(1);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return phoneLast7;
    }

    /**
     * Restores the values shortcutMute saved, on a new thread, and only when the mute flag is set.
     * The flag is cleared before the thread starts, so a second call does nothing.
     */
    static void shortcutRestoreMute(final Context context) {
        if (shortCutMuted) {
            shortCutMuted = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        GeneralInfo.log("unmuting volumes");
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            // The ringer mode is restored before the ring volume, so the volume is
                            // set after the device has left silent mode.
                            audioManager.setRingerMode(ringerMode);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                        // Writes the saved magnitude back, which needs write-settings permission;
                        // without it the call throws and the exception is logged, after the
                        // volumes have been restored.
                        Settings.System.putInt(context.getContentResolver(), "VIB_NOTIFICATION_MAGNITUDE", currentVibrate);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }.start();
        }
    }

    /**
     * Saves the vibration magnitude, volumes and ringer mode, then silences the ringer and sets
     * music and alarm to 0, on a new thread. A flag set before the thread starts stops a second
     * mute from saving already-silenced values.
     */
    static void shortcutMute(final Context context) {
        if (!shortCutMuted) {
            shortCutMuted = true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        // save vibrate setting
                        if (SpecialPermissions.checkWriteSettingsPermission(context)) {
                            // -1 is stored when the setting does not exist, and restore writes
                            // back whatever is stored here.
                            currentVibrate = Settings.System.getInt(context.getContentResolver(), "VIB_NOTIFICATION_MAGNITUDE", -1);
                            Settings.System.putInt(context.getContentResolver(), "VIB_NOTIFICATION_MAGNITUDE", 0);
                        } else {
                            GeneralInfo.log("unable to put vibration magnitude because write settings not allowed");
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }

                    try {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                        if (audioManager != null) {
                            // save old volumes
                            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                            ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            ringerMode = audioManager.getRingerMode();

                            GeneralInfo.log("muting volumes " + musicVolume + " " + alarmVolume + " " + ringVolume + " " + ringerMode + " " + currentVibrate);

                            // silence volumes
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // From Android N onward, changing the ringer mode needs
                                // notification-policy access. Without it the thread stops after
                                // saving, so nothing is silenced but restore will still write the
                                // saved values.
                                if (!SpecialPermissions.checkPermissionForNotificationPolicyAccess(context)) {
                                    GeneralInfo.log("unable to set ringer volumes because DND is off");
                                    return;
                                }
                            }

                            // Silent ringer mode also silences the ring stream, which is why the
                            // ring volume is saved but not set to 0.
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }.start();
        }
    }

    // stream 6 is the bluetooth SCO stream
    static void silenceMedia(Context context, boolean silence) {
        // Silencing saves music and stream 6 volumes once per silence period, then forces both to
        // 0. Unsilencing writes the saved values back and clears the flag.
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                if (silence) {
                    // Saving only on the first silence call keeps a later call from overwriting
                    // the real volume with the 0 set below.
                    if (!mediaSilenced) {
                        mediaSilenced = true;
                        // mediaVolume is kept apart from the field that shortcutMute saves into.
                        mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        try { // may throw an exception if the bluetooth stream is not available
                            bluetoothVolume = audioManager.getStreamVolume(6);
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                        GeneralInfo.log("saving media volume " + mediaVolume + " " + bluetoothVolume);
                    }

                    // Setting the volume to 0 is repeated on each call, so media that something
                    // else raised gets silenced again.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                        GeneralInfo.log("silencing media");
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }

                    try { // if SCO is not available on the device, this will throw an exception
                        if (audioManager.getStreamVolume(6) != 0) {
                            GeneralInfo.log("silencing bluetooth");
                            audioManager.setStreamVolume(6, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }

                } else {
                    // Restores whatever was last saved, so unsilencing without an earlier silence
                    // writes the field's current value, 0 at first.
                    mediaSilenced = false;
                    GeneralInfo.log("unsilencing media");
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                    try { // may throw an exception if the bluetooth stream is not available
                        audioManager.setStreamVolume(6, bluetoothVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Works like silenceMedia for the notification stream: save once, force to 0 while silenced,
     * restore the saved value when unsilenced.
     */
    static void silenceNotifications(Context context, boolean silence) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (silence) {
                    // The flag stops repeated silence calls from replacing the saved volume with
                    // 0.
                    if (!notificationsSilenced) {
                        notificationsSilenced = true;
                        // The saved notification volume goes into notificationVolume, kept apart
                        // from the field shortcutMute uses for the alarm stream.
                        notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        GeneralInfo.log("saving notification volume " + notificationVolume);
                    }
                    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                        GeneralInfo.log("silencing notifications");
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    notificationsSilenced = false;
                    GeneralInfo.log("unsilencing notifications");
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Chooses which side of the TextView the single-drawable setVectorForPreLollipop places its
     * drawable on.
     */
    enum ApplicationConstants {
        DRAWABLE_LEFT, DRAWABLE_RIGHT, DRAWABLE_BOTTOM, DRAWABLE_TOP
    }

    /**
     * Installed here means the package has a launch intent that resolves to at least one default
     * activity; a package without a launcher activity reports false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent appStartIntent = pm.getLaunchIntentForPackage(packagename);
            if (appStartIntent == null)
                return false;
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfos.size() > 0)
                return true;

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    // format a phone number string
    static String getFormattedPhoneNumber(String phoneNumber) {
        try {
            // Only the first run of ten or more digits in a row is changed: "5551234567" becomes
            // "(555) 123 - 4567". Shorter input is left unchanged, and null input is returned as
            // null after the exception is logged.
            phoneNumber = phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2 - $3");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return phoneNumber;
    }

    /**
     * Formats the date with a caller-supplied pattern in the US locale; if the pattern is invalid,
     * the Date(Long.MIN_VALUE) string is returned instead.
     */
    static String getFormattedTimeStamp(java.util.Date date, String dateStamp) {
        String timeStamp = new Date(Long.MIN_VALUE).toString();

        try {
            SimpleDateFormat tsFormat = new SimpleDateFormat(dateStamp, Locale.US);
            timeStamp = tsFormat.format(date);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return timeStamp;
    }

    /**
     * Builds "date | time" from the US locale's preferred patterns, with the hour forced to two
     * digits; on failure the Date(Long.MIN_VALUE) string is returned.
     */
    static String getFormattedTimeStamp(java.util.Date date) {
        String timeStamp = new Date(Long.MIN_VALUE).toString();

        try {
            String timeFormatPattern = DateFormat.getBestDateTimePattern(Locale.US, "hmm a");

            // always show the hour with two digits, e.g. 04
            if (!timeFormatPattern.contains("hh")) {
                // Every single h is doubled, so "h:mm a" becomes "hh:mm a" and hour 4 prints as
                // 04.
                timeFormatPattern = timeFormatPattern.replace("h", "hh");
            }

            String datePattern = DateFormat.getBestDateTimePattern(Locale.US, "ddMMyyyy");
            CharSequence datePart = DateFormat.format(datePattern, date);
            SimpleDateFormat tsFormat = new SimpleDateFormat(timeFormatPattern, Locale.US);
            String timePart = tsFormat.format(date);
            // The date part comes from the Android DateFormat helper and the time part from
            // SimpleDateFormat, joined with " | ".
            timeStamp = datePart + " | " + timePart;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return timeStamp;
    }

    /**
     * Looks through BluetoothDevice's declared methods for one named updateName and makes it
     * accessible. It is stored unless Build.DEVICE contains one listed model; if there are several
     * overloads, the last one found is kept.
     */
    private static void initNameUpdate() {
        try {
            Class<?> btDeviceInstance = Class.forName("android.bluetooth.BluetoothDevice");
            Method[] methods = btDeviceInstance.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("updateName")) {
                    method.setAccessible(true);
                    if (Policy.debugBlock >= 3)
                        GeneralInfo.log("Contained Bluetooth UpdateName function");

                    // On that device the method is found but not stored, so updateName does
                    // nothing there.
                    if (Build.DEVICE.contains("SGH-I727")) {
                        GeneralInfo.log("Turned off name update");
                    } else {
                        updateNameMethod = method;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            ExceptionTracker.log(e);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Invokes the reflected method with no arguments on the given device; when lookup found
     * nothing, the call returns without doing anything.
     */
    public static void updateName(BluetoothDevice btDevice) {
        try {
            if (!didInitNameUpdate)
                initNameUpdate();

            if (updateNameMethod == null)
                return;

            updateNameMethod.invoke(btDevice);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Sends an in-process local broadcast; only receivers registered with LocalBroadcastManager in
     * this app receive it.
     */
    static void updateFleetUI(Context context) {
        try {
            Intent intent = new Intent("and.dev.cell.ACTION_UPDATE_FLEET_UI");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Builds the data and the mask together on first use, so either getter fills both fields.
     */
    static byte[] getManufacturerData() {
        try {
            if (manufacturerData == null)
                initManufacturerData();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return manufacturerData;
    }

    /**
     * Returns the mask that pairs with getManufacturerData, built by the same initialization.
     */
    static byte[] getManufacturerDataMask() {
        try {
            if (manufacturerDataMask == null)
                initManufacturerData();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return manufacturerDataMask;
    }

    /**
     * Builds 23-byte arrays: two fixed bytes, the 16 UUID bytes at indexes 2 to 17, then five zero
     * bytes. The mask is 1 for indexes 0 to 17 and 0 for 18 to 22, so the last five bytes are
     * ignored when matching.
     */
    private static void initManufacturerData() {
        try {
            ByteBuffer xmanufacturerData = ByteBuffer.allocate(23);
            ByteBuffer xmanufacturerDataMask = ByteBuffer.allocate(23);

            byte[] uuid = Utils.asBytes(UUID.fromString("70D92AC0-1380-4BA7-8E2E-AEAABABD2D8A"));
            if (uuid != null) {
                // Absolute puts at fixed indexes place each byte without moving the buffer
                // position.
                xmanufacturerData.put(0, (byte) 0x02);//Set adv data
                xmanufacturerData.put(1, (byte) 0x15);
                for (int i = 2; i <= 17; i++) {
                    xmanufacturerData.put(i, uuid[i - 2]);
                }
                // The mask uses relative puts that fill from position 0, so index i gets the value
                // chosen for i.
                for (int i = 0; i < 23; ++i) {
                    if (i < 18)
                        xmanufacturerDataMask.put((byte) 0x01);
                    else
                        xmanufacturerDataMask.put((byte) 0x00);
                }
            }

            manufacturerData = xmanufacturerData.array();
            manufacturerDataMask = xmanufacturerDataMask.array();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Compares characters 12 and 13 of the lowercased address; in "00:11:22:33:FB:44" those are
     * the fifth octet, "fb", so it returns true. Shorter or null input throws inside the try and
     * gives false.
     */
    static boolean isFB(String bluetoothAddress) {
        try {
            if (bluetoothAddress.toLowerCase(Locale.US).substring(12, 14).equals("fb"))
                return true;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return false;
    }

    /**
     * Multiplies by 1.60934; for example, 10 miles gives 16.0934 km.
     */
    static float milesToKilometer(float miles) {
        return miles * 1.60934f;
    }
}
