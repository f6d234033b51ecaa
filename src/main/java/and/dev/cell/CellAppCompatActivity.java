/*
 * Does the same resume and back-key logging as CellActivity for AppCompatActivity subclasses,
 * again passing every key on to the superclass.
 */
package and.dev.cell;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Suppresses the lint warning for an activity class with no manifest entry.
 */
@SuppressLint("Registered")
public class CellAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        GeneralInfo.log("resumed " + this.getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // {only used to mark if back pressed}
            GeneralInfo.log("back pressed in " + getLocalClassName());
        }

        return super.onKeyDown(keyCode, event);
    }

}
