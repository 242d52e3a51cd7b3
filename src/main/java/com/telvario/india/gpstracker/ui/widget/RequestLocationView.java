/*
 * A RelativeLayout that holds a location icon, an expand indicator and a description, and widens
 * or narrows when the indicator is tapped. Its width at the first layout is kept as the collapsed
 * size, and the expanded size is the screen width less 75dp. The indicator's activated state marks
 * which size is current. handlerExpand reads that state to choose the target width and hides the
 * indicator and description. When the animation ends, refreshViewState flips the state, moves the
 * indicator and shows it again.
 */
package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.animation.RequestLocationAnimationListener;
import com.telvario.india.gpstracker.animation.RequestLocationViewAnimation;

public class RequestLocationView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "RequestLocation";
    /**
     * Width from the first layout pass; it stays 0 until then, so a collapse started before layout
     * targets a width of 0.
     */
    private int mOriginWidth;
    /**
     * Cached expanded width, where 0 means it has not been computed yet.
     */
    private int mMaxWidth;
    private ImageView mRequestLocationView;
    private ImageView mExpandableIndicator;
    private TextView mDescriptionView;

    public RequestLocationView(Context context) {
        this(context, null, 0);
    }

    public RequestLocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RequestLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // One-shot listener that removes itself on the first layout, so later relayouts, including
        // those during the animation, cannot overwrite the collapsed width.
        // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases only have
        // removeGlobalOnLayoutListener.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mOriginWidth = getWidth();
            }
        });
    }

    /**
     * Returns the display width in pixels minus 75dp, computed once and then cached. Example: a
     * 1080px screen at density 3.0 gives 75dp = 225px, so the result is 855px.
     */
    private int getMaxScreenSize() {
        if (mMaxWidth == 0) {
            Point point = new Point();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            display.getSize(point);

            int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            mMaxWidth = point.x - space;
        }

        return mMaxWidth;
    }

    /**
     * This and the setters below use the child views found in onFinishInflate. They therefore work
     * only after the view has been inflated from a layout containing those ids.
     */
    public void setRequestLocationViewIcon(int resId) {
        mRequestLocationView.setImageResource(resId);
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }

    public void setRequestLocationType(String type) {
        // The type is stored as the icon's tag, so a click listener can read it back from the
        // clicked view with getTag().
        mRequestLocationView.setTag(type);
    }

    public void setRequestLocationViewClickListener(OnClickListener listener) {
        // This replaces the view's own listener on the icon, so once it is called the click
        // animation in onClick no longer plays.
        mRequestLocationView.setOnClickListener(listener);
    }

    private void setupView() {
        mRequestLocationView = (ImageView) findViewById(R.id.iv_request_location);
        mExpandableIndicator = (ImageView) findViewById(R.id.iv_request_location_indicator);
        mDescriptionView = (TextView) findViewById(R.id.request_location_description);

        // set listener
        mRequestLocationView.setOnClickListener(this);
        mExpandableIndicator.setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up here because they do not exist until inflation has finished.
        setupView();
    }

    /**
     * click listener
     */
    @Override
    public void onClick(View v) {
        // Only the icon and the indicator are registered with this listener. The icon plays a
        // click animation and the indicator toggles the width.
        switch (v.getId()) {
            case R.id.iv_request_location: {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.image_view_click);
                v.startAnimation(animation);
            }
            break;
            case R.id.iv_request_location_indicator: {
                handlerExpand();
            }
            break;
        }
    }

    private void handlerExpand() {
        // Both are hidden while the width animates; refreshViewState makes them visible again when
        // the animation ends.
        mExpandableIndicator.setVisibility(GONE);
        mDescriptionView.setVisibility(GONE);

        RequestLocationViewAnimation animation;
        // The animation is created once and kept on the view through setAnimation, so repeated
        // taps reuse it and its single end listener instead of adding new ones.
        if (getAnimation() == null) {
            animation = new RequestLocationViewAnimation(this);
            animation.setAnimationListener(new RequestLocationAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    refreshViewState();
                }
            });

            setAnimation(animation);
        } else {
            animation = (RequestLocationViewAnimation) getAnimation();
        }

        // Activated means the view is currently expanded, so the target becomes the collapsed
        // width; otherwise it becomes the expanded width.
        if (mExpandableIndicator.isActivated()) {
            animation.setWidth(mOriginWidth);
        } else {
            animation.setWidth(getMaxScreenSize());
        }

        animation.start();
    }

    private void refreshViewState() {
        // The constructor taking plain ViewGroup.LayoutParams keeps only the width and height, so
        // the previous position rule is dropped and only the rule added below applies.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mExpandableIndicator.getLayoutParams());
        // On collapse the indicator goes back beside the icon and the description stays hidden. On
        // expand the indicator moves to the right edge and the description appears.
        if (mExpandableIndicator.isActivated()) {
            mExpandableIndicator.setActivated(false);
            layoutParams.addRule(RIGHT_OF, R.id.iv_request_location);
        } else {
            mExpandableIndicator.setActivated(true);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
            mDescriptionView.setVisibility(VISIBLE);
        }

        mExpandableIndicator.setLayoutParams(layoutParams);
        mExpandableIndicator.setVisibility(VISIBLE);
    }
}
