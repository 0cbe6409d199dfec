/*
 * Maps a dialog gravity and an in/out flag to a slide animation resource id.
 */
package com.fentalia.meikangpatient.utils;

import android.view.Gravity;

import com.fentalia.meikangpatient.R;

public class PickerViewAnimateUtil {

    private static final int INVALID = -1;

    /**
     * 获取Dialog 动画
     *
     * @param gravity        对话框的位置
     * @param isDialogIn 是否是加载动画  false 为消失的动画
     * @return resID
     */
    public static int getAnimationResource(int gravity, boolean isDialogIn) {
        // Only Gravity.BOTTOM has animations; any other gravity returns -1, which callers must
        // treat as no animation.
        int resID = INVALID;
        switch (gravity) {
            case Gravity.BOTTOM:
                resID = isDialogIn ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
                break;
            default:
                break;
        }
        return resID;
    }
}
