/*
 * Shows the fleet home screen: a status line, the app version, the phone number and the time of
 * the last policy update, with a button that asks for a policy right away. onCreate wires the
 * views, the navigation drawer and three local broadcast receivers. Policy-done broadcasts feed
 * policyDone, fleet-UI broadcasts and onResume feed setCurrentScreen, and a close broadcast
 * finishes the activity. Pressing the policy button hides the date and time behind two progress
 * bars and disables itself, and updatePolicyText, reached from both refresh paths, restores them.
 * Receivers registered in onCreate are unregistered in onDestroy, so the two methods must stay
 * paired.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.util.Date;

public class FleetActivity extends CellActivity {
    /**
     * These two receivers, and mCloseActivitiesReceiver below, are created and registered with the
     * local broadcast manager in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mPolicyDoneReceiver;
    private BroadcastReceiver mUpdateReceiver;

    private DrawerLayout mDrawerLayout;

    /**
     * The date and time labels and the two progress bars take the same spot in turn: the click
     * handler shows the bars, and updatePolicyText shows the labels again.
     */
    private TextView mPolicyDate;
    private TextView mPolicyTime;
    private ProgressBar mPolicyProgress;
    private ProgressBar mPolicyProgress2;
    private Button mPolicyButton;

    private BroadcastReceiver mCloseActivitiesReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Must run before setContentView, because requesting a window feature after the
            // content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_fleet);

            mPolicyDate = findViewById(R.id.policy_date_text);
            mPolicyTime = findViewById(R.id.policy_time_text);
            mPolicyProgress = findViewById(R.id.policyProgressBar);
            mPolicyProgress2 = findViewById(R.id.policyProgressBar2);
            mPolicyButton = findViewById(R.id.update_policy_button);
            // Starts a policy fetch and puts the panel into its busy state; nothing here
            // re-enables the button, which happens when updatePolicyText runs after the
            // policy-done broadcast or the next screen refresh.
            mPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // If this call throws, the catch skips the visibility changes below, so
                        // the panel stays in its idle state.
                        ServerCommunication.doPolicyNow(getApplicationContext());
                        mPolicyDate.setVisibility(View.INVISIBLE);
                        mPolicyTime.setVisibility(View.INVISIBLE);
                        mPolicyProgress.setVisibility(View.VISIBLE);
                        mPolicyProgress2.setVisibility(View.VISIBLE);
                        mPolicyButton.setClickable(false);
                        // Half alpha together with setClickable(false) marks the button as busy;
                        // updatePolicyText restores alpha 1.0 and clickability.
                        mPolicyButton.setAlpha(0.5f);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });

            mDrawerLayout = findViewById(R.id.fleet_drawer_layout);

            final NavigationView navigationView = findViewById(R.id.fleet_nav_view);
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    GeneralInfo.log("user clicked " + menuItem.getTitle() + " in navigation menu");
                    // Only the permissions item is handled; returning false for any other id tells
                    // NavigationView the item was not consumed, so it is not shown as selected.
                    if (id == R.id.nav_permission) {
                        PermissionsActivity.openPermissionsActivity(FleetActivity.this);
                        return true;
                    }

                    return false;
                }
            });

            mPolicyDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // A null extra means no error: policyDone shows a toast only for a
                        // non-null message but refreshes the policy time either way.
                        String error = intent.getStringExtra("and.dev.cell.EXTRA_POLICY_ERROR");
                        policyDone(error);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };

            mUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Rebuilds the status text and the policy time whenever another component
                    // sends a fleet UI update broadcast.
                    setCurrentScreen();
                }
            };

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.registerReceiver(mPolicyDoneReceiver, new IntentFilter("and.dev.cell.ACTION_POLICY_DONE"));
            broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("and.dev.cell.ACTION_UPDATE_FLEET_UI"));

            // Status bar and navigation bar colours need API 21, and the system only paints them
            // when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                    window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            // enabling activity finish functionality from any component.
            mCloseActivitiesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        finish();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };

            broadcastManager.registerReceiver(mCloseActivitiesReceiver,
                    new IntentFilter("and.dev.cell.ACTION_CLOSE_ACTIVITIES"));

            // Starts the service if it is not running; while CellService.service is null,
            // setCurrentScreen updates nothing but the policy time.
            if (CellService.service == null) {
                CellService.start(this);
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // User clicked need help
    public void onHelpClick (View view) {
        GeneralInfo.log("user clicked need help FA");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/download/help/index.php?type=1"));
        startActivity(i);
    }

    public void onNavMenuClicked (View view) {
        try {
            GeneralInfo.log("navigation menu clicked");
            // mDrawerLayout stays null if onCreate failed before finding it, in which case the
            // click is ignored.
            if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume, so values changed while the screen was hidden appear without
        // waiting for a broadcast.
        setCurrentScreen();
    }

    @Override
    public void onPause() {
        GeneralInfo.log("onPause of FleetActivity");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Receivers are released before super.onDestroy, so the activity stops getting
            // broadcasts once it is being destroyed.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(mPolicyDoneReceiver);
            broadcastManager.unregisterReceiver(mUpdateReceiver);
            broadcastManager.unregisterReceiver(mCloseActivitiesReceiver);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        super.onDestroy();
    }

    /**
     * Shared by all instances, so a new policy error cancels the previous toast instead of queuing
     * behind it.
     */
    static Toast toast;

    /**
     * Fills the status, version and phone number only while the service exists, then always
     * refreshes the policy time.
     */
    private void setCurrentScreen() {
        try {
            if (CellService.service != null) {
                String stat = "";
                // Trigger mode 3 reports trip state from Globals.gpsTripState; every other mode
                // reports the connection state first and then the registration state.
                if (Policy.newTriggerMode == 3)
                {
                    if (Globals.gpsTripState == Globals.GpsTripState.IN_TRIP) {
                        stat += getResources().getString(R.string.fleet_activity_trip);
                    } else {
                        stat += getResources().getString(R.string.fleet_activity_not_trip);
                    }
                } else {
                    // Shows connected only when the service flag equals 1; otherwise the saved
                    // registered flag decides, and it defaults to true, so a device with no saved
                    // value shows as registered.
                    if (CellService.service.connected == 1) {
                        stat += getResources().getString(R.string.fleet_activity_connected);
                    } else {
                        if (Prefs.getBoolean("registered", true)) {
                            stat += getResources().getString(R.string.fleet_activity_registered);
                        } else {
                            stat += getResources().getString(R.string.fleet_activity_not_registered);
                        }
                    }
                }

                final String text = stat;
                final TextView connected = findViewById(R.id.settingsStatus);
                final TextView version = findViewById(R.id.app_version_number);
                final TextView phoneNumber = findViewById(R.id.settingsPhoneNumber);

                // -1 is the default and means no saved code; for example, a saved code of 1 yields
                // "1 " followed by Globals.phoneNumber, while -1 shows the bare number.
                int countryCode = Prefs.getInt("Preferencepx", "countryCode", -1);

                String num;
                if (countryCode != -1) {
                    num = countryCode + " " + Globals.phoneNumber;
                } else {
                    num = Globals.phoneNumber;
                }
                final String numberWithCountryCode = num;

                // Lookups and strings are built on the calling thread; only the setText calls are
                // posted, so the views are touched on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            connected.setText(text);

                            String versionStr = Globals.version + "";
                            version.setText(versionStr);
                            phoneNumber.setText(numberWithCountryCode);
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            // Runs even when the service is null, so every refresh takes the policy panel out of
            // its busy state.
            updatePolicyText();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Called by the policy-done receiver with the error extra; a null error skips the toast.
     */
    private void policyDone(final String error) {
        if (error != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(FleetActivity.this, error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }

        updatePolicyText();
    }

    private void updatePolicyText() {
        try {
            // lastPolicyUpdate is read as epoch milliseconds; a value of 0 would display the start
            // of the epoch in local time.
            final Date d = new Date(Policy.lastPolicyUpdate);

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // getDateFormat and getTimeFormat follow the user's locale and 12/24-hour
                        // setting.
                        mPolicyDate.setText(DateFormat.getDateFormat(FleetActivity.this).format(d));
                        mPolicyTime.setText(DateFormat.getTimeFormat(FleetActivity.this).format(d));

                        // Returns the panel to idle, undoing the click handler: bars hidden,
                        // labels shown, and the button enabled at full opacity.
                        mPolicyProgress.setVisibility(View.INVISIBLE);
                        mPolicyProgress2.setVisibility(View.INVISIBLE);
                        mPolicyDate.setVisibility(View.VISIBLE);
                        mPolicyTime.setVisibility(View.VISIBLE);

                        mPolicyButton.setClickable(true);
                        mPolicyButton.setAlpha(1.0f);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
