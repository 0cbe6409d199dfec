/*
 * Shows one bound instrument and lets the user rebind or unbind it. onCreate takes the instrument
 * bean from the SNBeans extra set by InstrumentBinding, and init() fills three drop-down views
 * with its type, model and SN. The replace button forwards the same bean to ReplaceBinding. The
 * unbind button asks for confirmation, posts idCard and SN to the relieve endpoint, and finishes
 * on success. The scan icon on the SN view opens MipcaActivityCapture, and onActivityResult writes
 * the scanned text back into that view.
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
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.SNBEAN;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.CustomDialog;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.XCDropDownListView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instrumentinformation extends Activity implements View.OnClickListener {
	private TextView title;
	private ImageView title_img_left;

	private Button bt_replace;
	private Button bt_Relieve;
	private XCDropDownListView drop_down_list_view3;
	private XCDropDownListView drop_down_list_view4;
	private XCDropDownListView drop_down_list_view5;

	/**
	 * Request code that onActivityResult matches to recognise the scanner's result.
	 */
	protected static final int SCANNING_REQUEST_CODE = 66;

	protected static final int RELIVEVE = 0;
	/**
	 * Bean received from the launching Intent; every action here reads its fields, so the extra
	 * must be present before init() runs.
	 */
	private SNBEAN.DataBean SNBeans;
	private JSONObject jsonObject;
	
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELIVEVE:
				String no = (String) msg.obj;
				
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instrumentinformation);

		//获取意图传递的数据
		
		SNBeans = (SNBEAN.DataBean) getIntent().getSerializableExtra("SNBeans");
		//调用初始化方法
		init();
	}

	/**
	 * 初始化事件及加载控件
	 */
	private void init() {
		//加载控件
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("设备信息");
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		//设置控件响应事件
		title_img_left.setOnClickListener(this);
		drop_down_list_view3 = (XCDropDownListView) findViewById(R.id.drop_down_list_view3);
		drop_down_list_view4 = (XCDropDownListView) findViewById(R.id.drop_down_list_view4);
		drop_down_list_view5 = (XCDropDownListView) findViewById(R.id.drop_down_list_view5);
		ArrayList<String> typeList = new ArrayList<String>();
		ArrayList<String> modelList = new ArrayList<String>();
		// Type and model each become a one-item list, so the drop-downs offer only this
		// instrument's own values.
		typeList.add(SNBeans.getType());
		modelList.add(SNBeans.getModel());
		drop_down_list_view3.setItemsData(typeList,"类型");
		drop_down_list_view3.setDependent(drop_down_list_view4);

		drop_down_list_view4.setItemsData(modelList,"型号");
		drop_down_list_view5.setItems(SNBeans.getSn(),"编码");
		//重新绑定按钮
		bt_replace = (Button) findViewById(R.id.bt_replace);
		bt_replace.setOnClickListener(this);
		//解除绑定按钮
		bt_Relieve = (Button) findViewById(R.id.bt_Relieve);
		bt_Relieve.setOnClickListener(this);
		//为扫描按钮添加事件
		drop_down_list_view5.getImageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Instrumentinformation.this,MipcaActivityCapture.class);
				intent.putExtra("scanning", "绑定扫描");
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//跳转到 替换绑定界面
		case R.id.bt_replace:

			Intent intent = new Intent(Instrumentinformation.this,ReplaceBinding.class);
			// ReplaceBinding gets the same Serializable bean this screen received.
			intent.putExtra("SNBeans", SNBeans);
			startActivity(intent);
			break;
		//解除绑定
		case R.id.bt_Relieve:
			//创建并设置对话框
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("是否确认解除" + SNBeans.getModel() + "设备的绑定");
			//监听对话框
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					Util.getUrl("patientSN/relieve");
					Map<String, String> params = new HashMap<>();
					params.put("idCard", SystemConst.idCard);
					// The SN sent is the bean's, not any value scanned into drop_down_list_view5.
					params.put("sn", SNBeans.getSn());
					Observable<String> observable = RetrofitUtil.getService().patientSN_relieve(params);
					observable.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									new Consumer<String>() {
										@Override
										public void accept(@NonNull String jsonStr) throws Exception {
											if (jsonStr != null) {
												jsonObject = Util.strToJson(jsonStr);
												try {
													// Only a true success closes the screen. Returning
													// to InstrumentBinding triggers its onStart, which
													// reloads the list. A false success, a missing key
													// or a failed request leaves this screen open.
													boolean success = jsonObject.getBoolean("success");
													if (success) {
														finish();
													}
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
			});
			//监听对话框
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling only dismisses the dialog, and nothing is sent.
							dialog.dismiss();
						}
					});
			// The relieve request is sent only from the positive button's callback, after the user
			// confirms.
			builder.create().show();

			break;
		//返回
		case R.id.title_image_left:
			finish();
			break;

		default:
			break;
		}
	}
	//获取扫描的信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//判断刚跳转页面回调的方法
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// data is read only for RESULT_OK, and the scanner must then return a non-null Intent
			// carrying a "result" extra. The text replaces what drop_down_list_view5 shows but
			// leaves SNBeans unchanged.
			if (resultCode==RESULT_OK) {
				//获取扫描的信息回显到文本框中
				Bundle extras = data.getExtras();
				String result = extras.getString("result");
				drop_down_list_view5.setItems(result,"编码");
			}
			break;

		default:
			break;
		}
	}
}
