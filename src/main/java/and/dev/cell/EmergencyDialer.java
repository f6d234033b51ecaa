/*
 * Shows a floating confirmation layout on a blocking screen that asks whether to call the policy's
 * emergency number. Yes dials the number. No, or a tap on the background, calls
 * removeAllFloatingViews on the owning BlockingScreenViewBase. Key events forwarded to onKeyUp
 * move a highlight through the buttons list, and Enter clicks the highlighted button, so
 * selectedButton is state shared between key handling and clicking. Dialing uses ACTION_CALL on
 * phones that hold the CALL_PHONE permission and ACTION_DIAL otherwise, then asks
 * BlockingScreenService to hide the blocking screen.
 */
package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * emergency dialer layout when hit from keypad
 */
public class EmergencyDialer extends RelativeLayout {
    /**
     * The owner whose floating views are removed by every outcome: yes, no and a background tap.
     */
    BlockingScreenViewBase mBlockingScreenService;
    final List<Button> buttons = new ArrayList<>();
    Context mContext;
    /**
     * Index into buttons, kept in the range 0..buttons.size()-1. It starts at 0, which is the yes
     * button.
     */
    int selectedButton = 0;

    EmergencyDialer(Context context, BlockingScreenViewBase blockingScreenService) {
        super(context);
        try {
            mContext = context;
            mBlockingScreenService = blockingScreenService;
            inflate(context, R.layout.emergency_dialer_layout, this);
            TextView text = this.findViewById(R.id.emergencyDialerText);
            // The emergency number is filled in only when CellService.service exists; otherwise
            // the layout's own text stays.
            if (CellService.service != null)
                text.setText(context.getResources().getString(R.string.blocking_screen_call) + " " + Policy.getEmergencyNumber() + "?");
            Button yesButton = this.findViewById(R.id.emergencyDialerButtonYes);
            Button noButton = this.findViewById(R.id.emergencyDialerButtonNo);
            // The D-pad moves through these in order.
            buttons.add(yesButton);
            buttons.add(noButton);
            RelativeLayout dialerLayout = this.findViewById(R.id.emergency_dialer_layout_background);
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialEmergencyNumber();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        GeneralInfo.log("cancelled dial emergency number");
                        mBlockingScreenService.removeAllFloatingViews();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // A tap on the background, outside the buttons, dismisses the dialer just as No does,
            // but without the log line.
            dialerLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mBlockingScreenService.removeAllFloatingViews();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });

        } catch(Exception e){
            ExceptionTracker.log(e);
        }
    }

    /**
     * Requests focus so this layout can hold key focus while the caller routes key events to
     * onKeyUp.
     */
    void getFocus(){
        requestFocus();
    }

    void onKeyUp(int keyCode){
        try {
            GeneralInfo.log("key up inside emergencyDialer");
            switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Down/right clears the current highlight, then advances with wrap-around:
                    // with two buttons, 0 becomes 1 and 1 becomes 0. The new button is then
                    // highlighted.
                    buttons.get(selectedButton).setBackgroundColor(mContext.getResources().getColor(R.color.homeScreenLabel));
                    if(buttons.size() > selectedButton + 1)
                        selectedButton +=1;
                    else
                        selectedButton = 0;
                    buttons.get(selectedButton).setBackgroundColor(mContext.getResources().getColor(R.color.phoneScoreText));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    buttons.get(selectedButton).setBackgroundColor(mContext.getResources().getColor(R.color.homeScreenLabel));
                    // Up/left wraps backwards: from 0 it jumps to size-1, which is 1 here.
                    if (selectedButton == 0)
                        selectedButton = buttons.size() - 1;
                    else
                        selectedButton -= 1;
                    buttons.get(selectedButton).setBackgroundColor(mContext.getResources().getColor(R.color.phoneScoreText));
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // performClick runs the same listener as a touch on the highlighted button.
                    GeneralInfo.log("performClick returns: " + buttons.get(selectedButton).performClick());
                    break;
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }

    private void dialEmergencyNumber(){
        try {
            // Non-phone devices take the path that opens the dialer prefilled instead of placing
            // the call directly.
            if (!Utils.isPhone(getContext())){
                dialEmergencyOnetalk();
                return;
            }
            GeneralInfo.log("confirmed dial emergency number");
            mBlockingScreenService.removeAllFloatingViews();
            // Recorded before the call activity is launched.
            Globals.startedEmergencyCall();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + Policy.getEmergencyNumber()));
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without CALL_PHONE, nothing is launched and the blocking screen is not hidden, but
            // the floating views were already removed above.
            if (Permissions.checkPermission(mContext, "android.permission.CALL_PHONE")) {
                mContext.startActivity(callIntent);
                BlockingScreenService.start(mContext, "and.dev.cell.ACTION_HIDE_BLOCKINGSCREEN");
            } else {
                GeneralInfo.log("Unable to dial emergency number, permission denied for CALL_PHONE");
            }
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }


    // starts up the android dialer with emergency number pre-filled
    private void dialEmergencyOnetalk(){
        try {
            GeneralInfo.log("confirmed dial emergency number");
            mBlockingScreenService.removeAllFloatingViews();
            Globals.startedEmergencyCall();
            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no
            // CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Policy.getEmergencyNumber()));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(callIntent);
            BlockingScreenService.start(mContext, "and.dev.cell.ACTION_HIDE_BLOCKINGSCREEN");
        } catch (Exception e){
            ExceptionTracker.log(e);
        }
    }
}
