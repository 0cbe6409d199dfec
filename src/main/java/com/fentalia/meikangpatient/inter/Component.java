/*
 * Defines reply and image components. The constants cover reply shape, image fit alignment and
 * anchor side, and the methods return offsets and inflate each component's view.
 */
package com.fentalia.meikangpatient.inter;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 功能组件（回复、图片）界面定义
 */
public interface Component {

    /*回复*/
    int ROUNDRECT = 0;
    int CIRCLE = 1;
    /*图片*/
    int FIT_START = 16;/*左对齐或顶对齐*/
    int FIT_END = 48;/*右对齐或底对齐*/
    int FIT_CENTER = 32;/*居中对齐*/
    /**
     * The anchor values 1 to 5 overlap the shape values, since CIRCLE is also 1.
     */
    int ANCHOR_LEFT = 1;/*左*/
    int ANCHOR_TOP = 2;/*上*/
    int ANCHOR_RIGHT = 3;/*右*/
    int ANCHOR_BOTTOM = 4;/*下*/
    int ANCHOR_OVER = 5;/*覆盖*/

    int getAnchor();

    int getFitPosition();

    int getYOffset();

    int getXOffset();

    View getView(LayoutInflater inflater);
}
