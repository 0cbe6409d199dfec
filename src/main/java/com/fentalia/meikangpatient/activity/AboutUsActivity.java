/*
 * Builds the "About" screen. It shows the title and the app version, and turns each row into a
 * click target that opens the guide, instructions, report-terms or use-terms screen, or starts a
 * version check. The version check in getVersion sends a Retrofit request off the main thread. Its
 * reply is parsed on the main thread and handed to the UpdateAPP helper created in onResume. That
 * helper therefore has to exist before a reply arrives, and it does, because rows are only
 * clickable once the activity has resumed.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.UpdateAPP;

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

/**
 * 关于美康界面
 */
public class AboutUsActivity extends Activity implements View.OnClickListener{
	
	private TextView title,app_version;
	private TextView tv_use_terms;
	private ImageView title_img_left, title_img_right;
	private static final int VERSION = 3;
	private RelativeLayout ll_welcome,ll_function_introduction,ll_version_update,ll_report_terms_aboutus;
	private Button get_verify_code_btn,set_new_passwprd_btn;
	private EditText phoneNum_et,verifyCode_et,newPassword_et;
	private ProgressDialog progressDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_us);
		
		initialView();
	}

	private UpdateAPP mUpdateAPP;

	@Override
	public void onResume() {
		super.onResume();
		// A new helper is created on every resume. getVersion's callback uses whichever instance
		// is current when the reply arrives.
		mUpdateAPP = new UpdateAPP(this);
	}

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VERSION:
				break;
				
			default:
				break;
			}

		}
	};
	
	/**
	 * 初始化页面
	 */
	private void initialView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("关于美康");
		app_version = (TextView) findViewById(R.id.app_version);
		// The version name is appended straight after the app label, with no space or separator.
		app_version.setText("美康"+Util.getVersionName(this));
		tv_use_terms = (TextView) findViewById(R.id.tv_use_terms);
		tv_use_terms.setOnClickListener(this);
		
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);

		title_img_left.setVisibility(View.VISIBLE);

		title_img_left.setOnClickListener(this);
		
		ll_welcome = (RelativeLayout) findViewById(R.id.ll_welcome_aboutus);
		ll_welcome.setOnClickListener(this);
		
		ll_function_introduction = (RelativeLayout) findViewById(R.id.ll_function_introduction_aboutus);
		ll_function_introduction.setOnClickListener(this);
		
		ll_version_update = (RelativeLayout) findViewById(R.id.ll_version_update_aboutus);
		ll_version_update.setOnClickListener(this);
		
		ll_report_terms_aboutus = (RelativeLayout) findViewById(R.id.ll_report_terms_aboutus);
		ll_report_terms_aboutus.setOnClickListener(this);
	
	}
	@Override
	public void onClick(View v) {
		// One Intent is made per click. Only the branches that start an activity give it a target
		// class; the others leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		
		case R.id.ll_welcome_aboutus:
			intent.setClass(AboutUsActivity.this, GuideActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_function_introduction_aboutus:
			intent.setClass(AboutUsActivity.this, InstructionsActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_report_terms_aboutus:
			intent.setClass(AboutUsActivity.this, CreditTermsReportActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_version_update_aboutus:
			// Opens no screen. The update check runs asynchronously and may end in an update
			// prompt or a server message.
			getVersion();
			break;
		
		case R.id.tv_use_terms:
			intent.setClass(AboutUsActivity.this, CreditTermsActivity.class);
			startActivity(intent);
			break;
		case R.id.title_image_left:
			finish();
			break;
		case R.id.set_new_passwprd_btn:
			String isNull = checkEdit();
			if(!isNull.equals("notNull")) {
				Toast.makeText(AboutUsActivity.this, isNull+"输入为空", Toast.LENGTH_SHORT).show();
			}else  {
				intent.setClass(AboutUsActivity.this, MainTab.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
		
	}
	/**
	 * 验证输入框中数据是否为空
	 */
	private String checkEdit(){
		List<Map<String, String>> isNullList = new ArrayList<Map<String,String>>();
		Map<String, String> phoneNum_map = new HashMap<String, String>();
		phoneNum_map.put("label", "手机号");
		phoneNum_map.put("value", phoneNum_et.getText().toString());
		
		Map<String, String> verifyCode_map = new HashMap<String, String>();
		verifyCode_map.put("label", "验证码");
		verifyCode_map.put("value", verifyCode_et.getText().toString());
		
		Map<String, String> password_map = new HashMap<String, String>();
		password_map.put("label", "密码");
		password_map.put("value", newPassword_et.getText().toString());
		
		isNullList.add(phoneNum_map);
		isNullList.add(verifyCode_map);
		isNullList.add(password_map);
		return Util.isNull(isNullList);
	}
	/**
	 * Asks for the version record for app code "1". The request runs on an io thread and both
	 * consumers run on the main thread, so they may show toasts and dialogs.
	 */
	private void getVersion() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appCode", "1");
		RetrofitUtil.getService().dean_baseOperate_appVersion_Get(params)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Consumer<String>() {

			@Override
			public void accept(@NonNull String jsonStr) throws Exception {
				// A null or empty body is ignored with no message to the user.
				if (jsonStr==null || jsonStr.length()==0) {
					return;
				}
		    	JSONObject jsonObject = Util.strToJson(jsonStr);
		    	String version = "";
				String appAddress = "";
		    	try {
					// getBoolean throws JSONException when "success" is missing or not a boolean.
					// The outer catch only logs it, so the user sees nothing.
					if (jsonObject.getBoolean("success")) {
						try {
							JSONObject JSONObjectData = jsonObject.getJSONObject("data");
							version = JSONObjectData.getString("version");
							appAddress = JSONObjectData.getString("appAddress");
							// The update check is reached only when both "version" and
							// "appAddress" are present. If either is missing, getString throws
							// first and the inner catch just logs it.
							mUpdateAPP.checkAndUpdateauto(version, appAddress, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// On a failed reply the server's "msg" text is shown. A missing "msg"
						// throws and is only logged by the outer catch.
						MyToast.show(AboutUsActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    	
			}
		}, new Consumer<Throwable>() {

			// Request errors land here and are dropped, so a failed check gives no feedback.
			@Override
			public void accept(@NonNull Throwable throwable) throws Exception {
			}
		});
	}
}
