/*
 * Hosts the app's three-page main screen (home, trips, settings) and fills it from a trips request
 * to the server. onResume decides whether to show the blocking screen, go to the boot activity, or
 * call phoneNumberVerified. That call either starts a GetTripsThread, hands off to FleetActivity,
 * or requests the policy and waits for the policy-done broadcast to call it again. The thread
 * posts a form, reads the reply (zlib-inflated when compression is allowed) and passes it to
 * ProcessVehicles, which parses the pipe-delimited text into Trips and scores, caches it in Prefs
 * and publishes the list in the static listTrips. The first parse fades the loading layout into
 * the pager layout; later parses only push new averages to the home fragment.
 */
package and.dev.cell;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class MainActivity extends CellAppCompatActivity {
    public static final String ACTION_PHONE_NUMBER_VERIFIED = "and.dev.cell.ACTION_PHONE_NUMBER_VERIFIED";
    public static final String ACTION_CLOSE_ACTIVITIES = "and.dev.cell.ACTION_CLOSE_ACTIVITIES";
    public static final String ACTION_POLICY_DONE = "and.dev.cell.ACTION_POLICY_DONE";
    public static final String ACTION_UPDATE_FLEET_UI = "and.dev.cell.ACTION_UPDATE_FLEET_UI";
    public static final String EXTRA_POLICY_ERROR = "and.dev.cell.EXTRA_POLICY_ERROR";
    /**
     * Static flag, true between onResume and onPause; background code checks it before showing
     * dialogs, since they need a visible screen.
     */
    public static boolean visible = false;
    /**
     * Trips from the last full parse, shared statically; ProcessVehicles replaces it wholesale,
     * the constructor resets it to an empty list and onDestroy sets it to null.
     */
    public static ArrayList<Trips> listTrips;
    /**
     * Wall-clock milliseconds of the last tripsRefreshed call, set whether or not the server data
     * changed.
     */
    public static long lastRefreshTripsTime = 0;
    /**
     * Unit flag from part 7 of the home-screen record; a value of 1 also sets Policy.defaultMetric
     * to true.
     */
    int mCurrentUK = 0;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Home, trips and settings fragments at indices 0, 1 and 2, filled once by
     * SectionsPagerAdapter.getItem; empty until the pager first asks for a page, so getFragment
     * returns null before then.
     */
    List<Fragment> fragments = new ArrayList<>();
    /**
     * True until the first parse swaps the loading layout for the pager layout; after that, parses
     * only update the home fragment.
     */
    boolean onLoadingScreen = true;
    BroadcastReceiver mPhoneNumberVerifiedReceiver;
    BroadcastReceiver mCloseActivitiesReceiver;
    static boolean phoneNumberVerified;
    /**
     * Home-screen values from field 4 of the response, kept as strings; an empty part becomes "0".
     */
    String mMilesDriven, mDaysSpent, mHoursSpent, mMinutesSpent, mPointsEarned;
    /**
     * Parsed as ints; the averages come from field 6 and are capped at 100.
     */
    int mHomeScreenPhoneScore, mAvgPhoneScore, mDriveScore, mAvgDriveScore, mAvgBrakingScore, mAvgSpeedingScore,
            mAvgUsageScore, mAvgTalkingScore;
    DrawerLayout mDrawerLayout;
    BroadcastReceiver mPolicyDoneReceiver;
    /**
     * Set when phoneNumberVerified had to request the policy before it could decide; the
     * policy-done receiver and the retry dialog check it to finish or repeat that wait.
     */
    public boolean waitingForPolicy = false;
    private NavigationView mNavigationView;
    /**
     * Cache token from field 7 of the last parsed response; non-empty means this instance already
     * parsed a full response, so an unchanged reply needs no reparse.
     */
    String tCache = "";

    /**
     * Each new instance starts with an empty static list, dropping trips left by an earlier
     * instance.
     */
    public MainActivity() {
        listTrips = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Starts on the loading layout; the real layout is swapped in by the transition in
            // ProcessVehicles once a reply has been parsed.
            setContentView(R.layout.activity_main_loading);
            // Registered only while resumed. It always forwards the error to the settings
            // fragment, and acts further only when phoneNumberVerified is waiting: no error reruns
            // phoneNumberVerified, while an error shows the network dialog.
            mPolicyDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        GeneralInfo.log("received something in policy done receiver: " + intent);
                        SettingsFragment sf = (SettingsFragment) getFragment(2);
                        String error = intent.getStringExtra(EXTRA_POLICY_ERROR);

                        if (sf != null) {
                            sf.policyDone(error);
                        }
                        if (error == null && waitingForPolicy) {
                            waitingForPolicy = false;
                            phoneNumberVerified();
                        } else if (waitingForPolicy) {
                            networkError(null);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };

            // When the service is not running yet, a phone-number-verified receiver is created and
            // the service started. The receiver is registered in onResume only if it was created
            // here. Once the service exists, it runs the boot activity first if that has not run,
            // otherwise continues as verified.
            if (CellService.service == null) {
                mPhoneNumberVerifiedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            GeneralInfo.log("received something in phone number verified receiver: " + intent);
                            if (CellService.service != null) {
                                if (!CellService.ranBootActivity) {
                                    GeneralInfo.log("starting bootActivity from phone number verified receiver");
                                    startActivity(new Intent(MainActivity.this, BootActivity2.class));
                                    finish();
                                } else {
                                    phoneNumberVerified();
                                }
                            }
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                };
                CellService.start(this);
            }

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
            // This receiver stays registered from creation to onDestroy, so another component can
            // finish this activity even while it is paused.
            LocalBroadcastManager.getInstance(this).registerReceiver(mCloseActivitiesReceiver, new IntentFilter(ACTION_CLOSE_ACTIVITIES));


            // Coloured system bars need API 21; the flag lets the window draw the bar backgrounds
            // itself.
            if (Build.VERSION.SDK_INT > 20) {
                try {
                    final Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                    window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            // The adapter is created now but attached to the pager only after the loading
            // transition, because the pager view does not exist before that.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            GeneralInfo.log("MainActivity.onDestroy()");
            // Only the close receiver is removed here; the other two are unregistered in onPause.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseActivitiesReceiver);
            // Clears the shared trip list so it does not outlive this screen.
            listTrips = null;

            super.onDestroy();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            GeneralInfo.log("phoneNumber:" + Globals.phoneNumber);

            visible = true;
            // Paired with the unregistration in onPause, so policy results that arrive while
            // paused are not seen here.
            LocalBroadcastManager.getInstance(this).registerReceiver(mPolicyDoneReceiver, new IntentFilter(ACTION_POLICY_DONE));

            if (mPhoneNumberVerifiedReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mPhoneNumberVerifiedReceiver, new IntentFilter(ACTION_PHONE_NUMBER_VERIFIED));
            }

            // With the service running, three cases apply. An active session past the
            // potential-trip stage, under a policy that blocks unapproved apps, shows the blocking
            // screen instead. Otherwise the boot activity runs first if it has not run yet, and if
            // it has, trips are loaded. This runs on every resume, so returning to the screen
            // fetches again.
            if (CellService.service != null) {
                if (Globals.inActiveSession && Globals.gpsTripState != Globals.GpsTripState.POTENTIAL_TRIP && Policy.getBlockUnapprovedApps() == 1) {
                    BlockingScreenService.show(this);
                    GeneralInfo.log("showing blocking screen because soft blocking");
                    finish();
                } else if (!CellService.ranBootActivity) {
                    GeneralInfo.log("starting bootActivity from MainActivity.onCreate");
                    startActivity(new Intent(this, BootActivity2.class));
                    finish();
                } else {
                    phoneNumberVerified();
                }
            } else {
                // Without the service, a stored phone number is enough to continue; otherwise the
                // verified receiver waits for the service to come up.
                if (!Globals.phoneNumber.equals("")) {
                    phoneNumberVerified();
                } else {
                    GeneralInfo.log("no phone number yet...");
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Each call starts its own thread, so two quick calls make two requests and two parses.
     */
    public void getTrips() {
        try {
            new GetTripsThread().start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            visible = false;
            // Mirrors the registrations made in onResume.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mPolicyDoneReceiver);
            lbm.unregisterReceiver(mPhoneNumberVerifiedReceiver);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void onNavMenuClicked(View v) {
        try {
            GeneralInfo.log("navigation menu clicked");
            // The drawer opens only when unlocked, which setDrawerLock allows on the home page
            // alone.
            mDrawerLayout.openDrawer(Gravity.START);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Called from the fetch thread or the policy receiver, so the dialog is built here but shown
     * on the UI thread. Retry repeats whichever step failed: the policy request while
     * waitingForPolicy is set, otherwise the trips fetch.
     */
    public void networkError(IOException e) {
        try {
            GeneralInfo.log("NETWORK ERROR: " + e);

            final CustomAlertDialog builder = new CustomAlertDialog(this);

            builder.setTitle(R.string.boot_activity_check_network);
            builder.setMessage(R.string.boot_activity_error_network);
            builder.setPositiveButton(R.string.boot_activity_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        if (waitingForPolicy) {
                            ServerCommunication.doPolicyNow(getApplicationContext());
                        } else {
                            getTrips();
                        }
                        dialogInterface.cancel();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }

                }
            });
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    void launchBootActivity() {
        startActivity(new Intent(this, BootActivity2.class));
    }

    /**
     * Runs on the fetch thread. The reply is split on '|'; field 4 holds home-screen values, field
     * 5 the trips, field 6 average scores and field 7 a cache token. A short reply containing
     * |notregistered| queues a dialog whose OK clears ranBootActivity and relaunches the boot
     * activity. A reply with fewer than six fields, the not-registered one included, leaves
     * listTrips empty but still marks the refresh and ends the loading screen.
     */
    void ProcessVehicles(String rawContent) {
        try {
            String v = rawContent;
            if (rawContent.length() < 20 && rawContent.contains("|notregistered|")) {
                final CustomAlertDialog builder = new CustomAlertDialog(MainActivity.this)

                        .setTitle(R.string.audit_activity_not_registered)
                        .setMessage(R.string.audit_activity_account_not_registered)
                        .setPositiveButton(R.string.acc_activity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                CellService.ranBootActivity = false;
                                launchBootActivity();
                            }
                        })
                ;
                // Shown only while the screen is visible; this code runs on the fetch thread, so
                // the dialog is posted to the UI thread.
                if (visible) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                builder.show();
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    });
                }
            } else if (rawContent.length() < 5 && rawContent.contains("|ok|")) {
                // unchanged on the server: reuse the stored response unless this session already has it
                if (!tCache.equals("")) {
                    tripsRefreshed(false);
                    return;
                }
                // First unchanged reply in this instance: the full response saved earlier in Prefs
                // is parsed in its place.
                v = Prefs.getString("cellcontrolaudit", "vehiclesResponse", "");
            }
            String[] tripsLocal;

            ArrayList<Trips> tmpListTrips = new ArrayList<>();
            tripsLocal = v.split("\\|");
            // Needs fields 0 to 5. Example: field 4 "12.5,80,90,3,4,5,100,1" gives miles 12.5,
            // phone score 80, drive score 90, 3 days, 4 hours, 5 minutes, 100 points and unit flag
            // 1, which sets Policy.defaultMetric to true.
            if (tripsLocal.length > 5) {
                String inLine = tripsLocal[4];
                String subTripsLocal[];
                subTripsLocal = inLine.split("\\,");
                if (subTripsLocal.length > 7) {
                    try {
                        // The phone score is kept only when the policy allows showing it; an empty
                        // part becomes 0, and a non-number is logged and leaves the previous
                        // value.
                        if (!Policy.dontShowPhoneScore) {
                            mHomeScreenPhoneScore = Integer.parseInt(subTripsLocal[1].equals("") ? "0" : subTripsLocal[1]);
                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                    try {
                        mDriveScore = Integer.parseInt(subTripsLocal[2].equals("") ? "0" : subTripsLocal[2]);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }

                    mMilesDriven = subTripsLocal[0].equals("") ? "0" : subTripsLocal[0];
                    mDaysSpent = subTripsLocal[3].equals("") ? "0" : subTripsLocal[3];
                    mHoursSpent = subTripsLocal[4].equals("") ? "0" : subTripsLocal[4];
                    mMinutesSpent = subTripsLocal[5].equals("") ? "0" : subTripsLocal[5];
                    mPointsEarned = subTripsLocal[6].equals("") ? "0" : subTripsLocal[6];
                    try {
                        // A missing or non-numeric unit flag resets mCurrentUK to 0 but leaves
                        // Policy.defaultMetric unchanged, because the throw comes before that
                        // assignment.
                        mCurrentUK = Integer.parseInt(subTripsLocal[7]);
                        Policy.defaultMetric = mCurrentUK == 1;
                    } catch (Exception e) {
                        mCurrentUK = 0;
                        ExceptionTracker.log(e);
                    }
                    GeneralInfo.log("we have homescreen data...");
                }
                String loopLine = tripsLocal[5];
                // Trips are separated by '^'. Each is a comma list that needs at least six parts:
                // driving score, phone score, start, end and miles at 1 to 5 (part 0 is not read).
                // Part 6, when present, is the route.
                String loopLineArray[] = loopLine.split("\\^");

                for (int i = 0; i < loopLineArray.length; i++) {
                    subTripsLocal = loopLineArray[i].split("\\,");
                    if (subTripsLocal.length > 5) {
                        String drivingScore, phoneScore, sTime, eTime, miles, name, talkTime, phoneTime, ecoScore, events = "";
                        String sDoDriver = "0";
                        String sDriverAcceleration = "0", sDriverAggressiveness = "0", sDriverBrake = "0", sDriverCornering = "0",
                                sDriverSpeeding = "0", sPhoneApp = "0", sPhoneTalk = "0", sShowUk = "0";

                        drivingScore = subTripsLocal[1];
                        phoneScore = subTripsLocal[2];
                        sTime = subTripsLocal[3];
                        eTime = subTripsLocal[4];
                        miles = subTripsLocal[5];
                        ArrayList<Location> great = new ArrayList<>();
                        name = "";
                        talkTime = "";
                        phoneTime = "";
                        ecoScore = "";
                        // Eco score, talk time, phone time and name (parts 7 to 10) are read only
                        // when there are eleven or more parts. Parts 11 and 12 are not read. Each
                        // later part, from 13 on, is optional, and a missing one keeps its
                        // default.
                        if (subTripsLocal.length > 10) {
                            ecoScore = subTripsLocal[7];
                            talkTime = subTripsLocal[8];
                            phoneTime = subTripsLocal[9];
                            name = subTripsLocal[10];
                            try {
                                if (subTripsLocal.length > 13) {
                                    events = subTripsLocal[13];
                                }
                                if (subTripsLocal.length > 14) {
                                    sDoDriver = subTripsLocal[14];
                                }
                                if (subTripsLocal.length > 15) {
                                    sDriverAcceleration = subTripsLocal[15];
                                }
                                if (subTripsLocal.length > 16) {
                                    sDriverAggressiveness = subTripsLocal[16];
                                }
                                if (subTripsLocal.length > 17) {
                                    sDriverBrake = subTripsLocal[17];
                                }
                                if (subTripsLocal.length > 18) {
                                    sDriverCornering = subTripsLocal[18];
                                }
                                if (subTripsLocal.length > 19) {
                                    sDriverSpeeding = subTripsLocal[19];
                                }
                                if (subTripsLocal.length > 20) {
                                    sPhoneApp = subTripsLocal[20];
                                }
                                if (subTripsLocal.length > 21) {
                                    sPhoneTalk = subTripsLocal[21];
                                }
                                if (subTripsLocal.length > 22) {
                                    sShowUk = subTripsLocal[22];
                                }

                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }

                        if (subTripsLocal.length > 6) {
                            // Route points are separated by '*'; a point with fewer than three '#'
                            // parts is skipped. A non-numeric coordinate throws out to the outer
                            // catch, so listTrips keeps its old value.
                            String[] gv = subTripsLocal[6].split("\\*");
                            String[] nv;
                            for (String aGv : gv) {
                                nv = aGv.split("\\#");
                                if (nv.length > 2) {
                                    // Each route point is split on '#' and needs at least three
                                    // parts: latitude, longitude, and a third that is not used.
                                    String mapLat = nv[0];
                                    String mapLon = nv[1];
                                    Location l = new Location(Double.valueOf(mapLat), Double.valueOf(mapLon));
                                    great.add(l);
                                }
                            }
                        }


                        List<MapEvent> listEvents = new ArrayList<>();
                        // Events are parsed only when the string is longer than five characters.
                        // Entries are split on '@', and any entry with fewer than five
                        // '('-separated parts is dropped.
                        if (events.length() > 5) {
                            String[] nvs = events.split("\\@");
                            for (String aNvs : nvs) {
                                String[] imap;
                                imap = aNvs.split("\\(");
                                if (imap.length > 4) {
                                    listEvents.add(new MapEvent(imap[0], imap[1], imap[2], imap[3], imap[4]));
                                }
                            }
                        }

                        String tripTime = sTime + " - " + eTime;

                        String sTimeDate[] = sTime.split("\\s+");
                        String eTimeDate[] = eTime.split("\\s+");
                        // A trip is kept only if start and end each split into at least two
                        // whitespace-separated tokens; otherwise it is dropped without a log.
                        if (sTimeDate.length > 1 && eTimeDate.length > 1) {
                            Trips trips = new Trips();
                            trips.tripName = name;
                            trips.tripTime = tripTime;
                            trips.locationList = great;
                            trips.miles = miles;
                            if (!Policy.dontShowPhoneScore) {
                                trips.phoneScore = phoneScore;
                            }
                            trips.drivingScore = drivingScore;
                            trips.talkTime = talkTime;
                            trips.phoneTime = phoneTime;
                            trips.ecoScore = ecoScore;
                            trips.driver = -1;
                            trips.events = listEvents;

                            // Sub-scores may arrive as decimals and are truncated toward zero, for
                            // example "87.9" becomes 87. The show-UK part must be a plain integer.
                            // A non-numeric value in any of these throws to the outer catch and
                            // aborts the whole parse.
                            trips.iDriverAcceleration = (int) Double.parseDouble(sDriverAcceleration);
                            trips.iDriverAggressiveness = (int) Double.parseDouble(sDriverAggressiveness);
                            trips.iDriverBrake = (int) Double.parseDouble(sDriverBrake);
                            trips.iDriverCornering = (int) Double.parseDouble(sDriverCornering);
                            trips.iDriverSpeeding = (int) Double.parseDouble(sDriverSpeeding);
                            trips.iPhoneApp = (int) Double.parseDouble(sPhoneApp);
                            trips.iPhoneTalk = (int) Double.parseDouble(sPhoneTalk);
                            trips.showUK = Integer.parseInt(sShowUk);
                            trips.allowEdit = 0;

                            // trueDriver values 1 to 3 get one label and showDriver 1, values -1
                            // to -3 get the other label and showDriver -1, and 0 clears the label.
                            if (trips.trueDriver == 0) {
                                trips.driverLabel = "";
                            }
                            if (trips.trueDriver == 1) {
                                trips.driverLabel = "(R.string.audit_activity_d)";
                                trips.showDriver = 1;
                            }
                            if (trips.trueDriver == 2) {
                                trips.driverLabel = "(R.string.audit_activity_d)";
                                trips.showDriver = 1;
                            }
                            if (trips.trueDriver == 3) {
                                trips.driverLabel = "(R.string.audit_activity_d)";
                                trips.showDriver = 1;
                            }

                            if (trips.trueDriver == -1) {
                                trips.driverLabel = "(R.string.audit_activity_p)";
                                trips.showDriver = -1;
                            }
                            if (trips.trueDriver == -2) {
                                trips.driverLabel = "(R.string.audit_activity_p)";
                                trips.showDriver = -1;
                            }
                            if (trips.trueDriver == -3) {
                                trips.driverLabel = "(R.string.audit_activity_p)";
                                trips.showDriver = -1;
                            }
                            trips.doDriver = 0;
                            // When showDriverPass is 1 or more, a do-driver part of 1 or -1 under
                            // showDriverPass exactly 1 sets the label to "*" and appends it to the
                            // name, so "Morning" becomes "Morning *". Editing is allowed at every
                            // level except 3, and doDriver is set. Below 1, showDriver is turned
                            // off.
                            if (Policy.showDriverPass >= 1) {
                                try {
                                    int trueDriver = Integer.parseInt(sDoDriver);
                                    if (trueDriver == -1 || (trueDriver == 1)) {
                                        if (Policy.showDriverPass == 1) {
                                            trips.driverLabel = "*";
                                            trips.tripName = trips.tripName + " " + trips.driverLabel;
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    GeneralInfo.log("Number Format Excpetion: " + ex);
                                } catch (Exception e) {
                                    ExceptionTracker.log(e);
                                }
                                if (Policy.showDriverPass < 1 || Policy.showDriverPass == 3) {
                                    trips.allowEdit = 0;
                                } else {
                                    trips.allowEdit = 1;
                                }
                                trips.doDriver = 1;
                            } else {
                                trips.showDriver = 0;
                            }
                            tmpListTrips.add(trips);
                        }
                    }
                }

                // Field 6 is optional. With thirteen or more comma parts it supplies the averages
                // at parts 0, 1, 8, 10, 11 and 12; the other parts are not read.
                loopLine = tripsLocal.length > 6 ? tripsLocal[6] : "";

                loopLineArray = loopLine.split("\\,");

                if (loopLineArray.length > 12) {
                    mAvgDriveScore = (int) Double.parseDouble(loopLineArray[0]);
                    mAvgPhoneScore = (int) Double.parseDouble(loopLineArray[1]);
                    mAvgBrakingScore = (int) Double.parseDouble(loopLineArray[8]);
                    mAvgSpeedingScore = (int) Double.parseDouble(loopLineArray[10]);
                    mAvgUsageScore = (int) Double.parseDouble(loopLineArray[11]);
                    mAvgTalkingScore = (int) Double.parseDouble(loopLineArray[12]);

                    // Drive and phone averages are clamped to 0..100; the other four are only
                    // capped at 100, so a negative value passes through. Example: "104.6"
                    // truncates to 104 and is capped to 100.
                    if (mAvgDriveScore > 100) mAvgDriveScore = 100;
                    else if (mAvgDriveScore < 0) mAvgDriveScore = 0;

                    if (mAvgPhoneScore > 100) mAvgPhoneScore = 100;
                    else if (mAvgPhoneScore < 0) mAvgPhoneScore = 0;

                    if (mAvgBrakingScore > 100) mAvgBrakingScore = 100;
                    if (mAvgSpeedingScore > 100) mAvgSpeedingScore = 100;
                    if (mAvgUsageScore > 100) mAvgUsageScore = 100;
                    if (mAvgTalkingScore > 100) mAvgTalkingScore = 100;
                }

                // The token is sent back as cachedVehicles in the next request, so the server can
                // answer with the short unchanged reply. The full response is saved only when the
                // token differs from the stored one, which keeps the saved response in step with
                // the token.
                tCache = tripsLocal.length > 7 ? tripsLocal[7] : "";

                String compareVehicles = Prefs.getString("cellcontrolaudit", "cellcontrolauditcachedvehicles", "");

                if (tCache.equals(compareVehicles)) {
                    GeneralInfo.log("cache equals old cache.. no need to save");
                } else {
                    GeneralInfo.log("saving vehicles response and cache: " + tCache);

                    Prefs.put("cellcontrolaudit", "cellcontrolauditcachedvehicles", tCache);
                    Prefs.put("cellcontrolaudit", "vehiclesResponse", v);
                }
            }
            // The new list replaces the previous one only after every trip has parsed; a throw
            // earlier leaves the old list in place.
            listTrips = tmpListTrips;


            // Notifies the trips and settings fragments from this background thread; the UI work
            // below is then posted to the main thread.
            tripsRefreshed(true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first time, the loading logo and text fade out, and the layout swap
                    // happens only when the logo's fade ends.
                    if (onLoadingScreen) {
                        onLoadingScreen = false;

                        final ProgressBar loadingLogo = findViewById(R.id.loading_logo);
                        final TextView loadingText = findViewById(R.id.loading_text);

                        loadingText.animate().alpha(0);
                        loadingLogo.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                try {
                                    // Swaps the loading root's content for the main layout with a
                                    // fade. The pager, drawer and navigation views exist only
                                    // after this, which is why they are looked up here.
                                    Scene scene = Scene.getSceneForLayout(((ViewGroup) findViewById(R.id.main_activity_loading_root)), R.layout.activity_main, MainActivity.this);

                                    TransitionManager.go(scene, new Fade());

                                    mViewPager = findViewById(R.id.container);
                                    mViewPager.setAdapter(mSectionsPagerAdapter);

                                    // Reflection replaces ViewPager's private scroller so page
                                    // changes animate with CustomScroller's fixed duration; if the
                                    // field cannot be reached, the default scroller stays and the
                                    // failure is only logged.
                                    try {
                                        Field mScroller;
                                        mScroller = ViewPager.class.getDeclaredField("mScroller");
                                        mScroller.setAccessible(true);
                                        CustomScroller scroller = new CustomScroller(MainActivity.this);
                                        mScroller.set(mViewPager, scroller);
                                    } catch (Exception e) {
                                        ExceptionTracker.log(e);
                                    }

                                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                            try {
                                                // Moves the shared background along with the swipe,
                                                // using the page index and pixel offset; the lookup
                                                // is repeated on every scroll event.
                                                ScrollingBackground sbs = ((ScrollingBackground) findViewById(R.id.scrolling_background));
                                                if (sbs != null) {
                                                    sbs.scroll(position, positionOffsetPixels);
                                                }
                                            } catch (Exception e) {
                                                ExceptionTracker.log(e);
                                            }
                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                            // Each selection locks or unlocks the drawer,
                                            // refreshes the home or trips fragment, and highlights
                                            // the matching tab.
                                            setDrawerLock(position);

                                            Fragment fragment = getFragment(position);
                                            GeneralInfo.log(fragment.getClass().getSimpleName()+" selected in "+getLocalClassName());

                                            switch (position) {
                                                case 0:
                                                    if (fragment instanceof HomeFragment) {
                                                        ((HomeFragment) fragment).update();
                                                    }
                                                    setHome();
                                                    break;
                                                case 1:
                                                    if (fragment instanceof TripsFragment) {
                                                        ((TripsFragment) fragment).update();
                                                    }
                                                    setTrips();
                                                    break;
                                                case 2:
                                                    setSettings();
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {
                                        }
                                    });

                                    mDrawerLayout = findViewById(R.id.drawer_layout);
                                    mNavigationView = findViewById(R.id.nav_view);

                                    // Only the permissions entry is handled; returning false for
                                    // any other item leaves it unselected.
                                    mNavigationView.setNavigationItemSelectedListener(
                                            new NavigationView.OnNavigationItemSelectedListener() {
                                                @Override
                                                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                                                    int id = menuItem.getItemId();

                                                    GeneralInfo.log("user clicked " + menuItem.getTitle()+ " in navigation menu");

                                                    if (id == R.id.nav_permission) {
                                                        PermissionsActivity.openPermissionsActivity(MainActivity.this);
                                                        return true;
                                                    }

                                                    return false;
                                                }
                                            });
                                } catch (Exception e) {
                                    ExceptionTracker.log(e);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    } else {
                        // Later parses skip the transition and push the new averages to the home
                        // fragment, if the pager has created it.
                        HomeFragment fragment = (HomeFragment) getFragment(0);
                        GeneralInfo.log("updating home screen data");

                        if (fragment != null) {
                            fragment.setHomeScreenData(mAvgPhoneScore, mAvgDriveScore, mAvgTalkingScore, mAvgUsageScore, mAvgSpeedingScore, mAvgBrakingScore);
                        }
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void onHelpClick(View v) {
        GeneralInfo.log("user clicked need help MA");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Policy.cellcontrolSupportUrl));
        startActivity(browserIntent);
    }

    /**
     * The drawer can be opened only on the home page (0); every other page locks it closed. The
     * mode is written only when it differs from the current one.
     */
    private void setDrawerLock(int position) {
        int lockMode = position != 0 ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                DrawerLayout.LOCK_MODE_UNLOCKED;
        try {
            if (lockMode != mDrawerLayout.getDrawerLockMode(Gravity.START)) {
                mDrawerLayout.setDrawerLockMode(lockMode);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Returns null while the adapter has not built the list; an index outside 0..2 is logged and
     * also gives null.
     */
    public Fragment getFragment(int pos) {
        Fragment tmp = null;
        try {
            if (!fragments.isEmpty()) {
                tmp = fragments.get(pos);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return tmp;
    }

    /**
     * Highlights the home tab with its active icon and blue text and dims the other two tabs;
     * setTrips and setSettings do the same for their own tabs.
     */
    public void setHome() {
        ((TextView) findViewById(R.id.home_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_home_active), null, null);
        ((TextView) findViewById(R.id.home_button)).setTextColor(getResources().getColor(R.color.blueTextColor));

        ((TextView) findViewById(R.id.trips_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_trips_white), null, null);
        ((TextView) findViewById(R.id.trips_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));

        ((TextView) findViewById(R.id.settings_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_settings_white), null, null);
        ((TextView) findViewById(R.id.settings_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));
    }

    /**
     * Highlights the trips tab and dims home and settings.
     */
    public void setTrips() {
        ((TextView) findViewById(R.id.home_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_home_white), null, null);
        ((TextView) findViewById(R.id.home_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));

        ((TextView) findViewById(R.id.trips_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_trips_active), null, null);
        ((TextView) findViewById(R.id.trips_button)).setTextColor(getResources().getColor(R.color.blueTextColor));

        ((TextView) findViewById(R.id.settings_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_settings_white), null, null);
        ((TextView) findViewById(R.id.settings_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));
    }

    /**
     * Highlights the settings tab and dims home and trips.
     */
    public void setSettings() {
        ((TextView) findViewById(R.id.home_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_home_white), null, null);
        ((TextView) findViewById(R.id.home_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));

        ((TextView) findViewById(R.id.trips_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_trips_white), null, null);
        ((TextView) findViewById(R.id.trips_button)).setTextColor(getResources().getColor(R.color.whiteTextAlpha7));

        ((TextView) findViewById(R.id.settings_button)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_tab_bar_settings_active), null, null);
        ((TextView) findViewById(R.id.settings_button)).setTextColor(getResources().getColor(R.color.blueTextColor));
    }

    /**
     * Tab clicks only change the page; the page-change listener then updates the drawer lock, the
     * fragment and the tab highlight.
     */
    public void onClickHome(View v) {
        mViewPager.setCurrentItem(0);
    }

    public void onClickTrips(View v) {
        mViewPager.setCurrentItem(1);
    }

    public void onClickSettings(View v) {
        mViewPager.setCurrentItem(2);
    }

    /**
     * Records the refresh time and notifies the trips and settings fragments. It is called with
     * false when the server reported no change and this instance already had the data, and with
     * true after a full parse.
     */
    public void tripsRefreshed(boolean success) {
        try {
            lastRefreshTripsTime = System.currentTimeMillis();
            TripsFragment tf = ((TripsFragment) getFragment(1));

            if (tf != null) {
                tf.tripsRefreshed(success);
            }
            SettingsFragment sf = (SettingsFragment) getFragment(2);
            if (sf != null) {
                sf.tripsDone(null);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Synchronized because onResume and both receivers reach it. A policy value of 1 fetches trips
     * and 0 hands off to FleetActivity and finishes this screen.
     */
    public synchronized void phoneNumberVerified() {
        try {
            GeneralInfo.log("inside phoneNumberVerified: " + Policy.getShowTripsOnMobile());
            if (Policy.getShowTripsOnMobile() == 1) {
                getTrips();
            } else if (Policy.getShowTripsOnMobile() == 0) {
                Intent intent = new Intent(this, FleetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // Any other value requests the policy and sets the wait flag; the policy-done
                // receiver calls back here when the policy arrives.
                waitingForPolicy = true;
                ServerCommunication.doPolicyNow(getApplicationContext());
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Forces every scroll to take mDuration (1000 ms) whatever duration is passed in, so both
     * swipes and tab clicks animate at one fixed speed.
     */
    class CustomScroller extends Scroller {

        int mDuration = 1000;

        CustomScroller(Context context) {
            super(context);
        }

        public CustomScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public CustomScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration ViewPager computes is replaced here with the fixed one.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Serves three fixed pages from the shared fragments list, building all three on the first
     * request so getFragment can reach them by index.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tmp = null;
            try {
                if (fragments.isEmpty()) {
                    HomeFragment hf = new HomeFragment();


                    // The home fragment gets whatever averages were parsed before the pager was
                    // attached.
                    hf.setHomeScreenData(mAvgPhoneScore, mAvgDriveScore, mAvgTalkingScore, mAvgUsageScore, mAvgSpeedingScore, mAvgBrakingScore);

                    fragments.add(hf);
                    fragments.add(new TripsFragment());
                    fragments.add(new SettingsFragment());
                }
                tmp = fragments.get(position);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
            return tmp;
        }

        @Override
        public int getCount() {
            // Must match the three fragments added in getItem.
            return 3;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    public class GetTripsThread extends Thread {
        @Override
        public void run() {
            try {


                String myurl = ServerCommunication.url("phones.tripserver.example", "vehicles10.php?");
                GeneralInfo.log("connecting to " + myurl);
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // A 10-second limit each for connecting and reading; a timeout surfaces as an
                // IOException and leads to the retry dialog.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);

                // With compression allowed, the reply is requested as a raw byte stream and
                // inflated below as zlib data.
                if (Policy.allowCompressionZ == 1) {
                    conn.setRequestProperty("Accept", "application/octet-stream");
                }

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                String urlParameters = "phone=" + Globals.phoneNumber;
                urlParameters += "&phone_unq=" + Policy.phoneUniqueId;
                // Only the e164 value goes through PHPSafeEncoder; the other values are appended
                // as they are.
                urlParameters += "&e164=" + PHPSafeEncoder.encode(Prefs.getString("Preferencepx", "e164", ""));
                urlParameters += "&cachedVehicles=" + Prefs.getString("cellcontrolaudit", "cellcontrolauditcachedvehicles", "");

                GeneralInfo.log("post request: "+urlParameters);

                GeneralInfo.log("writing to output stream...");

                wr.write(urlParameters);
                wr.flush();

                InputStream in;
                // getInputStream sends the request and waits for the reply; the writer is closed
                // only after that.
                if (Policy.allowCompressionZ == 1) {
                    in = new InflaterInputStream(conn.getInputStream());
                } else {
                    in = conn.getInputStream();
                }

                wr.close();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                // Reads 1024-byte chunks until end of stream, so the whole reply is in memory
                // before parsing; toString decodes it with the platform default charset.
                while ((n = in.read(b)) != -1) {
                    bytes.write(b, 0, n);
                }
                in.close();
                String responseString = bytes.toString();
                try {
                    // The full reply is logged only at debug level 5 or more; otherwise at most
                    // its first 20 characters are logged, followed by a marker.
                    if ( Policy.debugData >= 5) {
                        GeneralInfo.log("responseString: "+responseString);
                    } else {
                        GeneralInfo.log("response: "+ (responseString.length() > 19 ? (responseString.substring(0, 20) + " ....") : responseString));
                    }
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }

                ProcessVehicles(responseString);
            } catch (IOException e) {
                // Network failures show the retry dialog only while the screen is visible; any
                // other exception is only logged.
                if (visible) {
                    networkError(e);
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }
}
