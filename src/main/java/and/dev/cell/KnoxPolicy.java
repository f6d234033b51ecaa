/*
 * Holds the Knox settings from a policy JSON object. The constructor copies known keys into fields
 * that start with defaults, and it logs and skips unknown keys. The static helpers decide whether
 * to use Knox focus detection or kiosk mode. They combine Policy.useKnox, Policy.knoxPolicy's
 * flags, the "knoxActivated" pref written by KnoxLicenseReceiver, and device-admin status.
 * Activation title and message are static, so the last policy that sets them decides the text
 * KnoxActivity shows.
 */
package and.dev.cell;

import android.content.Context;

import androidx.annotation.Nullable;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Iterator;

import org.json.JSONObject;

public class KnoxPolicy
{
    /**
     * Shared by all instances. An empty value means the getters fall back to string resources.
     */
    private static String activationMessage = "";
    private static String activationTitle = "";
    private boolean focusMonitoring = false;
    boolean uninstallEnabled = false;
    boolean allowPowerSavingMode = true;
    boolean allowSafeMode = true;
    int notificationMode = 2;
    private boolean useKioskMode = false;
    boolean allowMultiWindowMode = false;
    boolean becomeDefaultLauncher = true;
    boolean disableVoiceAssistants = false;
    boolean setNotificationMode = false;
    boolean hideStatusBar = true;
    boolean allowTaskManager = false;
    boolean allowEdgeScreen = false;
    boolean allowRecentsKey = false;
    /**
     * The nested "update" object, kept as raw JSON.
     */
    JSONObject update = null;

    /**
     * A null object leaves every field at its default.
     */
    KnoxPolicy(@Nullable JSONObject object)
    {
        if (object != null)
        {
            try
            {
                parse(object);
            }
            catch (Exception e)
            {
                ExceptionTracker.log(e);
            }
        }
    }

    private void parse( JSONObject object)
    {
        try
        {
            //for each item, get key and value and put in instance variable
            Iterator<String> iterator = object.keys();
            // Each key has its own try block. A wrongly typed value, such as
            // "hideStatusBar":"yes", is logged and leaves that field at its default, and the
            // remaining keys still parse.
            while (iterator.hasNext()) {

                String key = iterator.next();
                try {
                    if (object.has(key)) {
                        switch (key) {
                            case "allowSafeMode": allowSafeMode = object.getBoolean(key); break;
                            case "uninstallEnabled": uninstallEnabled = object.getBoolean(key); break;
                            case "allowPowerSavingMode": allowPowerSavingMode = object.getBoolean(key); break;

                            // Two JSON keys differ from their fields: "useSetNotificationMode"
                            // sets setNotificationMode, and "kioskMode" sets useKioskMode.
                            case "useSetNotificationMode": setNotificationMode = object.getBoolean(key); break;
                            case "kioskMode": useKioskMode = object.getBoolean(key); break;
                            case "allowMultiWindowMode": allowMultiWindowMode = object.getBoolean(key); break;
                            case "allowRecentsKey": allowRecentsKey = object.getBoolean(key); break;
                            case "disableVoiceAssistants": disableVoiceAssistants = object.getBoolean(key); break;
                            case "hideStatusBar": hideStatusBar = object.getBoolean(key); break;
                            case "allowTaskManager": allowTaskManager = object.getBoolean(key); break;
                            case "allowEdgeScreen": allowEdgeScreen = object.getBoolean(key); break;
                            case "activationTitle": activationTitle = object.getString(key); break;
                            case "activationMessage": activationMessage = object.getString(key); break;
                            case "focusMonitoring": focusMonitoring = object.getBoolean(key); break;
                            case "update": update = object.getJSONObject(key); break;
                            default:   //dont kill the whole parse on one mistake, just log it and move on
                                GeneralInfo.log("unknown json pair: " + key + ":" + object.get(key));
                        }
                    }
                }
                catch (Exception e)
                {
                    ExceptionTracker.log(e);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }
    }

    /**
     * True only when every condition holds; any exception yields false. The && chain stops at the
     * first false, so the admin check runs last.
     */
    static boolean shouldUseKnoxForegroundDetection(Context context)
    {
        try
        {
            return Policy.useKnox &&  Policy.knoxPolicy != null && Policy.knoxPolicy.focusMonitoring &&
                    Prefs.getBoolean("knoxActivated", false) &&
                    CellcontrolAdmin.isAdminActive(context);
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return false;
    }

    static boolean shouldUseKnoxKioskMode()
    {
        try
        {
            // Uses CellService.service as the context for the admin check. The Knox API level is
            // queried only after all earlier checks pass, and it must be above 15.
            return Policy.useKnox && Policy.knoxPolicy != null && Policy.knoxPolicy.useKioskMode
                    && Prefs.getBoolean("knoxActivated", false)
                    && CellcontrolAdmin.isAdminActive(CellService.service)
                    && EnterpriseDeviceManager.getAPILevel() > 15;
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return false;
    }

    /**
     * An empty title, whether default or sent as "", falls back to the resource string. An
     * exception returns "".
     */
    static String getActivationTitle(Context context)
    {
        try
        {
            if (activationTitle.equals(""))
                return context.getString(R.string.instructions_knox_title);
            else
                return activationTitle;
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return "";
    }

    static String getActivationMessage(Context context)
    {
        try
        {
            if (activationMessage.equals(""))
                return context.getString(R.string.instructions_knox_message);
            else
                return activationMessage;
        }
        catch (Exception e)
        {
            ExceptionTracker.log(e);
        }

        return "";
    }
}
