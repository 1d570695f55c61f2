/*
 * Draws a half-transparent white band that slides across the children from left to right.
 * startShimmerAnimation runs an endlessly repeating animator from 0 to 1 whose value goes into
 * progress and forces a redraw, and dispatchDraw then places the band from that value on top of
 * the children. duration and repeatMode are read only when the animation starts, so they must be
 * set before it. Detaching from the window cancels the animator.
 */
package com.duapps.ad.banner.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that runs a moving white highlight over its children.
 */
public class ShimmerLJYFrameLayout extends FrameLayout {

    private final Paint highlightPaint = new Paint();

    private int duration = 1500;

    private int repeatMode = ValueAnimator.RESTART;

    private ValueAnimator animator;

    /**
     * Stays below zero until the first animator update, so no band is drawn before the animation
     * runs.
     */
    private float progress = -1f;

    public ShimmerLJYFrameLayout(Context context) {
        super(context);
    }

    public ShimmerLJYFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Length in ms of one pass of the highlight.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * ValueAnimator.RESTART or ValueAnimator.REVERSE.
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void startShimmerAnimation() {
        // Cancelling the previous animator keeps two animators from writing progress at the same
        // time.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatMode(repeatMode);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (progress < 0 || getWidth() == 0) {
            return;
        }
        float band = getWidth() / 3f;
        // At progress 0 the band lies just off the left edge and at 1 just off the right edge: for
        // a width of 300 the band is 100 wide, so left moves from -100 to 300.
        float left = -band + progress * (getWidth() + band);
        highlightPaint.setShader(new LinearGradient(left, 0, left + band, 0,
                new int[] {0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, 0, left + band, getHeight(), highlightPaint);
    }
}
