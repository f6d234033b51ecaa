/*
 * Sets up process-wide state when the application starts: it stores itself in a static field,
 * creates notification channels, optionally starts CellService from a saved preference, chains a
 * logging uncaught-exception handler, and initializes the Insert SDK. All steps share one try
 * block, so an exception in an early step skips every later one and is only logged.
 */
package and.dev.cell;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import sdk.insert.io.Insert;

public class CellApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getContext returns null if it is called before the application object is
     * created.
     */
    private static CellApplication mContext;

    public static CellApplication getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        try {
            // One time for an app, start all the notification channels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                CellNotification.createNotificationChannels(getApplicationContext());

            // Reads the flag from the "Preferencepx" file; when the flag is missing or unreadable,
            // the default false leaves the service unstarted.
            if (getBoolean("androidRestartServiceOnForceStop", false)) {
                GeneralInfo.log("starting cellService from Cellapplication");

                CellService.start((this));
            }

            Insert.InsertInitParams params = new Insert.InsertInitParams();

            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // log uncaught exceptions, then hand them on to the previous handler
            final Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
            GeneralInfo.log("setting default exception handler");

            // The previous handler is captured before it is replaced, so the finally block still
            // runs it after logging and keeps whatever crash handling was in place before.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        ExceptionTracker.log(e);
                    } finally {
                        defHandler.uncaughtException(t, e);
                    }

                }
            });

            Insert.InsertOptions insertOptions = new Insert.InsertOptions.Builder().setFragmentIdentificationEnabled(true).build();
            params.setInsertOptions(insertOptions);

            // initSDK receives the options set just above, so the builder and setInsertOptions
            // must run before this call.
            Insert.initSDK(this,
                    "YOUR_INSERT_APP_KEY",
                    "acme",
                    params);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * Returns defaultValue, after logging, whenever the preference file or key cannot be read.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        boolean val = defaultValue;

        try {
            SharedPreferences pref = getSharedPreferences("Preferencepx", MODE_PRIVATE);

            val = pref.getBoolean(key, defaultValue);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }

        return val;
    }

}
