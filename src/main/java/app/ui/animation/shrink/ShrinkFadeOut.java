/*
 * Builds the exit animation in the animator set: alpha falls through 0.5 to zero while both scales
 * shrink through 0.6 to 0.4, all played together.
 */
package app.ui.animation.shrink;

import android.animation.ObjectAnimator;
import android.view.View;

import app.ui.view.effect.animation.ViewAnimatorBase;

/**
 * Fades the container out while shrinking it.
 */
public class ShrinkFadeOut extends ViewAnimatorBase {

    @Override
    protected void animateOut(View view) {
        getAnimatorSet().playTogether(
            ObjectAnimator.ofFloat(view, "alpha", 1f, .5f, 0f),
            ObjectAnimator.ofFloat(view, "scaleX", 1f, .6f, .4f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, .6f, .4f)
        );
    }
    
}
