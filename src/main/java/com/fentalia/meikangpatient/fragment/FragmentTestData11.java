/*
 * Hosts a trend-chart screen for one test item, with four selectable options that switch child
 * fragments inside the content11 area: week, month and year views, plus a line chart over a chosen
 * date range. The first onCreateView loads stored reference values, sets the range to the last 182
 * days and selects option 3, the line chart. setChioceItem handles every switch in one
 * transaction: it grays all options, hides each created child, then highlights and adds or shows
 * the selected one. Picking an end date, or getting a range back from DatePickerView, rewrites
 * startDate and endDate and reselects option 3 so the chart reloads.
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

/**
 * 曲线趋势图
 */
public class FragmentTestData11 extends Fragment implements View.OnClickListener {
    private View view;
    private ImageView course_image, found_image, settings_image, other_image;
    private RelativeLayout course_layout, found_layout, settings_layout, other_layout;
    private TextView course_text, found_text, settings_text, other_text, textdate;
    private int white = 0xffffffff;
    private int gray = 0xff808080;
    private int green = 0xff3cb371;
    private int blue = 0xff0ab2fb;
    private FrameLayout flayout;

    /**
     * Assigned on first view creation; setChioceItem depends on it, so no option can be selected
     * before onCreateView has run.
     */
    FragmentManager fManager;
    private FragmentWeek fg1;
    private FragmentMonth fg2;
    private FragmentYear fg3;
    private FragmentLineOther fg4;

    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<>();

    private TextView tv_date_start;
    private TextView tv_date_end;
    /**
     * Chart range as yyyy-MM-dd strings, set by initDate, the picker listener and
     * onActivityResult, and passed on when option 3 is selected.
     */
    private String startDate;
    private String endDate;

    private String referenceValueLow;
    private String referenceValueHigh;
    private int testItemCode;
    private String testKindCode;

    /**
     * Stores the item code and derives the kind code by integer division by 1000, e.g. 30012 gives
     * "30"; both reach every child fragment.
     */
    public FragmentTestData11(int testItemCode) {
        this.testItemCode = testItemCode;
        testKindCode = testItemCode/1000 + "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view makes this block run once, so returning to the fragment reuses its view
        // and children instead of rebuilding them.
        if (view == null) {
            getReferenceValue();
            // No parent is given, so the inflated view is detached; attaching it is left to the
            // caller.
            view = inflater.inflate(R.layout.fragment_testdata_linechart11, null);
            // Clears the children of any parent the view already has before it is returned.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
            // The activity's support FragmentManager holds the children, which are added to the
            // container content11.
            fManager = getActivity().getSupportFragmentManager();
            // initView must come first because initDate and setChioceItem use its views; initDate
            // must precede option 3 so the chart is built with a range.
            initView(view);
            initDate();
            setChioceItem(3);
        }
        return view;
    }

    /**
     * 初始化日期
     */
    private void initDate() {
        // Pattern shared with showMonPicker, which parses the labels back with it.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new Date());

        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        // Subtracts 182 calendar days from today, crossing month and year edges as needed: from
        // day 200 of a year the start becomes day 18.
        ca.add(Calendar.DATE, -182);
        Date halfYearAgo = ca.getTime();
        startDate = sDateFormat.format(halfYearAgo);
        // Only the start label is written; the end label shows its layout text until the end
        // picker changes it.
        tv_date_start.setText(startDate);
    }

    /**
     * Looks up "<itemCode>Low" and "<itemCode>High", e.g. "30012Low", in the "ReferenceValue"
     * preferences, defaulting to "0.0" when absent.
     */
    private void getReferenceValue() {
        SharedPreferences preferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
    }

    private void initView(View view) {
        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);

        course_image = (ImageView) view.findViewById(R.id.course_image11);
        found_image = (ImageView) view.findViewById(R.id.found_image11);
        settings_image = (ImageView) view.findViewById(R.id.setting_image11);
        // The fourth option uses ids without the numeric suffix that the three period options
        // carry.
        other_image = (ImageView) view.findViewById(R.id.other_image);
        course_text = (TextView) view.findViewById(R.id.course_text11);
        found_text = (TextView) view.findViewById(R.id.found_text11);
        settings_text = (TextView) view.findViewById(R.id.setting_text11);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate = (TextView) view.findViewById(R.id.textdate);
        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout11);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout11);
        settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout11);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);
        course_layout.setOnClickListener(this);
        found_layout.setOnClickListener(this);
        settings_layout.setOnClickListener(this);
        other_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Start and end labels open the picker with 1 or 2. The fourth option launches
        // DatePickerView and waits for onActivityResult. The rest select options 0 to 2.
        switch (view.getId()) {
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;
            case R.id.other_layout:
                Intent intent = new Intent(getActivity(), DatePickerView.class);
                // Sent with request code 0, though the result handler looks only at the result
                // code.
                startActivityForResult(intent, 0);
                break;
            case R.id.course_layout11:
                setChioceItem(0);
                break;
            case R.id.found_layout11:
                setChioceItem(1);
                break;
            case R.id.setting_layout11:
                setChioceItem(2);
                break;
        }
    }

    /**
     * 设置开始日期和结束日期
     *
     * @param StartOrEnd 1：开始  2：结束
     */
    public void showMonPicker(final int StartOrEnd) {
        // The picker's initial date comes from the matching label; text that fails to parse yields
        // the current date.
        final Calendar localCalendar = Calendar.getInstance();
        switch (StartOrEnd) {
            case 1:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText().toString()));
                break;
        }
        // The captured calendar is overwritten with the chosen year, month and day, then formatted
        // back to yyyy-MM-dd.
        new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Choosing a start date only updates the field and label. Choosing an end date
                // also reselects option 3, refreshing the chart with both dates.
                switch (StartOrEnd) {
                    case 1:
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
        }, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }


    /**
     * 将字符型日期转化成date类型日期
     *
     * @param style 希望转成的格式,如 yyyy-MM-dd
     * @param date  需要转换的日期
     */
    public static Date strToDate(String style, String date) {
        // A fresh formatter is built per call. On a parse error the stack trace is printed and the
        // current time is returned.
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date result = null;
        try {

            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            result = new Date();
        }
        return result;
    }

    /**
     * 将Calendar类型日期转化成指定格式的字符型日期
     *
     * @param calendar 需要转换的日期
     * @param style 希望转成的格式,如 yyyy-MM-dd
     */
    public static String clanderTodatetime(Calendar calendar, String style) {
        // Formats the calendar's current time with a new formatter in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(style);

        return formatter.format(calendar.getTime());

    }

    /**
     * 根据选项的索引设置Fragment
     *
     * @param index
     */
    public void setChioceItem(int index) {
        // Each call grays all four options and hides each created child before showing the
        // selected one. Indexes other than 0 to 3 show nothing.
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce(); // 清空, 重置选项, 隐藏所有Fragment
        hideFragments(transaction);

        switch (index) {
            case 0: // 选中第一个选项卡
                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                // Each child is created and added only on its first selection and shown on later
                // ones, so it keeps its state while hidden.
                if (fg1 == null) {
                    fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content11, fg1);
                } else {
                    transaction.show(fg1);
                }
                break;
            case 1: // 选中第二个选项卡
                found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                found_text.setTextColor(green);
                if (fg2 == null) {
                    fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content11, fg2);
                } else {
                    transaction.show(fg2);
                }
                break;
            case 2: // 选中第三个选项卡
                settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);
                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content11, fg3);
                } else {
                    transaction.show(fg3);
                }
                break;
            case 3: // 选中第四个选项卡
                // Writes the shared SystemConst.LINENUM value before the line chart child is built
                // or updated.
                SystemConst.LINENUM = SystemConst.LINEOTHER;
                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                // A new line chart gets the range through its constructor. An existing one
                // receives the current range via getchartdate, so new picker or DatePickerView
                // dates take effect.
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCode, testItemCode, getActivity(), startDate, endDate
                    );
                    transaction.add(R.id.content11, fg4);
                } else {
                    fg4.getchartdate(startDate, endDate);
                    transaction.show(fg4);

                }
                break;
        }
        // Applies the hide, add and show steps together.
        transaction.commit(); // 提交
    }

    /**
     * 隐藏Fragment
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Null checks skip children never selected, since those were never added.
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

    /**
     * 所有的图片暗灰色，所有的文字暗灰色
     */
    public void clearChioce() {
        // Sets all four options to the gray circle and gray text; the chosen option is recolored
        // green afterwards.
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

        // Handles only result code 0 with extras: the "datestart" and "dateend" values become the
        // range, textdate shows both joined by " 至 ", and option 3 is reselected.
        switch (resultCode) {
            case 0:
                Bundle bundle = data != null ? data.getExtras() : null;
                if (bundle != null) {
                    startDate = bundle.getString("datestart");
                    endDate = bundle.getString("dateend");
                    textdate.setText(startDate + " 至 " + endDate);
                    setChioceItem(3);
                }
                break;
        }
    }
}
