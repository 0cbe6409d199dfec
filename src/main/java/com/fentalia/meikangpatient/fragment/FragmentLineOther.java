/*
 * Draws one test item's measurements over a date range as a line chart. A request runs on a new
 * thread: after a short pause it calls getData, which asks the service for rows matching the
 * user's ID card number, kind code, item code and range, then on the main thread refills
 * testInfoModelList in reverse order and calls initChart. initChart builds points with
 * generateDataLine, adds low and high limit lines from the first row and shows that row's unit.
 * The chart and unit views come from onCreateView, so a response must arrive after the view is
 * built; getchartdate repeats the request for a new range.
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
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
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
 * 描述：测量数据曲线图表界面
 */

public class FragmentLineOther extends Fragment {

    /**
     * Message code handled by myHandler.
     */
    private final static int GETITEM = 1;
    private LineChart chart;
    private TextView textdanwei;
    private Typeface mTf;
    private YAxis yAxis;
    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<>();
    private String testKindCode;
    private int testItemCode;
    private JSONObject jsonObject;
    private Context context;
    private String startDate;
    private String endDate;
    private String referenceValueLow;
    private String referenceValueHigh;
    private View view;

    public FragmentLineOther() {
    }

    /**
     * Starts the first request at once, before the fragment is attached or its view exists; only
     * the thread's 220 ms pause comes first.
     */
    public FragmentLineOther(String testKindCode, int testItemCode, Context context, String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.testKindCode = testKindCode;
        this.testItemCode = testItemCode;
        this.context = context;
        new Thread(new myRunnable()).start();
    }

    /**
     * Replaces the range and fetches again; each call starts its own thread, so overlapping calls
     * each refill the list and redraw when their responses land.
     */
    public void getchartdate(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        new Thread(new myRunnable()).start();
    }

    /**
     * Sets a range from 30 days before today to tomorrow in yyyy-MM-dd: for a day D, startDate is
     * D minus 30 and endDate is D plus 1, so the range ends one day past today.
     */
    private void initDate() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Calendar ca = Calendar.getInstance();//得到当前日历
        ca.setTime(new Date());
        ca.add(Calendar.DATE, -30);//当前时间减去30天
        Date lastMonth = ca.getTime(); //结果
        startDate = sDateFormat.format(lastMonth);

        Calendar endCalendar = Calendar.getInstance();//得到当前日历
        endCalendar.setTime(new Date());
        endCalendar.add(Calendar.DATE, 1);//当前时间加一天
        Date tomorrow = endCalendar.getTime(); //结果
        endDate = sDateFormat.format(tomorrow);
    }


    /**
     * Reads this item's stored limits from the "ReferenceValue" preferences, keyed by item code
     * plus "Low" or "High"; for item code 5 the keys are "5Low" and "5High". Missing keys give
     * "0.0". Needs the context from the five-argument constructor.
     */
    private void getReferenceValue() {
        SharedPreferences preferences = context.getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        //获取参考值
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout root's layout parameters are not resolved
        // against container.
        view = inflater.inflate(R.layout.layout_chart_year, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        textdanwei = (TextView) view.findViewById(R.id.textdanwei);  //单位
        chart = (LineChart) view.findViewById(R.id.linechart_data_year);   //图表
        // Loads the font from the app's assets, which needs the fragment attached to an activity.
        mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        //获取参考值
        getReferenceValue();
    }

    /**
     * Runs on the main thread from getData's success path, each time new rows arrive.
     */
    private void initChart() {
        //左坐标轴
        yAxis = chart.getAxisLeft();
        // Clears old limit lines so a refresh does not stack another pair on the axis.
        yAxis.removeAllLimitLines();
        //背景颜色
        chart.setDrawGridBackground(false);
        //显示边界
        chart.setDrawBorders(false);
        //设置描述
        chart.setDescription("次数");
        chart.setNoDataTextDescription("没有数据");
        //透明度
        chart.setAlpha(0.8f);
        //边界颜色
        chart.setBorderColor(Color.rgb(213, 216, 214));
        //设置highlight可用
        chart.setHighlightEnabled(true);
        //设置右边的轴状线隐藏
        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().setDrawGridLines(false);
        //设置左边轴状线
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);


        // enable touch
        chart.setTouchEnabled(true);
        // enable dragging, disable scaling
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);

        //x轴在底部
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // set a custom MarkerView for the chart
        Mpmarkview mv = new Mpmarkview(context, testInfoModelList);
        // Each call makes a new marker view over the shared list, replacing the previous one.
        chart.setMarkerView(mv);
        //数据
        LineData data = generateDataLine();
        if (testInfoModelList.size() > 0) {
            // The low line is drawn only when the first row's consultLow is not "9999", empty or
            // "null" and parses to a nonzero float; "3.9" draws a line at 3.9, "0" draws none.
            if ((!testInfoModelList.get(0).getconsultLow().equals("9999") && !testInfoModelList.get(0).getconsultLow().equals("") && !testInfoModelList.get(0).getconsultLow().equals("null")) && Float.valueOf(testInfoModelList.get(0).getconsultLow()) != 0f) {//低
                LimitLine ll = new LimitLine(Float.valueOf(testInfoModelList.get(0).getconsultLow()), "最低值");
                ll.setLineColor(Color.RED);
                ll.setLineWidth(4f);
                ll.setTextColor(Color.GRAY);
                ll.setTextSize(12f);
                yAxis.addLimitLine(ll);
            }
            // The high line has the same text checks but no zero check, so "0" draws a line at 0.
            if (!testInfoModelList.get(0).getconsultHigh().equals("9999") && !testInfoModelList.get(0).getconsultHigh().equals("") && !testInfoModelList.get(0).getconsultHigh().equals("null")) {//高
                LimitLine ll = new LimitLine(Float.valueOf(testInfoModelList.get(0).getconsultHigh()), "最高值");
                ll.setLineColor(Color.RED);
                ll.setLineWidth(4f);
                ll.setTextColor(Color.GRAY);
                ll.setTextSize(12f);
                yAxis.addLimitLine(ll);
            }
        }


        // set data
        chart.setData(data);
        chart.animateX(4000);
        chart.animateY(3000);
        // 动画，完全整体效果平均
        chart.animateXY(3000, 3000);
        //只能放大到1倍范围,缩小到0.5倍范围
        chart.setScaleMinima(0.5f, 1f);
        Legend legend = chart.getLegend();
        //是否显示线的标志
        legend.setEnabled(false);
        legend.setForm(Legend.LegendForm.LINE);
        // 文字大小
        legend.setTextSize(15f);
        // 文字颜色
        legend.setTextColor(Color.rgb(104, 241, 175));
        // 图例形状的大小
        legend.setFormSize(30f);
        chart.invalidate();
        // With no rows the unit text is cleared; data was null above, so the chart has no points
        // to draw.
        if (testInfoModelList.size() > 0) {
            textdanwei.setText(testInfoModelList.get(0).getValueUnit());//单位
        } else {
            textdanwei.setText("");//单位
        }
    }

    /**
     * Builds x labels "0" to "n" and n+1 points for n rows: point 0 is fixed at 0 and point i
     * takes row i-1's testValue, with "" or "null" plotted as 0. For values "5.2", "", "6" the
     * points are 0, 5.2, 0, 6 at x 0 to 3. Returns null for an empty list.
     */
    private LineData generateDataLine() {
        LineData data;
        if (testInfoModelList.size() > 0) {//集合里没数据时下面yVals报空存入0集合里
            ArrayList<String> xVals = new ArrayList<>();
            // Uses <= so there is one more label than rows, matching the leading zero point.
            for (int i = 0; i <= testInfoModelList.size(); i++) {
                xVals.add(String.valueOf(i));
            }

            ArrayList<Entry> yVals = new ArrayList<>();

            // 第一个点固定为0，之后依次为各测量值
            for (int i = 0; i <= testInfoModelList.size(); i++) {
                if (i == 0) {
                    yVals.add(new Entry(Float.parseFloat("0"), i));
                } else if (!testInfoModelList.get(i - 1).getTestValue().equals("") && !testInfoModelList.get(i - 1).getTestValue().equals("null")) {
                    // Any other non-numeric value makes parseFloat throw.
                    yVals.add(new Entry(Float.parseFloat(testInfoModelList.get(i - 1).getTestValue()), i));
                } else {
                    yVals.add(new Entry(Float.parseFloat("0.0"), i));
                }
            }
            // create a dataset and give it a type
            LineDataSet dataSet = new LineDataSet(yVals, "");

            dataSet.setDrawCubic(true);    //设置有圆弧，要准确设置有圆弧就把其他的效果去掉，比如点的效果和填充效果
            dataSet.setCubicIntensity(0.2f);
            dataSet.setDrawFilled(false);  //设置禁用范围背景填充
            dataSet.setDrawCircles(true);
            dataSet.setLineWidth(2f);      //设置线宽
            dataSet.setCircleSize(5f);     //设置圆的大小
            dataSet.setValueTextSize(0f);
            //设置值的颜色
            dataSet.setValueTextColor(Color.rgb(0, 0, 0));
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    String yvalue;
                    // This index is the data set's, not the point's; with the single set here it
                    // is 0, so this returns "0".
                    if (dataSetIndex == 0) {
                        yvalue = "0";
                    } else {
                        yvalue = "测量值：" + value + "\n" + testInfoModelList.get(dataSetIndex - 1).getTestTimeStr();
                    }
                    return yvalue;
                }
            });
            dataSet.setHighLightColor(Color.rgb(255, 255, 255));
            dataSet.setColor(Color.rgb(104, 241, 175));

            // create a data object with the datasets
            data = new LineData(xVals, dataSet);
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Returns labels "0" to count-1; for count 3 it gives "0", "1", "2".
     */
    private ArrayList<String> getCount(int count) {
        ArrayList<String> m = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            m.add("" + i);
        }
        return m;
    }

    /**
     * Returns twelve short month labels, January first.
     */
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

    /**
     * Sends the query with the current startDate and endDate fields, so callers set those first.
     */
    private void getData(int testItemCode, String idCard, String testKindCode) {
        Map<String, String> params = new HashMap<>();
        params.put("idCard", idCard);
        params.put("testKindCode", testKindCode);
        params.put("testItemCode", testItemCode + "");
        params.put("testTimeFrom", startDate);
        params.put("testTimeTo", endDate);

        // The request runs on an IO thread and both callbacks run on the main thread, where views
        // and the list may be touched.
        RetrofitUtil.getService().testresult_get(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        // A null or empty body is reported as a network problem, like a failed
                        // request.
                        if (jsonStr != null && jsonStr.length() != 0) {
                            jsonObject = Util.strToJson(jsonStr);
                            try {
                                // A false "success" shows the server's "msg" text and leaves the
                                // list and chart as they were.
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    ArrayList<TestInfoModel> mTestInfoModelList = Util.getTestInfoModelsList(jsonArray);
                                    // The parsed list is copied back to front, so the chart plots
                                    // it in the reverse of the server's order. The list is refilled
                                    // in place, so the marker view that holds it sees the new rows.
                                    testInfoModelList.clear();
                                    for (int i = mTestInfoModelList.size() - 1; i > -1; i--) {
                                        testInfoModelList.add(mTestInfoModelList.get(i));
                                    }
                                    initChart();
                                } else {
                                    MyToast.show(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                // JSON errors, such as a missing field, are only printed.
                                e.printStackTrace();
                            }
                        } else {
                            MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Any request error shows the same network message; the list and chart are
                        // not changed.
                        MyToast.show(getActivity(), "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETITEM:
                    testInfoModelList.clear();
                    String jsonStr = (String) msg.obj;
                    break;
            }
        }
    };


    /**
     * Pauses 220 ms before requesting; an interrupt ends the pause early and the request still
     * goes out.
     */
    class myRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(220);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getData(testItemCode, SystemConst.idCard, testKindCode);
        }
    }
}
