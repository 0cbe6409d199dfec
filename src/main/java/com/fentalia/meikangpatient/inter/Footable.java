package com.fentalia.meikangpatient.inter;

import android.graphics.Canvas;

/**
 * 刷新底部界面定义
 */
public interface Footable {

    // 获取布局高度
    int getHeight();

    // 绘制界面
    boolean draw(Canvas canvas, int x, int y, int width, int height);
}
