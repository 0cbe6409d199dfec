/*
 * Shows one test item's data as a chart with four selectable ranges, keeping a single child chart
 * fragment visible in the R.id.content6 container. On first creation it loads the item's reference
 * limits from preferences, sets a default range from 182 days ago to today, and opens tab 3, the
 * custom-range chart. Tab taps, date-field taps and the DatePickerView result all end in
 * setChioceItem, which resets the tab styles and hides all charts, then shows or lazily creates
 * the selected chart. startDate and endDate are shared by the picker callbacks, the activity
 * result and tab 3. A new end date or a returned range refreshes the tab 3 chart in place.
 */
package com.fentalia.meikangpatient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class FragmentTestData6 extends Fragment implements
        View.OnClickListener{
	private static final int GETITEM = 6;
	/**
	 * String form of the test kind, handed with testItemCode to each chart fragment this panel
	 * creates.
	 */
	private String testKindCode;
	private int testItemCode;
	private RelativeLayout course_layout, found_layout,
			settings_layout,other_layout;
	private TextView course_text, found_text, settings_text, textdate,other_text,tv_date_start,tv_date_end;
	private ImageView course_image, found_image, settings_image, other_image;
	/**
	 * Fragment manager of the host activity, assigned only in onCreateView; setChioceItem calls
	 * it, so tabs can be switched only after the view exists.
	 */
	FragmentManager fManager;
	/**
	 * One chart per tab, created on first selection and then kept, so switching back shows the
	 * existing instance.
	 */
	private FragmentWeek fg1;
	private FragmentMonth fg2;
	private FragmentYear fg3;
	private FragmentLineOther fg4;
	private FrameLayout flayout;
	// 设置颜色
	private int white = 0xFFFFFFFF;// 白色
	private int gray = 0xff808080;// 灰色
	private int green = 0xff3CB371; // 选中颜色
	private int blue = 0xff0AB2FB;
	private View view;
	private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();
    /**
     * Current custom range in yyyy-MM-dd form, read when tab 3 is built or refreshed.
     */
    private String startDate,endDate;
	/**
	 * Stored reference limits for this item, defaulting to "0.0" when the preferences lack them.
	 */
	private String referenceValueLow, referenceValueHigh;

	@SuppressLint("ValidFragment")
	public FragmentTestData6(int testItemCode) {
		super();
		this.testItemCode = testItemCode;
		// Integer division keeps the leading digits: item 6021 gives kind "6", and any code under
		// 1000 gives "0".
		this.testKindCode = ""+testItemCode/1000;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {
		// The view is built and configured once and then cached, so recreating the fragment's view
		// returns the same tree with its chosen tab and range.
		if (view == null) {
			getReferenceValue();
			view = inflater
					.inflate(R.layout.fragment_testdata_linechart6, null);
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViewsInLayout();
			}
			fManager = getActivity().getSupportFragmentManager();
			initView(view);
			// The default range must exist before setChioceItem(3) hands it to the custom chart.
			initDate();
			setChioceItem(3);
		}

		// 缓存的View需要判断是否已经被加载过parent,
		// 如果已经被加载，则需要先它从parent中删除
		return view;
	}

	private void initDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Today becomes endDate and the day 182 days back becomes startDate; only the start
		// field's text is set here.
		endDate = sDateFormat.format(new Date());
		Calendar ca = Calendar.getInstance();
		ca.setTime(new Date());
		ca.add(Calendar.DATE, -182);
		Date halfYearAgo = ca.getTime(); // 结果
		startDate = sDateFormat.format(halfYearAgo);
		tv_date_start.setText(startDate);
	}

	private void getReferenceValue() {

		SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue",
				Context.MODE_PRIVATE);
		// Preference keys are the item code plus "Low" or "High", e.g. "6021Low"; absent keys give
		// "0.0".
		referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
		referenceValueHigh = preferences
				.getString(testItemCode + "High", "0.0");
	}

	private void initView(View view) {
        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        // Date fields open the picker through onClick, seeded with the date they currently show.
        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);
		course_image = (ImageView) view.findViewById(R.id.course_image6);
		found_image = (ImageView) view.findViewById(R.id.found_image6);
		settings_image = (ImageView) view.findViewById(R.id.setting_image6);
		other_image = (ImageView) view.findViewById(R.id.other_image);
		course_text = (TextView) view.findViewById(R.id.course_text6);
		found_text = (TextView) view.findViewById(R.id.found_text6);
		settings_text = (TextView) view.findViewById(R.id.setting_text6);
		other_text = (TextView) view.findViewById(R.id.other_text);
		textdate = (TextView) view.findViewById(R.id.textdate);
		course_layout = (RelativeLayout) view.findViewById(R.id.course_layout6);
		found_layout = (RelativeLayout) view.findViewById(R.id.found_layout6);
		settings_layout = (RelativeLayout) view
				.findViewById(R.id.setting_layout6);
		other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

		// All four tab layouts are handled by onClick, which turns each layout id into a tab
		// index.
		course_layout.setOnClickListener(this);
		found_layout.setOnClickListener(this);
		settings_layout.setOnClickListener(this);
		other_layout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;
		case R.id.other_layout:
            // Opens DatePickerView for a full range; the chart changes only when onActivityResult
            // receives it.
            Intent intent = new Intent(getActivity(), DatePickerView.class);
            startActivityForResult(intent, 0);

            break;

		case R.id.course_layout6:
			setChioceItem(0);
			break;
		case R.id.found_layout6:
			setChioceItem(1);
			break;
		case R.id.setting_layout6:
			setChioceItem(2);
			break;
		default:
			break;}

	}

    @SuppressLint("NewApi")
    public void showMonPicker(final int StartOrEnd) {
        Calendar localCalendar = Calendar.getInstance();
        // The calendar starts at the tapped field's date; unparseable or empty text leaves it at
        // the current time, since strToDate falls back to now.
        switch (StartOrEnd) {
            case 1:
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_date_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_date_end.getText().toString()));
                break;

            default:
                break;
        }

        MonPickerDialog localMonPickerDialog=new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth)
            {
                // Calendar months are zero-based, matching the picker's monthOfYear, so no offset
                // is needed.
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Only an end-date pick refreshes the chart through setChioceItem(3); a start-date
                // pick just stores the value and shows it.
                switch (StartOrEnd) {
                    case 1:

                        startDate = clanderTodatetime(localCalendar,"yyyy-MM-dd");
                        tv_date_start.setText(startDate);
                        break;
                    case 2:

                        endDate = clanderTodatetime(localCalendar,"yyyy-MM-dd");
                        tv_date_end.setText(endDate);
                        setChioceItem(3);
                        break;

                    default:
                        break;
                }
            }
        }, localCalendar.get(Calendar.YEAR),
                localCalendar.get(Calendar.MONTH),
                localCalendar.get(Calendar.DAY_OF_MONTH));
        localMonPickerDialog.show();
    }
    public static Date strToDate(String style,String date){
        // Defaults to the current time, so a failed parse returns now rather than null.
        Date result = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static String clanderTodatetime(Calendar calendar,String style){
        // Uses the default locale and time zone to format the calendar's instant.
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }
    /*
	 * @see click button change Fragment
	 * 
	 * @param
	 */
	public void setChioceItem(int index) {
		// Every switch is one transaction: tabs are greyed and created charts hidden, then the
		// chosen tab turns green and its chart is added or shown. An index outside 0 to 3 commits
		// with every chart hidden and no tab highlighted.
		FragmentTransaction transaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(transaction);
		switch (index) {
		case 0:
			course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			course_text.setTextColor(green);
			// A chart is added to content6 only on first use; afterwards it is just shown again,
			// keeping its state.
			if (fg1 == null) {
				fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
				transaction.add(R.id.content6, fg1);
			} else {
				transaction.show(fg1);
			}
			break;
		case 1:
			found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			found_text.setTextColor(green);
			if (fg2 == null) {
				fg2 = new FragmentMonth(testKindCode, testItemCode,
						getActivity());
				transaction.add(R.id.content6, fg2);
			} else {
				transaction.show(fg2);
			}
			break;
		case 2:
			settings_image
					.setImageResource(R.mipmap.icon_chart_date_circle_1);
			settings_text.setTextColor(green);
			if (fg3 == null) {
				fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
				transaction.add(R.id.content6, fg3);
			} else {
				transaction.show(fg3);
			}
			break;
		case 3:
			// Sets the shared static line mode before the custom chart is created or redrawn.
			SystemConst.LINENUM = SystemConst.LINEOTHER;
			other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
			other_text.setTextColor(green);
			if (fg4 == null) {
				fg4 = new FragmentLineOther(testKindCode, testItemCode,
						getActivity(), startDate, endDate);
				transaction.add(R.id.content6, fg4);
			} else {
				// Reuses the existing custom chart, passing it the latest range before showing it.
				fg4.getchartdate(startDate, endDate);
				transaction.show(fg4);
			}
			break;
		}
		transaction.commit();
	}

	/*
	 * @see hideFragment
	 * 
	 * @param
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Hides only the charts already created; null entries were never added to the manager.
		if (fg1 != null) {
			transaction.hide(fg1);
		}
		if (fg2 != null) {
			transaction.hide(fg2);
		}
		if (fg3 != null) {
			transaction.hide(fg3);
		}
		if (fg4 != null) {
			transaction.hide(fg4);
		}
	}

	/*
	 * @see change color
	 * 
	 * @Title: clearChioce
	 */
	public void clearChioce() {
		// Resets all four tabs to the grey unselected look before one is highlighted.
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
        // the date range picker returns its result with RESULT_CANCELED
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A missing datestart or dateend key comes back as null from getString, so both
                // keys are needed.
                startDate = bundle.getString("datestart");
                endDate = bundle.getString("dateend");
                // Displays the range as start, then the separator 至, then end, before refreshing
                // tab 3.
                textdate.setText(startDate + " 至 " + endDate);
                setChioceItem(3);
            }
        }
    }

}
