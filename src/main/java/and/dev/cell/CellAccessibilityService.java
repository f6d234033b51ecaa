/*
 * Holds static state flags and a static service context that other code reads and sets, and offers
 * static entry points for starting, call handling, overlays and screen control, all with empty
 * bodies.
 */
package and.dev.cell;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

// All operations are no-ops in this build.
public class CellAccessibilityService  {
    static final String ACTION_PUSH_HOME_BUTTON = "and.dev.cell.ACTION_PUSH_HOME_BUTTON";
    /**
     * Never assigned in this class, so it stays null unless other code sets it; check for null
     * before use.
     */
    public static Context service = null;
    
    public static boolean isEnabled = false;
    
    public static boolean workplanHOS = false;
    
    public static int drawOverlayLevel = 0;
    
    public static boolean scrolledUpHuaweiiProtectedApps = false;

    /**
     * One flag per index, all starting false; callers index it directly, so an index past its
     * length throws ArrayIndexOutOfBoundsException.
     */
    public static boolean[] automationFlag = {false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    
    public static void start(Context context, String phone) {
    }
    
    public static void start(Context context) {
    }

    /**
     * Builds a new empty list on each call, so callers always see no foreground apps and may add
     * to the result without affecting later calls.
     */
    public static List<String> getForegroundApps() {
        List<String> foregroundApps = new ArrayList<>();
        
        return foregroundApps;
    }

    public static void doWorkplanHOS() {
    }
    
    public static void phoneCallEnded() {
    }
    
    public static void endPhoneCall() {
    }

    public static void endPhoneCallO() {
    }
    
    public static void handleAppsOnLockScreen(Context context, List<String> apps) {
    }
    
    public static void addView(View view) {
    }

    public static void addView(View view, WindowManager.LayoutParams layoutParams) {
    }
    
    public static void clearScreen() {
    }
    
    public static void activationComplete() {
    }

    public static void reboot() {
    }
    
    public static void deactivateNoUninstall() {
    }
    
    public static void drawOverlay(boolean show) {
    }
}
