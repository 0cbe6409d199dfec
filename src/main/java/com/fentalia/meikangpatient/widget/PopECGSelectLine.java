/*
 * Popup of eight check boxes that edits the given ECG12SurfaceView's showLine array in place. Each
 * box is labeled from LINE_NAMES at its index and starts from the current flag. Toggling a box
 * writes its new state back, and the drawing thread applies it on the next frame it draws.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.fentalia.meikangpatient.R;

/**
 * 十二导心电的通道选择：每个导联一个勾选框，勾掉的导联不再画出。
 */
public class PopECGSelectLine extends PopupWindow implements CompoundButton.OnCheckedChangeListener {
    /**
     * The order must match LINE_NAMES and showLine, since the array index is the lead index; the
     * inflated layout must contain all eight ids.
     */
    private static final int[] LINE_IDS = {R.id.cb_ecg_line_1, R.id.cb_ecg_line_2, R.id.cb_ecg_line_3, R.id.cb_ecg_line_4,
            R.id.cb_ecg_line_5, R.id.cb_ecg_line_6, R.id.cb_ecg_line_7, R.id.cb_ecg_line_8};
    private final ECG12SurfaceView surfaceView;

    public PopECGSelectLine(Context context, int layoutRes, ECG12SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 有背景时点外面可关闭
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        for (int i = 0; i < LINE_IDS.length; i++) {
            CheckBox checkBox = (CheckBox) view.findViewById(LINE_IDS[i]);
            checkBox.setText(ECG12SurfaceView.LINE_NAMES[i]);
            checkBox.setChecked(surfaceView.showLine[i]);
            // The tag carries the lead index, so the one shared listener knows which flag to set.
            checkBox.setTag(i);
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        surfaceView.showLine[(Integer) buttonView.getTag()] = isChecked;
    }
}
