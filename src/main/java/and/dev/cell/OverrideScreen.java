package and.dev.cell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Floating panel opened by the menu's override button. The driver can end blocking with an
 * override password, or, when the policy offers camera passenger mode, open the passenger screen.
 */
@SuppressLint("ViewConstructor")
public class OverrideScreen extends FrameLayout {

    BlockingScreenViewBase mBlockingScreenService;
    private AlertDialog passwordDialog;

    public OverrideScreen(Context context, BlockingScreenViewBase blockingScreenService) {
        super(context);
        try {
            mBlockingScreenService = blockingScreenService;
            inflate(context, R.layout.override_screen, this);

            findViewById(R.id.override_screen_password).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPasswordDialog();
                }
            });

            View passengerButton = findViewById(R.id.override_screen_passenger);
            // Camera passenger mode is offered only when the policy turns it on (never on feature
            // phones, where the policy parser switches it off).
            passengerButton.setVisibility(Policy.getPassengerMode() == Policy.PASSENGER_MODE_ENHANCED ? VISIBLE : GONE);
            passengerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        GeneralInfo.log("user pressed passenger override");
                        // Replaces this panel, so back from the passenger screen returns to the
                        // blocking screen.
                        mBlockingScreenService.addFloatingView(new PassengerScreen(getContext(), mBlockingScreenService), true);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });

            OnClickListener close = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mBlockingScreenService.removeAllFloatingViews();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };
            findViewById(R.id.override_screen_cancel).setOnClickListener(close);
            findViewById(R.id.override_screen_outside).setOnClickListener(close);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Passenger mode is for riders of a moving vehicle. With the policy's speed check the last
     * known speed (mph) must reach passengerOverrideSpeedThreshold; without it the managed state,
     * which is entered only while driving, counts as moving.
     */
    public static boolean canDoPassengerOverride() {
        try {
            if (Policy.usePassengerSpeedOverrideCheck) {
                return Math.max(Globals.savedSpeed, Globals.lastGPSSpeed) >= Policy.passengerOverrideSpeedThreshold;
            }
            return Globals.inManagedState;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return false;
    }

    private void showPasswordDialog() {
        try {
            final CustomAlertDialog builder = new CustomAlertDialog(getContext());
            builder.hasEditText(true);
            builder.setTitle(R.string.override_screen_password);
            builder.setEditTextHint(getContext().getString(R.string.override_screen_password_hint));
            // The edit-text dialog stays open after OK, so a refused password can be typed again.
            builder.setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkPassword(builder);
                }
            });
            builder.setNegativeButton(R.string.boot_activity_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    GeneralInfo.log("override password cancelled");
                }
            });
            builder.setPasswordListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    checkPassword(builder);
                    return true;
                }
            });

            passwordDialog = builder.create();
            Window window = passwordDialog.getWindow();
            // Outside the blocking activity this panel sits in an overlay window, so the dialog
            // needs the overlay layer too.
            if (window != null && !(getContext() instanceof BlockingScreenActivityBase)) {
                window.setType(Utils.getInputLayer());
            }
            passwordDialog.show();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The policy's password field holds comma-separated passwords. An empty entry never matches.
     * A match ends blocking the way an emergency call does, through ManagedDeviceService's
     * override; Globals.checkOverride clears it again later.
     */
    private void checkPassword(CustomAlertDialog builder) {
        try {
            String typed = builder.getPasswordEditText().getText().toString();
            boolean accepted = false;
            for (String password : Policy.networkuserpass.split(",")) {
                if (!password.isEmpty() && password.equals(typed)) {
                    accepted = true;
                }
            }

            if (!accepted) {
                GeneralInfo.log("override password refused");
                builder.getPasswordLayout().setError(getContext().getString(R.string.override_screen_password_wrong));
                return;
            }

            GeneralInfo.log("override password accepted");
            passwordDialog.dismiss();
            mBlockingScreenService.removeAllFloatingViews();
            Intent intent = new Intent(getContext(), ManagedDeviceService.class);
            intent.setAction(ManagedDeviceService.ACTION_DO_OVERRIDE);
            getContext().startService(intent);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
