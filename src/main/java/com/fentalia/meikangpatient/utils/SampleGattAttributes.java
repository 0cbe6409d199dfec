/*
 * Maps full GATT UUID strings to readable names and holds the client configuration descriptor UUID
 * used to turn on notifications.
 */
package com.fentalia.meikangpatient.utils;

import java.util.HashMap;

/**
 * 常用GATT服务和特征的名称
 */
public class SampleGattAttributes {
    /**
     * Keys are lowercase full UUID strings, so lookups must use the same form, such as the output
     * of UUID.toString().
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    /** 客户端特征配置描述符，用于打开通知或指示 */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put("00002a06-0000-1000-8000-00805f9b34fb", "Alert Level");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        // For example, lookup("00002a00-0000-1000-8000-00805f9b34fb", "Unknown") gives "Device
        // Name", and any UUID not in the table gives "Unknown".
        return name == null ? defaultName : name;
    }
}
