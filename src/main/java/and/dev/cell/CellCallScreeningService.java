/*
 * Screens incoming calls on API 24 and later: it extracts the caller number, records it in
 * TruceTelephony, and, when call blocking is on, rejects or allows the call. onScreenCall stores
 * the call details in a static field that endCall then reads to send the response, so for any one
 * call they must run in that order.
 */
package and.dev.cell;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CellCallScreeningService extends CallScreeningService {
    private static Call.Details mDetails;

    @Override
    public void onScreenCall(Call.Details callDetails) {
        try {
            GeneralInfo.log("onScreenCall");

            mDetails = callDetails;
            Uri number = mDetails.getHandle();
            // An absent handle leaves the number as an empty string, which is still recorded and
            // checked.
            String phoneNumber = "";

            if (number != null) {
                // For example "tel:555%20123" becomes "555123": the scheme is removed, and each
                // percent sign is dropped together with the two characters after it rather than
                // decoded.
                String raw = number.toString();

                if (Policy.debugBlock >= 3)
                    GeneralInfo.log("raw phone number from onScreenCall: " + raw);

                // strip the scheme and any percent-encoded characters
                phoneNumber = raw.replace("tel:", "").replaceAll("%[0-9a-fA-f][0-9a-fA-f]", "");
            }

            if (Policy.debugBlock >= 2)
                GeneralInfo.log("phoneNumber: " + phoneNumber);

            // Starts CellService if it is not running, so it exists before the policy checks
            // below.
            if (CellService.service == null)
                CellService.start(getApplicationContext());

            TruceTelephony.lastIncomingNumber = phoneNumber;

            // When blocking is not 1, no response is sent from here.
            if (Policy.getBlockPhoneCalls() == 1) {
                boolean allowedIncoming = TruceTelephony.isAllowedIncoming(getApplicationContext(), phoneNumber);

                // A call is blocked only in the managed state when shouldEndCall agrees; otherwise
                // it is explicitly allowed.
                if (Globals.inManagedState && TruceTelephony.shouldEndCall(getApplicationContext(), allowedIncoming)) {
                    endCall(true);

                    TruceTelephony.blockedCall(getApplicationContext(), phoneNumber);
                } else {
                    endCall(false);
                }
            }
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }

    /**
     * With block true the call is rejected and disallowed; with false it goes through; either way
     * it still appears in the call log and in notifications.
     */
    private void endCall (boolean block) {
        try {
            CallResponse response = new CallResponse.Builder()
                    .setRejectCall(block)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
                    .setDisallowCall(block).build();
            respondToCall(mDetails, response);
        } catch (Exception ex) {
            ExceptionTracker.log(ex);
        }
    }
}
