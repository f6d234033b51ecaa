/*
 * Receives Knox license status broadcasts under any of three action names and reads the status,
 * error code and result type. When both codes are present, it resends status and code as the local
 * broadcast ACTION_KNOX_LICENSE_STATUS_UPDATED, which KnoxActivity listens for. It always stores
 * whether the license succeeded in the "knoxActivated" pref. On success it also notifies
 * KnoxMDMService and asks CellService to check permissions. codeToString gives readable names for
 * the logs and KnoxActivity's error dialog.
 */
package and.dev.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class KnoxLicenseReceiver extends BroadcastReceiver
{
    /**
     * Action and extra keys for the local relay; KnoxActivity reads the same constants.
     */
    public static final String ACTION_KNOX_LICENSE_STATUS_UPDATED = "and.dev.cell.ACTION_LICENSE_STATUS_UPDATED";
    public static final String EXTRA_KNOX_LICENSE_STATUS = "and.dev.cell.EXTRA_KNOX_LICENSE_STATUS";
    public static final String EXTRA_KNOX_LICENSE_ERROR = "and.dev.cell.EXTRA_KNOX_LICENSE_ERROR";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        try
        {
            String action = intent.getAction();

            if (action == null)
                return;

            GeneralInfo.log("received in KnoxLicenseReceiver: " + intent);

            printBundle(intent.getExtras());

            // Three action names are accepted; any other action is logged and then ignored.
            if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") || action.equals("edm.intent.action.knox_license.status") || action.equals("edm.intent.action.license.status"))
            {
                String status = getStatus(intent);
                // Either value is -1 when its extra is missing, and processResults uses -1 to
                // decide whether to relay.
                int errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);
                int resultType = intent.getIntExtra("edm.intent.extra.knox_license.result_type", -1);

                processResults(action, context, status, errorCode, resultType);
            }
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    private void processResults(String action, Context context, String status, int errorCode, int resultType)
    {
        try
        {
            // The relay needs both values. For example, errorCode 0 with resultType 800 is
            // relayed, but an intent without a result type is not. The prefs below are written in
            // either case.
            if (errorCode != -1 && resultType != -1)
            {
                Intent knoxEnableIntent = new Intent(ACTION_KNOX_LICENSE_STATUS_UPDATED);
                knoxEnableIntent.putExtra(EXTRA_KNOX_LICENSE_STATUS, status);
                knoxEnableIntent.putExtra(EXTRA_KNOX_LICENSE_ERROR, errorCode);
                LocalBroadcastManager.getInstance(context).sendBroadcast(knoxEnableIntent);
            }

            GeneralInfo.log("license status: " + status + " errorCode: " + codeToString(errorCode) + " resultType: " + resultType);

            GeneralInfo.log("storing in prefs " + status.equals("success"));
            // True only for exactly "success". KnoxPolicy's focus-detection and kiosk-mode checks
            // read this pref.
            Prefs.put("knoxActivated", status.equals("success"));
            if (status.equals("success"))
                licenseActivated(context, action);
            else
                Prefs.put("knoxLicenseActivated", 0L);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Tries the four extra names in order and keeps the first non-null one. If none is present,
     * the result is null.
     */
    private String getStatus(Intent intent)
    {
        String status = null;
        try
        {
            // the status extra name differs between Knox versions
            status = intent.getStringExtra("edm.intent.extra.knox_license.status");
            if (status == null)
                status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
            if (status == null)
                status = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
            if (status == null)
                status = intent.getStringExtra("edm.intent.extra.license.status");
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return status;
    }


    /**
     * Called only for a success status. It passes the incoming action on to KnoxMDMService, then
     * starts CellService with ACTION_CHECK_PERMISSIONS.
     */
    void licenseActivated(Context context, String action)
    {
        try
        {
            GeneralInfo.log("license activated");

            // start service to apply knox restrictions
            KnoxMDMService.licenseActivated(context, action);

            CellService.start(context, "and.dev.cell.ACTION_CHECK_PERMISSIONS");
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Logs every extra. If the bundle is null, the loop throws inside the try, so onReceive still
     * goes on to process the intent.
     */
    private void printBundle(Bundle bundle) {
        try
        {
            for (String key : bundle.keySet())
            {
                GeneralInfo.log(key + " : " + bundle.get(key));
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }


    /**
     * Maps license codes to names for display. An unmapped code falls through to its number as
     * text, for example 999 gives "999". Result types 800 and 801 share this same table.
     */
    static String codeToString(int errorCode)
    {
        try
        {
            switch (errorCode)
            {
                case 0:
                    return "ERROR_NONE";
                case 204:
                    return "ERROR_INVALID_PACKAGE_NAME";
                case 401:
                    return "ERROR_INTERNAL_SERVER";
                case 201:
                    return "ERROR_INVALID_LICENSE";
                case 501:
                    return "ERROR_NETWORK_DISCONNECTED";
                case 102:
                    return "ERROR_UNKNOWN";
                case 301:
                    return "ERROR_INTERNAL";
                case 601:
                    return "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
                case 203:
                    return "ERROR_LICENSE_TERMINATED";
                case 205:
                    return "ERROR_NOT_CURRENT_DATE";
                case 502:
                    return "ERROR_NETWORK_GENERAL";
                case 101:
                    return "ERROR_NULL_PARAMS";

                case 800:
                    return "LICENSE_RESULT_TYPE_ACTIVATION";
                case 801:
                    return "LICENSE_RESULT_TYPE_VALIDATION";
            }
        } catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return String.valueOf(errorCode);
    }
}
