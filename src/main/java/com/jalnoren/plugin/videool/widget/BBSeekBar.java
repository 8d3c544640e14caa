/*
 * A custom horizontal seek bar that draws a played segment, the remaining track and a round thumb
 * from progress and maxProgress, and turns touches into progress values. A touch maps its x
 * position to a value and stores it through setProgress, which calls invalidate so that onDraw
 * repaints. Move and up events also report the value through OnSeekChangeListener. One RectF is
 * reused for every shape in a pass.
 */
package com.jalnoren.plugin.videool.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BBSeekBar extends View {

    private Paint trackPaint;
    private Paint thumbPaint;
    private Paint progressPaint;
    private RectF bounds;

    /**
     * Defaults to 100. A value of 0 draws the thumb at x 0, and touches then give 0.
     */
    private long maxProgress = 100L;
    private long progress = 50L;
    private long secondProgress = 50L;
    private OnSeekChangeListener listener;

    public BBSeekBar(Context context) {
        super(context);
        initPaints(context);
    }

    public BBSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public void setOnSeekBarChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public long getSecondProgress() {
        return secondProgress;
    }

    public void setSecondProgress(long secondProgress) {
        this.secondProgress = secondProgress;
        invalidate();
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(long max) {
        maxProgress = max;
    }

    private void initPaints(Context context) {
        trackPaint = new Paint();
        trackPaint.setColor(Color.argb(120, 0, 0, 0));
        trackPaint.setStyle(Paint.Style.FILL);

        thumbPaint = new Paint();
        thumbPaint.setColor(Color.argb(255, 255, 255, 255));
        thumbPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setColor(Color.argb(255, 255, 120, 82));
        progressPaint.setStyle(Paint.Style.FILL);

        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The bar is 70% of the view height and centred vertically; with height 40, halfH is 14,
        // innerHeight is 28 and barTop is 6.
        int halfH = (int) (height * 0.35);
        int innerHeight = halfH * 2;
        int barTop = (int) ((height - innerHeight) * 0.5);
        // The thumb's diameter equals the view height, so it travels over width - height pixels;
        // with width 300, height 40, progress 50 and max 100 this gives 260 * 50 / 100 = 130,
        // computed in long before the cast.
        int thumbX = maxProgress == 0L ? 0 : (int) ((width - height) * progress / maxProgress);

        // The left cap is a full circle of diameter innerHeight at x 0, painted in the progress
        // colour.
        bounds.set(0, barTop, innerHeight, barTop + innerHeight);
        canvas.drawOval(bounds, progressPaint);

        // The played part runs from the left cap's centre to thumbX + innerHeight, so it reaches
        // under the thumb.
        bounds.set(innerHeight / 2, barTop, thumbX + innerHeight, barTop + innerHeight);
        canvas.drawRect(bounds, progressPaint);

        // The unplayed track starts where the played part ends and stops halfH short of the right
        // edge, where the right cap takes over.
        bounds.set(thumbX + innerHeight, barTop, width - halfH,
                barTop + innerHeight);
        canvas.drawRect(bounds, trackPaint);

        bounds.set(width - innerHeight, barTop, width, barTop + innerHeight);
        // An arc from 270 degrees sweeping 180 covers the right half of the oval, giving a rounded
        // right end.
        canvas.drawArc(bounds, 270, 180, true, trackPaint);

        // Drawn last, so the thumb sits on top of both segments and fills the full view height.
        bounds.set(thumbX, 0, thumbX + height, height);
        canvas.drawOval(bounds, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN moves the bar without notifying. MOVE and UP report with fromUser true.
        // Values are clamped to 0..max.
        int progress = (int) (event.getX() * maxProgress / getWidth());
        if (progress >= maxProgress) {
            progress = (int) maxProgress;
        }
        if (progress < 0) {
            progress = 0;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                notifyListener(progress, true);
                break;
            case MotionEvent.ACTION_UP:
                notifyListener(progress, true);
                break;
        }
        // Every action, including down and cancel, updates and redraws the bar; returning true
        // keeps the rest of the gesture coming to this view.
        setProgress(progress);
        return true;
    }

    private void notifyListener(int progress, boolean fromUser) {
        if (listener != null) {
            listener.onProgressChanged(progress, fromUser);
        }
    }

    public interface OnSeekChangeListener {
        void onProgressChanged(int progress, boolean fromUser);
    }
}
