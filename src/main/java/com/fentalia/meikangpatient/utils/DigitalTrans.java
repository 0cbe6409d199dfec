/*
 * Converts byte arrays to hex text and binary text to int.
 */
package com.fentalia.meikangpatient.utils;

/**
 * 数制转换。
 */
public class DigitalTrans {

    /**
     * @return 每字节两位大写十六进制，无分隔
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For example, {0x1F, (byte) 0xA0} gives "1FA0"; the mask stops -96 from printing as a
            // negative number.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * 二进制字符串转十进制，如 "101" 得 5。
     */
    public static int binaryToAlgorism(String binary) {
        // Throws NumberFormatException for text that is empty or has characters other than 0 and
        // 1.
        return Integer.parseInt(binary, 2);
    }
}
