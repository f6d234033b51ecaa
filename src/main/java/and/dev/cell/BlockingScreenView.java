/*
 * Concrete blocking screen that fills in the three hooks of BlockingScreenViewBase. setLogos swaps
 * the top area's content and the background by the blocking flag. updateMenu passes the flag on to
 * the embedded BlockingScreenMenu. setupButtons attaches click listeners that open floating views
 * or the dialer. On a refresh the base calls updateMenu before setupButtons, so the listeners land
 * on the buttons the menu has just re-inflated.
 */
package and.dev.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BlockingScreenView extends BlockingScreenViewBase {

    public BlockingScreenView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void setLogos(){
        try {
            View logos;
            int bg;

            // Container for the logo area; its old content is replaced as a whole, not edited in
            // place.
            final ViewGroup top=(ViewGroup)findViewById(R.id.blocking_screen_top);

            // In blocking mode the logos layout is inflated with top as its parent only for layout
            // params, because attachToRoot is false; it is added later on the main thread. A zone
            // name replaces the text in textView12 and hides textView15.
            if (blocking) {
                logos = LayoutInflater.from(mContext).inflate(R.layout.blocking_screen_logos, top, false);
                if (mZoneName != null) {
                    ((TextView) logos.findViewById(R.id.textView12)).setText(mZoneName);
                    ((TextView) logos.findViewById(R.id.textView15)).setVisibility(GONE);
                }
                if (Policy.logoImageName!= null) {
                    useCustomLogo(logos);
                }
                // The background resource is only chosen here and is applied in the same posted
                // step as the new logo view.
                bg = R.drawable.boot_background;
            } else {
                // In non-blocking mode the logo area holds a single ImageView with the white logo
                // resource and a different background.
                logos = new ImageView(getContext());
                ((ImageView) logos).setImageResource(R.drawable.cellcontrol_logo_white);
                if (Policy.logoImageName!= null) {
                    useCustomLogo(logos);
                }
                bg = R.drawable.background2;
            }
            // logos and bg are each assigned in two branches, so they are not effectively final;
            // these final copies let the anonymous Runnable capture them.
            final View logosFinal = logos;
            final int bgFinal = bg;

            // Clearing, adding and setting the background run as one step posted to the main
            // looper, so the top area holds exactly one logo view afterwards and setLogos can be
            // called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        top.removeAllViews();
                        top.addView(logosFinal);
                        BlockingScreenView.this.setBackgroundResource(bgFinal);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    @Override
    void updateMenu(boolean blocking){
        try {
            ((BlockingScreenMenu) findViewById(R.id.blocking_screen_menu_buttons)).update(blocking);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
    

    @Override
    void setupButtons() {
        try {
            // Each listener catches its own exceptions because it runs later, during click
            // dispatch, outside this try block. The override, emergency and contacts buttons pass
            // true to addFloatingView, so any open floating window is closed before the new one is
            // shown.
            findViewById(R.id.overrideButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        GeneralInfo.log("clicked override button");
                        addFloatingView(new OverrideScreen(BlockingScreenView.this.getContext(), BlockingScreenView.this), true);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            findViewById(R.id.emergencyButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        addFloatingView(new EmergencyDialer(BlockingScreenView.this.getContext(), BlockingScreenView.this), true);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            findViewById(R.id.contactsButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        addFloatingView(new WhitelistContactsPicker(BlockingScreenView.this.getContext(), BlockingScreenView.this), true);
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
            // The phone button opens no floating view; it goes straight to launchDialer in the
            // base class.
            findViewById(R.id.phoneButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        launchDialer();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
