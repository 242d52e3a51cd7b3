package com.telvario.india.gpstracker.animation;

import android.view.animation.Animation;

/**
 * Animation listener that leaves only onAnimationEnd to write.
 */
public abstract class RequestLocationAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
