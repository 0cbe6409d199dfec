/*
 * Lists the patient's bound instruments and leads to adding one or viewing one. The list request,
 * keyed by SystemConst.idCard, is sent from both init() and onStart(). It therefore runs twice on
 * first launch and again whenever the activity comes back into view, for example after an
 * instrument is unbound or added. Each response replaces SNBeans and the adapter, which shows each
 * bean's type. Tapping a row passes the matching bean to Instrumentinformation, and the add row
 * opens AddInstrument.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.InstrumentAdapter;
import com.fentalia.meikangpatient.bean.SNBEAN;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentBinding extends Activity implements View.OnClickListener {
	protected static final int SIGN = 0;
	private TextView title;
	private ImageView title_img_left;
	private LinearLayout ll_ad_instrument;
	private ListView lv_instrument;
	private JSONObject jsonObject;
	/**
	 * Holds the parsed beans from the latest response. Row positions index into it, and it is
	 * replaced in the same callback as the adapter, so the two stay in step.
	 */
	private List<SNBEAN.DataBean> SNBeans;
	
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIGN:
				String sign = (String) msg.obj;
				
				break;
			
			default:
				break;
			}
		};
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instrument_binding);
		init();   //初始化界面组件
		
	}
	//进页面时获取列表
	@Override
	protected void onStart() {
		// Runs on every start, not only the first, so the list is fetched again after returning
		// from AddInstrument or Instrumentinformation.
		super.onStart();
		Util.getUrl("patientSN/list");
		Map<String, String> params = new HashMap<>();
		params.put("idCard", SystemConst.idCard);
		// The status and paging values are fixed strings; only idCard varies, and it is read from
		// SystemConst at call time.
		params.put("status", "0");
		params.put("iDisplayStart", "0");
		params.put("iDisplayLength", "10");

		Observable<String> observable = RetrofitUtil.getService().patientSN_list(params);
		observable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Consumer<String>() {
							@Override
							public void accept(@NonNull String jsonStr) throws Exception {
								// There is no success check here: a missing data key throws
								// JSONException, which is logged and leaves the previous adapter
								// in place.
								if (jsonStr != null) {
									jsonObject = Util.strToJson(jsonStr);
									try {
										String dataJson = jsonObject.getString("data");
										SNBeans =  JSONArray.parseArray(dataJson, SNBEAN.DataBean.class);
										List<String> list =new ArrayList<String>();
										// Each row shows only the bean's type, in the same order
										// as SNBeans, so row position i maps to SNBeans.get(i).
										for (int i = 0; i < SNBeans.size(); i++) {
											//遍历解析出来的json对象集合，将其数据放在对象中
											list.add(SNBeans.get(i).getType());
										}
										//给适配器传递数据
										lv_instrument.setAdapter(new InstrumentAdapter(InstrumentBinding.this, list));

										//给列表增加点击事件
										lv_instrument.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											// The bean travels as a Serializable extra and is read
											// back with getSerializableExtra in
											// Instrumentinformation. SNBeans is read at click
											// time; because it is swapped together with the
											// adapter, the position still matches the tapped row.
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position,
																	long id) {
												//跳转到设备信息界面
												Intent intent = new Intent(InstrumentBinding.this,Instrumentinformation.class);
												//将数据信息传到下一个页面
												intent.putExtra("SNBeans", SNBeans.get(position));
												startActivity(intent);
											}
										});
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						},
						new Consumer<Throwable>() {
							// Request failures land here and are ignored, so the list keeps its
							// last content.
							@Override
							public void accept(@NonNull Throwable throwable) throws Exception {
							}
						}
				);
	}

	/**
	 * 初始化界面组件及设置组建事件
	 * 
	 */
	private void init() {
		// Binds the title bar and the add row, then issues the first list request; onStart issues
		// the same request again right after onCreate.
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("仪器绑定");
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		ll_ad_instrument = (LinearLayout) findViewById(R.id.ll_ad_instrument);
		ll_ad_instrument.setOnClickListener(this);
		lv_instrument = (ListView) findViewById(R.id.lv_instrument);
		//获取仪器列表
		Util.getUrl("patientSN/list");
		Map<String, String> params = new HashMap<>();
		params.put("idCard", SystemConst.idCard);
		params.put("status", "0");
		params.put("iDisplayStart", "0");
		params.put("iDisplayLength", "10");

		Observable<String> observable = RetrofitUtil.getService().patientSN_list(params);
		observable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new Consumer<String>() {
							@Override
							public void accept(@NonNull String jsonStr) throws Exception {
								if (jsonStr != null) {
									jsonObject = Util.strToJson(jsonStr);
									try {
										String dataJson = jsonObject.getString("data");
										SNBeans =  JSONArray.parseArray(dataJson, SNBEAN.DataBean.class);
										List<String> list =new ArrayList<String>();
										for (int i = 0; i < SNBeans.size(); i++) {
											//遍历解析出来的json对象集合，将其数据放在对象中
											list.add(SNBeans.get(i).getType());
										}
										//给适配器传递数据
										lv_instrument.setAdapter(new InstrumentAdapter(InstrumentBinding.this, list));

										//给列表增加点击事件
										lv_instrument.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position,
																	long id) {
												//跳转到设备信息界面
												Intent intent = new Intent(InstrumentBinding.this,Instrumentinformation.class);
												//将数据信息传到下一个页面
												intent.putExtra("SNBeans", SNBeans.get(position));
												startActivity(intent);
											}
										});
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						},
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull Throwable throwable) throws Exception {
							}
						}
				);
	}
	/**
	 * 按钮响应事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The add row opens AddInstrument, and on coming back onStart reloads the list.
		case R.id.ll_ad_instrument:
			//跳转到添加仪器界面
			Intent intent = new Intent(this,AddInstrument.class);
			startActivity(intent);
			break;
		case R.id.title_image_left:
			finish();
			break;

		default:
			break;
		}
	}
}
