/*
 * A plain DatePickerDialog; the zero-based month is passed through unchanged.
 */
package com.fentalia.meikangpatient.utils;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择对话框：年、月（从0起）、日，确定时回调OnDateSetListener。
 */
public class MonPickerDialog extends DatePickerDialog {

	public MonPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
