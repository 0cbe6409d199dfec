/*
 * Holds app-wide values in public static fields, none of them final, so any class can read or
 * reassign them and all share one copy per process. The fields cover a Bluetooth device and buffer
 * size, screen metrics, the signed-in user's profile and chart period codes. Screen metrics start
 * at 0 and profile text starts empty or as a placeholder, so readers see these defaults until some
 * code assigns real values.
 */
package com.fentalia.meikangpatient.constants;

import android.bluetooth.BluetoothDevice;

/**
 * 描述：系统常量
 */
public class SystemConst {

    public static String DEVICE_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Null until some code stores a device here, so readers must allow for null.
     */
    public static BluetoothDevice DEVICE_EXTRA = null;                  //设备
    public static int SCREEN_HEIGHT = 0;                                //设备高度
    public static int SCREEN_WIDTH = 0;                                 //设备宽度
    public static int STATUS_BAR_HEIGHT = 0;                            //获取通知栏高度
    public static float SCREEN_DENSITY = 0;                             //获取屏幕密度
    public static int BUFFER_SIZE = 50000;                              //数据缓冲区大小
    public static int isTempBluetooth = 0;                             //是否一直搜索蓝牙
    public static int mainTabNum = 8;
    public static String userId = "";                                  //用户ID
    public static String idCard = "";                                  //用户身份证号
    public static String NIKENAME = "暂无";                             //用户昵称
    public static String realName = "暂无";                              //用户姓名
    public static String PHONENUM = "暂无";                              //用户手机号
    public static String WEIGHT = "0";                                 //用户体重
    public static String HEIGHT = "0";                                 //用户身高
    public static int LINEWEEK = 1;                                 //用户最近一周
    public static int LINEMONTH = 2;                                //用户最近一个月
    public static int LINEYEAR = 3;                                 //用户最近一年
    public static int LINEOTHER = 4;                                //其他时间段
    /**
     * Starts equal to LINEWEEK, the first of the period codes 1 to 4 above.
     */
    public static int LINENUM = LINEWEEK;                                 //最近一周
    public static int noScanDeviceTimes = 0;
    public static int btConnectState = 0;
    public static String usersig = "";

    public static Long patientId;                                  //用户id
}
