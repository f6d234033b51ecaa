/*
 * A Button that logs each key press with its label; on the back key it also starts
 * BlockingScreenService with a back-button action. The other overrides only delegate to Button.
 */
package and.dev.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.Button;

public class SelectorButton extends Button {

    public SelectorButton(Context context)
    {
        super(context);
    }

    public SelectorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return super.getAccessibilityClassName();
    }

    @Override
    public  PointerIcon onResolvePointerIcon(MotionEvent event,  int pointerIndex) {
        return super.onResolvePointerIcon(event,pointerIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GeneralInfo.log("keydown in " + this.getText());
        if(keyCode == KeyEvent.KEYCODE_BACK )
        {
            BlockingScreenService.start(getContext(), "and.dev.cell.ACTION_BACK_BUTTON_PRESSED");
        }

        // The super result is still returned, so normal back-key handling runs after the service
        // start.
        return super.onKeyDown(keyCode, event);
    }
}
