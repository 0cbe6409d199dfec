/*
 * Binds a measuring device to the patient. The user picks a type and a model from linked drop-down
 * lists, and enters a code by typing it or by scanning. The scan icon starts the capture screen
 * with request code 66, and onActivityResult writes the scanned text into the code field. The bind
 * button sends idCard, type, sn and model through Retrofit. A successful reply shows a dialog that
 * closes this screen; a failed reply shows the server's message, and an error shows a network
 * hint.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.CustomDialog;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.XCDropDownListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 仪器绑定页面
 */
public class AddInstrument extends Activity implements View.OnClickListener {

	private TextView title;
	private ImageView title_img_left;
	private RelativeLayout rv_help;
	private Button binding;
	
	/**
	 * Message code that myHandler parses into jsonObject.
	 */
	protected static final int BINDING = 1;
	protected static final int SIGN = 0;
	/**
	 * Last parsed server reply. It is written both by the handler and by the bind callback.
	 */
	private JSONObject jsonObject;
	private XCDropDownListView drop_down_list_view,drop_down_list_view1,drop_down_list_view2;

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BINDING:
				String str = (String) msg.obj;// 有返回值时
				if (str != null) {
					// Parses the text only when the message carries one. The case then falls
					// through into default, which does nothing more.
					jsonObject = Util.strToJson(str);
				}
			default:
				break;
			}
			
		};

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addinstrument);
		init();
	}
	
	/** 初始化控件 **/
	private void init() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("仪器绑定");
		
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		
		title_img_left.setVisibility(View.VISIBLE);
		
		title_img_left.setOnClickListener(this);
		
		drop_down_list_view = (XCDropDownListView) findViewById(R.id.drop_down_list_view);
		drop_down_list_view1 = (XCDropDownListView) findViewById(R.id.drop_down_list_view1);
		drop_down_list_view2 = (XCDropDownListView) findViewById(R.id.drop_down_list_view2);
		drop_down_list_view.setActivity(this);
		drop_down_list_view1.setActivity(this);
		
		rv_help = (RelativeLayout) findViewById(R.id.rv_help);
		rv_help.setOnClickListener(this);
		
		List<String> typeList = new ArrayList<String>();
		for (int i = 0; i < Util.type.length; i++) {
			typeList.add(Util.type[i]);
		}
		drop_down_list_view.setItemsData(typeList,"类型");
		// The model list is registered as the type list's dependent. At start it is filled from
		// Util.model[0], the first row.
		drop_down_list_view.setDependent(drop_down_list_view1);
		String[] model = Util.model[0];
		List<String> modelList = new ArrayList<String>();
		for (int i = 0; i < model.length; i++) {
			modelList.add(model[i]);
		}
		drop_down_list_view1.setItemsData(modelList,"型号");
		
		// The code field starts with only its label. It is filled by typing or by a scan result in
		// onActivityResult.
		drop_down_list_view2.setItems("编码");
		drop_down_list_view2.getImageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddInstrument.this,
						MipcaActivityCapture.class);
				intent.putExtra("scanning", "绑定扫描");
				// The scanner's answer comes back through onActivityResult, matched by this
				// request code.
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
		binding = (Button) findViewById(R.id.bt_binding);
		binding.setOnClickListener(this);
	}

	/**
	 * Request code that onActivityResult uses to recognise the scanner's result.
	 */
	protected static final int SCANNING_REQUEST_CODE = 66;// 绑定设备扫描标记

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		case R.id.rv_help:
			Intent intent = new Intent(AddInstrument.this, HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_binding:
			Util.getUrl("patientSN/binding");
			// Fields sent: idCard from SystemConst, the selected type and model names, and the
			// typed or scanned code as sn.
			Map<String,String> params=new HashMap<String, String>();
			params.put("idCard",SystemConst.idCard);
			params.put("type",drop_down_list_view.getName());
			params.put("sn",drop_down_list_view2.getETName());
			params.put("model",drop_down_list_view1.getName());
			RetrofitUtil.getService().patientSN_binding(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String s) throws Exception {
							// 绑定成功才提示成功，否则显示服务器的原因
							jsonObject = Util.strToJson(s);
							// optBoolean yields false when "success" is absent. A malformed reply
							// therefore shows the "msg" text (empty if absent) instead of the
							// success dialog.
							if (!jsonObject.optBoolean("success")) {
								MyToast.show(AddInstrument.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
								return;
							}
							CustomDialog.Builder builder = new CustomDialog.Builder(AddInstrument.this);
							builder.setMessage("亲,可以移步首页'健康记录'里面查看您的测量数据哦!");
							builder.setTitle("绑定成功");

							builder.setPositiveButton("知道了",
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Dismissing the dialog also closes this screen,
											// returning to the previous one.
											finish();
										}
									});

							builder.create().show();
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(@NonNull Throwable throwable) throws Exception {
							// Request errors arrive here, and in RxJava 2 so do exceptions thrown
							// by the success consumer above. All of them show this same network
							// hint.
							MyToast.show(AddInstrument.this, "请检查网络设置！", Toast.LENGTH_SHORT);
						}
					});
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:// 扫描绑定设备
			// A cancelled scan leaves the code field unchanged.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				// Replaces the code field's text with the scanned value and keeps the same label.
				drop_down_list_view2.setItems(scanResult,"编码");
			}
			break;
			default:
				break;
		}
	}
}
