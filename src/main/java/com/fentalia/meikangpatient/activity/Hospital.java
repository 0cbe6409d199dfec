/*
 * Shows the doctors of one hospital. onCreate reads the hospital name and id from the launching
 * Intent, requests that hospital's doctors on an IO thread, and then builds the views in init().
 * The response arrives on the main thread and is parsed into DataBean objects kept in doctors.
 * Each bean is copied into a DoctorInfo row stamped with the hospital name, and the rows are bound
 * to lv_doctor through DoctorAdapter. Until a non-empty adapter is set, the list shows iv_empty in
 * its place.
 */
package com.fentalia.meikangpatient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.DoctorAdapter;
import com.fentalia.meikangpatient.bean.DoctorInfo;
import com.fentalia.meikangpatient.bean.DoctorInfos;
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

public class Hospital extends FragmentActivity implements View.OnClickListener {
	protected static final int DOCTOR = 0;
	private TextView title;
	private ImageView title_img_left;
	private ImageView iv_empty;
	private String name;
	private JSONObject jsonObject;
	private List<DoctorInfos.DataBean> doctors;
	private ListView lv_doctor;
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOCTOR:
				String res = (String) msg.obj;
				
				
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital);
		//获取上一个页面传递来的数据
		Intent intent = getIntent();
		name=intent.getStringExtra("name");
		// Without a hospId extra the request uses hospital 1. For hospId 12 the params map holds
		// "hospId" → "12" plus every entry returned by Util.getSignAndTimes().
		final int hospId = intent.getIntExtra("hospId", 1);
		
		Log.i("TAG", hospId+"");
		Util.getUrl("getDrByHosp");
		Map<String, String> params = new HashMap<>();
		params.put("hospId", hospId+"");
		params.putAll(Util.getSignAndTimes());
		Observable<String> observable = RetrofitUtil.getService().getDrByHosp(params);
		// The request runs on an IO thread and the callbacks are posted to the main thread, so
		// they cannot run before onCreate returns; by then init() has assigned lv_doctor and the
		// title views.
		observable.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(
		new Consumer<String>() {
					@Override
					public void accept(@NonNull String jsonStr) throws Exception {
						if (jsonStr != null) {
							Log.i("TAG", jsonStr);
							jsonObject = Util.strToJson(jsonStr);
							try {
								// getBoolean and getString throw JSONException when the key is
								// missing; the catch below logs it and no adapter is set. When
								// success is false nothing is bound either, and iv_empty stays
								// visible.
								boolean success = jsonObject.getBoolean("success");
								if (success) {
									String dataJson = jsonObject.getString("data");
									doctors = JSONArray.parseArray(dataJson, DoctorInfos.DataBean.class);
									List<DoctorInfo> doctorinfos = new ArrayList<DoctorInfo>();
									for (int i = 0; i < doctors.size(); i++) {
										//遍历解析出来的json对象集合，将其数据放在对象中
										DoctorInfo doctor =new DoctorInfo();
										doctor.setDoctorname(doctors.get(i).getDrName());
										doctor.setDoctorDepartment(doctors.get(i).getPosition());
										doctor.setDoctornumber(doctors.get(i).getPatientNum());
										// The hospital name comes from the Intent rather than the
										// response, and the numeric id is turned into a string for
										// DoctorInfo.
										doctor.setHspname(name);
										doctor.setID(doctors.get(i).getId()+"");
										doctor.setHospId(doctors.get(i).getHospId());
										doctor.setMobile(doctors.get(i).getMobile());
										doctor.setShowName(doctors.get(i).getshowName());

										doctorinfos.add(doctor);
									}
									lv_doctor.setAdapter(new DoctorAdapter(Hospital.this, doctorinfos));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}, 
				new Consumer<Throwable>() {
					// Failed requests end here and are ignored, so the list keeps showing its
					// empty view.
					@Override
					public void accept(@NonNull Throwable throwable) throws Exception {
					}
				}
				);
		
		//初始化组件
		init();
	}

	/**
	 * 初始化组件
	 */
	private void init() {
		//展示标题栏
		title = (TextView) findViewById(R.id.title_tv);
		title.setText(name);
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		iv_empty = (ImageView) findViewById(R.id.iv_empty);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		//展示标题栏结束
		
		//绑定列表及设置listview布局
		lv_doctor = (ListView) findViewById(R.id.lv_doctor);
		TextView tv_hospital_name = (TextView) findViewById(R.id.tv_hospital_name);
		tv_hospital_name.setText(name);
		// ListView shows iv_empty whenever its adapter is null or empty, which covers the time
		// before the response arrives.
		lv_doctor.setEmptyView(iv_empty);
		//绑定列表及配置结束
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;

		default:
			break;
		}

	}
}
