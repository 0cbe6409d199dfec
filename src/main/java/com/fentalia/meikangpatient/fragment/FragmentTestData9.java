/*
 * Shows one test item's chart panel with four tabs: week, month and year charts, plus a custom
 * date-range chart. onCreateView builds the view once. It then reads the stored reference bounds,
 * sets a default range of the last 182 days and opens the custom tab. setChioceItem does all tab
 * switching in one transaction: it greys every tab, hides every chart created so far, then adds
 * the chosen chart on first use or shows the existing one. The custom chart is built from, or
 * refreshed with, startDate and endDate, which the end-date picker and the DatePickerView result
 * update before switching to it.
 */
package com.fentalia.meikangpatient.fragment;

import android.annotation.SuppressLint;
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

public class FragmentTestData9 extends Fragment implements View.OnClickListener{
    private View view;

    private ImageView course_image, found_image, settings_image, other_image;

    private TextView course_text, found_text, settings_text, other_text;

    private RelativeLayout course_layout, found_layout, settings_layout, other_layout;

    private int white = 0xffffffff;

    private int gray = 0xff808080;

    private int green = 0xff3cb371;

    private int blue = 0xff0ab2fb;

    private FrameLayout flayout;

    private FragmentWeek fg1;

    private FragmentMonth fg2;

    private FragmentYear fg3;

    private FragmentLineOther fg4;

    FragmentManager fManager;

    private static final int GETITEM = 9;

    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

    private int testItemCode;

    private String testKindCode;

    private TextView textdate;

    private String referenceValueHigh, referenceValueLow;

    private TextView tv_date_start, tv_date_end;

    private String startDate, endDate;

    /**
     * The kind code is the item code integer-divided by 1000 and turned into text. For example,
     * 12345 gives "12". Every child chart receives both codes.
     */
    public FragmentTestData9(int testItemCode){
        this.testItemCode = testItemCode;
        testKindCode = testItemCode / 1000 + "";
    }

    /**
     * Because the inflated view is cached, the setup below runs only on the first call; later
     * calls return the same view and keep the current tab and dates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null){
            getReferenceValue();
            view = inflater.inflate(R.layout.fragment_testdata_linechart9, null);
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null){
                parent.removeAllViewsInLayout();
            }
            // Charts are added through the activity's fragment manager into R.id.content9, not
            // through a child manager. The order matters: initView must bind tv_date_start before
            // initDate writes it, and initDate must fill both dates before setChioceItem(3) builds
            // the custom chart from them.
            fManager = getActivity().getSupportFragmentManager();
            initView(view);
            initDate();
            setChioceItem(3);
        }
        return view;
    }

    /**
     * endDate is today and startDate is 182 days earlier, both formatted as yyyy-MM-dd. Only the
     * start label is written. The end label keeps its layout text until a date is picked, and
     * strToDate falls back to the current time if that text does not parse.
     */
    private void initDate() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new java.util.Date());
        java.util.Calendar ca = java.util.Calendar.getInstance();
        ca.setTime(new java.util.Date());
        ca.add(java.util.Calendar.DAY_OF_MONTH,-182);
        java.util.Date halfYearAgo = ca.getTime();
        startDate = sDateFormat.format(halfYearAgo);   //获取半年前日期
        tv_date_start.setText(startDate);
    }

    /**
     * Values are kept as strings under keys built from the item code. For example, item 12345
     * reads "12345Low" and "12345High" from the "ReferenceValue" preferences, and "0.0" is used
     * when a key is absent.
     */
    private void getReferenceValue() {
        SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
    }

    /**
     * Each RelativeLayout is one tab row, and its image and text are restyled by clearChioce and
     * setChioceItem. All rows and both date labels send clicks to onClick.
     */
    private void initView(View view) {
        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);
        course_image = (ImageView) view.findViewById(R.id.course_image9);
        found_image = (ImageView) view.findViewById(R.id.found_image9);
        settings_image = (ImageView) view.findViewById(R.id.setting_image9);
        other_image = (ImageView) view.findViewById(R.id.other_image);

        course_text = (TextView) view.findViewById(R.id.course_text9);
        found_text = (TextView) view.findViewById(R.id.found_text9);
        settings_text = (TextView) view.findViewById(R.id.setting_text9);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate=(TextView) view.findViewById(R.id.textdate);

        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout9);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout9);
        settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout9);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

        course_layout.setOnClickListener(this);
        found_layout.setOnClickListener(this);
        settings_layout.setOnClickListener(this);
        other_layout.setOnClickListener(this);
    }

    /**
     * The custom-range tab does not switch charts directly. It starts DatePickerView with request
     * code 0, and the switch happens in onActivityResult once dates come back.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
            case R.id.course_layout9:
                setChioceItem(0);
                break;
            case R.id.found_layout9:
                setChioceItem(1);
                break;
            case R.id.setting_layout9:
                setChioceItem(2);
                break;
            default:
                break;
        }
    }

    /**
     * 1 seeds the dialog from the start label and 2 from the end label; any other value seeds it
     * with the current time. Picking a start date only updates its label. Picking an end date also
     * rebuilds the custom chart, so a new start takes effect at the next end pick or custom-range
     * result.
     */
    public void showMonPicker(final int StartOrEnd){
        final Calendar localCalendar = Calendar.getInstance();
        switch (StartOrEnd){
            case 1:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText().toString()));
                break;
            default:
                break;
        }
        new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                switch (StartOrEnd){
                    case 1:
                        startDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
                        tv_date_start.setText(startDate);
                        break;
                    case 2:
                        endDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
                        tv_date_end.setText(endDate);
                        // This switches to the custom tab even if the week, month or year tab was
                        // showing.
                        setChioceItem(3);
                        break;
                    default:
                        break;
                }
            }
        }, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    /**
     * A parse failure is logged and replaced by the current time, so callers can pass the result
     * straight to Calendar.setTime without a null check.
     */
    public static Date strToDate(String style, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date result = null;
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            result = new java.util.Date();
        }
        return result;
    }

    /**
     * A new formatter is created on each call, so the pattern can differ per caller; the calendar
     * is only read.
     */
    public static String clanderTodatetime(Calendar calendar, String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }

    /**
     * The chosen chart is the only visible one after commit, because every created chart is hidden
     * in the same transaction before the chosen one is shown or added. An index outside 0 to 3
     * leaves all charts hidden and all tabs grey.
     */
    @SuppressLint("ResourceAsColor")
    public void setChioceItem(int index){
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce();// 清空, 重置选项, 隐藏所有Fragment
        hideFragments(transaction);
        switch (index){
            case 0:
                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                if(fg1 == null){
                    fg1 = new FragmentWeek(testKindCode,testItemCode,getActivity());
                    transaction.add(R.id.content9, fg1);
                }else{
                    transaction.show(fg1);
                }
                break;
            case 1:
                found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                found_text.setTextColor(green);
                if (fg2 == null) {
                    fg2 = new FragmentMonth(testKindCode,testItemCode,getActivity());
                    transaction.add(R.id.content9, fg2);
                } else {
                    transaction.show(fg2);
                }
                break;
            case 2:
                settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);
                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCode,testItemCode,getActivity());
                    transaction.add(R.id.content9, fg3);
                } else {
                    transaction.show(fg3);
                }
                break;
            case 3:
                // Only the custom tab writes this global selector in this class, and it is set
                // before the chart is built or refreshed.
                SystemConst.LINENUM = SystemConst.LINEOTHER;
                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCode,testItemCode,getActivity(), startDate, endDate);
                    transaction.add(R.id.content9, fg4);
                } else {
                    // The reused chart is handed the current range before it is shown.
                    fg4.getchartdate(startDate, endDate);
                    transaction.show(fg4);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     *
     * 隐藏所有Fragment
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Each chart may still be null because charts are created only when their tab is first
        // chosen.
        if (fg1 != null) {
            transaction.hide(fg1);
        }
        if (fg2 != null) {
            transaction.hide(fg2);
        }
        if (fg3 != null) {
            transaction.hide(fg3);
        }
        if(fg4 != null){
            transaction.hide(fg4);
        }
    }

    /*
    *
    * 初始化底部按钮
    * */
    public void clearChioce(){
        // Unselected tabs use the second icon and grey text; setChioceItem then marks the chosen
        // one with the first icon and green.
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

        // This compares with the literal 0, which is the same value as Activity.RESULT_CANCELED,
        // and requestCode is not checked. A result with no data changes nothing.
        if (resultCode == 0 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // getString returns null for a missing key, and that null is passed on to the
                // label and the chart. Only the summary label is updated; tv_date_start and
                // tv_date_end keep their earlier text.
                startDate = bundle.getString("datestart");
                endDate = bundle.getString("dateend");
                textdate.setText(startDate + " 至 " + endDate);
                setChioceItem(3);

            }
        }
    }
}
