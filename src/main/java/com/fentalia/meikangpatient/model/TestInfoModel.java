/*
 * Holds one measurement record as five Strings: value, time text, unit, and the low and high
 * reference limits.
 */
package com.fentalia.meikangpatient.model;

/**
 * testresult/get 的一条测量记录，值均为服务器返回的文本。
 */
public class TestInfoModel {

    /**
     * Nothing is parsed here; a field that is never set stays null, and callers must convert the
     * value and limits before comparing them.
     */
    private String testValue;
    private String testTimeStr;
    private String valueUnit;
    private String consultLow;
    private String consultHigh;

    public String getTestValue() {
        return testValue;
    }

    public void setTestValue(String testValue) {
        this.testValue = testValue;
    }

    public String getTestTimeStr() {
        return testTimeStr;
    }

    public void setTestTimeStr(String testTimeStr) {
        this.testTimeStr = testTimeStr;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }

    /**
     * Limit accessors are spelled getconsultLow and setconsultLow, as in TestProjectItem.
     */
    public String getconsultLow() {
        return consultLow;
    }

    public void setconsultLow(String consultLow) {
        this.consultLow = consultLow;
    }

    public String getconsultHigh() {
        return consultHigh;
    }

    public void setconsultHigh(String consultHigh) {
        this.consultHigh = consultHigh;
    }
}
