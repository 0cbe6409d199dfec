/*
 * Shows one patient's results for a single test item over the last seven days as a line chart. The
 * three-argument constructor stores the test codes and context and fixes the startDate/endDate
 * window. onCreateView inflates the layout, then initView reads the stored reference range and
 * starts a thread that sleeps briefly and calls getData. getData sends the window and codes to the
 * test-result service. On a successful reply it refills testInfoModelList in reverse order and
 * calls initChart on the main thread, which styles the chart and plots the points built by
 * generateDataLine; a failed or unsuccessful reply shows a toast instead.
 */
package com.fentalia.meikangpatient.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.TestInfoModel;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.Mpmarkview;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * week
 */
public class FragmentWeek extends Fragment {

    private static final int GETITEM = 1;
    private Typeface mTf;
    private LineChart chart;
    private View view;
    /**
     * yyyy-MM-dd strings sent as testTimeFrom and testTimeTo; only initDate sets them, and only
     * the three-argument constructor calls initDate.
     */
    private String startDate;
    private String endDate;
    /**
     * Holds the most recently parsed service reply; it is overwritten on each response.
     */
    private JSONObject jsonObject;

    /**
     * Read from SharedPreferences in getReferenceValue; each falls back to the string "0.0" when
     * no value is stored for this item.
     */
    private String referenceValueLow;
    private String referenceValueHigh;

    private String testKindCode;
    private int testItemCode;

    /**
     * Supplied by the constructor and used for the SharedPreferences lookup and for building the
     * marker view.
     */
    private Context context;

    /**
     * Filled by getData in reverse of the server's order, read by generateDataLine, and passed to
     * the marker view; getData clears and refills this same object rather than replacing it.
     */
    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

    /**
     * Sets no fields, so the codes, context and dates stay null or zero; initView and getData rely
     * on values that only the three-argument constructor provides.
     */
    public FragmentWeek() {
    }

    public FragmentWeek(String testKindCode, int testItemCode, Context context) {
        super();
        this.testKindCode = testKindCode;
        this.testItemCode = testItemCode;
        this.context = context;
        initDate();
    }

    /**
     * Builds the query window as yyyy-MM-dd strings, windowDays() back from today. For example,
     * on 2024-03-10 the week runs from 2024-03-03 to 2024-03-11.
     */
    private void initDate() {
        // 设置开始和结束的时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        // Calendar.add with a negative day count rolls the month and year back when needed, so a
        // window that crosses a month boundary still yields a valid start date.
        ca.add(Calendar.DATE, -windowDays());
        Date windowStart = ca.getTime();
        startDate = sDateFormat.format(windowStart);

        // 获取结束时间
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());
        // The end is the day after today, so the window sent to the service spans windowDays()
        // plus one days in total.
        endCalendar.add(Calendar.DATE, 1);// 比实际晚一天
        Date tomorrow = endCalendar.getTime();
        endDate = sDateFormat.format(tomorrow);
    }

    /**
     * 开始时间比今天早几天（一周）
     */
    int windowDays() {
        // initDate subtracts this from today's date to get testTimeFrom; with 7 the start is one
        // week before today.
        return 7;
    }

    private void getReferenceValue() {
        SharedPreferences preferences = context.getSharedPreferences("ReferenceValue",
                Context.MODE_PRIVATE);
        // Keys are built from the item code, so item 12 reads "12Low" and "12High".
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the container passed in is not used.
        view = inflater.inflate(R.layout.layout_chart_week, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // 初始化chart
        chart = (LineChart) view
                .findViewById(R.id.linechart_data_week);

        mTf = Typeface
                .createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");

        getReferenceValue();

        // The fetch begins on a plain background thread, but getData switches to the IO scheduler
        // for the request and to the main thread for the result, so the chart is touched only on
        // the main thread.
        new Thread(new myRunnable()).start();
    }

    private void initChart() {
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);
        chart.setDescription("");
        chart.setAlpha(0.8f);
        chart.setBorderColor(Color.rgb(0xd5, 0xd8, 0xd6));
        chart.setHighlightEnabled(true);

        // With the right axis off, the left axis alone carries the y scale.
        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Touch stays on so points can be highlighted and show the marker, while drag, scaling and
        // pinch zoom are off, which keeps every point in one fixed view.
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);


        // Gets the same list instance that getData has just refilled, in the same order as the
        // plotted points.
        Mpmarkview mv = new Mpmarkview(context,testInfoModelList);

        // set the marker to the chart
        chart.setMarkerView(mv);

        // 创建数据
        LineData data = generateDataLine();

        // When the service returned an empty data array, generateDataLine returns null and setData
        // receives that null.
        chart.setData(data);

        // 设置动画效果
        chart.animateX(4000);
        chart.animateY(3000);
        chart.animateXY(3000, 3000);
        chart.setScaleMinima(0.5f, 1f);
        // modify the legend ...
        Legend legend = chart.getLegend();
        // The legend is hidden, so the style settings after this only show if it is enabled again.
        legend.setEnabled(false);
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(15f);
        legend.setTextColor(Color.rgb(0x68, 0xf1, 0xaf));
        legend.setFormSize(30f);
        chart.invalidate();
    }

    public LineData generateDataLine() {
        LineData data = null;
        // Builds n+1 points for n results: a fixed zero at x index 0, then one point per result.
        // For example, three results with values "5.1", "6.0" and "7.2" give the labels "0" to "3"
        // and the entries (0,0), (5.1,1), (6.0,2) and (7.2,3).
        if (testInfoModelList.size() > 0) {
            ArrayList<String> xVals = new ArrayList<String>();
            // Loops up to and including size, so there is one label for the leading zero point
            // plus one label for each result.
            for (int i = 0; i <= testInfoModelList.size(); i++)
                xVals.add(String.valueOf(i));

            ArrayList<Entry> yVals = new ArrayList<Entry>();

            // 第一个点固定为0，之后依次为测量值
            for (int index = 0; index <= testInfoModelList.size(); index++) {
                if (index == 0) {
                    yVals.add(new Entry(Float.parseFloat("0"), index));
                } else {
                    // Point at x index k uses result k-1. Float.parseFloat throws
                    // NumberFormatException when a testValue is not numeric.
                    yVals.add(new Entry(Float.parseFloat(testInfoModelList.get(index - 1).getTestValue()), index));
                }

            }

            // create a dataset and give it a type
            LineDataSet dataSet = new LineDataSet(yVals, "");
            dataSet.setDrawCubic(true);
            dataSet.setCubicIntensity(0.2f);
            dataSet.setDrawFilled(false);
            dataSet.setDrawCircles(true);
            dataSet.setLineWidth(2f);
            dataSet.setCircleSize(5f);
            dataSet.setValueTextSize(0f);
            dataSet.setValueTextColor(Color.rgb(255,255,255));

            dataSet.setHighLightColor(Color.rgb(255, 255, 255));
            dataSet.setColor(Color.rgb(0x68, 0xf1, 0xaf));
            // Pairs the string labels with the entries by x index.
            data = new LineData(xVals, dataSet);
        }

        return data;
    }

    private ArrayList<String> getCount(int count) {
        ArrayList<String> m = new ArrayList<String>();
        for (int i = 0; i < count; i++) {

            m.add("" + i);
        }
        return m;
    }

    private ArrayList<String> getMonths() {
        ArrayList<String> m = new ArrayList<String>();
        m.add("Jan");
        m.add("Feb");
        m.add("Mar");
        m.add("Apr");
        m.add("May");
        m.add("Jun");
        m.add("Jul");
        m.add("Aug");
        m.add("Sep");
        m.add("Okt");
        m.add("Nov");
        m.add("Dec");
        return m;
    }

    // 获取测量数据并且显示
    private void getData(int testItemCode, String idCard, String testKindCode) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("idCard", idCard);
        params.put("testKindCode", testKindCode);
        params.put("testItemCode", testItemCode + "");
        params.put("testTimeFrom", startDate);
        params.put("testTimeTo", endDate);
        // The request runs on the IO scheduler and both callbacks run on the Android main thread.
        RetrofitUtil.getService().testresult_get(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String s) throws Exception {
                        // A null or empty body gets the same network-settings toast as a failed
                        // request.
                        if (s != null && s.length() != 0) {
                            jsonObject = Util.strToJson(s);
                            try {
                                // If "success" or "data" is missing, getBoolean or getJSONArray
                                // throws a JSONException, which is only printed below, so no chart
                                // is drawn and no toast is shown.
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    ArrayList<TestInfoModel> mTestInfoModelList = Util.getTestInfoModelsList(jsonArray);
                                    int length = mTestInfoModelList.size();
                                    // Clearing first keeps a repeated fetch from appending to the
                                    // earlier results; the loop then copies the items
                                    // last-to-first, so a server order A, B, C becomes C, B, A.
                                    testInfoModelList.clear();
                                    for (int i = length - 1; i > -1; i--) {
                                        testInfoModelList.add(mTestInfoModelList.get(i));
                                    }
                                    // Runs only after the list is refilled, so the marker and the
                                    // data are built from the new results.
                                    initChart();
                                } else {
                                    // 提示信息 msg
                                    MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // 提示信息 网络设置
                            MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Every error passed to this consumer produces the same network-settings
                        // toast, whatever its cause.
                        MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETITEM:
                    String obj = (String) msg.obj;
                    break;
            }
        }
    };

    // 子线程
    class myRunnable implements Runnable {
        @Override
        public void run() {

            try {
                // Waits 220 ms before fetching; an interruption is only logged, and the fetch
                // still runs.
                Thread.sleep(220);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // SystemConst.idCard is read at this moment on the background thread, not when the
            // fragment is built.
            getData(testItemCode, SystemConst.idCard, testKindCode);
        }
    }
}
