/*
 * Building a ContactSupport raises debug settings for 30 seconds, then restores them through a
 * delayed Handler post. Both static fields survive between clicks. A click inside the window
 * removes the pending restore and posts a new one, so the window restarts while the settings are
 * raised only once. The restore clears both fields, so the next click raises them again.
 */
package and.dev.cell;

import android.os.Handler;

class ContactSupport {
    /**
     * 30 seconds in milliseconds.
     */
    private static final int SUPPORT_TICKET_DURATION = 30 * 1000;

    private static Handler supportTicketHandler = null;
    private static DebugSettings debugSettings = null;

    ContactSupport() {
        GeneralInfo.log("TRUCE Support Button clicked");
        // Handler() binds to the looper of the thread that runs this constructor, so that thread
        // must have one.
        if (supportTicketHandler == null) supportTicketHandler = new Handler();
        if (debugSettings == null) {
            debugSettings = new DebugSettings();
            debugSettings.elevate();
        }

        // Dropping the earlier restore extends the window rather than restoring partway through
        // it.
        supportTicketHandler.removeCallbacksAndMessages(null);
        // Restore the normal debug settings once the support window has passed
        supportTicketHandler.postDelayed(new Runnable () {
            @Override
            public void run() {
                try {
                    debugSettings.restore();
                    // Clearing both fields lets the next click create a new Handler and raise the
                    // settings again.
                    debugSettings = null;
                    supportTicketHandler = null;
                }
                catch(Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        }, SUPPORT_TICKET_DURATION);
    }

}
