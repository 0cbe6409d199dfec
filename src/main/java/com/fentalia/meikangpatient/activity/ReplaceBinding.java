/*
 * Shows the current device binding (type, model and serial number) from a SNBEAN.DataBean passed
 * in the "SNBeans" extra, and lets the user replace the serial number by typing it or by scanning
 * a code. The scan result comes back through onActivityResult and overwrites the serial dropdown.
 * Submitting sends the new serial together with the old serial, type and model from the bean and
 * the idCard from SystemConst through patientSN_updateBinding. On success it returns to
 * InstrumentBinding with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.SNBEAN;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.XCDropDownListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**更换绑定
 */
public class ReplaceBinding extends Activity implements View.OnClickListener{
	/**
	 * Read once in onCreate; init dereferences it without a null check, so the "SNBeans" extra
	 * must be present.
	 */
	private SNBEAN.DataBean SNBeans;
	private JSONObject jsonObject;
	protected static final int RELIEVE = 0;
	/**
	 * Request code shared by startActivityForResult in init and the switch in onActivityResult;
	 * the two must stay equal.
	 */
	protected static final int SCANNING_REQUEST_CODE = 66;
	private Button bt_replace_ok,bt_replace_up;
	private XCDropDownListView drop_down_list_view9,drop_down_list_view8,drop_down_list_view7;
	private TextView title;
	private ImageView title_img_left;

	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RELIEVE:
					String URL = (String) msg.obj;
					break;


			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replacebinding);
		SNBeans = (SNBEAN.DataBean) getIntent().getSerializableExtra("SNBeans");
		//SN-》传入的DataBean
		//初始化view
		init();
	}
	private void init() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("设备信息");
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		bt_replace_ok = (Button) findViewById(R.id.bt_replace_ok);
		bt_replace_ok.setOnClickListener(this);
		bt_replace_up = (Button) findViewById(R.id.bt_replace_up);
		bt_replace_up.setOnClickListener(this);
		drop_down_list_view7 = (XCDropDownListView) findViewById(R.id.drop_down_list_view7);
		drop_down_list_view8 = (XCDropDownListView) findViewById(R.id.drop_down_list_view8);
		drop_down_list_view9 = (XCDropDownListView) findViewById(R.id.drop_down_list_view9);
		ArrayList<String> list_tv7 = new ArrayList<String>();
		ArrayList<String> list_tv8 = new ArrayList<String>();
		// Each list holds a single entry from the bean, so the type and model dropdowns offer only
		// the current values.
		list_tv7.add(SNBeans.getType());
		list_tv8.add(SNBeans.getModel());
		drop_down_list_view7.setItemsData(list_tv7, "类型");
		drop_down_list_view7.setDependent(drop_down_list_view8);
		drop_down_list_view8.setItemsData(list_tv8, "型号");

		// The serial field starts with the currently bound serial, and tapping its image opens the
		// scanner.
		drop_down_list_view9.setItems(SNBeans.getSn(), "编码");
		drop_down_list_view9.getImageView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//扫描
				Intent intent = new Intent(ReplaceBinding.this,
						MipcaActivityCapture.class);
				intent.putExtra("scanning", "绑定扫描");
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_replace_ok://提交
			//异步请求
			Util.getUrl("patientSN/updateBinding");
			Map<String,String> params = new HashMap<>();
			params.put("idCard", SystemConst.idCard);
			// The new serial is read from the dropdown's text at the moment of the click, so a
			// scanned value or an edit made before tapping is what gets sent.
			params.put("sn", drop_down_list_view9.getETName());
			// The old serial, type and model all come from the bean, so only the serial can differ
			// between the old and new binding.
			params.put("oldSn", SNBeans.getSn());
			params.put("type", SNBeans.getType());
			params.put("model", SNBeans.getModel());
			RetrofitUtil.getService().patientSN_updateBinding(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String s) throws Exception {
							// Only a non-null body is parsed. A false "success", a JSON error or a
							// transport error leaves the user on this screen with no message.
							if(s != null){
								jsonObject = Util.strToJson(s);
								try {
									boolean success = jsonObject.getBoolean("success");
									if(success){
										//获取数据成功，跳转
										Intent intent = new Intent(ReplaceBinding.this,InstrumentBinding.class);
										// If InstrumentBinding is already in the back stack, every
										// activity above it, this one included, is removed instead
										// of a new copy being stacked.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(@NonNull Throwable throwable) throws Exception {

						}
					});
			break;
		case R.id.bt_replace_up://上一个
			finish();
			break;
		case R.id.title_image_left:
			finish();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String scanResult;
		switch(requestCode){
		case SCANNING_REQUEST_CODE:
			// Only a RESULT_OK reply is used. Its "result" extra replaces the serial field, and
			// data is read without a null check.
			if(resultCode==RESULT_OK){
				scanResult = data.getExtras().getString("result");
				//设置
				drop_down_list_view9.setItems(scanResult, "编码");
			}
			break;

		}
	}
}
