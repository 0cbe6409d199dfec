/*
 * Static shortcut that builds a DialogListSelect from the given options, selected index and type,
 * and shows it immediately.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;

import com.fentalia.meikangpatient.inter.DialogSelectCallBack;
import com.fentalia.meikangpatient.widget.DialogListSelect;

public class DialogUtil {
    //Dialog
    public static void dialogListSelect(Context context, String[] arrayString, int selectedPosition, String selectedType, final DialogSelectCallBack dialogSelectCallBack) {
        // The dialog is created and shown in one step; the result reaches the caller only through
        // dialogSelectCallBack.
        new DialogListSelect(context, arrayString, selectedPosition, selectedType, dialogSelectCallBack).show();
    }
}
