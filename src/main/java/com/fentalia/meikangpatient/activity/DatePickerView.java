/*
 * Lets the user pick a start and end date on two DatePickers, preset to the past month, and
 * returns them to the calling page as strings.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.fentalia.meikangpatient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择时间段：开始日期和结束日期。确定时以结果码0返回，附带datestart、dateend（yyyy-MM-dd）；
 * 取消或返回键时返回不带日期的Intent，调用方不作改动。
 */
public class DatePickerView extends Activity implements View.OnClickListener {
	private DatePicker dp_start, dp_end;
	private Button bt_date_ok, bt_date_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_date_picker_view);
		// 调用方读取data.getExtras()，返回时须带Intent
		setResult(0, new Intent());

		dp_start = (DatePicker) findViewById(R.id.dp_start);
		dp_end = (DatePicker) findViewById(R.id.dp_end);
		bt_date_ok = (Button) findViewById(R.id.bt_date_ok);
		bt_date_cancel = (Button) findViewById(R.id.bt_date_cancel);
		bt_date_ok.setOnClickListener(this);
		bt_date_cancel.setOnClickListener(this);

		// 默认最近一个月
		Calendar ca = Calendar.getInstance();
		// The end is today. Calendar.add clamps the day when the previous month is shorter: opened
		// on day 31 after a 30-day month, the start becomes day 30.
		dp_end.updateDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH));
		ca.add(Calendar.MONTH, -1);
		dp_start.updateDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH));
	}

	private static String format(DatePicker picker) {
		Calendar ca = Calendar.getInstance();
		// DatePicker months are 0-based like Calendar's, so no adjustment is needed. The time of
		// day comes from now but is not formatted.
		ca.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		return new SimpleDateFormat("yyyy-MM-dd").format(ca.getTime());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_date_ok:
			Intent intent = new Intent();
			intent.putExtra("datestart", format(dp_start));
			intent.putExtra("dateend", format(dp_end));
			// The result code is 0 here just as on cancel, so callers tell the two apart by
			// whether the extras contain datestart.
			setResult(0, intent);
			finish();
			break;
		case R.id.bt_date_cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
