// Stand-in for MPAndroidChart: a line chart View. It draws its data set as a plain line through
// its points (x by index across the x values, y scaled to fit the points and the left axis's limit
// lines), the limit lines with their labels and the description; without data it shows the
// no-data text. A tap (with touch and highlight on) picks the nearest point and shows the marker
// there. There are no axes, legend, animation, drag or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    private String description = "";
    private String noDataTextDescription = "No chart data";
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    private boolean highlightEnabled = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private float yMin, yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarkerView(MarkerView marker) {
        this.marker = marker;
    }

    /** Shows data; null shows the no-data text. */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** No animation: the chart shows its final state at once. */
    public void animateX(int durationMillis) {
    }

    public void animateY(int durationMillis) {
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    /** No zoom: the chart always shows all of its data. */
    public void setScaleMinima(float scaleX, float scaleY) {
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private LineDataSet dataSet() {
        LineDataSet set = data == null ? null : data.getDataSetByIndex(0);
        return set == null || set.getEntryCount() == 0 ? null : set;
    }

    private void measureArea(LineDataSet set) {
        float margin = dp(16);
        area.set(getPaddingLeft() + margin, getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin, getHeight() - getPaddingBottom() - margin);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            min = Math.min(min, set.getEntryForIndex(i).getVal());
            max = Math.max(max, set.getEntryForIndex(i).getVal());
        }
        // Limit lines widen the range here so they always stay in view. MPAndroidChart fits its y
        // axis to the data alone, so a limit line outside the data can lie off the chart there.
        for (LimitLine line : axisLeft.getLimitLines()) {
            min = Math.min(min, line.getLimit());
            max = Math.max(max, line.getLimit());
        }
        if (max - min < 1e-6f) {
            min -= 1;
            max += 1;
        }
        yMin = min - (max - min) * 0.1f;
        yMax = max + (max - min) * 0.1f;
    }

    private float xPos(int xIndex) {
        return area.left + area.width() * xIndex / Math.max(data.getXValCount() - 1, 1);
    }

    private float yPos(float value) {
        return area.bottom - area.height() * (value - yMin) / (yMax - yMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineDataSet set = dataSet();
        paint.setStyle(Paint.Style.FILL);
        if (set == null) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(14));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        measureArea(set);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        if (description.length() > 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(10));
            canvas.drawText(description, area.right, getHeight() - getPaddingBottom() - dp(4), paint);
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = yPos(line.getLimit());
            paint.setColor(line.getTextColor());
            paint.setTextSize(dp(line.getTextSize()));
            canvas.drawText(line.getLabel(), area.right, y - dp(4), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            canvas.drawLine(area.left, y, area.right, y, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0)
                path.moveTo(xPos(e.getXIndex()), yPos(e.getVal()));
            else
                path.lineTo(xPos(e.getXIndex()), yPos(e.getVal()));
        }
        paint.setColor(set.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        if (set.isDrawCirclesEnabled())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(xPos(e.getXIndex()), yPos(e.getVal()), dp(set.getCircleSize()), paint);
            }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(area, paint);
        }
        if (highlight != null)
            drawHighlight(canvas, set);
    }

    private void drawHighlight(Canvas canvas, LineDataSet set) {
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() != highlight.getXIndex()) continue;
            float x = xPos(e.getXIndex()), y = yPos(e.getVal());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getHighLightColor());
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(x, area.top, x, area.bottom, paint);
            if (marker != null) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                marker.measure(unspecified, unspecified);
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
                canvas.save();
                canvas.translate(x + marker.getXOffset(), y + marker.getYOffset());
                marker.draw(canvas);
                canvas.restore();
            }
            return;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        LineDataSet set = dataSet();
        if (event.getAction() == MotionEvent.ACTION_UP && highlightEnabled && set != null) {
            measureArea(set);
            Entry nearest = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(xPos(e.getXIndex()) - event.getX())
                        < Math.abs(xPos(nearest.getXIndex()) - event.getX()))
                    nearest = e;
            }
            highlight = new Highlight(nearest.getXIndex(), 0);
            if (marker != null)
                marker.refreshContent(nearest, highlight);
            invalidate();
        }
        return true;
    }
}
