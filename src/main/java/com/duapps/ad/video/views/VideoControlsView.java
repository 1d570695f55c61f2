/*
 * Shows the seconds left as centered white text and draws a white ring arc over it whose sweep
 * follows the played percent. updateProgress stores both values and invalidates, so onDraw draws
 * the text first and then the arc on top.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The countdown in the video's corner: the seconds left inside a ring of the part played.
 */
public class VideoControlsView extends TextView {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF ringBounds = new RectF();

    private int percent;

    public VideoControlsView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, turned into pixels by the screen density.
        ringPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xFFFFFFFF);
    }

    public void updateProgress(int percent, int secondsLeft) {
        this.percent = percent;
        setText(String.valueOf(secondsLeft));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is inset by half the stroke because a stroke is centered on the oval's edge;
        // without the inset the outer half would be cut off at the view's bounds.
        float inset = ringPaint.getStrokeWidth() / 2;
        ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise. For example, percent 25
        // sweeps 360 * 25 / 100 = 90 degrees, a quarter ring.
        canvas.drawArc(ringBounds, -90, 360f * percent / 100, false, ringPaint);
    }
}
