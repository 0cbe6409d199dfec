/*
 * Holds one measurement of a kind as flat fields: test time, kind code and name, and twelve item
 * values as Strings. Items are fixed slots rather than a list, so a thirteenth item would need a
 * new field and accessors. For kind "101", item3 holds the value of item code 101003, which
 * matches FragmentTestData getting the kind from an item code by dividing by 1000.
 */
package com.fentalia.meikangpatient.bean;

/**
 * 某一种类一次测量的全部项目：时间、种类，以及第1到第12项的值（项目代码 = 种类代码 + 001..012）
 */
public class TestDataAllModel {

	private String testTime;
	/**
	 * Kind code and kind name have setters only; nothing here reads them back.
	 */
	private String kindCode;
	private String kindName;
	/**
	 * Each item value stays null unless its setter is called, so an item the measurement lacks
	 * reads back as null and must be checked before it is parsed as a number.
	 */
	private String item1;
	private String item2;
	private String item3;
	private String item4;
	private String item5;
	private String item6;
	private String item7;
	private String item8;
	private String item9;
	private String item10;
	private String item11;
	private String item12;

	public String getTestTime() {
		return testTime;
	}

	public void setTestTime(String testTime) {
		this.testTime = testTime;
	}

	public void setKindCode(String kindCode) {
		this.kindCode = kindCode;
	}

	public void setKindName(String kindName) {
		this.kindName = kindName;
	}

	public String getItem1() {
		return item1;
	}

	public void setItem1(String item1) {
		this.item1 = item1;
	}

	public String getItem2() {
		return item2;
	}

	public void setItem2(String item2) {
		this.item2 = item2;
	}

	public String getItem3() {
		return item3;
	}

	public void setItem3(String item3) {
		this.item3 = item3;
	}

	public String getItem4() {
		return item4;
	}

	public void setItem4(String item4) {
		this.item4 = item4;
	}

	public String getItem5() {
		return item5;
	}

	public void setItem5(String item5) {
		this.item5 = item5;
	}

	public String getItem6() {
		return item6;
	}

	public void setItem6(String item6) {
		this.item6 = item6;
	}

	public String getItem7() {
		return item7;
	}

	public void setItem7(String item7) {
		this.item7 = item7;
	}

	public String getItem8() {
		return item8;
	}

	public void setItem8(String item8) {
		this.item8 = item8;
	}

	public String getItem9() {
		return item9;
	}

	public void setItem9(String item9) {
		this.item9 = item9;
	}

	public String getItem10() {
		return item10;
	}

	public void setItem10(String item10) {
		this.item10 = item10;
	}

	public String getItem11() {
		return item11;
	}

	public void setItem11(String item11) {
		this.item11 = item11;
	}

	public String getItem12() {
		return item12;
	}

	public void setItem12(String item12) {
		this.item12 = item12;
	}
}
