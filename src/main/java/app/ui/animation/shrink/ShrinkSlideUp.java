/*
 * Exit animation that holds full opacity for the first half then fades, shrinks the view to a
 * tenth, dips it 60 pixels down, then slides it up.
 */
package app.ui.animation.shrink;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ui.view.effect.animation.ViewAnimatorBase;

/**
 * Moves the container up past the border of the parent view
 */
public class ShrinkSlideUp extends ViewAnimatorBase {

    @Override
    protected void animateOut(View view) {
        // Negating the bottom edge places the view's bottom at y 0, e.g. bottom 500 gives -500.
        int f = -view.getBottom() ;
        getAnimatorSet().playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 1f, 1f, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "translationY", 0, 60f, f)
        );
    }
    
}
