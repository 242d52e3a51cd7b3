/*
 * Animates a view's layout width in a straight line from a start width to a target width over 300
 * ms. setWidth must be called before each start, because it records the view's current width as
 * the start point.
 */
package com.telvario.india.gpstracker.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's width from its width at setWidth time to the given width.
 */
public class RequestLocationViewAnimation extends Animation {

    private final View mView;
    private int mStartWidth;
    private int mTargetWidth;

    public RequestLocationViewAnimation(View view) {
        this.mView = view;
        setDuration(300);
    }

    /**
     * Reads the width at call time, so a width changed between this call and the start of the
     * animation is not seen.
     */
    public void setWidth(int width) {
        mStartWidth = mView.getWidth();
        mTargetWidth = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        // Linear blend of the two widths; for example, start 100, target 300 and interpolatedTime
        // 0.5 give 100 + 200 * 0.5 = 200 px. requestLayout makes the new width show on the next
        // frame.
        layoutParams.width = (int) (mStartWidth + (mTargetWidth - mStartWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
