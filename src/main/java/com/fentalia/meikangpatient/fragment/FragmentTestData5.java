/*
 * Shows one test item's readings in a chart panel with four range tabs, swapping one child chart
 * fragment at a time into the R.id.content5 container. onCreateView builds the view once, loads
 * the stored reference limits, presets the custom range to the last 182 days and opens tab 3.
 * setChioceItem is the single switch point: it greys every tab, hides every chart already created,
 * then highlights the chosen tab and adds or shows its chart, creating each chart on first use.
 * The custom range is stored in startDate and endDate. Picking an end date in a MonPickerDialog,
 * or getting a result back from DatePickerView, writes the range and runs tab 3 again.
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

public class FragmentTestData5 extends Fragment implements
        View.OnClickListener {
    private static final int GETITEM = 5;
    /**
     * Kind code passed as a string, together with testItemCode, to every child chart fragment
     * built in setChioceItem.
     */
    private String testKindCode;
    private int testItemCode;
    private RelativeLayout course_layout, found_layout,
            settings_layout, other_layout;
    private TextView course_text, found_text, settings_text, textdate,
            other_text, tv_date_start, tv_date_end;
    private ImageView course_image, found_image, settings_image, other_image;
    /**
     * Activity-level fragment manager, set only in onCreateView; setChioceItem dereferences it, so
     * no tab can be chosen before the view is built.
     */
    FragmentManager fManager;
    /**
     * Charts for tabs 0 to 3; each stays null until its tab is first chosen, and after that it is
     * only hidden and shown, never replaced.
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
     * Custom range as yyyy-MM-dd strings, written by initDate, the picker dialog or
     * onActivityResult, and read whenever tab 3 is created or refreshed.
     */
    private String startDate, endDate;
    /**
     * Reference limits for this item, loaded from preferences in onCreateView; they hold "0.0"
     * when nothing is stored.
     */
    private String referenceValueLow, referenceValueHigh;

    @SuppressLint("ValidFragment")
    public FragmentTestData5(int testItemCode) {
        super();
        this.testItemCode = testItemCode;
        // Integer division drops the last three digits, so item 5012 gives kind "5" and item 999
        // gives "0".
        this.testKindCode = "" + testItemCode / 1000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached in a field, so setup runs only the first time; later calls
        // return the same view with its tab, chart and range state intact.
        if (view == null) {
            // Reads preferences through getActivity(), so the fragment must already be attached.
            getReferenceValue();
            view = inflater.inflate(R.layout.fragment_testdata_linechart5, null);
            fManager = getActivity().getSupportFragmentManager();
            initView(view);
            // initDate must run before setChioceItem(3), because the custom-range chart is built
            // from startDate and endDate.
            initDate();
            setChioceItem(3);
        }

        return view;
    }

    private void initDate() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // endDate becomes today and startDate 182 days earlier, both as yyyy-MM-dd; only the start
        // field gets text here.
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
        // Keys join the item code and a suffix, so item 5012 reads "5012Low" and "5012High"; a
        // missing key yields "0.0".
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences
                .getString(testItemCode + "High", "0.0");
    }

    private void initView(View view) {
        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        // Both date fields route clicks to onClick, which opens a picker seeded from that field's
        // current text.
        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);


        course_image = (ImageView) view.findViewById(R.id.course_image5);
        found_image = (ImageView) view.findViewById(R.id.found_image5);
        settings_image = (ImageView) view.findViewById(R.id.setting_image5);
        other_image = (ImageView) view.findViewById(R.id.other_image);
        course_text = (TextView) view.findViewById(R.id.course_text5);
        found_text = (TextView) view.findViewById(R.id.found_text5);
        settings_text = (TextView) view.findViewById(R.id.setting_text5);
        other_text = (TextView) view.findViewById(R.id.other_text);
        textdate = (TextView) view.findViewById(R.id.textdate);
        course_layout = (RelativeLayout) view.findViewById(R.id.course_layout5);
        found_layout = (RelativeLayout) view.findViewById(R.id.found_layout5);
        settings_layout = (RelativeLayout) view
                .findViewById(R.id.setting_layout5);
        other_layout = (RelativeLayout) view.findViewById(R.id.other_layout);

        // All four tab layouts share onClick, which maps each layout id to a tab index.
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
                // The custom tab does not switch tabs here; the switch to tab 3 happens in
                // onActivityResult when a range comes back.
                Intent intent = new Intent(getActivity(), DatePickerView.class);
                startActivityForResult(intent, 0);

                break;

            case R.id.course_layout5:
                setChioceItem(0);
                break;
            case R.id.found_layout5:
                setChioceItem(1);
                break;
            case R.id.setting_layout5:
                setChioceItem(2);
                break;
            default:
                break;
        }

    }

    @SuppressLint("NewApi")
    public void showMonPicker(final int StartOrEnd) {
        Calendar localCalendar = Calendar.getInstance();
        // Seeds the calendar from the tapped field. Unparseable text, such as an empty field,
        // leaves it at the current time, because strToDate falls back to now.
        switch (StartOrEnd) {
            case 1:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_start.getText()
                        .toString()));
                break;
            case 2:
                localCalendar.setTime(strToDate("yyyy-MM-dd", tv_date_end.getText()
                        .toString()));
                break;

            default:
                break;
        }

        MonPickerDialog localMonPickerDialog = new MonPickerDialog(
                getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, like Calendar.MONTH, so it is stored unchanged.
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                switch (StartOrEnd) {
                    // A new start date only updates startDate and its field; the chart is
                    // refreshed when an end date is picked, which calls setChioceItem(3).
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
        }, localCalendar.get(Calendar.YEAR),
                localCalendar.get(Calendar.MONTH),
                localCalendar.get(Calendar.DAY_OF_MONTH));
        localMonPickerDialog.show();
    }

    public static Date strToDate(String style, String date) {
        // Starts from the current time, so a ParseException leaves now as the result instead of
        // null.
        Date result = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String clanderTodatetime(Calendar calendar, String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        // Formats the calendar's instant with the given pattern in the default locale and time
        // zone.
        return formatter.format(calendar.getTime());
    }

    /*
     * @see click button change Fragment
     *
     * @param
     */
    public void setChioceItem(int index) {
        // A single transaction covers each switch: every tab is reset and every created chart
        // hidden before the chosen one is highlighted and added or shown, so one chart is visible
        // after commit. An index outside 0 to 3 leaves all tabs grey and all charts hidden.
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce();
        hideFragments(transaction);
        switch (index) {
            case 0:
                course_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                course_text.setTextColor(green);
                // The first visit creates the chart and adds it to content5; later visits only
                // show it, so its state survives tab switches.
                if (fg1 == null) {
                    fg1 = new FragmentWeek(testKindCode, testItemCode,
                            getActivity());
                    transaction.add(R.id.content5, fg1);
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
                    transaction.add(R.id.content5, fg2);
                } else {
                    transaction.show(fg2);
                }
                break;
            case 2:
                settings_image
                        .setImageResource(R.mipmap.icon_chart_date_circle_1);
                settings_text.setTextColor(green);
                if (fg3 == null) {
                    fg3 = new FragmentYear(testKindCode, testItemCode,
                            getActivity());
                    transaction.add(R.id.content5, fg3);
                } else {
                    transaction.show(fg3);
                }
                break;
            case 3:
                // Sets a shared static flag before the custom chart is built or refreshed, so any
                // code that reads SystemConst.LINENUM sees the custom mode.
                SystemConst.LINENUM = SystemConst.LINEOTHER;
                other_image.setImageResource(R.mipmap.icon_chart_date_circle_1);
                other_text.setTextColor(green);
                if (fg4 == null) {
                    fg4 = new FragmentLineOther(testKindCode, testItemCode,
                            getActivity(), startDate, endDate);
                    transaction.add(R.id.content5, fg4);
                } else {
                    // An existing custom chart is given the current range before it is shown, so a
                    // new range redraws the same instance.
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
        // Only charts already created are hidden; a null chart has not been added yet.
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
        // Applies the grey unselected style to all four tabs; setChioceItem then colours the
        // chosen tab green.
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
                // getString returns null for a missing key, so the result must carry both
                // datestart and dateend.
                startDate = bundle.getString("datestart");
                endDate = bundle.getString("dateend");
                // Shows the range as the start date, the separator 至, then the end date.
                textdate.setText(startDate + " 至 " + endDate);
                setChioceItem(3);
            }
        }
    }

}
