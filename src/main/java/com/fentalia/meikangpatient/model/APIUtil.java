/*
 * Reports whether the device's API level is at least the given version.
 */
package com.fentalia.meikangpatient.model;

import android.os.Build;

/**
 * API支持检测
 */
public class APIUtil {

    public static boolean isSupport(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
