package com.britetia.spcclib.protect;

import android.content.Context;
import android.os.Build;
import android.os.ServiceManager;
import android.telecom.TelecomManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

/**
 * Stand-in for the britetia SPCC telephony service (vendor SDK, served by no registry). The vendor
 * service ends calls with the system's rights; here endCall() uses the platform's own call-ending
 * API (TelecomManager from API 28, the hidden ITelephony before), so it succeeds only where the app
 * itself may end calls.
 */
public class SPCCTelephony {
    private static final String TAG = "SPCCTelephony";
    private final Context context;

    public SPCCTelephony(Context context) {
        this.context = context;
    }

    /** Ends the current call; false when there was none or it could not be ended. */
    public boolean endCall() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                return telecomManager != null && telecomManager.endCall();
            }
            return ITelephony.Stub.asInterface(ServiceManager.getService("phone")).endCall();
        } catch (Exception e) {
            Log.e(TAG, "endCall failed", e);
            return false;
        }
    }
}
