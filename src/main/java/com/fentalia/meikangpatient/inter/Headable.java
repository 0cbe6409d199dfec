/*
 * Defines a pull-to-refresh header. It reports its height, draws itself into a given rectangle of
 * a Canvas, and moves between the STATE_ constants through stateChange.
 */
package com.fentalia.meikangpatient.inter;

import android.content.Context;
import android.graphics.Canvas;

/**
 * 刷新头部界面定义
 */
public interface Headable {
    int STATE_REST = 0;
    int STATE_LOADING = 1;
    int STATE_SUCCESS = 2;
    int STATE_FAIL = 3;
    int STATE_PULL = 4;
    int STATE_RELEASE = 5;

    // 获取布局高度
    int getHeight();

    // 绘制界面
    boolean draw(Canvas canvas, int x, int y, int width, int height);


    // 获取刷新状态
    int getState();

    // 刷新状态变更
    void stateChange(int state, String string);

    // 以其他方式提示刷新结果
    void toastResultInOtherWay(Context context, int resultCodeOfRefresh);
}
