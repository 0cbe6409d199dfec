/*
 * Draws on its own thread from surfaceCreated until surfaceDestroyed, waking about every 40 ms. It
 * redraws only while hasGetBluetoothData is set and myCurrentTimeMillisREAD is under three seconds
 * old. Otherwise it keeps looping without drawing once one frame is on screen. initArray swaps all
 * eight arrays and resets arrayKey.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 十二导心电的八路波形（I、II、V1~V6）：界面把解出的点写进 viewData_1..viewData_8 的 arrayKey 位置，
 * 本视图在自己的线程里按扫描方式从左到右画出勾选的导联（见 PopECGSelectLine）。
 * 没有 surface 时（还未显示）不画，数组照常可写。
 */
public class ECG12SurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static final String[] LINE_NAMES = {"I", "II", "V1", "V2", "V3", "V4", "V5", "V6"};
    /** 点值上限：12 位数据除以 10 */
    private static final float MAX_VALUE = 410f;
    /** 扫描线前擦出的空白点数 */
    private static final int GAP = 10;
    /** 超过这么久没有新数据就停止刷新 */
    private static final long DATA_TIMEOUT = 3000;

    public int arraySize = 500;
    /**
     * Scan position; drawing skips the GAP segments starting here, i.e. indexes key through key+9.
     */
    public int arrayKey;
    /**
     * The caller sets this together with myCurrentTimeMillisREAD when data arrives; the drawing
     * thread clears it after DATA_TIMEOUT without an update.
     */
    public boolean hasGetBluetoothData;
    public long myCurrentTimeMillisREAD;
    public int[] viewData_1;
    public int[] viewData_2;
    public int[] viewData_3;
    public int[] viewData_4;
    public int[] viewData_5;
    public int[] viewData_6;
    public int[] viewData_7;
    public int[] viewData_8;
    /** 每个导联是否显示 */
    public boolean[] showLine = {true, true, true, true, true, true, true, true};

    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private Thread drawThread;
    /**
     * Volatile because the surface callbacks write it on the UI thread while the drawing thread
     * reads it.
     */
    private volatile boolean isDraw;

    public ECG12SurfaceView(Context context) {
        this(context, null);
    }

    public ECG12SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(2f);
        linePaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24f);
        initArray(arraySize);
        getHolder().addCallback(this);
    }

    /** 清空波形：每个导联 size 个点，从头写起 */
    public void initArray(int size) {
        arraySize = size;
        arrayKey = 0;
        viewData_1 = new int[size];
        viewData_2 = new int[size];
        viewData_3 = new int[size];
        viewData_4 = new int[size];
        viewData_5 = new int[size];
        viewData_6 = new int[size];
        viewData_7 = new int[size];
        viewData_8 = new int[size];
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isDraw = true;
        drawThread = new Thread(this);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isDraw = false;
        // Wakes the thread from its sleep so run() returns at once.
        drawThread.interrupt();
    }

    @Override
    public void run() {
        // Ensures at least one frame is drawn even before any data arrives; after that, frames are
        // drawn only while data is fresh.
        boolean drawn = false;
        while (isDraw) {
            if (hasGetBluetoothData && System.currentTimeMillis() - myCurrentTimeMillisREAD > DATA_TIMEOUT) {
                hasGetBluetoothData = false;
            }
            if (hasGetBluetoothData || !drawn) {
                // lockCanvas gives null when the surface is not ready; drawn then stays false, so
                // the next pass tries again.
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    drawLines(canvas);
                    getHolder().unlockCanvasAndPost(canvas);
                    drawn = true;
                }
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** 勾选的导联各占一行，点值越大越靠上；扫描线（arrayKey）之后留一段空白 */
    private void drawLines(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int[][] lines = {viewData_1, viewData_2, viewData_3, viewData_4, viewData_5, viewData_6, viewData_7, viewData_8};
        int shown = 0;
        for (boolean show : showLine) {
            shown += show ? 1 : 0;
        }
        if (shown == 0) {
            return;
        }
        // Height is split evenly among shown leads, and arraySize points span the width, e.g. 500
        // points on 998px gives 2px per step.
        float rowHeight = (float) canvas.getHeight() / shown;
        float step = (float) canvas.getWidth() / (arraySize - 1);
        int key = arrayKey;
        int row = 0;
        for (int line = 0; line < lines.length; line++) {
            if (!showLine[line]) {
                continue;
            }
            int[] data = lines[line];
            float bottom = rowHeight * (row + 1);
            for (int i = 0; i + 1 < data.length; i++) {
                // Forward distance from the scan position, wrapping: with size 500 and key 495,
                // index 3 gives (3-495+500)%500 = 8, inside the gap.
                int ahead = (i - key + arraySize) % arraySize;
                if (ahead < GAP) {
                    continue;
                }
                // Value 0 sits on the row's bottom edge and MAX_VALUE on its top.
                canvas.drawLine(i * step, bottom - data[i] * rowHeight / MAX_VALUE,
                        (i + 1) * step, bottom - data[i + 1] * rowHeight / MAX_VALUE, linePaint);
            }
            // The name is placed top-left, lowered by the text size so its baseline falls inside
            // the row.
            canvas.drawText(LINE_NAMES[line], 8, bottom - rowHeight + textPaint.getTextSize(), textPaint);
            row++;
        }
    }
}
