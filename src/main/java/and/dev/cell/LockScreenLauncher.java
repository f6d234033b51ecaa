package and.dev.cell;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * Starts the app carried in EXTRA_WHITELIST_APP while the device is locked: it shows over the lock
 * screen, has the keyguard dismissed (the user unlocks a secure one), starts the app and finishes.
 */
public class LockScreenLauncher extends CellActivity {

    static final String EXTRA_WHITELIST_APP = "and.dev.cell.EXTRA_WHITELIST_APP";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Intent app = getIntent().getParcelableExtra(EXTRA_WHITELIST_APP);
            // The manifest's showWhenLocked is read from O_MR1 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        launch(app);
                    }

                    @Override
                    public void onDismissCancelled() {
                        GeneralInfo.log("keyguard dismiss cancelled, not launching " + app);
                        finish();
                    }

                    @Override
                    public void onDismissError() {
                        GeneralInfo.log("keyguard dismiss failed, not launching " + app);
                        finish();
                    }
                });
            } else {
                // Before O the flag dismisses an insecure keyguard, or brings up the unlock prompt
                // of a secure one before the app shows.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                launch(app);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
            finish();
        }
    }

    private void launch(Intent app) {
        try {
            GeneralInfo.log("launching from lock screen: " + app);
            startActivity(app);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        finish();
    }
}
