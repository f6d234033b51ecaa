/*
 * Exit animation that holds full opacity for the first half then fades, shrinks the view to a
 * tenth, nudges it 42 pixels left, then slides it right.
 */
package app.ui.animation.shrink;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import app.ui.view.effect.animation.ViewAnimatorBase;

/**
 * Moves the container right past the border of the parent view
 */
public class ShrinkSlideRight extends ViewAnimatorBase {

    @Override
    protected void animateOut(View view) {
        // The parent must be a ViewGroup, otherwise this cast throws.
        ViewGroup vg = (ViewGroup) view.getParent();
        // Uses the parent's width minus the parent's own left offset, not the view's position,
        // e.g. width 1080 and left 0 give 1080.
        int f = (vg.getWidth() - vg.getLeft());
        
        getAnimatorSet().playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 1f, 1f, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, .475f, .1f),
            ObjectAnimator.ofFloat(view, "translationX", 0, -42f, f)
        );
    }
    
}
