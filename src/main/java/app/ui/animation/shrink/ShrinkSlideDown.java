/*
 * Exit animation that holds full opacity for the first half then fades, shrinks the view to a
 * tenth, and first lifts it 60 pixels before dropping it downward.
 */
package app.ui.animation.shrink;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.ui.view.effect.animation.ViewAnimatorBase;

/**
 * Moves the container down past the border of the parent view
 */
public class ShrinkSlideDown extends ViewAnimatorBase {

    @Override
    protected void animateOut(View view) {
        // Distance from the view's top to the parent's bottom, e.g. parent height 800 and top 200
        // give 600, moving the top edge to the parent's bottom.
        int f = (((ViewGroup) view.getParent()).getHeight() - view.getTop()) ;
        getAnimatorSet().playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 1f, 1f, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "translationY", 0, -60f, f)
        );
    }
    
}
