/*
 * Draws a round gauge: a circle outline in the accent colour and, clipped to that circle, a filled
 * band that rises from its bottom in proportion to progress. setProgress clamps the value to
 * 0..100 and redraws.
 */
package com.fendenia.ar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fendenia.ar.darsyar6.R;

/**
 * A round progress view whose level rises from the bottom with its progress (0..100).
 */
public class WaveProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private int progress;

    public WaveProgressBar(Context context) {
        this(context, null);
    }

    public WaveProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.accent));
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width is taken off the radius so the outline stays inside the view; on a
        // 100x60 view with a 2px stroke the radius is 28, centred at (50,30).
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        float bottom = getHeight() / 2f + radius;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(circle);
        paint.setStyle(Paint.Style.FILL);
        // At progress 50 the band's top is one radius above the bottom, which is the circle's
        // centre line.
        canvas.drawRect(0, bottom - 2 * radius * progress / 100f, getWidth(), bottom, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(circle, paint);
    }
}
