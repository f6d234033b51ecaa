package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Registration: the user types the phone number, which is registered with the server as
 * TruceTelephony registers a number read from the device. Once it is verified the app goes on to
 * the policy (LoadingActivity) and the main screen.
 */
public class BootActivity2 extends CellAppCompatActivity {
    /**
     * True from a submit until the number is verified. When registration fails,
     * TruceTelephony.promptUserForPhoneNumber starts a new instance, which finds this still set.
     */
    private static boolean registering = false;

    private EditText mPhoneNumber;
    private Button mRegisterButton;
    private ProgressBar mProgress;
    private BroadcastReceiver mPhoneNumberVerifiedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_boot2);
            mPhoneNumber = findViewById(R.id.boot2_phone_number);
            mRegisterButton = findViewById(R.id.boot2_register);
            mProgress = findViewById(R.id.boot2_progress);

            if (registering && savedInstanceState == null) {
                registering = false;
                mPhoneNumber.setError(getString(R.string.boot2_error_not_registered));
            }

            mPhoneNumberVerifiedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Only a number typed here counts; a verification started elsewhere does not.
                        if (!registering)
                            return;

                        registering = false;
                        GeneralInfo.log("phone number registered from BootActivity2");
                        Prefs.put("registered", true);
                        startActivity(new Intent(BootActivity2.this, LoadingActivity.class));
                        finish();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(mPhoneNumberVerifiedReceiver,
                    new IntentFilter("and.dev.cell.ACTION_PHONE_NUMBER_VERIFIED"));
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPhoneNumberVerifiedReceiver);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        super.onDestroy();
    }

    public void onRegisterClick(View v) {
        try {
            String typed = mPhoneNumber.getText().toString().trim();

            if (typed.isEmpty()) {
                mPhoneNumber.setError(getString(R.string.boot2_error_empty));
                return;
            }

            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number;

            try {
                number = util.parse(typed, getRegion());
            } catch (NumberParseException e) {
                number = null;
            }

            if (number == null || !util.isValidNumber(number)) {
                GeneralInfo.log("invalid phone number typed: " + typed);
                mPhoneNumber.setError(getString(R.string.boot2_error_invalid));
                return;
            }

            // The same three forms verifyPhoneNumber sends: national number, country code, E.164.
            String e164 = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            GeneralInfo.log("registering typed phone number: " + e164);

            registering = true;
            // Set before the number is verified, so that MainActivity, which hears the same
            // broadcast first, goes on instead of asking again; a failed registration clears it.
            CellService.ranBootActivity = true;
            mRegisterButton.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            TruceTelephony.doPhoneCommunication(getApplicationContext(), util.getNationalSignificantNumber(number), number.getCountryCode(), e164);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // A number typed without "+" belongs to the network's country, or else the device locale's.
    private String getRegion() {
        String iso = "";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getNetworkCountryIso() != null)
            iso = tm.getNetworkCountryIso();

        if (iso.isEmpty())
            iso = Locale.getDefault().getCountry();

        return iso.toUpperCase(Locale.US);
    }
}
