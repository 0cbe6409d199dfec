/*
 * Decodes space-separated hex text into bytes, returning null for malformed input.
 */
package com.fentalia.meikangpatient.utils;

/**
 * 十六进制文本与字节的转换
 */
public class HexUtility {

    /**
     * 把以空格分隔的十六进制文本（如"02 40 dc 01 a1 3c"，大小写均可，每个字节一到两位）转换为字节
     *
     * @return 字节数组；文本不是这种格式时返回null
     */
    public static byte[] hex2StrDecode(String hex) {
        if (hex == null) {
            return null;
        }
        String trimmed = hex.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        // Splitting on runs of whitespace lets tokens be separated by several spaces or tabs.
        String[] tokens = trimmed.split("\\s+");
        byte[] data = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // A token longer than two characters, such as "123", rejects the whole text.
            if (tokens[i].length() > 2) {
                return null;
            }
            try {
                // For example, "dc" parses to 220, and the cast stores it as (byte) -36, which is
                // 0xDC.
                data[i] = (byte) Integer.parseInt(tokens[i], 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return data;
    }
}
