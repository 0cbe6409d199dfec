/*
 * Edits one patient field and sends it to the server. The caller passes three intent extras:
 * "paramName" picks which field is sent, "patientId" picks the row, and "titleName" sets the title
 * and hint. When the title is the sex title, tapping the field opens a list dialog, and the chosen
 * index is kept in sexType. On save, the typed text is returned to the caller as the result and
 * updateData posts the request. On success, updateDB mirrors the value into SystemConst and the
 * local familyMembers table, and the screen closes.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.inter.DialogSelectCallBack;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.DialogUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one patient field, chosen by the "paramName" extra: sends it to the server, and returns
 * the typed text to the caller as RESULT_OK.
 */
public class PersonalInfoChangeSingleActivity extends Activity implements View.OnClickListener {
	private static final int UpdatePatientData = 1;
	private TextView title;
	private ImageView title_img_left;
	private EditText et_change_value;
	private SQLiteDatabase db;
	private long patientId;
	private TextView title_right_text;
	/**
	 * Index into Util.sexArray. It stays 0 until the dialog reports a choice, and it is what
	 * updateData sends for any paramName other than realName, height or idCard.
	 */
	private int sexType=0;
	private String sentValue="";
	/**
	 * Snapshot of the field taken when save is pressed; updateDB writes this value, not the
	 * field's current text.
	 */
	private String value;
	private String paramName;//后台需要参数名称，根据这个值，区分是改待名字，手机号
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info_single);
		initialView();
		initialDate();
	}

	private void initialDate() {
		paramName = getIntent().getStringExtra("paramName");
		// Falls back to SystemConst.patientId when the caller passes no "patientId" extra.
		patientId = getIntent().getLongExtra("patientId",SystemConst.patientId);
		try {
			// If opening fails, the exception is only printed and db stays null.
			db = SqliteDBGetter.newInstance().openDatabase(this, "medical.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialView() {
		String titleName = getIntent().getStringExtra("titleName");
		title = (TextView) findViewById(R.id.title_tv);
		title.setText(titleName);
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		title_right_text=(TextView) findViewById(R.id.title_right_text);
		title_right_text.setText(" 保存  ");
		title_right_text.setVisibility(View.VISIBLE);
		title_right_text.setOnClickListener(this);
		et_change_value=(EditText) findViewById(R.id.et_change_value);
		et_change_value.setHint(titleName);
		// Only an exact match on the sex title turns the field into a tap target for the selection
		// dialog.
		if(titleName.equals("修改性别")){
			et_change_value.setOnClickListener(this);
			InputFilter[] filters = {new InputFilter(){
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					return null;
				}}
			};
			et_change_value.setFilters(filters);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		case R.id.et_change_value:
			// The dialog preselects the current sexType, and the callback stores the new index and
			// shows its text.
			DialogUtil.dialogListSelect(PersonalInfoChangeSingleActivity.this, Util.sexArray, sexType, "性别", new DialogSelectCallBack() {
				@Override
				public void select(int flag) {
					refreshUIAboutSexType(flag);
				}
			});
			break;
		case R.id.title_right_text:
			Util.hideInput(PersonalInfoChangeSingleActivity.this,et_change_value);
			value=et_change_value.getText().toString();
			// No trimming is done, so a value of only spaces passes this check.
			if(value.equals("")){
				MyToast.show(this, "输入不能为空", Toast.LENGTH_SHORT);
				break;
			}
			// The result is set before the request is sent, so the caller receives RESULT_OK
			// whenever this screen later finishes, whether or not the server accepted the change.
			// Its "paramName" extra carries the typed text, not the field name.
			Intent intent=new Intent();
			intent.putExtra("paramName", et_change_value.getText().toString());
			setResult(RESULT_OK,intent);
			// 发送到后台，成功后更新本地表并关闭
			updateData();
			break;
		default:
			break;
		}
	}

	private void refreshUIAboutSexType(int flag) {
		sexType = flag;
		et_change_value.setText(Util.sexArray[flag]);
	}
	/**
	 * 发送修改后的信息到后台
	 */
	private void updateData() {
		Map<String,String> params=new HashMap<>();
		params.put("userId",SystemConst.userId);
		params.put("patientId",patientId+"");
		// realName, height and idCard send the typed text. Every other name sends sexType as a
		// string; for example, picking the second entry sends "1".
		if(paramName.equals("realName")){
			params.put(paramName, et_change_value.getText().toString());
		}else if(paramName.equals("height")){
			sentValue=et_change_value.getText().toString();
			params.put(paramName, sentValue);
		}else if(paramName.equals("idCard")){
			sentValue=et_change_value.getText().toString();
			params.put(paramName, sentValue);
		}else{
			params.put(paramName, String.valueOf(sexType));
		}
		// The request runs on the io scheduler, and its callbacks are delivered on the main thread
		// so they can touch views and call finish.
		RetrofitUtil.getService().dean_patient_archives_Update(params)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
							   @Override
							   public void accept(@NonNull String jsonStr) throws Exception {
								   if(jsonStr==null || jsonStr.length()==0) {
									   MyToast.show(PersonalInfoChangeSingleActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
									   return;
								   }
								   JSONObject jsonObject=Util.strToJson(jsonStr);
								   try {
									   // A JSON "success" of false, or a missing key (which throws
									   // and is only printed), leaves the screen open.
									   if(jsonObject.getBoolean("success")){
										   updateDB();
										   if(paramName.equals("height")){
											   // A height change is also mirrored into
											   // SystemConst.HEIGHT from the field text.
											   SystemConst.HEIGHT=et_change_value.getText().toString();
										   }
										   finish();
										   MyToast.show(PersonalInfoChangeSingleActivity.this,"修改成功", Toast.LENGTH_SHORT);
									   }else{
										   // A false "success" starts a new thread that calls
										   // updateData again, which rebuilds the parameters from
										   // the current field and subscribes a fresh request.
										   new Thread(new myRunnableUpdatePatient()).start();
									   }
								   } catch (JSONException e) {
									   e.printStackTrace();
								   }
							   }
						   },
						new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull Throwable throwable) throws Exception {

							}
						});
	}

	private void updateDB() {
		// realName and phone are mirrored into SystemConst from value.
		if(paramName.equals("realName")){
			SystemConst.realName=value;
		}else if(paramName.equals("phone")){
			SystemConst.PHONENUM=value;
		}
		// This is a substring test on one comma-joined string. For example, "height" is found, so
		// its column is written, while "idCard" or "phone" are not found and skip the table.
		if("patientId,realName,relation,imageName,height".contains(paramName)) {
			ContentValues cv = new ContentValues();
			cv.put(paramName, value);
			String whereClause = "patientId=?";
			String[] whereArgs = {patientId + ""};
			// Only the familyMembers row whose patientId matches is updated.
			db.update("familyMembers", cv, whereClause, whereArgs);
		}
	}

	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UpdatePatientData:
					String jsonPatient=(String) msg.obj;
					break;
				default:
					break;
			}
		};
	};

	/**
	 * Used to resend the update from updateData's failure path.
	 */
	class myRunnableUpdatePatient implements Runnable {
		@Override
		public void run() {
			updateData();
		}
	}

}
