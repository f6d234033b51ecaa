/*
 * Exit animation that holds full opacity for the first half then fades, shrinks the view to a
 * tenth, nudges it 42 pixels right, then slides it left.
 */
package app.ui.animation.shrink;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ui.view.effect.animation.ViewAnimatorBase;

/**
 * Moves the container left past the border of the parent view
 */
public class ShrinkSlideLeft extends ViewAnimatorBase {

    @Override
    protected void animateOut(View view) {
        // Negating the right edge places the view's right edge at x 0, e.g. right 300 gives -300.
        int f = -view.getRight();
        getAnimatorSet().playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 1f, 1f, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "translationX", 0, 42f, f)
        );
    }
    
}
