/*
 * Draws a progress bar as three stacked views: a faint gradient track, the same gradient in a
 * ClipDrawable that shows only the filled share, and a divider drawable on top. The orientation
 * attribute picks left-to-right or bottom-to-top. setLevel changes the clip at once, while animate
 * grows it over three seconds through BarAnimation.
 */
package and.dev.cell;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Bar extends FrameLayout {

    static final int HORIZONTAL = 0;
    static final int VERTICAL = 1;
    ClipDrawable cd;

    public Bar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        try {

            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Bar);
            // Reads index 0 of the Bar styleable. A missing value gives -1, and anything other
            // than 1 is drawn horizontally.
            final int orientation = a.getInt(0, -1);
            a.recycle();

            Orientation o = Orientation.LEFT_RIGHT;

            if (orientation == VERTICAL) {
                o = Orientation.BOTTOM_TOP;
            }

            GradientDrawable gd = new GradientDrawable(o,
                    new int[]{0xFFFC5000, 0xFFF4A900, 0xFF3F6DB6, 0xFF2B808D});
            // Alpha 50 out of 255 makes the full-length track much fainter than the fill.
            gd.setAlpha(50);

            View bg = new View(context);
            bg.setBackgroundDrawable(gd);

            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);

            // The order in which views are added sets the draw order: track first, then fill, then
            // dividers.
            addView(bg, new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));

            View fg = new View(context);
            GradientDrawable dd = new GradientDrawable(o,
                    new int[]{0xFFFC5000, 0xFFF4A900, 0xFF3F6DB6, 0xFF2B808D});

            if (orientation == VERTICAL) {
                // The fill grows up from the bottom edge when vertical, or right from the left
                // edge when horizontal.
                cd = new ClipDrawable(dd, Gravity.BOTTOM,
                        ClipDrawable.VERTICAL);
            } else {
                cd = new ClipDrawable(dd, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
            }
            // The bar starts empty until a level is set.
            cd.setLevel(0);

            fg.setBackgroundDrawable(cd);
            addView(fg, params);

            // add an item divider as a foreground, added last
            View o1 = new View(context);
            Drawable d;
            if (orientation == VERTICAL) {
                d = context.getResources().getDrawable(R.drawable.bar_chart_dividers_vertical);
            } else {
                d = context.getResources().getDrawable(R.drawable.bar_chart_dividers_horizontal);
            }
            o1.setBackgroundDrawable(d);
            addView(o1, params);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }


    }

    /**
     * ClipDrawable levels run from 0 (nothing shown) to 10000 (fully shown).
     */
    public void setLevel(int l) {
        try {
            cd.setLevel(l);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void animate(int l) {
        this.startAnimation(new BarAnimation(this, l));
    }

    private class BarAnimation extends Animation {
        int target = 0;
        int start = 0;
        Bar bar;

        public BarAnimation(Bar mBar, int target) {
            try {
                this.bar = mBar;
                this.target = target;
                this.setDuration(3000); //3s
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            try {
                // start is never changed from 0, so target acts as a percentage. Example: target
                // 40 gives level 2000 halfway through and 4000 at the end. Each animation starts
                // from empty, whatever the current level is.
                int level = (int) ((target * 100 - start) * interpolatedTime);
                bar.setLevel(level);
                // A layout pass is requested on each animation frame.
                bar.requestLayout();
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

}
