/*
 * Load-more footer that draws a 270-degree arc whose start angle turns with uptime; its reported
 * height is 40dp.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import com.fentalia.meikangpatient.inter.Footable;

/**
 * 加载更多时的底部：一段转动的圆弧。
 */
public class SimpleFooter implements Footable {
    private final int height;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleFooter(Context context) {
        height = (int) (40 * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a twelfth of the height, e.g. 10px for a 120px footer at density 3.
        paint.setStrokeWidth(height / 12f);
    }

    public void setCircleColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean draw(Canvas canvas, int x, int y, int width, int height) {
        float r = height / 4f, cx = x + width / 2f, cy = y + height / 2f;
        // The start angle advances one degree per 3 ms of uptime and wraps at 360; the method
        // always returns true.
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), SystemClock.uptimeMillis() / 3 % 360, 270, false, paint);
        return true;
    }
}
