/*
 * Inflates the blocking-screen menu into this layout and picks which one of three phone buttons it
 * shows, based on the policy's dialer-block value, the accessibility and usage-stats permission
 * state, and whether any outgoing numbers are whitelisted. update stores a new blocking flag,
 * clears every child and inflates again, so each refresh starts from a fresh copy of the layout.
 */
package and.dev.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class BlockingScreenMenu extends LinearLayout {

    TextView phoneButton;
    /**
     * Starts true, so the first inflate from the constructor uses the blocking layout rules until
     * update passes another value.
     */
    boolean blocking=true;
    public BlockingScreenMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            setupButtons();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void setupButtons(){
        try {
            inflate(getContext(), R.layout.blockingscreen_menu, this);
            // The restricted path is taken when the policy value is 1, or when the accessibility
            // service is off and usage-stats permission is missing. With no whitelisted numbers it
            // uses the emergency button, labelled with the emergency number. Otherwise it uses the
            // contacts button.
            if (Policy.getBlockPhoneDialer() == 1 ||
                    (!CellAccessibilityService.isEnabled && !SpecialPermissions.checkUsageStatisticsPermission(getContext()))) {
                if (Policy.getOutgoingWhiteListedNumbers().isEmpty()) {
                    phoneButton=findViewById(R.id.emergencyButton);
                    String text = getContext().getResources().getString(R.string.blocking_screen_call) + " " + Policy.getEmergencyNumber();
                    phoneButton.setText(text);
                } else {
                    phoneButton=findViewById(R.id.contactsButton);
                }
            } else {
                phoneButton=findViewById(R.id.phoneButton);
            }

            // The chosen button is made visible only when Utils.isPhone is true. Otherwise it
            // keeps whatever visibility the layout gives it.
            if (Utils.isPhone(getContext())) {
                phoneButton.setVisibility(VISIBLE);
            }

            // The override button is hidden only outside blocking mode and only after
            // Globals.overrode is set.
            if (!blocking && Globals.overrode) ((TextView) findViewById(R.id.overrideButton)).setVisibility(GONE);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void update(boolean blocking) {
        try {
            this.blocking=blocking;
            // Without clearing first, inflate would append a second copy of the layout, and
            // findViewById would keep returning views from the first copy.
            removeAllViews();
            GeneralInfo.log("setting up buttons");
            setupButtons();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
