/*
 * Joins one test item's identity (name, English name, kind name, item and kind codes) with a
 * single reading: time, value, unit and the low and high reference limits.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 检测项目：名称、代码、种类，以及一条测量记录的时间、数值、单位和参考范围
 */
public class TestProjectItem {

	private String name;//项目名

	private String enname;//项目英文名

	private String kindname;//种类名

	/**
	 * Item and kind codes are separate ints here and are not checked against each other.
	 */
	private int itemCode;//项目代码

	private int kindCode;//种类代码

	private String time;//测量时间 yyyy-MM-dd HH:mm:ss

	/**
	 * Value and both limits are Strings, so a value must be parsed before it is compared with its
	 * range.
	 */
	private String value;//测量值

	private String unit;//单位

	private String consultLow;//参考下限

	private String consultHigh;//参考上限

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getenname() {
		return enname;
	}

	public void setenname(String enname) {
		this.enname = enname;
	}

	/**
	 * kindname can be set but has no getter.
	 */
	public void setkindname(String kindname) {
		this.kindname = kindname;
	}

	public int getItemCode() {
		return itemCode;
	}

	public void setItemCode(int itemCode) {
		this.itemCode = itemCode;
	}

	public int getKindCode() {
		return kindCode;
	}

	public void setKindCode(int kindCode) {
		this.kindCode = kindCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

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
