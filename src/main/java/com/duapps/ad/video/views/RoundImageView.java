/*
 * Draws the image clipped to a rounded rectangle that fills the view. The clip path is rebuilt on
 * every draw, so it follows size changes. The path and the rectangle are fields reused from draw
 * to draw, so onDraw allocates nothing.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners.
 */
public class RoundImageView extends ImageView {

    private final Path clip = new Path();

    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius is a fifth of the shorter side, so a 200x100 view gets 20 px corners.
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        clip.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The save/restore pair limits the clip to this draw, so the canvas goes back unclipped to
        // whoever draws after this view.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
