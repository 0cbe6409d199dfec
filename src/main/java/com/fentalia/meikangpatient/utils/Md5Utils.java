package com.fentalia.meikangpatient.utils;

import java.security.NoSuchAlgorithmException;

/**
 * 请求签名用的 MD5，与 {@link EncryptUtil#md5Encrypt(String)} 相同，不抛受检异常。
 */
public class Md5Utils {

    public static String md5(String str) {
        try {
            // Returns exactly what md5Encrypt returns: 32 lowercase hex characters.
            return EncryptUtil.md5Encrypt(str);
        } catch (NoSuchAlgorithmException e) {
            // 每个 Java 平台都必须提供 MD5。
            throw new IllegalStateException(e);
        }
    }
}
