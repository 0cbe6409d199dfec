/*
 * Hosts four chart fragments for one test item in R.id.content1 and switches between them with
 * four tab layouts: FragmentWeek, FragmentMonth, FragmentYear and the range chart
 * FragmentLineOther. The kind code is derived from the item code, and both go to each child when
 * it is first created. setChioceItem grays every tab, hides every created child, then highlights
 * the chosen tab and shows or adds its fragment in one transaction. The range tab (index 3) is
 * opened when the view is built. Start and end dates come from initDate, the month picker or the
 * DatePickerView result, and picking an end date or getting that result reloads the range chart.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.DatePickerView;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.MonPickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/***
 * 第一个试验项目的折线图页面（周、月、年及自定义时间段）
 */
public class FragmentTestData extends Fragment implements View.OnClickListener {
	private View view;
	private RelativeLayout course_layout, found_layout, settings_layout,
			other_layout;
	private TextView course_text, found_text, settings_text, other_text,
			textdate;
	private ImageView course_image, found_image, settings_image, other_image;
	private int testItemCode;// 试验项目代码
	private String testKindCode; // 试验种类

	/**
	 * 参考上下限
	 */
	private String referenceValueLow;
	private String referenceValueHigh;

	private TextView tv_date_start;
	private TextView tv_date_end;
	// 定义好起始时间
	private String startDate;
	private String endDate;

	/**
	 * ARGB colours: gray for unselected tabs, green for the selected one.
	 */
	private int gray = 0xff808080;
	private int green = 0xff3CB371;

	/**
	 * The activity's manager, set in onCreateView; setChioceItem uses it, so it must not run
	 * before the view exists.
	 */
	FragmentManager fManager;
	/**
	 * Each child is created only on its first selection, then only hidden and shown, so it keeps
	 * its state across tab switches.
	 */
	private FragmentWeek fg1;
	private FragmentMonth fg2;
	private FragmentYear fg3;
	private FragmentLineOther fg4;

	/**
	 * 构造器
	 * 
	 * @param testItemCode
	 */
	public FragmentTestData(int testItemCode) {
		this.testItemCode = testItemCode;
		// Integer division drops the last three digits: item 101003 gives kind "101".
		this.testKindCode = (testItemCode / 1000) + "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept in a field, so a repeated onCreateView returns it as is and skips
		// reading limits, binding widgets and resetting dates.
		if (view == null) {
			getReferenceValue(); /* 获取参考上下限 */

			view = inflater.inflate(
					R.layout.fragment_testdata_linechart1, null);
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}

			fManager = getActivity().getSupportFragmentManager();

			// Order matters: initView binds the widgets that initDate and setChioceItem write to,
			// and initDate must set both dates before the range chart is built with them.
			initView(view);
			initDate();
			setChioceItem(3);
		}
		return view;
	}

	/**
	 * 初始化日期选择控件
	 */
	private void initDate() {
		// 设置结束日期
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// End date is today as yyyy-MM-dd.
		endDate = sDateFormat.format(new java.util.Date());
		// 设置开始日期
		Calendar ca = Calendar.getInstance();
		// 设置时间，当前时间不用写
		ca.setTime(new Date());
		// 往前推182天
		ca.add(Calendar.DAY_OF_MONTH, -182);
		// Calendar.add rolls over month and year boundaries, so the start may fall in the previous
		// year.
		Date halfYearAgo = ca.getTime();
		startDate = sDateFormat.format(halfYearAgo);
		tv_date_start.setText(startDate);
	}

	/***
	 * 获取参考上下限
	 */
	private void getReferenceValue() {
		// Limits are kept per item under keys built from the item code, so item 101003 reads
		// "101003Low" and "101003High"; a missing key gives "0.0".
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"ReferenceValue", Context.MODE_PRIVATE);
		referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
		referenceValueHigh = preferences.getString(testItemCode + "High",
				"0.0");
	}

	/**
	 * 初始化页面
	 */
	private void initView(View view) {
		tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
		tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
		tv_date_start.setOnClickListener(this);
		tv_date_end.setOnClickListener(this);

		course_image = (ImageView) view.findViewById(R.id.course_image1);
		// 发现图标
		found_image = (ImageView) view.findViewById(R.id.found_image1);
		// 设置图标
		settings_image = (ImageView) view.findViewById(R.id.setting_image1);

		other_image = (ImageView) view.findViewById(R.id.other_image);

		// 课程文字
		course_text = (TextView) view.findViewById(R.id.course_text1);
		// 发现文字
		found_text = (TextView) view.findViewById(R.id.found_text1);
		// 设置文字
		settings_text = (TextView) view.findViewById(R.id.setting_text1);

		other_text = (TextView) view.findViewById(R.id.other_text);
		textdate = (TextView) view.findViewById(R.id.textdate);
		// 建立监听
		course_layout = (RelativeLayout) view.findViewById(R.id.course_layout1);
		found_layout = (RelativeLayout) view.findViewById(R.id.found_layout1);
		settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout1);

		other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

		course_layout.setOnClickListener(this);
		found_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);

		other_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The two date labels open the month picker for start or end; other_layout opens
		// DatePickerView with request code 0, answered in onActivityResult.
		switch (view.getId()) {
		case R.id.tv_date_start:
			showMonPicker(1);
			break;
		case R.id.tv_date_end:
			showMonPicker(2);
			break;
		case R.id.other_layout:
			Intent intent = new Intent(getActivity(), DatePickerView.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.course_layout1:
			setChioceItem(0);
			break;
		case R.id.found_layout1:
			setChioceItem(1);
			break;
		case R.id.setting_layout1:
			setChioceItem(2);
			break;
		default:
			break;
		}

	}

	/**
	 * 起始和结束时间选择
	 * 
	 * @param StartOrEnd
	 */
	public void showMonPicker(final int StartOrEnd) {

		// The picker opens on the date shown in the label; if that text does not parse, strToDate
		// gives the current date.
		final Calendar localCalendar = Calendar.getInstance();

		switch (StartOrEnd) {
		case 1:
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start
					.getText().toString()));
			break;
		case 2:
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText()
					.toString()));
			break;
		default:
			break;
		}

		new MonPickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int month, int day) {
						// DatePicker months are zero-based, as Calendar.MONTH is, so the month is
						// stored unchanged.
						localCalendar.set(Calendar.YEAR, year);
						localCalendar.set(Calendar.MONTH, month);
						localCalendar.set(Calendar.DAY_OF_MONTH, day);
						// A new start date only updates the field and label; the chart reloads
						// when an end date is picked, and then it uses both dates.
						switch (StartOrEnd) {
						case 1:
							startDate = clanderTodatetime(localCalendar,
									"yyyy-MM-dd");
							tv_date_start.setText(startDate);
							break;
						case 2:
							endDate = clanderTodatetime(localCalendar,
									"yyyy-MM-dd");
							tv_date_end.setText(endDate);
							setChioceItem(3);
							break;
						default:
							break;
						}
					}

				}, localCalendar.get(Calendar.YEAR), localCalendar
						.get(Calendar.MONTH), localCalendar
						.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * 将字符串转換成日期，解析失败时返回当前日期
	 * 
	 * @param style
	 * @param date
	 */
	public static Date strToDate(String style, String date) {
		Date mDate;
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		try {
			mDate = formatter.parse(date);
		} catch (ParseException e) {
			// Failure is only logged; the fallback is the current instant, time of day included,
			// not midnight.
			e.printStackTrace();
			mDate = new Date();
		}
		return mDate;
	}

	/**
	 * Formats the calendar's instant with the given pattern; "yyyy-MM-dd" drops the time of day.
	 */
	public static String clanderTodatetime(Calendar calendar, String style) {
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		return formatter.format(calendar.getTime());
	}

	/**
	 * 设置按钮变化
	 * 
	 * @param index
	 */
	public void setChioceItem(int index) {
		// Hiding all children and showing or adding one share this transaction, so the switch
		// lands in a single commit.
		FragmentTransaction fTransaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			course_text.setTextColor(green);
			if (fg1 == null) {
				fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content1, fg1);
			} else {
				fTransaction.show(fg1);
			}
			break;
		case 1:
			found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			found_text.setTextColor(green);
			if (fg2 == null) {
				fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content1, fg2);
			} else {
				fTransaction.show(fg2);
			}
			break;
		case 2:
			settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			settings_text.setTextColor(green);
			if (fg3 == null) {
				fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content1, fg3);
			} else {
				fTransaction.show(fg3);
			}
			break;
		case 3:
			// Only this tab writes the static SystemConst.LINENUM, so it stays LINEOTHER after
			// other tabs are chosen.
			SystemConst.LINENUM = SystemConst.LINEOTHER;
			other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			other_text.setTextColor(green);
			// On first use the dates go to the constructor; later getchartdate hands the current
			// range to the existing fragment before it is shown.
			if (fg4 == null) {
				fg4 = new FragmentLineOther(testKindCode, testItemCode,
						getActivity(), startDate, endDate);
				fTransaction.add(R.id.content1, fg4);
			} else {
				fg4.getchartdate(startDate, endDate);
				fTransaction.show(fg4);
			}
			break;
		default:
			break;
		}
		// commit only schedules the transaction; the fragments change on a later pass of the main
		// thread.
		fTransaction.commit();
	}

	/**
	 * Only children that exist are hidden; a null one was never added.
	 */
	private void hideFragments(FragmentTransaction fTransaction) {
		if (fg1 != null) {
			fTransaction.hide(fg1);
		}
		if (fg2 != null) {
			fTransaction.hide(fg2);
		}
		if (fg3 != null) {
			fTransaction.hide(fg3);
		}
		if (fg4 != null) {
			fTransaction.hide(fg4);
		}

	}

	/**
	 * Sets all four tabs to the gray icon and text; setChioceItem then recolours only the chosen
	 * one.
	 */
	public void clearChioce() {
		course_image.setImageResource(R.mipmap.icon_chart_date_circle_2);
		course_text.setTextColor(gray);
		found_image.setImageResource(R.mipmap.icon_chart_date_circle_2);
		found_text.setTextColor(gray);
		settings_image.setImageResource(R.mipmap.icon_chart_date_circle_2);
		settings_text.setTextColor(gray);
		other_image.setImageResource(R.mipmap.icon_chart_date_circle_2);
		other_text.setTextColor(gray);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Handled only for resultCode 0 with extras: "datestart" and "dateend" become the range,
		// the label shows "start 至 end", and the range chart reloads.
		if (resultCode == 0 && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				startDate = bundle.getString("datestart");
				endDate = bundle.getString("dateend");
				textdate.setText(startDate + " 至 " + endDate);
				setChioceItem(3);
			}
		}

	}

}
