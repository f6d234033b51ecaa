package and.dev.cell;

import android.content.Context;

/**
 * Asks the accessibility service to click through a system prompt (code 29: Huawei's
 * "turn on Bluetooth" prompt). Only one automation runs at a time; stop() ends it.
 */
class Automation {
    private static volatile int runningCode = 0;

    /**
     * @param target text of the control to press, or null for the automation's own
     */
    static void start(Context context, String target, int code) {
        try {
            if (!CellAccessibilityService.isEnabled) {
                GeneralInfo.log(60000L, "automation " + code + " skipped: accessibility service not enabled");
                return;
            }
            if (runningCode != code) {
                GeneralInfo.log("starting automation " + code + (target == null ? "" : " " + target));
                runningCode = code;
                CellAccessibilityService.start(context);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    static void stop() {
        if (runningCode != 0) {
            GeneralInfo.log("stopping automation " + runningCode);
            runningCode = 0;
        }
    }
}
