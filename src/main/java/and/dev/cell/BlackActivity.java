package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * A black screen at the lowest brightness that turns the screen on for a moment. Power save mode
 * stops GPS samples while the screen is off, so the GPS trips wake it.
 */
public class BlackActivity extends CellActivity {

    static void wakeScreen(Context context) {
        try {
            GeneralInfo.log("waking screen");
            context.startActivity(new Intent(context, BlackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // Writes the system brightness and its mode (manual/automatic); -1 leaves a value unchanged.
    static void setBrightness(int brightness, int mode, Context context) {
        try {
            if (!SpecialPermissions.checkWriteSettingsPermission(context)) {
                GeneralInfo.log("unable to set brightness because write settings not allowed");
                return;
            }

            GeneralInfo.log("setting brightness " + brightness + " mode " + mode);

            if (mode != -1)
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            if (brightness != -1)
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 0.01f;
            getWindow().setAttributes(lp);

            // The screen stays on after this closes, until its normal timeout.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
