/*
 * Base fragment that gives its view focus and logs back-key presses through a key listener without
 * consuming them; setFocus and onKeyDown only write log lines.
 */
package and.dev.cell;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class CellFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The simple name is taken once here, so the listener logs the concrete subclass.
        final String className = this.getClass().getSimpleName();

        // The view needs focus for the key listener to receive key events.
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first ACTION_DOWN of the back key is logged; the matching ACTION_UP and
                // any repeats pass without logging.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    GeneralInfo.log("back pressed in fragment" + className);
                }

                // Returning false leaves the event unhandled, so normal back navigation still
                // happens.
                return false;
            }
        });

    }

    /**
     * Synchronized on the fragment instance, as is onKeyDown, so the two never log at the same
     * time for the same fragment.
     */
    public synchronized void setFocus() {
        GeneralInfo.log("setting focus");
    }

    @TargetApi(19)
    public synchronized void onKeyDown(int keyCode) {
        setFocus();
        GeneralInfo.log("captured touch event in fragment");
    }
}
