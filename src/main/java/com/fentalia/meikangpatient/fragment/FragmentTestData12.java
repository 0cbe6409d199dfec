/*
 * Shows one test item as a line chart with four tabs (week, month, year and a custom date range),
 * each backed by a child fragment placed in the content12 container. onCreateView inflates the
 * layout once, reads the stored reference limits, binds the views, sets a default range of 182
 * days ending today, and opens the custom-range tab. Every tab change goes through setChioceItem,
 * which greys all tabs, hides every child that exists, then highlights and adds or shows the
 * chosen one in a single transaction. The custom range reaches its child through startDate and
 * endDate, which the date pickers and the DatePickerView result overwrite before tab 3 is selected
 * again.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.DatePickerView;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.TestInfoModel;
import com.fentalia.meikangpatient.utils.MonPickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/***
 * 试验项目折线图页面（周、月、年及自定义时间段）
 */
public class FragmentTestData12 extends Fragment implements View.OnClickListener {

	/**
	 * Root view kept between onCreateView calls, so the layout and the child fragments are set up
	 * only once.
	 */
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
	/**
	 * Both dates are yyyy-MM-dd strings; they go to the custom-range child when it is created and
	 * again each time tab 3 is selected.
	 */
	private String endDate;

	/**
	 * Colours are ARGB ints; gray marks an idle tab label and green the selected one.
	 */
	private int white = 0xffffffff;
	private int gray = 0xff808080;
	private int green = 0xff3CB371;
	private int blue = 0xff0ab2fb;

	/**
	 * Taken from the host activity in onCreateView; setChioceItem needs it set before any tab
	 * switch.
	 */
	FragmentManager fManager;
	/**
	 * Children are created on first selection and afterwards only hidden or shown, so each keeps
	 * its state across tab switches; null means not created yet.
	 */
	private FragmentWeek fg1;
	private FragmentMonth fg2;
	private FragmentYear fg3;
	private FragmentLineOther fg4;

	private FrameLayout flayout;

	private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

	/**
	 * 构造器
	 * 
	 * @param testItemCode
	 */
	public FragmentTestData12(int testItemCode) {
		this.testItemCode = testItemCode;
		// Kind code is the item code without its last three digits, e.g. 12034 / 1000 = 12, giving
		// "12"; integer division drops the remainder.
		this.testKindCode = (testItemCode / 1000) + "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup and the first tab selection run only when no view is cached yet.
		if (view == null) {
			getReferenceValue(); /* 获取参考上下限 */

			view = inflater.inflate(
					R.layout.fragment_testdata_linechart12, null);
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}

			fManager = getActivity().getSupportFragmentManager();

			// Order matters: initView binds the views that initDate and setChioceItem write to,
			// and initDate must set startDate and endDate before tab 3 passes them to a new child.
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
		// End date is today; only the start field gets its text here.
		endDate = sDateFormat.format(new java.util.Date());
		// 设置开始日期
		Calendar ca = Calendar.getInstance();
		// 设置时间，当前时间不用写
		ca.setTime(new Date());
		// 往前推182天
		ca.add(Calendar.DAY_OF_MONTH, -182);
		// Counting back 182 days lets Calendar roll over month and year boundaries as needed.
		Date halfYearAgo = ca.getTime();
		startDate = sDateFormat.format(halfYearAgo);
		tv_date_start.setText(startDate);
	}

	/***
	 * 获取参考上下限
	 */
	private void getReferenceValue() {
		// Limits are strings stored under keys built from the item code, e.g. item 12034 reads
		// "12034Low" and "12034High"; a missing key yields "0.0".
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
		// Both date fields and the four tab rows send their clicks to onClick.
		tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
		tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
		tv_date_start.setOnClickListener(this);
		tv_date_end.setOnClickListener(this);

		course_image = (ImageView) view.findViewById(R.id.course_image12);
		// 发现图标
		found_image = (ImageView) view.findViewById(R.id.found_image12);
		// 设置图标
		settings_image = (ImageView) view.findViewById(R.id.setting_image12);

		other_image = (ImageView) view.findViewById(R.id.other_image);

		// 课程文字
		course_text = (TextView) view.findViewById(R.id.course_text12);
		// 发现文字
		found_text = (TextView) view.findViewById(R.id.found_text12);
		// 设置文字
		settings_text = (TextView) view.findViewById(R.id.setting_text12);

		other_text = (TextView) view.findViewById(R.id.other_text);
		textdate = (TextView) view.findViewById(R.id.textdate);
		// 建立监听
		course_layout = (RelativeLayout) view.findViewById(R.id.course_layout12);
		found_layout = (RelativeLayout) view.findViewById(R.id.found_layout12);
		settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout12);

		other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

		course_layout.setOnClickListener(this);
		found_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);

		other_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The date fields open the day picker, the custom-range row opens DatePickerView with
		// request code 0 and waits for onActivityResult, and the other three rows switch tabs
		// directly.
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
		case R.id.course_layout12:
			setChioceItem(0);
			break;
		case R.id.found_layout12:
			setChioceItem(1);
			break;
		case R.id.setting_layout12:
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

		// The picker opens on the date shown in the chosen field; text that does not parse falls
		// back to now through strToDate.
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
						// DatePicker months start at 0, like Calendar.MONTH, so they are stored
						// unchanged.
						localCalendar.set(Calendar.YEAR, year);
						localCalendar.set(Calendar.MONTH, month);
						localCalendar.set(Calendar.DAY_OF_MONTH, day);
						switch (StartOrEnd) {
						case 1:
							// Choosing a start only stores and shows it; the chart refreshes when
							// an end is chosen, since only case 2 calls setChioceItem(3).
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
		// A ParseException is logged and replaced by the current time, so a malformed string never
		// reaches the caller as an exception.
		Date mDate;
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		try {
			mDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			mDate = new Date();
		}
		return mDate;
	}

	/**
	 * Formats the calendar's instant with the given pattern; with yyyy-MM-dd the output can be
	 * read back by strToDate.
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
		// Resetting tabs, hiding all children and adding or showing one happen in one transaction,
		// so after commit only the selected child is visible.
		FragmentTransaction fTransaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			course_text.setTextColor(green);
			// First selection creates the child and adds it to content12; later selections only
			// show the hidden instance.
			if (fg1 == null) {
				fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content12, fg1);
			} else {
				fTransaction.show(fg1);
			}
			break;
		case 1:
			found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			found_text.setTextColor(green);
			if (fg2 == null) {
				fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content12, fg2);
			} else {
				fTransaction.show(fg2);
			}
			break;
		case 2:
			settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			settings_text.setTextColor(green);
			if (fg3 == null) {
				fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content12, fg3);
			} else {
				fTransaction.show(fg3);
			}
			break;
		case 3:
			// Sets the shared SystemConst.LINENUM value to LINEOTHER before the custom-range child
			// is created or refreshed.
			SystemConst.LINENUM = SystemConst.LINEOTHER;
			other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			other_text.setTextColor(green);
			if (fg4 == null) {
				fg4 = new FragmentLineOther(testKindCode, testItemCode,
						getActivity(), startDate, endDate);
				fTransaction.add(R.id.content12, fg4);
			} else {
				// An existing child was built with older dates, so it is given the current range
				// through getchartdate before being shown.
				fg4.getchartdate(startDate, endDate);
				fTransaction.show(fg4);
			}
			break;
		default:
			break;
		}
		fTransaction.commit();
	}

	/**
	 * Hides only the children already created; null ones are skipped.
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
	 * Puts all four tab icons and labels back to the idle look so setChioceItem can highlight just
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
		// Applies only a result with code 0 and extras; textdate shows the range as "start 至 end",
		// and tab 3 is selected again to pass the new dates on. Missing keys leave the dates null.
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
