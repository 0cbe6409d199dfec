/*
 * One-line Toast helpers; each call creates and shows a new Toast.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 的简写。
 */
public class MyToast {

    /**
     * @param duration Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
     */
    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }
}
