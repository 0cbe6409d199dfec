/*
 * Shows one patient's results for a single test item over the past year as a line chart. The
 * three-argument constructor stores the codes and context and sets the start to one year before
 * today and the end to one day after today. onCreateView inflates the year layout, then initView
 * reads the reference range and starts a thread that sleeps, then calls getData. getData queries
 * the test-result service, refills testInfoModelList in reverse order on success and calls
 * initChart on the main thread to plot a leading zero point followed by one point per result.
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
 * year
 */
public class FragmentYear extends Fragment {
	private static final int GETITEM = 1;
	private Typeface mTf;
	private LineChart chart;
	private View view;

	/**
	 * Sent as testTimeFrom and testTimeTo in yyyy-MM-dd form; initDate sets them from the
	 * constructor.
	 */
	private String startDate;
	private String endDate;

	private String referenceValueLow;
	private String referenceValueHigh;

	private String testKindCode;
	private int testItemCode;

	private Context context;

	/**
	 * Shared by generateDataLine, its value formatter and the marker view; getData refills it in
	 * place.
	 */
	private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<TestInfoModel>();

	/**
	 * Leaves the codes, context and dates unset; only the three-argument constructor prepares what
	 * initView and getData need.
	 */
	public FragmentYear() {
	}

	public FragmentYear(String testKindCode, int testItemCode, Context context) {
		super();
		this.testKindCode = testKindCode;
		this.testItemCode = testItemCode;
		this.context = context;
		initDate();
	}

	/**
	 * Builds a one-year window ending one day past today. For example, on 2024-03-10 it runs from
	 * 2023-03-10 to 2024-03-11.
	 */
	private void initDate() {
		// 设置开始和结束的时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar ca = Calendar.getInstance();
		// 得到一年前的时间
		ca.setTime(new Date());
		// Calendar.add on YEAR clamps an invalid day, so starting from 29 February gives 28
		// February of the year before.
		ca.add(Calendar.YEAR, -1);
		Date yearAgo = ca.getTime();
		startDate = sDateFormat.format(yearAgo);

		// 获取结束时间
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(new Date());
		// The end date is tomorrow, so the requested range runs from one year ago to the day after
		// today.
		endCalendar.add(Calendar.DATE, 1);// 比实际晚一天
		Date tomorrow = endCalendar.getTime();
		endDate = sDateFormat.format(tomorrow);
	}

	private void getReferenceValue() {
		SharedPreferences preferences = context.getSharedPreferences("ReferenceValue",
				Context.MODE_PRIVATE);
		// The preference key is the item code with "Low" or "High" appended, and "0.0" is returned
		// when nothing is stored.
		referenceValueLow = preferences.getString(testItemCode + "Low", "0.0");
		referenceValueHigh = preferences.getString(testItemCode + "High", "0.0");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the year layout and a null root, so the container passed in is ignored.
		view = inflater.inflate(R.layout.layout_chart_year, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		// 初始化chart
		chart = (LineChart) view.findViewById(R.id.linechart_data_year);
		mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");

		getReferenceValue();
		// The thread only starts the request; getData's scheduler calls move the work to IO and
		// return the result on the main thread.
		new Thread(new myRunnable()).start();
	}

	private void initChart() {
		chart.setDrawGridBackground(false);
		chart.setDrawBorders(false);
		chart.setDescription("");
		chart.setAlpha(0.8f);
		chart.setBorderColor(Color.rgb(0xd5, 0xd8, 0xd6));
		chart.setHighlightEnabled(true);

		chart.getAxisRight().setEnabled(false);
		chart.getAxisRight().setDrawGridLines(false);
		chart.getAxisLeft().setDrawGridLines(false);
		chart.getXAxis().setDrawGridLines(false);
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setPinchZoom(false);

		// Built after getData has refilled the list, so it sees the newest results.
		Mpmarkview mv = new Mpmarkview(context, testInfoModelList);

		chart.setMarkerView(mv);

		LineData data = generateDataLine();

		// A null is passed here when the list is empty, because generateDataLine builds no data in
		// that case.
		chart.setData(data);

		chart.animateX(4000);
		chart.animateY(3000);
		chart.animateXY(3000, 3000);
		chart.setScaleMinima(0.5f, 1f);
		// modify the legend ...
		Legend legend = chart.getLegend();
		legend.setEnabled(false);
		legend.setForm(Legend.LegendForm.LINE);
		legend.setTextSize(15f);
		legend.setTextColor(Color.rgb(0x68, 0xf1, 0xaf));
		legend.setFormSize(30f);

		chart.invalidate();
	}

	private LineData generateDataLine() {
		LineData data = null;
		// For n results this builds n+1 labels and entries, with a zero first; two results with
		// values "4.0" and "6.5" give the entries (0,0), (4.0,1) and (6.5,2).
		if(testInfoModelList.size()>0){
			ArrayList<String> xVals = new ArrayList<String>();
			for (int i = 0; i <= testInfoModelList.size(); i++)
				xVals.add(String.valueOf(i));

			ArrayList<Entry> yVals = new ArrayList<Entry>();

			// 第一个点固定为0，之后依次为测量值
			for (int index = 0; index <= testInfoModelList.size(); index++) {
				if (index == 0) {
					yVals.add(new Entry(Float.parseFloat("0"), index));
				} else {
					// Entry k takes result k-1; a non-numeric testValue makes Float.parseFloat
					// throw.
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
			dataSet.setValueTextColor(Color.rgb(255, 255, 255));
			// Returns "0" when dataSetIndex is 0, and otherwise a "测量值：" label with the value and
			// the test time of result dataSetIndex-1.
			dataSet.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value, Entry entry, int dataSetIndex,
						ViewPortHandler viewPortHandler) {
					String yvalue;
					if (dataSetIndex == 0) {
						yvalue = "0";
					} else {
						yvalue = "测量值：" + value + "\n"
								+ testInfoModelList.get(dataSetIndex - 1).getTestTimeStr();
					}
					return yvalue;
				}

			});
			dataSet.setHighLightColor(Color.rgb(255, 255, 255));
			dataSet.setColor(Color.rgb(0x68, 0xf1, 0xaf));
			// The labels "0" to "n" line up with the entries by x index.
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

	private JSONObject jsonObject;

	// 获取测量数据并且显示
	private void getData(int testItemCode, String idCard, String testKindCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("idCard", idCard);
		params.put("testKindCode", testKindCode);
		params.put("testItemCode", testItemCode + "");
		params.put("testTimeFrom", startDate);
		params.put("testTimeTo", endDate);
		// Sends the item, kind, identity card and date window as query parameters.
		RetrofitUtil.getService().testresult_get(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(@NonNull String s) throws Exception {
						// An empty or null body is reported with the network-settings toast.
						if (s != null && s.length() != 0) {
							jsonObject = Util.strToJson(s);
							try {
								// A missing "success" or "data" throws a JSONException, which is
								// only printed, so neither a chart nor a toast follows.
								if (jsonObject.getBoolean("success")) {
									JSONArray jsonArray = jsonObject.getJSONArray("data");
									ArrayList<TestInfoModel> mTestInfoModelList = Util.getTestInfoModelsList(jsonArray);
									int length = mTestInfoModelList.size();
									// Items are appended in reverse server order.
									testInfoModelList.clear();
									// With three results, i runs 2, 1, 0, so the last server item
									// is plotted first.
									for (int i = length - 1; i > -1; i--) {
										testInfoModelList.add(mTestInfoModelList.get(i));
									}
									// Called on the main thread because of observeOn, after the
									// list holds the new results.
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
						// Every error passed to this consumer shows the network-settings toast.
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
				// A 220 ms pause precedes the request; if the thread is interrupted, the trace is
				// printed and the request is still made.
				Thread.sleep(220);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reads the current SystemConst.idCard on this background thread.
			getData(testItemCode, SystemConst.idCard, testKindCode);
		}
	}

}
