/*
 * Runs a loading screen that walks the user through activating a Knox license and reacts to the
 * result. onCreate registers a local receiver for license updates and sets AWAITING_USER, which
 * opens the activation dialog. Tapping OK moves to WAITING_FOR_ACTIVATION and starts
 * KnoxMDMService with "ACTIVATE_KNOX". KnoxLicenseReceiver relays the outcome: success finishes
 * the activity, code 601 reopens the activation dialog, and any other code shows a retry dialog.
 * The shared dialog field holds whichever dialog was built last, so setCurrentStatus and onDestroy
 * can dismiss it.
 */
package and.dev.cell;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KnoxActivity extends CellAppCompatActivity
{
    /**
     * Views are looked up in onCreate before the first setCurrentStatus call, because every status
     * change writes to them.
     */
    TextView textView;
    /**
     * Holds the dialog most recently built by enableKnox or showError. Each call overwrites it,
     * and WAITING_FOR_ACTIVATION dismisses whatever it holds.
     */
    Dialog dialog;
    ProgressBar progressBarKnoxLoading;

    /**
     * The last status passed to setCurrentStatus.
     */
    Status currentStatus = Status.AWAITING_USER;

    /**
     * Each constant carries the text shown in textView. AWAITING_USER and ERROR share the same
     * text, so the two states differ only in their dialog and spinner handling.
     */
    enum Status {
        AWAITING_USER("KNOX Activation"),
        WAITING_FOR_ACTIVATION("Activating KNOX License"),
        SUCCESS("License Activated"),
        ERROR ("KNOX Activation");

        private String status;

        public String getStatus()
        {
            return status;
        }

        Status(String status) {
            this.status = status;
        }
    }

    /**
     * Registered through LocalBroadcastManager in onCreate for ACTION_KNOX_LICENSE_STATUS_UPDATED.
     * KnoxLicenseReceiver sends that broadcast with a status string and an error code.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                GeneralInfo.log("received something in knox activity" + intent);

                String status = intent.getStringExtra(KnoxLicenseReceiver.EXTRA_KNOX_LICENSE_STATUS);
                // Falls back to -1 when the extra is absent, so -1 can never match 601.
                int errorCode = intent.getIntExtra(KnoxLicenseReceiver.EXTRA_KNOX_LICENSE_ERROR, -1);

                // Only the exact string "success" counts as activated; any other status goes to
                // the error handling below.
                if (status.equals("success"))
                    setCurrentStatus(Status.SUCCESS);
                else
                {
                    // user declined the license agreement: ask again, otherwise show the error
                    if (errorCode == 601)
                        enableKnox();
                    else
                    {
                        // The error dialog is built first and hides the spinner. ERROR then sets
                        // the spinner to INVISIBLE, so the error text ends up over an empty
                        // spinner area.
                        showError(errorCode);
                        setCurrentStatus(Status.ERROR);
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }
    };

    /**
     * Builds a retry dialog that cannot be dismissed, with the code's name as its message and
     * underscores shown as spaces. For example, 501 becomes "ERROR NETWORK DISCONNECTED". An
     * unmapped code such as 999 shows as "999". Retry repeats the same steps as the OK button in
     * enableKnox.
     */
    private void showError(int errorCode)
    {
        try
        {
            CustomAlertDialog AlertBox = new CustomAlertDialog(this);
            AlertBox.setMessage(KnoxLicenseReceiver.codeToString(errorCode).replace('_', ' '));
            AlertBox.setPositiveButton("RETRY", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // setCurrentStatus already dismisses the dialog field, which holds this
                        // same dialog. The dismiss below acts on the callback's own parameter.
                        setCurrentStatus(Status.WAITING_FOR_ACTIVATION);

                        // start service to activate knox
                        KnoxMDMService.start(getApplicationContext(), "ACTIVATE_KNOX");

                        dialog.dismiss();
                    } catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // Back presses and outside taps are blocked, so the only way out of the dialog is the
            // retry button.
            AlertBox.setCancelable(false);
            dialog = AlertBox.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            progressBarKnoxLoading.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The single place where state changes. It is called from onCreate, the receiver and both
     * dialog buttons. It records the status and updates the label first, then runs the per-state
     * actions.
     */
    public synchronized void setCurrentStatus(Status status)
    {
        try
        {
            GeneralInfo.log("setting knox status to " + status.getStatus());
            this.currentStatus = status;
            textView.setText(status.getStatus());
            switch (status)
            {
                case AWAITING_USER:
                {
                    progressBarKnoxLoading.setVisibility(View.GONE);
                    // AWAITING_USER opens the activation dialog and keeps the spinner hidden while
                    // the user reads it.
                    enableKnox();
                }
                break;
                case WAITING_FOR_ACTIVATION:
                {
                    // This state is only entered from a dialog button, so the dialog field is
                    // already set. If anything here throws, the catch below logs it.
                    dialog.dismiss();
                    dialog.cancel();
                    progressBarKnoxLoading.setVisibility(View.VISIBLE);
                }
                break;
                case ERROR:
                {
                    progressBarKnoxLoading.setVisibility(View.INVISIBLE);
                }
                break;
                // SUCCESS finishes the activity. onDestroy then unregisters the receiver and
                // closes any dialog still showing.
                case SUCCESS:
                {
                    // close activity now.
                    finish();
                }
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Unregisters the receiver so no later license broadcast reaches a destroyed activity. It also
     * dismisses a dialog that is still showing, so its window is not left attached. Both steps run
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_main_loading);
            // setStatusBarColor and setNavigationBarColor exist only from API 21. The inner try
            // keeps a failure here from skipping the view setup and receiver registration below.
            if (Build.VERSION.SDK_INT >= 21)
            {
                try
                {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // these change the status bar and navigation bar colours
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                    window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
                }
                catch (Exception e)
                {
                    ExceptionTracker.log(e);
                }
            }
            textView = findViewById(R.id.loading_text);
            progressBarKnoxLoading = findViewById(R.id.loading_logo);

            // Registered before the first status change, so a result that arrives after the user
            // taps OK is always received.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(KnoxLicenseReceiver.ACTION_KNOX_LICENSE_STATUS_UPDATED));

            // update status
            setCurrentStatus(Status.AWAITING_USER);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with a title and message from KnoxPolicy: the
     * policy's text, or the string resources when the policy gives none. OK moves to
     * WAITING_FOR_ACTIVATION and starts the activation service. This runs on AWAITING_USER and
     * again whenever the license agreement is declined.
     */
    void enableKnox()
    {
        try
        {
            GeneralInfo.log("inside enable knox");

            CustomAlertDialog AlertBox = new CustomAlertDialog(this);
            AlertBox.setTitle(KnoxPolicy.getActivationTitle(getApplicationContext()));
            AlertBox.setMessage(KnoxPolicy.getActivationMessage(getApplicationContext()));
            AlertBox.setPositiveButton(getString(R.string.acc_activity_ok), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        setCurrentStatus(Status.WAITING_FOR_ACTIVATION);

                        // start service to activate knox
                        KnoxMDMService.start(getApplicationContext(), "ACTIVATE_KNOX");

                        // dismiss dialog
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        ExceptionTracker.log(e);
                    }
                }
            });

            AlertBox.setCancelable(false);
            dialog = AlertBox.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // Hides the spinner while the app waits on the user rather than on activation.
            progressBarKnoxLoading.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }
}
