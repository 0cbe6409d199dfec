/*
 * Shows and edits the patient archive record for the ID card number in SystemConst.idCard.
 * onCreate shows a progress dialog and starts myRunnableGet, which waits 220 ms and calls getData.
 * Its reply fills the name, height, masked ID card, insurance number and gender views and then
 * dismisses the dialog. Gender is picked from Util.sexArray through a list dialog, and height is
 * edited in PersonalInfoChangeSingleActivity, whose result comes back through onActivityResult.
 * The save button calls setData, which posts the phone, ID card, name, height and gender with
 * oper=edit; on success it copies the height into SystemConst.HEIGHT and closes the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.inter.DialogSelectCallBack;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.DialogUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoChangeActivity extends Activity implements View.OnClickListener{

	private TextView title;
	private ImageView title_img_left;
	private ImageView title_img_right;
	private Button btn_save_personalinfo;
    private TextView tv_phone_personalinfo;
    private TextView tv_name_personalinfo;
    private TextView tv_sex_personalinfo;
    private TextView tv_height_personalinfo;
    private TextView tv_idcard_personalinfo;

    private LinearLayout ll_face_personalinfo;
    private TextView tv_insurance_num_personalinfo;
    private TextView tv_insurance_type_personalinfo;

    /**
     * Index of the chosen insurance type; it is written only by refreshUIAboutInsuranceType.
     */
    private int insuranceType = 0;
    /**
     * Index into Util.sexArray for the selected gender. It starts at 1, is passed as the
     * preselected item of the gender dialog, and is sent as the gender parameter.
     */
    private int sexType = 1;

	/**
	 * Shown in onCreate and dismissed by getData's callbacks once the record arrives or the
	 * request fails.
	 */
	private ProgressDialog progressDialog;
	
	//Handler常量
	private static final int GETPatientData=1;
	private static final int SETPatientData=2;

    private ArrayList<String> testDates = new ArrayList<>();

	//handler
	private Handler myHandler =new Handler(){
		@Override
		public void handleMessage(Message msg){
	        switch (msg.what) {
	        
            case GETPatientData:
			
			break;

	        case SETPatientData:
	        				
	        break;
            }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info);
		initialView();
		// The dialog is assigned before the thread starts, so getData's callbacks find it set when
		// they dismiss it.
		progressDialog = ProgressDialog.show(this,"Hold on","waiting   ");
		new Thread(new myRunnableGet()).start();
	}

	/**
	 * 初始化控件
	 * */
	private void initialView(){
		
		// The screen title is taken from the titleName extra of the Intent that started this
		// activity.
		String titleName = getIntent().getStringExtra("titleName");
		title = (TextView)findViewById(R.id.title_tv);
		title.setText(titleName);
		title_img_left = (ImageView)findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		// The save button is the view with id btn_delete_personalinfo, and onClick dispatches
		// saving on that id.
		btn_save_personalinfo = (Button)findViewById(R.id.btn_delete_personalinfo);
		btn_save_personalinfo.setOnClickListener(this);

		tv_phone_personalinfo = (TextView) findViewById(R.id.tv_phone_personalinfo);
		tv_name_personalinfo = (TextView) findViewById(R.id.tv_name_personalinfo);
		tv_sex_personalinfo = (TextView) findViewById(R.id.tv_sex_personalinfo);
		tv_height_personalinfo = (TextView) findViewById(R.id.tv_height_personalinfo);
		tv_idcard_personalinfo = (TextView) findViewById(R.id.tv_idcard_personalinfo);
		tv_insurance_num_personalinfo = (TextView) findViewById(R.id.tv_insurance_num_personalinfo);
		tv_insurance_type_personalinfo = (TextView) findViewById(R.id.tv_insurance_type_personalinfo);
		// Phone and ID card are displayed but disabled, and the phone always shows
		// SystemConst.PHONENUM.
		tv_phone_personalinfo.setEnabled(false);
		tv_idcard_personalinfo.setEnabled(false);

		tv_insurance_type_personalinfo.setOnClickListener(this);
		tv_sex_personalinfo.setOnClickListener(this);
		tv_phone_personalinfo.setText(SystemConst.PHONENUM);
		// Clears the height text as soon as the view gains focus, so a new value is entered from
		// empty rather than by editing the old one.
		tv_height_personalinfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					tv_height_personalinfo.setText("");
				}
			}
		});

		tv_height_personalinfo.setOnClickListener(this);
        
        ll_face_personalinfo = (LinearLayout) findViewById(R.id.ll_face_personalinfo);
        ll_face_personalinfo.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// A new Intent is created on every click, but only the height branch fills it in and
		// starts it.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.title_image_left:
			finish();
			break;
        case R.id.tv_sex_personalinfo:
            // The dialog opens with the current sexType selected and reports the chosen index
            // through select, which updates both the field and the label.
            DialogUtil.dialogListSelect(this, Util.sexArray, sexType, "性别", new DialogSelectCallBack() {
                @Override
                public void select(int flag) {
                    refreshUIAboutSexType(flag);
                }
            });
            break;
        case R.id.tv_height_personalinfo:
            intent.putExtra("titleName","修改身高");
            intent.putExtra("paramName","height");
            intent.setClass(this, PersonalInfoChangeSingleActivity.class);
            // Request code 1. onActivityResult does not check it, so any OK result is taken as the
            // new height.
            startActivityForResult(intent, 1);
            break;
        case R.id.btn_delete_personalinfo:
            // setData itself also reads SystemConst.idCard when building the request.
            setData(SystemConst.idCard);
            break;
            default:
		    	break;
		}
	}

	/**
	 * 修改身高页返回的新值（extra "paramName"）
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit leaves the current height text unchanged.
		if (resultCode == RESULT_OK) {
			tv_height_personalinfo.setText(data.getStringExtra("paramName"));
		}
	}

	/**
	 * 改变保险类型
	 * */
    private void refreshUIAboutInsuranceType(int flag){

        insuranceType = flag;

    }

	/**
	 * 改变性别 UI显示
	 * */
	private void refreshUIAboutSexType(int flag){
        sexType = flag;
        // flag is used directly as an index into Util.sexArray; getData passes 0 when the record
        // has no gender.
        tv_sex_personalinfo.setText(Util.sexArray[sexType]);
    }

	/**
	 * 检测输入是否为空
	 * */
	private  String checkEdit(){

		// Builds label/value pairs for Util.isNull; only the name and height maps are added to the
		// list it checks.
		ArrayList<HashMap<String,String>> needParamsList = new ArrayList<>() ;
		HashMap<String,String> nameMap = new HashMap<>();
		nameMap.put("label","姓名");
 		nameMap.put("value",tv_name_personalinfo.getText().toString());
		HashMap<String,String> heightMap = new HashMap<>();
		heightMap.put("label","身高");
		heightMap.put("value",tv_height_personalinfo.getText().toString());


        HashMap<String,String> insuranceNumMap = new HashMap<>();
        insuranceNumMap.put("label","医保号");
        insuranceNumMap.put("value",tv_insurance_num_personalinfo.getText().toString());


		needParamsList.add(nameMap);
		needParamsList.add(heightMap);

		return Util.isNull(needParamsList);
	}

	/**
	 * 保存信息
	 * */
	private void setData(final String idCard){

		// Request body for the archive update. oper=edit selects an edit, gender is the sexType
		// index as text (index 1 is sent as "1"), and phone and ID card come from SystemConst
		// rather than from the disabled views.
		Map<String,String> params = new HashMap<String,String>();
		params.put("phone",SystemConst.PHONENUM);
		params.put("idCard",SystemConst.idCard);
		params.put("oper", "edit");
		params.put("realname",tv_name_personalinfo.getText().toString());
		params.put("height",tv_height_personalinfo.getText().toString());
        params.put("gender",sexType+"");

		RetrofitUtil.getService().dean_patient_archives_Update(params).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(@NonNull String jsonStr) throws Exception {
						progressDialog.dismiss();

						if (jsonStr == null||jsonStr.length() == 0) {
							MyToast.show(PersonalInfoChangeActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
						} else {
							JSONObject jsonObject = Util.strToJson(jsonStr);
							try {
								if (jsonObject.getBoolean("success")) {
                                    // On success the shared SystemConst.HEIGHT is updated to the
                                    // height that was just saved.
                                    SystemConst.HEIGHT = tv_height_personalinfo.getText().toString();
									MyToast.show((PersonalInfoChangeActivity.this), "保存成功", Toast.LENGTH_SHORT);
									finish();
								}else{
									MyToast.show((PersonalInfoChangeActivity.this), jsonObject.getString("msg"), Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(@NonNull Throwable throwable) throws Exception {
						// Failures show the network toast and keep the screen open, so the user
						// can press save again.
						MyToast.show((PersonalInfoChangeActivity.this), "请检查网络设置！", Toast.LENGTH_SHORT);
					}
				});
	}

    /**
     * 获取信息
     * */
    private void getData(String idCard){

        Map<String,String> params_get = new HashMap<String,String>();
        // The record is looked up by ID card number alone.
        params_get.put("idCard",idCard);

        RetrofitUtil.getService().dean_patient_archives_Get(params_get).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        progressDialog.dismiss();

                        if (jsonStr == null||jsonStr.length() == 0) {
                            MyToast.show(PersonalInfoChangeActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                        } else {
                            JSONObject jsonObject = Util.strToJson(jsonStr);
                            try {
                                if (jsonObject.getBoolean("success")) {

                                    JSONObject JSONObjectData = jsonObject.getJSONObject("data");
                                    // Collects the response keys into one string framed by
                                    // semicolons, e.g. keys realname and height give
                                    // ;realname;height;. As a result, contains(";height;") matches
                                    // only a whole key and not a longer key such as heightUnit.
                                    StringBuffer keysStringBuffer = new StringBuffer(";");
                                    for (Iterator iterator = JSONObjectData.keys(); iterator.hasNext(); ) {
                                        String key = iterator.next().toString();
                                        keysStringBuffer.append(key+";");
                                    }
                                    String keys = keysStringBuffer.toString();

                                    tv_phone_personalinfo.setText(SystemConst.PHONENUM);
                                    // Each view is filled only when its key is present; a missing
                                    // key gives empty text instead of the JSONException that
                                    // getString would throw.
                                    tv_name_personalinfo.setText(!keys.contains(";realname;")?"":JSONObjectData.getString("realname"));
                                    tv_height_personalinfo.setText(!keys.contains(";height;")?"":JSONObjectData.getString("height"));
                                    
                                    // The ID card shows all but its last four characters, e.g. 18
                                    // characters appear as the first 14 followed by ****.
                                    tv_idcard_personalinfo.setText(!keys.contains(";idCard;")?"":
                                    		JSONObjectData.getString("idCard").substring(0,JSONObjectData.getString("idCard").length()-4)+"****");
                                    tv_insurance_num_personalinfo.setText(!keys.contains(";medicalInsuranceNum;")?"":JSONObjectData.getString("medicalInsuranceNum"));
                                    // A record with no gender key falls back to index 0.
                                    refreshUIAboutSexType(!keys.contains(";gender;")?0:JSONObjectData.getInt("gender"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Errors only dismiss the dialog, so the views keep what initialView set,
                        // such as the phone number.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Started on a new thread from onCreate. After a 220 ms pause it calls getData, whose Rx chain
     * delivers the reply back on the main thread.
     */
    class myRunnableGet implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(220);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            getData(SystemConst.idCard);
        }

    }

    /**
     * Same pattern for saving: it waits 220 ms on its own thread and then calls setData.
     */
    class myRunnableSet implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(220);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            setData(SystemConst.idCard);
        }

    }

}
