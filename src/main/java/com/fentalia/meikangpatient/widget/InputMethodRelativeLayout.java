/*
 * Reports height changes to an optional listener, treating a shrink as the soft keyboard opening
 * and growth as it closing.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 能感知软键盘弹出和收起的RelativeLayout：高度变小即认为键盘弹出，恢复即认为收起。
 */
public class InputMethodRelativeLayout extends RelativeLayout {
    private OnSizeChangedListenner onSizeChangedListenner;

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListenner(OnSizeChangedListenner listener) {
        this.onSizeChangedListenner = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the first layout (oldh 0) and any width change, such as rotation, so only vertical
        // resizes are reported.
        if (onSizeChangedListenner != null && oldh != 0 && oldw == w) {
            onSizeChangedListenner.onSizeChange(h < oldh, w, h);
        }
    }

    public interface OnSizeChangedListenner {
        void onSizeChange(boolean keyboardShown, int w, int h);
    }
}
