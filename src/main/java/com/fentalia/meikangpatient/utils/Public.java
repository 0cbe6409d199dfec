/*
 * Holds the preference key names for the classic Bluetooth serial settings and the global flags
 * that hold their current values.
 */
package com.fentalia.meikangpatient.utils;

/**
 * 经典蓝牙串口的设置：保存在 PREFS_NAME 中的键名，以及读出后全局使用的开关。
 */
public class Public {
    public static final String PREFS_NAME = "BluetoothSppSettings";
    /** 十六进制收发（心电数据按十六进制解析） */
    public static final String SETTING_SEND_MODE = "send_mode_hex";
    /** 收到的数据原样发回 */
    public static final String SETTING_LOOPBACK = "loopback";
    /** 加密（配对）连接 */
    public static final String SETTING_SECURE_CONNECT = "secure_connect";
    /** 固定通道连接 */
    public static final String SETTING_FIX_CHANNEL = "fix_channel";

    /**
     * Plain mutable statics with no synchronization; hex mode starts on and the other flags start
     * off until code assigns them.
     */
    public static boolean b_hex = true;
    public static boolean b_loopback = false;
    public static boolean b_secure = false;
    public static boolean b_fix_channel = false;
}
