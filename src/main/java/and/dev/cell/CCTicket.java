/*
 * Raises selected Policy debug levels to 10 for a support ticket chosen by its button label, then
 * restores them after a fixed delay. The constructor does all the work: it logs the choice, sets
 * the fields for the matching label, and posts one delayed restore on a static Handler. The
 * Handler and the DebugSettings object are static fields shared by every ticket, and the restore
 * callback clears both so the next ticket starts fresh.
 */
package and.dev.cell;

import android.content.Context;
import android.os.Handler;

class CCTicket  {
    
    /**
     * Delay in milliseconds given to postDelayed, so the levels stay raised for 30 seconds after
     * the latest ticket.
     */
    private static final int SUPPORT_TICKET_DURATION = 30000; // time for the temporary diagnostics change

    /**
     * Non-null while a restore is pending; the no-argument Handler binds to the calling thread's
     * Looper, so tickets must be built on a thread that has one, such as the main thread.
     */
    private static Handler supportTicketHandler = null;
    private static DebugSettings savedDebugSettings = null;

    CCTicket(String button, final Context context) {
        try {
            GeneralInfo.log("TRIGGERED_CELLCONTROL_SUPPORT_TICKET" + " Button: " + button);

            // Only the first ticket of a window creates the DebugSettings, before any level below
            // is raised; a ticket that arrives while a restore is pending reuses that object.
            if (supportTicketHandler == null) {
                supportTicketHandler = new Handler();
                savedDebugSettings = new DebugSettings();
            }

            // Labels are compared against string resources, so matching follows the device locale;
            // a label that matches none changes no level but still restarts the restore timer.
            if (button.equals(context.getResources().getString(R.string.cc_ticket_stuck_blocking))) {// the stuck driving option
                Policy.debugBlock = 10;
                Policy.debugBlocking = 10;
                Policy.debugDriveID = 10;

                // With newTriggerMode 3, GPS logging is raised in place of connection logging.
                if (Policy.newTriggerMode == 3) {
                    Policy.debugGPS = 10;
                } else {
                    Policy.debugConnections = 10;
                }

                Policy.debugProcessName = 10;
                Policy.debugScreenStates = 10;
                Policy.debugSpeed = 10;

            } else if (button.equals(context.getResources().getString(R.string.cc_ticket_hand_free))) {// the hands free option
                Policy.debugBlock = 10;
                Policy.debugBlocking = 10;
                Policy.debugSpeed = 10;
                Policy.debugWalk = 10;

            } else if (button.equals(context.getResources().getString(R.string.cc_ticket_passenger))) {// the passenger app option
                Policy.debugBlock = 10;
                Policy.debugBlocking = 10;
                Policy.debugConnections = 10;
                Policy.debugDriveID = 10;
                Policy.debugProcessName = 10;

            } else if (button.equals(context.getResources().getString(R.string.cc_ticket_whitelisted))) {// for the whitelisted option
                Policy.debugBlock = 10;
                Policy.debugBlocking = 10;
                Policy.debugConnections = 10;
                Policy.debugScreenStates = 10;

            } else if (button.equals(context.getResources().getString(R.string.cc_ticket_other))) {// other raises all debug levels
                GeneralInfo.log("reason other... running up all debug levels!!!");

                Policy.debugBlock = 10;
                Policy.debugBlocking = 10;
                Policy.debugConnections = 10;
                Policy.debugDriveID = 10;
                Policy.debugGPS = 10;
                Policy.debugData = 10;
                Policy.debugProcessName = 10;
                Policy.debugScreenStates = 10;
                Policy.debugSpeed = 10;
                Policy.debugWalk = 10;

            }

            // Cancels any restore queued by an earlier ticket, so tickets extend the window: a
            // ticket at 0 s and another at 20 s restore at 50 s, not at 30 s.
            supportTicketHandler.removeCallbacksAndMessages(null);
            supportTicketHandler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    try {
                        savedDebugSettings.restore();

                        // Clearing both fields makes the next ticket create a new Handler and
                        // DebugSettings.
                        savedDebugSettings = null;
                        supportTicketHandler = null;
                    } catch (Exception ex) {
                        ExceptionTracker.log(ex);
                    }
                }
            }, SUPPORT_TICKET_DURATION);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }

    }
}
