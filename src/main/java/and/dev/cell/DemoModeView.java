/*
 * Overlay of demo-mode controls attached to a BlockingScreenService: a button that toggles
 * blocking, an end-session button and two ways to dismiss. Toggling sends BLOCK, with
 * EXTRA_SIMULATION set, or UNBLOCK to CellService depending on Globals.inManagedState, and every
 * action first removes the floating views of the service's blocking screen. Ending the session
 * also clears the active session, rechecks overrides, unblocks, destroys the service and leaves
 * demo mode.
 */
package and.dev.cell;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class DemoModeView extends FrameLayout {

    Handler handler;
    BlockingScreenService bss;


    public DemoModeView(Context context, BlockingScreenService bss) {
        super(context);

        try {

            this.bss = bss;
            inflate(context, R.layout.layout_demo_mode_controls, this);

            // The label reflects the state at construction; the click handler reads
            // Globals.inManagedState again when tapped.
            int actionTextId;
            // The managed state is treated as active, so the button offers switching to inactive,
            // and the reverse otherwise.
            if (Globals.inManagedState) {
                actionTextId = R.string.demo_mode_controls_set_policy_inactive;
            } else {
                actionTextId = R.string.demo_mode_controls_set_policy_active;
            }

            Button actionButton = findViewById(R.id.demo_mode_button_set_active_inactive);
            actionButton.setText(actionTextId);
            actionButton.setOnClickListener(new onClickSetActiveInactiveListener());

            findViewById(R.id.demo_mode_button_end_session).setOnClickListener(new OnClickEndSessionListener());
            findViewById(R.id.demo_mode_button_cancel).setOnClickListener(new OnClickCancelListener());
            // Tapping outside the controls does the same as Cancel.
            findViewById(R.id.outsideOverrideWindow).setOnClickListener(new OnClickCancelListener());

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    private void setPolicyActive() {

        try {
            Intent blockIntent = new Intent(getContext(), CellService.class);
            blockIntent.setAction("and.dev.cell.BLOCK");
            // BLOCK carries EXTRA_SIMULATION set to true, while the UNBLOCK sent by
            // setPolicyInactive carries no extras.
            blockIntent.putExtra("and.dev.cell.EXTRA_SIMULATION", true);
            CellService.start(getContext(), blockIntent);
            removeView();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private void setPolicyInactive() {
        try {
            Intent unblockIntent = new Intent(getContext(), CellService.class);
            unblockIntent.setAction("and.dev.cell.UNBLOCK");
            CellService.start(getContext(), unblockIntent);
            removeView();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Does nothing when the service has no blocking screen view.
     */
    private void removeView() {

        try {
            if (bss.blockingScreenView != null) {
                bss.blockingScreenView.removeAllFloatingViews();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    class onClickSetActiveInactiveListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                removeView();

                if (Globals.inManagedState) {
                    setPolicyInactive();
                } else {
                    setPolicyActive();
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }


    class OnClickEndSessionListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                removeView();
                // Clears the session and rechecks overrides before sending UNBLOCK, then destroys
                // the service, and only after that clears inDemoMode.
                Globals.setInActiveSession(false);
                Globals.checkOverride();
                Intent unblockIntent = new Intent(getContext(), CellService.class);
                unblockIntent.setAction("and.dev.cell.UNBLOCK");
                CellService.start(getContext(), unblockIntent);

                bss.destroy();
                Globals.inDemoMode = false;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }


    class OnClickCancelListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                removeView();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

}
