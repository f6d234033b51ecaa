package and.dev.cell;

import android.content.Context;

import java.util.Locale;

/**
 * class to manage fast release state temp overrides
 *   keeps track of fast release timers
 */
class FastRelease {
    /**
     * timer is the creation time in ms. triggerSpeed is Globals.savedSpeed at that moment.
     */
    private long timer;
    private int triggerSpeed;
    private static FastRelease fastRelease;

    private FastRelease(){
        timer = System.currentTimeMillis();
        triggerSpeed = Globals.savedSpeed;
    }

    /**
     * request for new fast release
     *   verifies user has this option allowed
     *   creates an instance of itself if necessary
     *   increments server data fast release count
     *   appends release time to server data
     *
     * @param context - context of calling client
     */
    static void start(Context context){
        try {
            if (Policy.getAllowFastRelease() == 1) {
                GeneralInfo.log("fast release button clicked");
                // An existing instance is kept, so repeated clicks do not reset the timer or
                // trigger speed.
                if (fastRelease == null)
                    fastRelease = new FastRelease();
                Globals.overrode = true;
                Policy.allowBlocking = 0;
                ServerCommunication.incrementData(context, "eusedFastRelease");
                ManagedDeviceService.setUnmanaged(context, true);
                // The entry is appended as "|<seconds>!", e.g. 1234567 ms gives "|1234!".
                ServerCommunication.appendData(context, "cacheReleases", "|" + System.currentTimeMillis() / 1000 + "!");
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * stops an active fast release once driving speed differs from the speed
     *   at trigger time or when blocking is simulated
     *   increments server data fast release error count if stopped within 5 seconds
     */
    static void check(Context context){
        try {
            // Speed 0 never stops a release; only a nonzero speed different from the trigger speed
            // does, or simulation. Trigger 30 and current 45 stops it; current 0 does not.
            if (fastRelease != null && ((Globals.savedSpeed > 0 && Globals.savedSpeed != fastRelease.triggerSpeed)
                    || Globals.blockingOnSimulation)) {
                Policy.allowBlocking = 1;
                Globals.overrode = false;
                long time = System.currentTimeMillis() - fastRelease.timer;
                // An error is counted only for a stop within 5000 ms of a release triggered at
                // nonzero speed, e.g. stopped after 3200 ms from trigger speed 20.
                if (time < 5000 && fastRelease.triggerSpeed > 0)
                    ServerCommunication.incrementData(context, "eerrorFastReleaseCount");
                GeneralInfo.log(String.format(Locale.US, "Stopped Fast Release Speed: %d Time: %d", Globals.savedSpeed, time));
                setInactive();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Only drops the instance; blocking flags are left untouched. The next start captures a fresh
     * timer and speed.
     */
    static void setInactive(){
        fastRelease = null;
    }
}
