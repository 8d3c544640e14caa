/*
 * Clips the image to a rounded rectangle the size of the view; setRadius stores the corner radius
 * in pixels and invalidates, so the next onDraw rebuilds the reused path.
 */
package com.jalnoren.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose corners are rounded by setRadius (pixels).
 */
public class BBRoundImageView extends ImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public BBRoundImageView(Context context) {
        super(context);
    }

    public BBRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of zero or less skips clipping entirely, leaving square corners.
        if (radius > 0) {
            path.reset();
            rect.set(0, 0, getWidth(), getHeight());
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        // Drawn after clipPath so the image pixels stay inside the rounded outline.
        super.onDraw(canvas);
    }
}
