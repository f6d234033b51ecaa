/*
 * Abstract Activity base that logs each resume by the concrete subclass's simple name and logs
 * back-key presses, leaving all behavior to Activity.
 */
package and.dev.cell;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

public abstract class CellActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        GeneralInfo.log("resumed " + this.getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 logs only the first key-down of a held back key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // {only used to mark if back pressed}
            GeneralInfo.log("back pressed in " + getLocalClassName());
        }

        // Passing the event on keeps the default back handling, so logging never consumes the key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
}
