/*
 * Runs a settings screen that shows the phone number, a fixed version string and a distance-unit
 * switch. It also shows the last policy update time and the last trip refresh time, each with a
 * button that starts a refresh. onCreateView binds the views and listeners, and onResume fills
 * them from Prefs, Globals, Policy.lastPolicyUpdate and MainActivity.lastRefreshTripsTime. A
 * refresh button hides its date and time, shows two progress bars and dims and disables itself.
 * The views return to normal only when policyDone or tripsDone is called, or when updatePolicyText
 * runs, so the caller must report completion either way.
 */
package and.dev.cell;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends CellFragment {
    TextView mPhoneNumber;
    TextView mAppVersion;
    TextView mPolicyDate;
    TextView mPolicyTime;
    TextView mTripRefreshDate;
    TextView mTripRefreshTime;
    ProgressBar mPolicyProgress;
    ProgressBar mPolicyProgress2;
    ProgressBar mTripsProgress;
    ProgressBar mTripsProgress2;
    Button mPolicyButton;
    Button mTripsButton;
    /**
     * Its checked state mirrors the "mphToKph" boolean under "Preferencepx". The click listener
     * writes it, and onResume reads it back.
     */
    SwitchCompat mSwitch;
    /**
     * Holds the last policy-error toast so that a new error can cancel it before showing the next
     * one.
     */
    Toast toast;

    /**
     * Set in onAttach. It stays null when the host context is not a MainActivity, because the
     * failed cast is caught and logged.
     */
    MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivity = (MainActivity) context;
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_settings, container, false);
        // All binding shares one try block. If any lookup or listener setup throws, the steps
        // after it are skipped, but the inflated view is still returned.
        try {
             mPhoneNumber = returnView.findViewById(R.id.settingsPhoneNumber);
             mAppVersion = returnView.findViewById(R.id.app_version_number);
             mPolicyDate = returnView.findViewById(R.id.policy_date_text);
             mPolicyTime = returnView.findViewById(R.id.policy_time_text);
             mTripRefreshDate = returnView.findViewById(R.id.trip_date_text);
             mTripRefreshTime = returnView.findViewById(R.id.trip_time_text);
             mPolicyProgress = returnView.findViewById(R.id.policyProgressBar);
             mPolicyProgress2 = returnView.findViewById(R.id.policyProgressBar2);
             mTripsProgress= returnView.findViewById(R.id.tripsProgressBar1);
             mTripsProgress2 = returnView.findViewById(R.id.tripsProgressBar2);
             mPolicyButton = returnView.findViewById(R.id.update_policy_button);
             mTripsButton = returnView.findViewById(R.id.refresh_trips_button);
             mSwitch = returnView.findViewById(R.id.settings_convert_distance);
            // A click listener saves only on user taps. setChecked in onResume does not fire it,
            // so restoring the switch never rewrites the preference.
            mSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Prefs.put("Preferencepx", "mphToKph", mSwitch.isChecked());
                        GeneralInfo.log("saving mphtoKph to shared prefs");
                    } catch (Exception e) {ExceptionTracker.log(e);}
                }
            });
            returnView.findViewById(R.id.update_policy_button).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The request is started first. If doPolicyNow throws, the rest of this
                        // block is skipped and the views keep their idle state.
                        ServerCommunication.doPolicyNow(getContext());
                        mPolicyDate.setVisibility(View.INVISIBLE);
                        mPolicyTime.setVisibility(View.INVISIBLE);
                        mPolicyProgress.setVisibility(View.VISIBLE);
                        mPolicyProgress2.setVisibility(View.VISIBLE);
                        // Stays disabled at half opacity until policyDone (on error) or
                        // updatePolicyText sets it clickable at alpha 1 again.
                        mPolicyButton.setClickable(false);
                        mPolicyButton.setAlpha(.5f);
                    } catch (Exception e) {ExceptionTracker.log(e);}
                }
            });
            returnView.findViewById(R.id.refresh_trips_button).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Here the loading state is shown before the request. The button is
                        // disabled only if getTrips returns without throwing.
                        mTripsProgress.setVisibility(View.VISIBLE);
                        mTripsProgress2.setVisibility(View.VISIBLE);
                        mTripRefreshDate.setVisibility(View.INVISIBLE);
                        mTripRefreshTime.setVisibility(View.INVISIBLE);
                        // With mainActivity null, this line throws and the exception is only
                        // logged.
                        mainActivity.getTrips();
                        mTripsButton.setClickable(false);
                        mTripsButton.setAlpha(.5f);
                    } catch (Exception e) {ExceptionTracker.log(e);}
                }
            });
        } catch (Exception e) {ExceptionTracker.log(e);}
        return returnView;
    }

    @Override
    public void onResume() {
        try {
            // -1 means no stored country code. For example, code 44 with number "123456" displays
            // "44 123456", while -1 shows the number alone.
            int countryCode = Prefs.getInt("Preferencepx", "countryCode", -1);
            String nativeNumber = Globals.phoneNumber;
            if (countryCode != -1) {
                nativeNumber = countryCode + " " + nativeNumber;
            }
            mPhoneNumber.setText(nativeNumber);

            mAppVersion.setText("4.2304");
            // Falls back to Policy.defaultMetric when no choice has been saved yet.
            boolean mphToKph = Prefs.getBoolean("Preferencepx", "mphToKph", Policy.defaultMetric);
            mSwitch.setChecked(mphToKph);
            updatePolicyText();
            updateTripText();
            super.onResume();
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    /**
     * A non-null error is reported by voice (when Policy.speak is set) and by a centered toast.
     * The policy views are then restored but keep their old text. A null error goes through
     * updatePolicyText, which rewrites the text and restores the views in one step.
     */
    public void policyDone(String error) {
        try {
            if (error != null) {
                if (Policy.speak) {
                    CellTTS.speak(CellService.service, "policy error");
                }
                // Cancelling the previous toast keeps repeated errors from stacking up on screen.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(mainActivity,
                        error,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                mPolicyProgress.setVisibility(View.INVISIBLE);
                mPolicyProgress2.setVisibility(View.INVISIBLE);
                mPolicyDate.setVisibility(View.VISIBLE);
                mPolicyTime.setVisibility(View.VISIBLE);
                mPolicyButton.setClickable(true);
                mPolicyButton.setAlpha(1);
            } else {
                updatePolicyText();
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    /**
     * True before onCreateView has bound these views, so the updaters can be called at any time
     * without touching unbound fields.
     */
    private boolean arePolicyViewsNull() {
        return mPolicyTime == null || mPolicyDate == null ||
                mPolicyProgress == null || mPolicyProgress2 == null;
    }

    private boolean areTripViewsNull() {
        return mTripRefreshDate == null || mTripRefreshTime == null;
    }

    /**
     * Turns Policy.lastPolicyUpdate, read as epoch milliseconds, into a date and a time string. It
     * also ends the loading state, so a successful policy refresh needs only this call.
     */
    public void updatePolicyText() {
        try {
            if (arePolicyViewsNull()) {
                return;
            }
            final Date policyDate = new Date(Policy.lastPolicyUpdate);
            // The time pattern comes from the skeleton "hmmss a" in the US locale. If the pattern
            // has a single "h", every "h" is doubled so hours always show two digits; for example,
            // "h:mm:ss a" becomes "hh:mm:ss a" and nine o'clock shows "09".
            String bestTimePattern = DateFormat.getBestDateTimePattern(Locale.US, "hmmss a");
            String adjustedPattern = bestTimePattern.contains("hh") ? bestTimePattern :
                    bestTimePattern.replace("h", "hh");
            // The date uses the US locale's preferred order for day, month and a four-digit year.
            mPolicyDate.setText(
                    DateFormat.format(
                            DateFormat.getBestDateTimePattern(Locale.US, "ddMMyyyy"),policyDate)
            );
            mPolicyTime.setText(
                    new SimpleDateFormat(adjustedPattern, Locale.US).format(policyDate)
            );
            // Hides the progress bars and re-enables the button, the reverse of what the policy
            // button's click did.
            mPolicyProgress.setVisibility(View.INVISIBLE);
            mPolicyProgress2.setVisibility(View.INVISIBLE);
            mPolicyDate.setVisibility(View.VISIBLE);
            mPolicyTime.setVisibility(View.VISIBLE);
            mPolicyButton.setClickable(true);
            mPolicyButton.setAlpha(1);

        } catch (Exception e) { ExceptionTracker.log(e);}
    }

    /**
     * Called when a trip refresh finishes; a null error means success. Either way the views are
     * reset on the UI thread, so this may be called from another thread. Nothing is updated when no
     * activity is attached.
     */
    public void tripsDone(String error) {
        try {
            if (error != null) {
                Toast toast = Toast.makeText(mainActivity,
                        error,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // Trip views are changed only inside runOnUiThread, which is why tripsDone can be
            // called off the UI thread.
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTripsProgress.setVisibility(View.INVISIBLE);
                        mTripsProgress2.setVisibility(View.INVISIBLE);
                        mTripRefreshTime.setVisibility(View.VISIBLE);
                        mTripRefreshDate.setVisibility(View.VISIBLE);
                        // On error, the date and time views become visible again with their
                        // previous text.
                        if (error == null)
                            updateTripText();
                        mTripsButton.setClickable(true);
                        mTripsButton.setAlpha(1);
                    }
                });
            }
        } catch (Exception e) {ExceptionTracker.log(e);}
    }

    /**
     * Uses the same formatting as updatePolicyText, applied to MainActivity.lastRefreshTripsTime.
     * It leaves the progress bars and button alone, because tripsDone resets those.
     */
    public void updateTripText() {
        try {
            if (areTripViewsNull()) {
                return;
            }
            final Date tripRefreshDate = new Date(MainActivity.lastRefreshTripsTime);
            String bestTimePattern = DateFormat.getBestDateTimePattern(Locale.US, "hmmss a");
            String adjustedPattern = bestTimePattern.contains("hh") ? bestTimePattern :
                    bestTimePattern.replace("h", "hh");
            mTripRefreshDate.setText(
                    DateFormat.format(
                            DateFormat.getBestDateTimePattern(Locale.US, "ddMMyyyy"),tripRefreshDate)
            );
            mTripRefreshTime.setText(
                    new SimpleDateFormat(adjustedPattern, Locale.US).format(tripRefreshDate)
            );
        } catch (Exception e) { ExceptionTracker.log(e);}
    }

}
