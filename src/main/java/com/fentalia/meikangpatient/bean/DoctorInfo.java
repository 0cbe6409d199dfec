/*
 * Carries one doctor's profile as string fields and is serializable, so it can be passed whole;
 * its public fields can be read directly or through the getters and setters. A long run of methods
 * forwards String operations to hspname, so callers can search, compare, slice or convert the
 * hospital name as if the object were that string. Each forwarder dereferences hspname, so the
 * hospital name must be set first, through setHspname or the public field, or a
 * NullPointerException follows. equals and hashCode keep Object's identity rules.
 */
package com.fentalia.meikangpatient.bean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class's shape. Adding or
 * removing members changes it, and instances serialized before the change then fail to
 * deserialize.
 */
public class DoctorInfo  implements Serializable{

	public String url;//医生头像地址

	public String doctorname;//医生姓名

	public String doctorposition;//医生职务

	public String doctorDepartment;//所在科室

	public String doctornumber;//医生电话
	
	public String hspname;//所属医院
	
	public String getHspname() {
		return hspname;
	}

	public void setHspname(String hspname) {
		this.hspname = hspname;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String mobile;//手机号
	
	public String showName;//显示名称
	
	public String ID;//医生ID
	
	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getHospId() {
		return HospId;
	}

	public String HospId;//医院ID

	public void setHospId(String hospId) {
		HospId = hospId;
	}

	/**
	 * The index is into the hospital name and runs from 0 to length()-1; for a four-character
	 * name, charAt(4) throws StringIndexOutOfBoundsException.
	 */
	public char charAt(int index) {
		return hspname.charAt(index);
	}

	/**
	 * Compares the hospital name with another string by UTF-16 code units, not with another
	 * DoctorInfo, and the class is not Comparable. With hspname "A" and the argument "B" the
	 * result is -1, and a null argument throws.
	 */
	public int compareTo(String another) {
		return hspname.compareTo(another);
	}

	public int compareToIgnoreCase(String str) {
		return hspname.compareToIgnoreCase(str);
	}

	public String concat(String str) {
		return hspname.concat(str);
	}

	public boolean endsWith(String suffix) {
		return hspname.endsWith(suffix);
	}

	public boolean equalsIgnoreCase(String anotherString) {
		return hspname.equalsIgnoreCase(anotherString);
	}

	/**
	 * Keeps only the low 8 bits of each char, so text outside Latin-1 loses data; the char U+4E2D
	 * is written as the byte 0x2D.
	 */
	public void getBytes(int start, int end, byte[] data, int dataOffset) {
		hspname.getBytes(start, end, data, dataOffset);
	}

	/**
	 * Encodes with the platform default charset, so the byte count for the same name can differ
	 * between platforms; the overloads below take an explicit charset instead.
	 */
	public byte[] getBytes() {
		return hspname.getBytes();
	}

	public byte[] getBytes(String charsetName)
			throws UnsupportedEncodingException {
		return hspname.getBytes(charsetName);
	}

	public byte[] getBytes(Charset charset) {
		return hspname.getBytes(charset);
	}

	public void getChars(int start, int end, char[] buffer, int index) {
		hspname.getChars(start, end, buffer, index);
	}

	public int indexOf(int c) {
		return hspname.indexOf(c);
	}

	public int indexOf(int ch, int fromIndex) {
		return hspname.indexOf(ch, fromIndex);
	}

	public int indexOf(String str) {
		return hspname.indexOf(str);
	}

	public int indexOf(String str, int fromIndex) {
		return hspname.indexOf(str, fromIndex);
	}

	public String intern() {
		return hspname.intern();
	}

	/**
	 * Returns true only when the name is the empty string; a null name throws instead of returning
	 * true.
	 */
	public boolean isEmpty() {
		return hspname.isEmpty();
	}

	public int lastIndexOf(int c) {
		return hspname.lastIndexOf(c);
	}

	public int lastIndexOf(int ch, int fromIndex) {
		return hspname.lastIndexOf(ch, fromIndex);
	}

	public int lastIndexOf(String str) {
		return hspname.lastIndexOf(str);
	}

	public int lastIndexOf(String str, int fromIndex) {
		return hspname.lastIndexOf(str, fromIndex);
	}

	/**
	 * Counts UTF-16 code units, so a character outside the Basic Multilingual Plane adds 2 here
	 * but only 1 to codePointCount.
	 */
	public int length() {
		return hspname.length();
	}

	public boolean regionMatches(int thisStart, String string, int start,
			int length) {
		return hspname.regionMatches(thisStart, string, start, length);
	}

	public boolean regionMatches(boolean ignoreCase, int thisStart,
			String string, int start, int length) {
		return hspname.regionMatches(ignoreCase, thisStart, string, start,
				length);
	}

	public String replace(char oldChar, char newChar) {
		return hspname.replace(oldChar, newChar);
	}

	public String replace(CharSequence target, CharSequence replacement) {
		return hspname.replace(target, replacement);
	}

	public boolean startsWith(String prefix) {
		return hspname.startsWith(prefix);
	}

	public boolean startsWith(String prefix, int toffset) {
		return hspname.startsWith(prefix, toffset);
	}

	public String substring(int start) {
		return hspname.substring(start);
	}

	public String substring(int start, int end) {
		return hspname.substring(start, end);
	}

	public char[] toCharArray() {
		return hspname.toCharArray();
	}

	public String toLowerCase() {
		return hspname.toLowerCase();
	}

	public String toLowerCase(Locale locale) {
		return hspname.toLowerCase(locale);
	}

	public String toUpperCase() {
		return hspname.toUpperCase();
	}

	public String toUpperCase(Locale locale) {
		return hspname.toUpperCase(locale);
	}

	public String trim() {
		return hspname.trim();
	}

	public boolean contentEquals(StringBuffer strbuf) {
		return hspname.contentEquals(strbuf);
	}

	public boolean contentEquals(CharSequence cs) {
		return hspname.contentEquals(cs);
	}

	/**
	 * This method and the replaceAll, replaceFirst and split methods below treat the argument as a
	 * regular expression, so a literal dot needs escaping. split(".") on any non-empty name
	 * returns an empty array, because every piece is empty and trailing empty pieces are dropped.
	 */
	public boolean matches(String regularExpression) {
		return hspname.matches(regularExpression);
	}

	public String replaceAll(String regularExpression, String replacement) {
		return hspname.replaceAll(regularExpression, replacement);
	}

	public String replaceFirst(String regularExpression, String replacement) {
		return hspname.replaceFirst(regularExpression, replacement);
	}

	public String[] split(String regularExpression) {
		return hspname.split(regularExpression);
	}

	public String[] split(String regularExpression, int limit) {
		return hspname.split(regularExpression, limit);
	}

	public CharSequence subSequence(int start, int end) {
		return hspname.subSequence(start, end);
	}

	public int codePointAt(int index) {
		return hspname.codePointAt(index);
	}

	public int codePointBefore(int index) {
		return hspname.codePointBefore(index);
	}

	public int codePointCount(int beginIndex, int endIndex) {
		return hspname.codePointCount(beginIndex, endIndex);
	}

	public boolean contains(CharSequence s) {
		return hspname.contains(s);
	}

	public int offsetByCodePoints(int index, int codePointOffset) {
		return hspname.offsetByCodePoints(index, codePointOffset);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDoctorname() {
		return doctorname;
	}

	public void setDoctorname(String doctorname) {
		this.doctorname = doctorname;
	}

	public String getDoctorposition() {
		return doctorposition;
	}

	public void setDoctorposition(String doctorposition) {
		this.doctorposition = doctorposition;
	}

	public String getDoctorDepartment() {
		return doctorDepartment;
	}

	public void setDoctorDepartment(String doctorDepartment) {
		this.doctorDepartment = doctorDepartment;
	}

	public String getDoctornumber() {
		return doctornumber;
	}

	public void setDoctornumber(String doctornumber) {
		this.doctornumber = doctornumber;
	}

	/**
	 * Leaves out mobile and showName, so two objects that print the same may still differ in those
	 * fields.
	 */
	@Override
	public String toString() {
		return "DoctorInfo [url=" + url + ", doctorname=" + doctorname
				+ ", doctorposition=" + doctorposition + ", doctorDepartment="
				+ doctorDepartment + ", doctornumber=" + doctornumber
				+ ", hspname=" + hspname + ", ID=" + ID + ", HospId=" + HospId
				+ "]";
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Uses Object identity, so two instances with equal field values are not equal, and HashSet or
	 * List.contains will not treat them as duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Identity-based to match equals above; the two must change together to keep hashed
	 * collections consistent.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Leaves every field null, so the hospital-name forwarders throw until hspname is assigned.
	 */
	public DoctorInfo() {

	}

	/**
	 * Sets only the five display fields; hspname, mobile, showName, ID and HospId stay null, so
	 * the forwarders throw on objects built this way until hspname is set.
	 */
	public DoctorInfo(String url, String doctorname, String doctorposition,
			String doctorDepartment, String doctornumber) {
		super();
		this.url = url;
		this.doctorname = doctorname;
		this.doctorposition = doctorposition;
		this.doctorDepartment = doctorDepartment;
		this.doctornumber = doctornumber;
	}

}
