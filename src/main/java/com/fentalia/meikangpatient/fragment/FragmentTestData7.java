/*
 * Draws a line chart for one test item and lets the user switch between four child chart views
 * stacked in R.id.content7: three period tabs and a custom date range. onCreateView builds the
 * layout once, reads the item's reference values, sets a range from 182 days ago to today and
 * opens the range view. Every tab click goes through setChioceItem, which greys all tabs, hides
 * every child already added, then creates or shows the chosen one in one transaction. Range dates
 * come from the month picker on the two date labels or from the DatePickerView result, and both
 * paths finish with setChioceItem(3).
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

public class FragmentTestData7 extends Fragment implements View.OnClickListener {

	private static  final int GETITEM = 7;
	
	private TextView tv_date_start;
	private TextView tv_date_end;
	private ImageView course_image, found_image, settings_image, other_image;
	private TextView course_text, found_text, settings_text, other_text;
	private TextView textdate;
	private RelativeLayout course_layout, found_layout, settings_layout,
			other_layout;

	/**
	 * Child chart fragments. Each is created the first time its tab is chosen and is only hidden
	 * or shown after that, so null means it has not been added yet.
	 */
	private FragmentWeek fg1 = null;
	private FragmentMonth fg2 = null;
	private FragmentYear fg3 = null;
	private FragmentLineOther fg4 = null;
	/**
	 * Taken from the host activity in onCreateView; it must be set before the first setChioceItem
	 * call.
	 */
	FragmentManager fManager;

	private FrameLayout flayout;
	/**
	 * Root view kept across onCreateView calls, so the layout and the child fragments are built
	 * once per instance.
	 */
	private View view;

	private int white = 0xffffffff;
	private int gray = 0xff808080;
	/**
	 * ARGB colours: gray marks tabs that are not selected, green the selected one.
	 */
	private int green = 0xff3cb371;
	private int blue = 0xff0ab2fb;

	private String referenceValueLow;
	private String referenceValueHigh;
	private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

	private int testItemCode; // 该测试项的code号
	private String testKindCode; // 该测试项所属的项目

	/**
	 * Range bounds as "yyyy-MM-dd" text. initDate, the picker callback and onActivityResult write
	 * them; setChioceItem reads them when it builds or refreshes the range chart.
	 */
	private String startDate;
	private String endDate;
	
	public FragmentTestData7(int testItemCode) {
		super();
		this.testItemCode = testItemCode;
		// Integer division drops the last three digits, so item code 7023 gives kind code "7" and
		// 999 gives "0".
		this.testKindCode = "" + this.testItemCode / 1000;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call builds the UI; later calls return the cached view with its tabs and
		// children as they were.
		if (view == null) {
			// Needs getActivity(), so it runs here rather than in the constructor.
			getReferenceValue();
			view = inflater.inflate(
					R.layout.fragment_testdata_linechart7, null);
			// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
			fManager = getActivity().getSupportFragmentManager();

			// Order matters: initView binds the label that initDate writes, and setChioceItem(3)
			// needs fManager, the bound tabs and both dates.
			initView(view);
			initDate();
			setChioceItem(3);
		}
		return view;
	}

	private void initDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		endDate = sDateFormat.format(new Date());

		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		// Stepping back 182 days gives roughly half a year before today.
		ca.add(Calendar.DATE, -182);
		Date halfYearAgo = ca.getTime();
		startDate = sDateFormat.format(halfYearAgo);
		// Only the start label is written here; the end label keeps its layout text.
		tv_date_start.setText(startDate);
	}

	/**
	 * 取得数据参考标准
	 */
	private void getReferenceValue() {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"ReferenceValue", Context.MODE_PRIVATE);
		// Keys are the item code plus a suffix, so item 7023 reads "7023Low" and "7023High"; a
		// missing key yields "0.0".
		referenceValueLow = preferences.getString(this.testItemCode + "Low",
				"0.0");
		referenceValueHigh = preferences.getString(this.testItemCode + "High",
				"0.0");
	}

	private void initView(View view) {

		tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
		tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
		tv_date_start.setOnClickListener(this);
		tv_date_end.setOnClickListener(this);
		/** toggle图标 **/
		course_image = (ImageView) view.findViewById(R.id.course_image7);
		found_image = (ImageView) view.findViewById(R.id.found_image7);
		settings_image = (ImageView) view.findViewById(R.id.setting_image7);
		other_image = (ImageView) view.findViewById(R.id.other_image);
		/** toggle文字 **/
		course_text = (TextView) view.findViewById(R.id.course_text7);
		found_text = (TextView) view.findViewById(R.id.found_text7);
		settings_text = (TextView) view.findViewById(R.id.setting_text7);
		other_text = (TextView) view.findViewById(R.id.other_text);
		textdate = (TextView) view.findViewById(R.id.textdate);
		course_layout = (RelativeLayout) view
				.findViewById(R.id.course_layout7);
		found_layout = (RelativeLayout) view.findViewById(R.id.found_layout7);
		settings_layout = (RelativeLayout) view
				.findViewById(R.id.setting_layout7);
		other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);
		/** 点击事件 **/
		course_layout.setOnClickListener(this);
		found_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);
		other_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The three numbered layouts switch to tabs 0 to 2; other_layout asks DatePickerView for a
		// range, which comes back in onActivityResult.
		switch (v.getId()) {
		case R.id.tv_date_start:
			showMonPicker(1);
			break;
		case R.id.tv_date_end:
			showMonPicker(2);
			break;
		case R.id.other_layout:
			Intent intent = new Intent(getActivity(),DatePickerView.class);
			startActivityForResult(intent,0);
			break;
		case R.id.course_layout7:
			setChioceItem(0);
			break;
		case R.id.found_layout7:
			setChioceItem(1);
			break;
		case R.id.setting_layout7:
			setChioceItem(2);
			break;
		default:
			break;
		}
	}

	/**
	 * StartOrEnd 1 edits the start date and 2 the end date. With any other value the dialog opens
	 * on today and its callback changes nothing.
	 */
	public void showMonPicker(final int StartOrEnd) {
		final Calendar localCalendar = Calendar.getInstance();
		switch (StartOrEnd) {
		case 1:
			// The dialog opens on the date the label shows. If the text does not parse, strToDate
			// falls back to the current time.
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start.getText().toString()));
			break;
		case 2:
			localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText().toString()));
			break;
		}
		final MonPickerDialog dlg = new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker,
					int year, int monthOfYear, int dayOfMonth) {
				localCalendar.set(Calendar.YEAR, year);
				// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
				localCalendar.set(Calendar.MONTH, monthOfYear);
				localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				switch (StartOrEnd) {
				case 1:
					// Picking a start date only updates the field and label. The chart reloads
					// when an end date is picked, through setChioceItem(3).
					startDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
					tv_date_start.setText(startDate);
					break;
				case 2:
					endDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
					tv_date_end.setText(endDate);
					setChioceItem(3);
					break;
				}
			}
		}, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH),
				localCalendar.get(Calendar.DATE));
		dlg.show();
	}
	
	/**
	 * 将字符串转换为日期类型
	 *   datStr:待解析的日期字符串
	 *   datestyle:要解析的目标日期格式符号{yyyy:年,MM:月,dd:日,HH:24小时,mm:分钟}
	 */
	public static Date strToDate(String datestyle, String datStr){
		Date date = null;
		SimpleDateFormat formatter = new SimpleDateFormat(datestyle);
		try {
			date = formatter.parse(datStr);
		} catch (ParseException e) {
			e.printStackTrace();
			// A ParseException is logged and replaced by the current time, so a string such as
			// "abc" yields now rather than null.
			date = new Date();
		}
		return date;
	}
	
	/**
	 * 将Calendar转换为日期字符串
	 *   calendar 待转换字符串的日期参数
	 *   datestyle 要转换的字符串日期格式类型{yyyy:年,MM:月,dd:日,HH:24小时,mm:分钟}
	 */
	public static String clanderTodatetime(Calendar calendar, String datestyle){
		SimpleDateFormat formatter = new SimpleDateFormat(datestyle);
		return formatter.format(calendar.getTime());
	}

	/**
	 * index 0 to 3 picks a tab. Any other value leaves every tab grey and every child hidden.
	 */
	public void setChioceItem(int index) {
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// Resetting first means one tab at most is green and one child at most is visible after
		// the commit.
		clearChioce();
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			course_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			course_text.setTextColor(green);
			if (fg1 == null) {
				// Added once to content7 with the kind code, item code and activity; later
				// switches only hide or show it, so its content survives tab changes.
				fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content7, fg1);
			} else {
				fTransaction.show(fg1);
			}
			break;
		case 1:
			found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			found_text.setTextColor(green);
			if (fg2 == null) {
				fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content7, fg2);
			} else {
				fTransaction.show(fg2);
			}
			break;
		case 2:
			settings_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			settings_text.setTextColor(green);
			if (fg3 == null) {
				fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content7, fg3);
			} else {
				fTransaction.show(fg3);
			}
			break;
		case 3:
			// Writes a shared static in SystemConst before the range chart is built or refreshed,
			// so any code reading SystemConst.LINENUM sees LINEOTHER.
			SystemConst.LINENUM = SystemConst.LINEOTHER;
			other_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			other_text.setTextColor(green);
			if (fg4 == null) {
				fg4 = new FragmentLineOther(testKindCode, testItemCode, getActivity(),startDate,endDate);
				fTransaction.add(R.id.content7, fg4);
			} else {
				// A reused range chart does not get new constructor arguments, so the current
				// dates are passed in through getchartdate before it is shown.
				fg4.getchartdate(startDate, endDate);
				fTransaction.show(fg4);
			}
			break;
		default:
			break;
		}
		// A single commit applies the hides and the add or show together.
		fTransaction.commit();
	}

	private void hideFragments(FragmentTransaction fragmentTransaction) {
		// Null checks skip tabs never opened; only fragments already added are hidden.
		if (fg1 != null)
			fragmentTransaction.hide(fg1);
		if (fg2 != null)
			fragmentTransaction.hide(fg2);
		if (fg3 != null)
			fragmentTransaction.hide(fg3);
		if (fg4 != null)
			fragmentTransaction.hide(fg4);
	}

	public void clearChioce() {
		course_image
				.setImageResource(R.mipmap.icon_chart_date_circle_2);
		course_text.setTextColor(gray);
		found_image
				.setImageResource(R.mipmap.icon_chart_date_circle_2);
		found_text.setTextColor(gray);
		settings_image
				.setImageResource(R.mipmap.icon_chart_date_circle_2);
		settings_text.setTextColor(gray);
		other_image
				.setImageResource(R.mipmap.icon_chart_date_circle_2);
		other_text.setTextColor(gray);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 0, the value of Activity.RESULT_CANCELED, is handled, and requestCode is
		// not checked, so a result with code RESULT_OK is ignored.
		if(resultCode == 0 && data != null)
		{
			Bundle bundle = data.getExtras();  
			if(bundle!=null){
				// Bundle.getString returns null for a missing key; that null is shown in the label
				// and passed to the range chart.
				startDate = bundle.getString("datestart");
				endDate = bundle.getString("dateend");
				// Shows "start 至 end" in textdate; this path leaves the tv_date_start and
				// tv_date_end labels as they were.
				textdate.setText(startDate + " 至 " + endDate);
				setChioceItem(3);
			}
		}
	}
}
