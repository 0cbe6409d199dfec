package com.fentalia.meikangpatient.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 * month：最近一个月的测量曲线
 */
public class FragmentMonth extends Fragment {

    private Typeface mTf;
    private LineChart chart1;
    private View view;
    private String startDate;
    private String endDate;
    private JSONObject jsonObject;

    private String referenceValueLow;
    private String referenceValueHigh;

    private String testKindCode;
    private int testItemCode;

    private Context context;

    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

    public FragmentMonth() {
    }

    public FragmentMonth(String testKindCode, int testItemCode, Context context) {
        super();
        this.testKindCode = testKindCode;
        this.testItemCode = testItemCode;
        this.context = context;
        initDate();
    }

    private void initDate() {
        // 设置开始和结束的时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        ca.add(Calendar.DATE, -30);// 前一个月
        Date lastMonth = ca.getTime();
        startDate = sDateFormat.format(lastMonth);

        // 获取结束时间
        Calendar ca2 = Calendar.getInstance();
        ca2.setTime(new Date());
        ca2.add(Calendar.DATE, 1);// 比实际晚一天
        Date lastMonth2 = ca2.getTime();
        endDate = sDateFormat.format(lastMonth2);
    }

    private void getReferenceValue() {
        SharedPreferences preferences = context.getSharedPreferences("ReferenceValue",
                Context.MODE_PRIVATE);
        referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
        referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_chart_month, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // 初始化chart
        chart1 = (LineChart) view
                .findViewById(R.id.linechart_data_month);

        mTf = Typeface
                .createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");

        getReferenceValue();

        new Thread(new myRunnable()).start();
    }

    private void initChart() {
        chart1.setDrawGridBackground(false);
        chart1.setDrawBorders(false);
        chart1.setDescription("");
        chart1.setAlpha(0.8f);
        chart1.setBorderColor(Color.rgb(0xd5, 0xd8, 0xd6));
        chart1.setHighlightEnabled(true);

        chart1.getAxisRight().setEnabled(false);
        chart1.getAxisRight().setDrawGridLines(false);
        chart1.getAxisLeft().setDrawGridLines(false);
        chart1.getXAxis().setDrawGridLines(false);
        chart1.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart1.setTouchEnabled(true);
        chart1.setDragEnabled(false);
        chart1.setScaleEnabled(false);
        chart1.setPinchZoom(false);


        Mpmarkview mv = new Mpmarkview(context,testInfoModelList);

        // set the marker to the chart
        chart1.setMarkerView(mv);

        // 创建数据
        LineData data = generateDataLine();

        chart1.setData(data);

        // 设置动画效果
        chart1.animateX(4000);
        chart1.animateY(3000);
        chart1.animateXY(3000, 3000);
        chart1.setScaleMinima(0.5f, 1f);
        // modify the legend ...
        Legend l = chart1.getLegend();
        l.setEnabled(false);
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(15f);
        l.setTextColor(Color.rgb(0x68, 0xf1, 0xaf));
        l.setFormSize(30f);
        chart1.invalidate();
    }

    public LineData generateDataLine() {
        LineData data = null;
        if (testInfoModelList.size() > 0) {
            ArrayList<String> xVals = new ArrayList<String>();
            for (int i = 0; i <= testInfoModelList.size(); i++)
                xVals.add(String.valueOf(i));

            ArrayList<Entry> yVals = new ArrayList<Entry>();

            // 第一个点固定为0，之后依次为测量值
            for (int index = 0; index <= testInfoModelList.size(); index++) {
                if (index == 0) {
                    yVals.add(new Entry(Float.parseFloat("0"), index));
                } else {
                    yVals.add(new Entry(Float.parseFloat(testInfoModelList.get(index - 1).getTestValue()), index));
                }

            }

            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals, "");
            set1.setDrawCubic(true);
            set1.setCubicIntensity(0.2f);
            set1.setDrawFilled(false);
            set1.setDrawCircles(true);
            set1.setLineWidth(2f);
            set1.setCircleSize(5f);
            set1.setValueTextSize(0f);
            set1.setValueTextColor(Color.rgb(255,255,255));

            set1.setHighLightColor(Color.rgb(255, 255, 255));
            set1.setColor(Color.rgb(0x68, 0xf1, 0xaf));
            data = new LineData(xVals, set1);
        }

        return data;
    }



    // 获取测量数据并且显示
    private void getData(int testItemCode, String idCard, String testKindCode) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("idCard", idCard);
        params.put("testKindCode", testKindCode);
        params.put("testItemCode", testItemCode + "");
        params.put("testTimeFrom", startDate);
        params.put("testTimeTo", endDate);
        RetrofitUtil.getService().testresult_get(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String s) throws Exception {
                        if (s != null && s.length() != 0) {
                            jsonObject = Util.strToJson(s);
                            try {
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    ArrayList<TestInfoModel> mTestInfoModelList = Util.getTestInfoModelsList(jsonArray);
                                    int length = mTestInfoModelList.size();
                                    for (int i = length - 1; i > -1; i--) {
                                        testInfoModelList.add(mTestInfoModelList.get(i));
                                    }
                                    initChart();
                                } else {
                                    // 提示信息 msg
                                    MyToast.show(getActivity(), jsonObject.getString("msg"), 0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // 提示信息 网络设置
                            MyToast.show(getActivity(), "请检查网络设置！", 0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        MyToast.show(getActivity(), "请检查网络设置！", 0);
                    }
                });
    }


    // 子线程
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
