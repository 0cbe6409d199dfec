/*
 * Shows the chart panel for the test item currently chosen elsewhere: week, month and year tabs
 * plus a custom date-range tab, defaulting to the last 730 days. The item code, kind code and name
 * are static, so every instance uses the values from the most recent constructor call. Each
 * onCreateView inflates a fresh layout and drops the chart references, so charts are created again
 * on first visit. setChioceItem switches tabs in one transaction and sets the global
 * SystemConst.LINENUM for each tab. The public static testitemchange flags, set outside this
 * class, force one rebuild of the matching chart on its next visit.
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

public class FragmentTestDataSmart extends Fragment implements View.OnClickListener{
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

    private static final int GETITEM = 1;

    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

    /**
     * These are static and shared by all instances; the constructor overwrites them each time.
     */
    private static int testItemCodenow;

    private static String testKindCodenow;

    private static String testitemnamenow;

    private TextView textdate;

    private String referenceValueHigh, referenceValueLow;

    private TextView tv_date_start, tv_date_end;

    private String startDate, endDate;

    /**
     * These lower-case copies start as the default range and are filled by the pickers and by
     * onActivityResult. The reused custom chart reads them, while a newly created one reads
     * startDate and endDate instead.
     */
    private String startdate, enddate;

    /**
     * Each flag forces one rebuild of its chart. Flags 1 to 4 match the week, month, year and
     * custom tabs; any nonzero value triggers the rebuild, and setChioceItem resets the flag to 0
     * afterwards.
     */
    public static int testitemchange1 = 0;
    public static int testitemchange2 = 0;
    public static int testitemchange3 = 0;
    public static int testitemchange4 = 0;

    /**
     * Records the last tab shown: 0 to 2 are set on tab clicks, and 3 only after a successful
     * custom-range result.
     */
    public int indexpage = 0;



    /**
     * Writing static fields through this changes them for every instance. The kind code is taken
     * as given, not derived from the item code.
     */
    public FragmentTestDataSmart(int testItemCode, String itemname,String testkindcode){
        this.testItemCodenow = testItemCode;
        this.testitemnamenow=itemname;
        testKindCodenow = testkindcode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike FragmentTestData9, the view is rebuilt on every call, so the dates go back to the
        // 730-day default and the custom tab is reopened each time.
        view = inflater.inflate(R.layout.fragment_testdata_linechart, null);
        fManager = getActivity().getSupportFragmentManager();
        initView(view);
        // Nulling these makes the next setChioceItem add new charts; charts added in an earlier
        // view are no longer tracked or hidden by this instance.
        fg1 = null;
        fg2 = null;
        fg3 = null;
        fg4 = null;
            // The date labels are bound here instead of in initView, and must be bound before
            // initDate writes tv_date_start.
            tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
            tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
            tv_date_start.setOnClickListener(this);
            tv_date_end.setOnClickListener(this);
            initDate();
            setChioceItem(3);

        return view;
    }

    /**
     * Keys are built from the shared static item code, for example "12345Low" and "12345High",
     * with "0.0" when a key is absent.
     */
    private void getReferenceValue() {
        SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        referenceValueLow = preferences.getString(testItemCodenow + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCodenow + "High", "0.0");
    }

    /**
     * The tab ids have no suffix, unlike FragmentTestData9, and the custom chart goes into
     * R.id.content. All tab rows send clicks to onClick.
     */
    private void initView(View view) {
        course_image = (ImageView) view.findViewById(R.id.course_image);
        found_image = (ImageView) view.findViewById(R.id.found_image);
        settings_image = (ImageView) view.findViewById(R.id.setting_image);
        other_image = (ImageView) view.findViewById(R.id.other_image);

        course_text = (TextView) view.findViewById(R.id.course_text);
        found_text = (TextView) view.findViewById(R.id.found_text);
        settings_text = (TextView) view.findViewById(R.id.setting_text);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate=(TextView) view.findViewById(R.id.textdate);
        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout);
        settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

        course_layout.setOnClickListener(this);
        found_layout.setOnClickListener(this);
        settings_layout.setOnClickListener(this);
        other_layout.setOnClickListener(this);

    }

    private void initDate() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new java.util.Date());
        java.util.Calendar ca = java.util.Calendar.getInstance();
        ca.setTime(new java.util.Date());
        // 730 days is about two years back from today. Both date pairs are seeded with this range,
        // so the first custom chart and a later reused one get the same dates.
        ca.add(java.util.Calendar.DAY_OF_MONTH,-730);
        java.util.Date twoYearsAgo = ca.getTime();
        startDate = sDateFormat.format(twoYearsAgo);   //获取2年前日期
        tv_date_start.setText(startDate);
        startdate = startDate;
        enddate = endDate;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;
            case R.id.course_layout:
                // indexpage is updated after the switch, so it holds the tab that was just shown.
                setChioceItem(0);
                indexpage=0;
                break;
            case R.id.found_layout:
                setChioceItem(1);
                indexpage=1;
                break;
            case R.id.setting_layout:
                setChioceItem(2);
                indexpage=2;
                break;

            // This only starts the range picker; the switch to the custom tab and indexpage = 3
            // happen in onActivityResult, and only if a result with extras comes back.
            case R.id.other_layout:

                Intent intent = new Intent(getActivity(), DatePickerView.class);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 1 edits the start date and 2 the end date, seeding the dialog from the matching label; any
     * other value uses the current time. Each pick also writes the lower-case copy, so the reused
     * custom chart sees it.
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
                        startdate=startDate;
                        break;
                    case 2:
                        endDate = clanderTodatetime(localCalendar, "yyyy-MM-dd");
                        tv_date_end.setText(endDate);
                        enddate=endDate;
                        // Only the end pick refreshes the custom chart, and it switches to the
                        // custom tab from any tab.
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
     * An unparsable label gives the current time instead of null, so the dialog still opens.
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
     * Formats the calendar's current time with a new formatter for the given pattern.
     */
    public static String clanderTodatetime(Calendar calendar, String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }

    @SuppressLint("ResourceAsColor")
    public void setChioceItem(int index){
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce();// 清空, 重置选项, 隐藏所有Fragment
        hideFragments(transaction);
        switch (index){
            case 0:
                // Each tab writes its own LINENUM constant before its chart is shown or created.
                SystemConst.LINENUM = SystemConst.LINEWEEK;
                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                if(fg1 == null){
                    fg1 = new FragmentWeek(testKindCodenow,testItemCodenow,getActivity());
                    transaction.add(R.id.content, fg1);
                }else{
                    // When the flag is set, a new chart is built for the current static item and
                    // the old instance, already hidden above, is no longer referenced. Resetting
                    // the flag makes only this one visit rebuild.
                    if(testitemchange1!=0) {
                        fg1 = new FragmentWeek(testKindCodenow, testItemCodenow, getActivity());
                        transaction.add(R.id.content, fg1);
                        testitemchange1=0;
                    }
                    else
                        transaction.show(fg1);
                }

                break;
            case 1:
                SystemConst.LINENUM = SystemConst.LINEMONTH;
                found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                found_text.setTextColor(green);
                if (fg2 == null) {
                    fg2 = new FragmentMonth(testKindCodenow,testItemCodenow,getActivity());
                    transaction.add(R.id.content, fg2);
                } else {
                    if(testitemchange2!=0) {
                        fg2 = new FragmentMonth(testKindCodenow,testItemCodenow, getActivity());
                        transaction.add(R.id.content, fg2);
                        testitemchange2=0;
                    }
                    else
                        transaction.show(fg2);
                }

                break;
            case 2:
                SystemConst.LINENUM = SystemConst.LINEYEAR;
                settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);
                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCodenow,testItemCodenow,getActivity());
                    transaction.add(R.id.content, fg3);
                } else {
                    if(testitemchange3!=0) {
                        fg3 = new FragmentYear(testKindCodenow,testItemCodenow,getActivity());
                        transaction.add(R.id.content, fg3);
                        testitemchange3=0;
                    }
                    else
                        transaction.show(fg3);
                }
                break;
            case 3:
                SystemConst.LINENUM = SystemConst.LINEOTHER;
                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCodenow,testItemCodenow,getActivity(),startDate, endDate);

                    transaction.add(R.id.content, fg4);


                } else {
                    // A new custom chart takes startDate and endDate, while the reused one takes
                    // startdate and enddate.
                    if(testitemchange4!=0) {
                        // A rebuilt chart is created from the current range and does not go
                        // through getchartdate.
                        fg4 = new FragmentLineOther(testKindCodenow,testItemCodenow,getActivity(), startDate, endDate);
                        transaction.add(R.id.content, fg4);
                        testitemchange4=0;
                    }
                    else {
                        // The reused chart is refreshed with the lower-case copies and then shown.
                        fg4.getchartdate(startdate,enddate);

                        transaction.show(fg4);
                    }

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
        // Charts are created lazily, and after onCreateView all four start as null.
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
        // Puts all four tabs in the unselected style before setChioceItem highlights one in green.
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

        // This checks only the literal 0 (RESULT_CANCELED), the same test as in FragmentTestData9.
        // A result with no data changes nothing.
        if (resultCode == 0 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Both ranges are updated here, so a reused and a new custom chart receive the
                // chosen dates.
                startDate = startdate = bundle.getString("datestart");
                endDate = enddate = bundle.getString("dateend");
                textdate.setText(startdate + " 至 " + enddate);
                setChioceItem(3);
                // Set after the switch, as in onClick, and only when the result carried extras.
                indexpage=3;
            }
        }
    }
}
