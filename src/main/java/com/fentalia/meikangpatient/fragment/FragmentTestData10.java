/*
 * Hosts a trend-chart screen for one test item, with four selectable options that swap child
 * fragments in one content area: week, month and year views, and a line chart over a start-to-end
 * date range. onCreateView builds the view once, reads the stored reference values, sets the range
 * to the last 182 days and selects option 3. Taps on the option layouts call setChioceItem, which
 * grays every option, hides every child already created, then highlights and adds or shows the
 * chosen child in one transaction. A new end date from the picker, or a range returned by
 * DatePickerView, updates startDate and endDate and reselects option 3 so the line chart redraws
 * with that range.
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
public class FragmentTestData10 extends Fragment implements View.OnClickListener {
    private static final int GETITEM = 10;
    private View view;
    private ImageView course_image, found_image, settings_image, other_image;
    private TextView course_text, found_text, settings_text, other_text, textdate;
    private int white = 0xffffffff;
    private int gray = 0xff808080;
    private int green = 0xff3cb371;
    private int blue = 0xff0ab2fb;
    private FrameLayout flayout;

    private RelativeLayout course_layout, found_layout, settings_layout, other_layout;
    /**
     * Assigned in onCreateView; setChioceItem uses it, so options can only be switched after the
     * first view creation.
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
     * Current chart range as yyyy-MM-dd strings; written by initDate, the picker listener and
     * onActivityResult, and read whenever option 3 is selected.
     */
    private String startDate;
    private String endDate;

    private String referenceValueLow;
    private String referenceValueHigh;
    private int testItemCode;
    private String testKindCode;

    /**
     * Keeps the item code and derives the kind code by integer division by 1000, turned into a
     * string: 12005 gives "12". Both codes are handed to every child fragment.
     */
    public FragmentTestData10(int testItemCode) {
        this.testItemCode = testItemCode;
        testKindCode = testItemCode/1000 + "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is cached in a field, so later calls return the same view and the setup below,
        // including child creation, runs only once.
        if (view == null) {
            getReferenceValue();
            // Inflated with no parent, so it is not attached here; the returned view is attached
            // by the caller.
            view = inflater.inflate(R.layout.fragment_testdata_linechart10, null);
            // If the view somehow already has a parent, that parent's children are cleared from
            // its layout before the view is returned.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
            // Children go through the hosting activity's support FragmentManager, not a child
            // manager, and are placed in the container content10.
            fManager = getActivity().getSupportFragmentManager();
            // Order matters: initView looks up the views that initDate and setChioceItem touch,
            // and initDate sets the range before option 3 builds its chart with it.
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
        // Same yyyy-MM-dd pattern that showMonPicker uses to parse the labels back into dates.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new Date());

        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        // Start is 182 days before today, counted in calendar days across month and year
        // boundaries: with today as day 200 of a year, start is day 18.
        ca.add(Calendar.DATE, -182);
        Date halfYearAgo = ca.getTime();
        startDate = sDateFormat.format(halfYearAgo);
        // Only the start label is filled here; the end label keeps its layout text until the end
        // picker sets it.
        tv_date_start.setText(startDate);
    }

    /**
     * Reads the low and high reference values under keys built from the item code: item 12005
     * reads "12005Low" and "12005High". A missing key gives "0.0".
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

        course_image = (ImageView) view.findViewById(R.id.course_image10);
        found_image = (ImageView) view.findViewById(R.id.found_image10);
        settings_image = (ImageView) view.findViewById(R.id.setting_image10);
        // The fourth option's ids carry no numeric suffix, unlike the three period options.
        other_image = (ImageView) view.findViewById(R.id.other_image);
        course_text = (TextView) view.findViewById(R.id.course_text10);
        found_text = (TextView) view.findViewById(R.id.found_text10);
        settings_text = (TextView) view.findViewById(R.id.setting_text10);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate = (TextView) view.findViewById(R.id.textdate);
        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout10);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout10);
        settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout10);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);
        course_layout.setOnClickListener(this);
        found_layout.setOnClickListener(this);
        settings_layout.setOnClickListener(this);
        other_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Date labels open the picker for start (1) or end (2). The fourth option opens
        // DatePickerView, and its range returns through onActivityResult. The other three layouts
        // select options 0 to 2 directly.
        switch (view.getId()) {
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;
            case R.id.other_layout:
                Intent intent = new Intent(getActivity(), DatePickerView.class);
                // Request code 0; onActivityResult switches on the result code only.
                startActivityForResult(intent, 0);
                break;
            case R.id.course_layout10:
                setChioceItem(0);
                break;
            case R.id.found_layout10:
                setChioceItem(1);
                break;
            case R.id.setting_layout10:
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
        // The picker opens on the date shown in the chosen label; unparsable text falls back to
        // now through strToDate.
        final Calendar localCalendar = Calendar.getInstance();
        switch (StartOrEnd) {
            case 1:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText().toString()));
                break;
        }
        // The listener writes the picked day into the same captured calendar before formatting it.
        new MonPickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A new start date is only stored and shown. A new end date also reselects option
                // 3, which pushes both dates into the line chart.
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
        // A new formatter is made on each call. A parse error is logged and replaced by the
        // current time, so a bad label opens the picker on today.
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
        // Formats with the default locale and the calendar's current instant, e.g. "yyyy-MM-dd"
        // gives a ten-character date.
        SimpleDateFormat formatter = new SimpleDateFormat(style);

        return formatter.format(calendar.getTime());

    }

    /**
     * 根据选项的索引设置Fragment
     *
     * @param index
     */
    public void setChioceItem(int index) {
        // Every call grays all four options and hides each existing child in the same transaction
        // before showing one. An index outside 0 to 3 leaves all hidden and gray.
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce(); // 清空, 重置选项, 隐藏所有Fragment
        hideFragments(transaction);

        switch (index) {
            case 0: // 选中第一个选项卡
                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                // Children are created on first selection and afterwards reused with show, so they
                // keep their state between switches.
                if (fg1 == null) {
                    fg1 = new FragmentWeek(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content10, fg1);
                } else {
                    transaction.show(fg1);
                }
                break;
            case 1: // 选中第二个选项卡
                found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                found_text.setTextColor(green);
                if (fg2 == null) {
                    fg2 = new FragmentMonth(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content10, fg2);
                } else {
                    transaction.show(fg2);
                }
                break;
            case 2: // 选中第三个选项卡
                settings_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);
                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCode, testItemCode, getActivity());
                    transaction.add(R.id.content10, fg3);
                } else {
                    transaction.show(fg3);
                }
                break;
            case 3: // 选中第四个选项卡
                // Sets the shared SystemConst.LINENUM value before the line chart child is created
                // or refreshed.
                SystemConst.LINENUM = SystemConst.LINEOTHER;
                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                // On the first selection the range goes to the constructor. Later selections push
                // the current range through getchartdate before showing, which is how new picker
                // or DatePickerView dates reach the chart.
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCode, testItemCode, getActivity(), startDate, endDate);
                    transaction.add(R.id.content10, fg4);
                } else {
                    fg4.getchartdate(startDate, endDate);
                    transaction.show(fg4);

                }
                break;
        }
        // Hide, add and show all take effect together here.
        transaction.commit(); // 提交
    }

    /**
     * 隐藏Fragment
     *
     * @param transaction
     */
    private void hideFragments(FragmentTransaction transaction) {
        // Only children already created are hidden; a child never selected was never added to the
        // manager.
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
        // Resets every option to the gray circle and gray text; setChioceItem then recolors only
        // the chosen one green.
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

        // Acts only on result code 0 with extras: "datestart" and "dateend" replace the range,
        // textdate shows both joined by " 至 ", and option 3 is reselected to redraw.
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
