/*
 * Shows the history of one lab test item as a chart page with four choosable views: three
 * fixed-period ones and a date-range one, each hosted as a fragment in the content3 container. The
 * constructor takes the test item code. onCreateView inflates the layout once, wires the click
 * handlers, sets a 182-day range ending today and opens the date-range view. Clicks, the two month
 * pickers and the DatePickerView result all update startDate and endDate. setChioceItem is the one
 * method that recolours the option row and adds, shows or refreshes the chart fragments, all in
 * one transaction.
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

public class FragmentTestData3 extends Fragment implements View.OnClickListener {

    /**
     * Item code given to the constructor; it keys the reference values in preferences and is
     * passed to every chart fragment created here.
     */
    private int testItemCode;
    private String testKindCode;
    /**
     * Inflated layout kept across onCreateView calls, so a recreated view hierarchy reuses the
     * same widgets and state instead of inflating again.
     */
    private View view;
    private TextView tv_date_start;
    private TextView tv_date_end;
    private ImageView course_image;
    private ImageView found_image;
    private ImageView settings_image;
    private ImageView other_image;

    private TextView course_text;
    private TextView found_text;
    private TextView settings_text;
    private TextView other_text;

    private RelativeLayout course_layout; // 课程
    private RelativeLayout found_layout; // 发现
    private RelativeLayout settings_layout; // 设置
    private RelativeLayout other_layout;

    /**
     * ARGB colour ints; clearChioce paints unselected options gray and setChioceItem paints the
     * selected one green.
     */
    private int white = 0xFFFFFFFF;
    private int gray = 0xFF808080;
    private int green = 0xFF3CB371;
    private int blue = 0xFF0AB2FB;

    /**
     * Taken from the activity in onCreateView; every chart transaction in setChioceItem begins on
     * it.
     */
    FragmentManager fManager;
    private FrameLayout flayout;
    /**
     * Chart fragments are created on first selection and kept afterwards; a null field means that
     * option has never been chosen, which hideFragments and setChioceItem rely on.
     */
    private FragmentWeek fg1;
    private FragmentMonth fg2;
    private FragmentYear fg3;
    private FragmentLineOther fg4;
    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();
    /**
     * Reference range bounds read as strings from preferences, "0.0" when nothing was stored for
     * this item.
     */
    private String referenceValueLow;
    private String referenceValueHigh;
    private TextView textdate;
    /**
     * Index of the date-range option in setChioceItem; it is selected at start-up and whenever the
     * range changes.
     */
    private static final int GETITEM = 3;
    /**
     * Range handed to the date-range chart as yyyy-MM-dd strings; set by initDate, the pickers and
     * the DatePickerView result.
     */
    private String startDate;
    private String endDate;
    public FragmentTestData3(int testItemCode) {
        this.testItemCode = testItemCode;
        // Integer division drops the last three digits, so item code 12034 gives kind code "12".
        this.testKindCode = (testItemCode / 1000) + "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call builds the view; later calls return the cached one, so the
        // preference read, the click wiring and the default range are not redone.
        if (view == null) {
            getReferenceValue();
            view = inflater.inflate(R.layout.fragment_testdata_linechart3, null);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
            // fManager must be set before setChioceItem runs below, since that method begins its
            // transaction on it.
            fManager = getActivity().getSupportFragmentManager();
            initView(view);
            // Must follow initView because it writes to tv_date_start, and precede setChioceItem
            // so the first date-range chart is built with a non-null range.
            initDate(); // 初始化时间
            setChioceItem(GETITEM);
        }
        return view;
    }

    private void initDate() {
        // endDate is today and startDate is 182 days earlier; Calendar.add carries across month
        // and year ends. Only the start label is written here.
        SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd");
        endDate = sDateFormat.format(new Date());
        Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
        ca.setTime(new Date()); //设置时间为当前时间
        ca.add(Calendar.DATE, -182); //往前推182天
        Date halfYearAgo = ca.getTime(); //结果
        startDate = sDateFormat.format(halfYearAgo);
        tv_date_start.setText(startDate);
    }

    private void getReferenceValue() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        // The key joins the item code with a suffix, so item 12034 reads "12034Low" and
        // "12034High" from the private ReferenceValue file.
        referenceValueLow = sharedPreferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = sharedPreferences.getString(testItemCode + "High", "0.0");
    }

    private void initView(View view) {
        // The three period options use 3-suffixed ids and the date-range option uses unsuffixed
        // ids; all clicks go to onClick.
        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);

        course_image = (ImageView) view.findViewById(R.id.course_image3);
        found_image = (ImageView) view.findViewById(R.id.found_image3);
        settings_image = (ImageView) view.findViewById(R.id.setting_image3);
        other_image = (ImageView) view.findViewById(R.id.other_image);
        course_text = (TextView) view.findViewById(R.id.course_text3);
        found_text = (TextView) view.findViewById(R.id.found_text3);
        settings_text = (TextView) view.findViewById(R.id.setting_text3);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate = (TextView) view.findViewById(R.id.textdate);

        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout3);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout3);
        settings_layout = (RelativeLayout) view.findViewById(R.id.setting_layout3);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);
        course_layout.setOnClickListener(this);
        found_layout.setOnClickListener(this);
        settings_layout.setOnClickListener(this);
        other_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Option layouts map to setChioceItem indexes; the date-range option instead opens
        // DatePickerView, and its result is applied in onActivityResult.
        switch (view.getId()) {
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;

            case R.id.other_layout:
                Intent intent = new Intent(getActivity(), DatePickerView.class);
                // Request code 0; onActivityResult does not check it and decides on the result
                // code alone.
                startActivityForResult(intent, 0);
                break;
            case R.id.course_layout3:
                setChioceItem(0);

                break;
            case R.id.found_layout3:
                setChioceItem(1);
                break;
            case R.id.setting_layout3:
                setChioceItem(2);
                break;
        }
    }

    public void showMonPicker(int StartOrEnd) {
        final Calendar localCalendar = Calendar.getInstance();
        // StartOrEnd is 1 for the start date and 2 for the end date; any other value leaves the
        // calendar at now, and the callback then changes nothing.
        switch (StartOrEnd){
            case 1:
                // A label that does not parse as yyyy-MM-dd falls back to the current time through
                // strToDate, so the picker then opens on today.
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_date_start.getText().toString()));

                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd",tv_date_end.getText().toString()));

                break;
        }

        MonPickerDialog localMonPickerDialog =new MonPickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        localCalendar.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so a picked March
                        // arrives as 2 and is stored unchanged.
                        localCalendar.set(Calendar.MONTH, monthOfYear );
                        localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Picking a start updates only the field and its label; the chart reloads
                        // when an end date is picked, using whatever start was chosen before.
                        switch (StartOrEnd){
                            case 1:
                                startDate=clanderTodatetime(localCalendar, "yyyy-MM-dd");
                                tv_date_start.setText(startDate);
                                break;
                            case 2:
                                endDate=clanderTodatetime(localCalendar, "yyyy-MM-dd");
                                tv_date_end.setText(endDate);
                                setChioceItem(GETITEM);
                                break;
                        }

                    }
                }, localCalendar.get(Calendar.YEAR), localCalendar
                .get(Calendar.MONTH), localCalendar
                .get(Calendar.DAY_OF_MONTH));
        localMonPickerDialog.show();
    }
    /**
     * 获取Date类型的值：字符串转 Date，解析失败时返回当前时间
     */
    public static Date strToDate(String style,String date){
        Date result;
        // A fresh formatter per call avoids sharing one SimpleDateFormat instance; parsing is
        // lenient by default, so an out-of-range month rolls into the next year instead of
        // failing.
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            result = new Date();
        }
        return result;
    }
    /**
     * 按传递的格式style 将时间转为字符串
     */
    public static String clanderTodatetime(Calendar calendar,String style){
        // Uses the default time zone and locale, as strToDate does, so a parsed date formats back
        // to the same text.
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }


    /**
     * 设置图表的 选中状态 及对应的图表的显示
     */
    public void setChioceItem(int index) {
        // 重置选项+隐藏所有Fragment
        FragmentTransaction transaction = fManager.beginTransaction();
        // All options are reset before one is highlighted, which leaves at most one green, and
        // every created chart is hidden first, so only the chosen one stays visible.
        clearChioce();
        hideFragments(transaction);

        // Indexes 0 to 2 pick the week, month and year fragments and GETITEM the date-range one;
        // any other index leaves every option grey and every chart hidden.
        switch (index) {
            case 0:

                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                // On first selection the fragment is created and added to content3; later
                // selections only show the kept instance, so its state survives switching.
                if (fg1 == null) {
                    fg1 = new FragmentWeek(testKindCode,testItemCode, getActivity());
                    transaction.add(R.id.content3, fg1);
                } else {
                    transaction.show(fg1);
                }
                break;
            case 1:

                found_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                found_text.setTextColor(green);
                if (fg2 == null) {

                    fg2 = new FragmentMonth(testKindCode,testItemCode, getActivity());

                    transaction.add(R.id.content3, fg2);
                } else {
                    transaction.show(fg2);

                }
                break;
            case 2:

                settings_image
                        .setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);

                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCode,testItemCode, getActivity());
                    transaction.add(R.id.content3, fg3);
                } else {
                    transaction.show(fg3);
                }
                break;
            case GETITEM:

                // Sets the static SystemConst.LINENUM before the date-range chart is created or
                // refreshed.
                SystemConst.LINENUM = SystemConst.LINEOTHER;

                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCode,testItemCode, getActivity(),startDate,endDate);
                    transaction.add(R.id.content3, fg4);
                } else {
                    // A kept date-range chart gets the current startDate and endDate before it is
                    // shown, so a new range takes effect without a new fragment.
                    fg4.getchartdate(startDate,endDate);
                    transaction.show(fg4);
                }
                break;
        }
        // commit only schedules the transaction, so the add, hide and show steps take effect after
        // this method returns.
        transaction.commit();
    }

    // 隐藏所有Fragment
    private void hideFragments(FragmentTransaction transaction) {
        // Only fragments already created are hidden; the null checks skip options never selected.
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

    // 把所有的下图标设为暗色
    public void clearChioce() {

        // Every option gets the circle_2 icon and gray text; setChioceItem then recolours at most
        // one of them.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // 根据返回的结果码来区分
        switch(resultCode) {
            case 0:
                if (data == null) {
                    break;
                }
                Bundle bundle=data.getExtras();
                if(bundle!=null){
                    startDate = bundle.getString("datestart");
                    endDate = bundle.getString("dateend");
                    // The label shows the returned range joined by " 至 ", and setChioceItem
                    // reloads the date-range chart with it.
                    textdate.setText(startDate + " 至 " + endDate);
                    setChioceItem(GETITEM);
                }

                break;
        }
    }
}
