/*
 * Draws a light gray full ring and, over it, a green arc that starts at the top and sweeps in
 * proportion to progress out of 100.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：灰色圆环上按进度（0-100）画出绿色圆弧
 */
public class CircleProgressBar extends View {
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Clamped, so 150 becomes 100 and -5 becomes 0; invalidate schedules the redraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ring thickness is a tenth of the shorter side, and the oval is inset by a full stroke so
        // the centered stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x2E, 0x9E, 0x6B));
        // -90 degrees is straight up, e.g. progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, progress * 360 / 100f, false, paint);
    }
}
