/*
 * Resets an account password by mobile number in two steps: first request an SMS verification
 * code, then submit that code with a new password. Both requests go through RetrofitUtil
 * asynchronously, and the JSON success flag or msg is reported on the main thread while the shared
 * progressDialog is shown. The intent extra "ForgetOrSet" only chooses the closing behaviour. A
 * stored login password is also updated when the mobile number matches the saved login phone.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.CountDownButtonHelper;
import com.fentalia.meikangpatient.utils.EncryptUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener{
	 
	private static final int VERIFY_CODE=1;
	private static final int FORGET_PASS=2;

	
	private TextView title;
	private ImageView title_img_left, title_img_right;
	private ProgressDialog progressDialog;
	private Button set_new_passwprd_btn,get_verify_code_btn;
	private EditText phoneNum_et,verifyCode_et,newPassword_et;
	
	/**
	 * Read from the "ForgetOrSet" extra and compared with "set" and "forget" after a successful
	 * reset. Any other value leaves the screen open.
	 */
	private String forgetOrSet;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forget_password);
		
		initialView();
	}

	/**
	 * 初始化控件、设置监听
	 */
	private void initialView() {
		forgetOrSet=getIntent().getStringExtra("ForgetOrSet");
		
		title=findViewById(R.id.title_tv);
		title.setText("设置新密码");
		title_img_left=findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		set_new_passwprd_btn=findViewById(R.id.set_new_passwprd_btn);
		set_new_passwprd_btn.setOnClickListener(this);
		get_verify_code_btn=findViewById(R.id.get_verify_code_btn);
		get_verify_code_btn.setOnClickListener(this);
		
		phoneNum_et=findViewById(R.id.phone_number_forget_et);
		verifyCode_et=findViewById(R.id.verify_code_forget_et);
		newPassword_et=findViewById(R.id.password_forget_et);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回按钮
		case R.id.title_image_left:
			finish();
			break;
		//获取验证码按钮
		case R.id.get_verify_code_btn:
			
			// The phone format is validated only for the code request; the reset request checks
			// the number only for emptiness.
			if (!Util.isPhoneNumber(phoneNum_et.getText().toString())) {
				Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
				break;
			}
           
			// The countdown starts before the request is sent, so it runs whether or not the code
			// request succeeds. The finish listener does nothing extra.
			CountDownButtonHelper helper = new CountDownButtonHelper(get_verify_code_btn, "", 60, 1);
            helper.setOnFinishListener(new CountDownButtonHelper.OnFinishListener() {
            	@Override
            	public void finish() {
                }
            });
            helper.start();
            
			progressDialog = ProgressDialog.show(this, "Hold on", "waiting   ");
			Map<String, String> params = new HashMap<>();
			params.put("mobile", phoneNum_et.getText().toString());
			RetrofitUtil.getService().resetByMobile_verify_code(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String jsonStr) throws Exception {
							progressDialog.dismiss();
							if (jsonStr == null || jsonStr.length() == 0) {
								Toast.makeText(ForgetPasswordActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
							} else {
								JSONObject jsonObject = Util.strToJson(jsonStr);
								try {
									boolean success = jsonObject.getBoolean("success");
									if (success) {
										MyToast.show(ForgetPasswordActivity.this, "获取验证码成功", Toast.LENGTH_SHORT);
									} else {
										MyToast.show(ForgetPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					}, new Consumer<Throwable>() {
						// A failed code request only closes the spinner, with no message to the
						// user.
						@Override
						public void accept(@NonNull Throwable throwable) throws Exception {
							progressDialog.dismiss();
						}
					});
			break;
		//设置新密码按钮
		case R.id.set_new_passwprd_btn:
			// checkEdit returns "notNull" when nothing is missing. Any other return is used as the
			// prefix of the empty-input toast.
			String isNull = checkEdit();
			if (!isNull.equals("notNull")) {
				Toast.makeText(this,isNull+"输入为空",Toast.LENGTH_SHORT).show();
				break;
			}
			// The check is evaluated again on the next line to get the message; the result is the
			// same because the text has not changed.
			if (!isRationalPass().equals("yes")) {
				Toast.makeText(this,isRationalPass(),Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog = ProgressDialog.show(this, "Hold on", "waiting   ");
			Map<String, String> parameters = new HashMap<>();
			parameters.put("mobile", phoneNum_et.getText().toString()); // 手机号
			parameters.put("code", verifyCode_et.getText().toString()); // 验证码
			try {
				// The new password is sent as EncryptUtil.md5Encrypt's output. If the algorithm is
				// unavailable, the map has no password key and the request still goes out.
				parameters.put("password", EncryptUtil.md5Encrypt(newPassword_et.getText().toString())); // 密码
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			RetrofitUtil.getService().resetByMobile(parameters)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
								   @Override
								   public void accept(@NonNull String jsonStr) throws Exception {
									   progressDialog.dismiss();
								
									   if (jsonStr == null || jsonStr.length() == 0) {
										   Toast.makeText(ForgetPasswordActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT).show();
									   }else {
										   JSONObject object = Util.strToJson(jsonStr);
										   try {
											   boolean success = object.getBoolean("success");
											   if(success){
												   SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
												   // The hashed password is written to PASSWORDLOGIN
												   // only when this mobile number equals the stored
												   // PHONELOGIN, so resetting a different number leaves
												   // the saved login untouched.
												   if (parameters.get("mobile").equals(config.getString("PHONELOGIN", ""))) {
													   config.edit().putString("PASSWORDLOGIN", parameters.get("password")).commit();
												   }
												   edittextClear();
												   // Both branches finish the activity; the "forget"
												   // branch adds a prompt to log in again.
												   if (forgetOrSet.equals("set")) {
													   Toast toast=Toast.makeText(ForgetPasswordActivity.this,"设置新密码成功",Toast.LENGTH_LONG);
													   toast.setGravity(Gravity.CENTER, 0, 0);
													   toast.show();
													   finish();
												   }else if (forgetOrSet.equals("forget")) {
													   finish();
													   Toast toast=Toast.makeText(ForgetPasswordActivity.this,"设置新密码成功,请重新登入",Toast.LENGTH_LONG);
													   toast.setGravity(Gravity.CENTER, 0, 0);
													   toast.show();
												   }
											   }else{
												   // A server refusal shows a fixed failure dialog
												   // instead of the server's msg.
												   Util.showHintDialog(ForgetPasswordActivity.this,"密码重置","设置新密码失败");
											   }
										   } catch (JSONException e) {
											   e.printStackTrace();
										   }

									   }
								   }
							   }, new Consumer<Throwable>() {
								   @Override
								   public void accept(@NonNull Throwable throwable) throws Exception {
									   progressDialog.dismiss();
									   Toast.makeText(ForgetPasswordActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT).show();
								   }
							   });
			break;
		}
	}

	/**
	 * Clears the code and password but keeps the phone number for another attempt.
	 */
	private void edittextClear() {
		verifyCode_et.setText("");
		newPassword_et.setText("");
	}

	//验证是否合理密码
	private String isRationalPass(){
		// Returns "yes" or the message to show. The numeric test runs first, so a string that
		// Util.isNumeric accepts gets the pure-digit message whatever its length. Otherwise a
		// string shorter than 6 characters, such as "abc12", gets the length message, and "abc123"
		// returns "yes".
		String toast="";
		if (Util.isNumeric(newPassword_et.getText().toString())) {
			toast="密码不能为纯数字";
		}else if (newPassword_et.getText().toString().length()<6) {
			toast="密码不能小于6位";
		}else {
			toast="yes";
		}
		return toast;
	}
	//监测输入是否有效，无效为空
	private String checkEdit(){
		// Builds label and value pairs in the order phone, code, password and hands them to
		// Util.isNull. The caller compares the return with "notNull".
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		HashMap<String, String> map;

		map=new HashMap<>();
		map.put("label", "手机号");
		map.put("value", phoneNum_et.getText().toString());
		list.add(map);

		map=new HashMap<>();
		map.put("label", "验证码");
		map.put("value", verifyCode_et.getText().toString());
		list.add(map);

		map=new HashMap<>();
		map.put("label", "密码");
		map.put("value", newPassword_et.getText().toString());
		list.add(map);

		return Util.isNull(list);
	}
	
	
}
