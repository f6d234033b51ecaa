package and.dev.cell;

import android.view.KeyEvent;
import android.view.View;

/**
 * The blocking screen activity. Back goes to BlockingScreenService, which closes the top floating
 * panel or hides a non-blocking screen. D-pad and enter keys go to an open EmergencyDialer, which
 * moves its highlight and clicks with them on feature phones.
 */
public class BlockingScreenActivity extends BlockingScreenActivityBase {

    @Override
    public void onBackPressed() {
        BlockingScreenService.start(this, BlockingScreenService.ACTION_BACK_PRESSED);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_ENTER:
                    if (mService != null && mService.blockingScreenView != null &&
                            !mService.blockingScreenView.floatingWindows.isEmpty()) {
                        View top = mService.blockingScreenView.floatingWindows.peek();
                        if (top instanceof EmergencyDialer) {
                            ((EmergencyDialer) top).getFocus();
                            ((EmergencyDialer) top).onKeyUp(keyCode);
                            return true;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
        return super.onKeyUp(keyCode, event);
    }
}
