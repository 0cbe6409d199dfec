/*
 * Hashes a string with MD5 and returns the digest as hex.
 */
package com.fentalia.meikangpatient.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码摘要。
 */
public class EncryptUtil {

    /**
     * @return 32 位小写十六进制 MD5（UTF-8 编码后计算）
     */
    public static String md5Encrypt(String str) throws NoSuchAlgorithmException {
        // The string is encoded as UTF-8 before hashing, so a non-ASCII string hashes the same on
        // every platform.
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps the leading zero for bytes below 0x10, so the 16-byte digest always gives
            // 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
