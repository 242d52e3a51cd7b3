/*
 * Base for animator listeners that need only onAnimationEnd: the start, cancel and repeat
 * callbacks are empty, and subclasses must still supply the end callback.
 */
package com.telvario.india.gpstracker.animation;

import android.animation.Animator;

/**
 * Animator listener that leaves only onAnimationEnd to write.
 */
public abstract class CrossFadeListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
