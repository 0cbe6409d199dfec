/*
 * Pull-to-refresh header driven by stateChange. While the state is STATE_LOADING it draws a
 * spinning arc in the left quarter and a fixed refreshing text. In any other state it draws the
 * message given with the last state change, if there is one. draw returns true only while loading.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import com.fentalia.meikangpatient.inter.Headable;

/**
 * 刷新时的头部：刷新中显示转动的圆弧和文字，结束后显示刷新结果的文字。
 */
public class SimpleHeader implements Headable {
    private final int height;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * STATE_REST and STATE_LOADING are used unqualified with no imports, so they are inherited
     * through Headable.
     */
    private int state = STATE_REST;
    private String msg;

    public SimpleHeader(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        height = (int) (50 * density);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3 * density);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean draw(Canvas canvas, int x, int y, int width, int height) {
        float cy = y + height / 2f;
        if (state == STATE_LOADING) {
            float r = height / 5f, cx = x + width / 4f;
            // Rotates like the footer's arc, one degree per 3 ms of uptime, and the circle's
            // radius is a fifth of the header height.
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), SystemClock.uptimeMillis() / 3 % 360, 270, false, circlePaint);
        }
        String text = state == STATE_LOADING ? "正在刷新..." : msg;
        if (text != null) {
            // y is the text baseline, so adding a third of the text size to the center line
            // roughly centers the text vertically.
            canvas.drawText(text, x + width / 2f, cy + textPaint.getTextSize() / 3, textPaint);
        }
        return state == STATE_LOADING;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void stateChange(int state, String string) {
        // Every change replaces the message, so passing null leaves no text outside the loading
        // state.
        this.state = state;
        msg = string;
    }

    // 结果已在头部文字中显示，不再另行提示
    @Override
    public void toastResultInOtherWay(Context context, int resultCodeOfRefresh) {
    }
}
