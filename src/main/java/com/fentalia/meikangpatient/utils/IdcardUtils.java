/*
 * Reads gender and age from the digits of an 18-character ID card number; input is not validated
 * here.
 */
package com.fentalia.meikangpatient.utils;

import java.util.Calendar;

/**
 * 从 18 位身份证号取性别与年龄。
 */
public class IdcardUtils {

    /**
     * @return 第 17 位为奇数时 "M"（男），偶数时 "F"（女）
     */
    public static String getGenderByIdCard(String idCard) {
        // Index 16 is the 17th character; a string shorter than 17 characters throws
        // StringIndexOutOfBoundsException.
        return (idCard.charAt(16) - '0') % 2 == 1 ? "M" : "F";
    }

    /**
     * @return 按今天计算的周岁
     */
    public static int getAgeByIdCard(String idCard) {
        int year = Integer.parseInt(idCard.substring(6, 10));
        // Characters 10 to 13 give the birth month and day as one MMDD number, for example "0702"
        // becomes 702.
        int monthDay = Integer.parseInt(idCard.substring(10, 14));
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // Today is built as the same MMDD number; Calendar.MONTH counts from 0, hence the +1. With
        // a birth MMDD of 1215 and today's 402, the birthday has not come yet, so one year is
        // taken off.
        if ((today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH) < monthDay) {
            age--;
        }
        return age;
    }
}
