/*
 * Draws a line chart for one test item and switches between four child chart views stacked in
 * R.id.content8: three period tabs and a custom date range. onCreateView builds the layout only
 * once, reads the item's reference values, sets a range from 182 days ago to today and opens the
 * range view. A tab click calls setChioceItem, which greys all tabs, hides every child already
 * added, then adds or shows the chosen child in one transaction. The range comes from the month
 * picker on the date labels or from the DatePickerView result, and both paths end in
 * setChioceItem(3).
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

public class FragmentTestData8 extends Fragment implements View.OnClickListener {

	private static  final int GETITEM = 8;
	
	private TextView tv_date_start;
	private TextView tv_date_end;
	private ImageView course_image, found_image, settings_image, other_image;
	private TextView course_text, found_text, settings_text, other_text;
	private TextView textdate;
	private RelativeLayout course_layout, found_layout, settings_layout,
			other_layout;

	/**
	 * Lazily created child charts: null until the tab is first chosen, then kept and only shown or
	 * hidden.
	 */
	private FragmentWeek fg1 = null;
	private FragmentMonth fg2 = null;
	private FragmentYear fg3 = null;
	private FragmentLineOther fg4 = null;
	/**
	 * The host activity's support fragment manager, set in onCreateView; setChioceItem depends on
	 * it being set.
	 */
	FragmentManager fManager;

	private FrameLayout flayout;
	/**
	 * Cached root view, so a second onCreateView reuses the existing layout and child fragments.
	 */
	private View view;

	private int white = 0xffffffff;
	private int gray = 0xff808080;
	/**
	 * ARGB colours: gray for tabs that are not selected, green for the selected one.
	 */
	private int green = 0xff3cb371;
	private int blue = 0xff0ab2fb;

	private String referenceValueLow;
	private String referenceValueHigh;
	private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

	private int testItemCode; // 该测试项的code号
	private String testKindCode; // 该测试项所属的项目

	/**
	 * "yyyy-MM-dd" range bounds, shared by initDate, the picker callback, onActivityResult and
	 * setChioceItem.
	 */
	private String startDate;
	private String endDate;
	
	public FragmentTestData8(int testItemCode) {
		super();
		this.testItemCode = testItemCode;
		// Integer division removes three digits: item code 8015 yields kind code "8", while any
		// code below 1000 yields "0".
		this.testKindCode = "" + this.testItemCode / 1000;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The UI is set up on the first call only; after that the cached view is returned with its
		// tab state.
		if (view == null) {
			// Runs here because it needs getActivity(), which the constructor cannot use.
			getReferenceValue();
			view = inflater.inflate(
					R.layout.fragment_testdata_linechart8, null);
			// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
			fManager = getActivity().getSupportFragmentManager();

			// initView must come first because initDate writes tv_date_start; setChioceItem(3)
			// then needs fManager, the tabs and both dates.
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
		// Going back 182 days sets the start about half a year before today.
		ca.add(Calendar.DATE, -182);
		Date halfYearAgo = ca.getTime();
		startDate = sDateFormat.format(halfYearAgo);
		// Only the start label gets text here; the end label keeps what the layout gives it.
		tv_date_start.setText(startDate);
	}

	/**
	 * 取得数据参考标准
	 */
	private void getReferenceValue() {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"ReferenceValue", Context.MODE_PRIVATE);
		// Key is item code plus suffix, e.g. 8015 reads "8015Low" and "8015High"; absent keys
		// default to "0.0".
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
		course_image = (ImageView) view.findViewById(R.id.course_image8);
		found_image = (ImageView) view.findViewById(R.id.found_image8);
		settings_image = (ImageView) view.findViewById(R.id.setting_image8);
		other_image = (ImageView) view.findViewById(R.id.other_image);
		/** toggle文字 **/
		course_text = (TextView) view.findViewById(R.id.course_text8);
		found_text = (TextView) view.findViewById(R.id.found_text8);
		settings_text = (TextView) view.findViewById(R.id.setting_text8);
		other_text = (TextView) view.findViewById(R.id.other_text);
		textdate = (TextView) view.findViewById(R.id.textdate);
		course_layout = (RelativeLayout) view
				.findViewById(R.id.course_layout8);
		found_layout = (RelativeLayout) view.findViewById(R.id.found_layout8);
		settings_layout = (RelativeLayout) view
				.findViewById(R.id.setting_layout8);
		other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);
		/** 点击事件 **/
		course_layout.setOnClickListener(this);
		found_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);
		other_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The three numbered layouts select tabs 0 to 2; other_layout starts DatePickerView, which
		// is answered in onActivityResult.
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
		case R.id.course_layout8:
			setChioceItem(0);
			break;
		case R.id.found_layout8:
			setChioceItem(1);
			break;
		case R.id.setting_layout8:
			setChioceItem(2);
			break;
		default:
			break;
		}
	}

	/**
	 * StartOrEnd 1 edits the start date and 2 the end date; any other value opens the dialog on
	 * today and its callback does nothing.
	 */
	public void showMonPicker(final int StartOrEnd) {
		final Calendar localCalendar = Calendar.getInstance();
		switch (StartOrEnd) {
		case 1:
			// The dialog starts from the label's date, or from now if strToDate cannot parse that
			// text.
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
				// DatePicker months and Calendar.MONTH are both zero-based, so no adjustment is
				// needed.
				localCalendar.set(Calendar.MONTH, monthOfYear);
				localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				switch (StartOrEnd) {
				case 1:
					// A new start date changes only the field and label. The chart refreshes when
					// the end date is set, via setChioceItem(3).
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
			// On a ParseException the stack trace is printed and the current time is used, so an
			// input like "abc" returns now instead of null.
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
	 * Valid indexes are 0 to 3. Others grey every tab, hide every child and commit with nothing
	 * shown.
	 */
	public void setChioceItem(int index) {
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// Clearing and hiding first leaves at most one green tab and at most one visible child.
		clearChioce();
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			course_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			course_text.setTextColor(green);
			if (fg1 == null) {
				// Added to content8 only once with the kind code, item code and activity; later it
				// is only shown or hidden, keeping its content.
				fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content8, fg1);
			} else {
				fTransaction.show(fg1);
			}
			break;
		case 1:
			found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			found_text.setTextColor(green);
			if (fg2 == null) {
				fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
				fTransaction.add(R.id.content8, fg2);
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
				fTransaction.add(R.id.content8, fg3);
			} else {
				fTransaction.show(fg3);
			}
			break;
		case 3:
			// Sets a shared static in SystemConst before building or refreshing the range chart,
			// so any code reading SystemConst.LINENUM sees LINEOTHER.
			SystemConst.LINENUM = SystemConst.LINEOTHER;
			other_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			other_text.setTextColor(green);
			if (fg4 == null) {
				fg4 = new FragmentLineOther(testKindCode, testItemCode, getActivity(),startDate,endDate);
				fTransaction.add(R.id.content8, fg4);
			} else {
				// A reused chart never sees the constructor again, so the current dates are passed
				// through getchartdate before showing it.
				fg4.getchartdate(startDate, endDate);
				fTransaction.show(fg4);
			}
			break;
		default:
			break;
		}
		// The hides and the add or show take effect together in one commit.
		fTransaction.commit();
	}

	private void hideFragments(FragmentTransaction fragmentTransaction) {
		// A tab never opened has no fragment, so its null field is skipped.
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
		// Only resultCode 0, the value of Activity.RESULT_CANCELED, is handled, whatever the
		// requestCode; a RESULT_OK result is ignored.
		if(resultCode == 0 && data != null)
		{
			Bundle bundle = data.getExtras();  
			if(bundle!=null){
				// Missing keys give null from Bundle.getString, and that null is shown in the
				// label and passed to the range chart.
				startDate = bundle.getString("datestart");
				endDate = bundle.getString("dateend");
				// Writes "start 至 end" into textdate; tv_date_start and tv_date_end keep their
				// previous text on this path.
				textdate.setText(startDate + " 至 " + endDate);
				setChioceItem(3);
			}
		}
	}
}
