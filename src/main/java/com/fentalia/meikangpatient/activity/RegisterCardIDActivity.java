/*
 * Collects a new user's ID card number, name and an optional medical insurance number, then
 * registers them with the server as a patient archive. The confirm button first checks that the
 * name and ID number are filled, then validates the ID format, and only then calls regIdcard. On
 * success the screen opens login, finishes, and then, only on the first run according to a
 * "config" preference, downloads reference values into the local medical.db. The skip button goes
 * straight to the main tabs without sending anything. A radio group shows or hides the insurance
 * row and records the choice in userType.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCardIDActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final int REGIDTER_IdCard = 1;
    private static final int ReferenceValue = 2;
    private TextView title;
    private ImageView title_img_left;
    private ImageView title_img_right;
    /**
     * Starts at 1, but initialView sets it to 2. Choosing the first radio button sets it to 1 and
     * shows the insurance row; choosing the second sets it to 2 and hides the row.
     */
    private int userType = 1;
    /**
     * Filled from the "userID" intent extra and sent as "userId" in the registration request.
     */
    private String userID = "";
    private Button register_card_id_btn;
    private Button register_skip_btn;
    private ProgressDialog progressDialog;
    private EditText id_et, insurance_card_id_et, name_et;
    private LinearLayout ll_insurance_card_id_register;
    /**
     * Assigned in getReferenceValue and used again inside its response callback to clear the
     * first-run flag.
     */
    private SharedPreferences preferences;
    private RadioGroup radioderGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register_card_id);
        initialView();
    }

    private void initialView() {
        userID = getIntent().getStringExtra("userID");
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("信息验证");
        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);

        register_card_id_btn = (Button) findViewById(R.id.register_confim_btn);
        register_card_id_btn.setOnClickListener(this);
        register_skip_btn = (Button) findViewById(R.id.register_skip_btn);
        register_skip_btn.setOnClickListener(this);

        id_et = (EditText) findViewById(R.id.id_register_et);            //身份证号
        insurance_card_id_et = (EditText) findViewById(R.id.insurance_card_id_register_et);   //医保卡号
        name_et = (EditText) findViewById(R.id.name_register_et);        //姓名
        ll_insurance_card_id_register = (LinearLayout) findViewById(R.id.ll_insurance_card_id_register);

        // The screen opens in type 2 with the insurance row hidden.
        userType = 2;
        ll_insurance_card_id_register.setVisibility(View.GONE);
        radioderGroup = (RadioGroup) findViewById(R.id.RadioGroup_register);
        radioderGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.register_confim_btn:
                // checkEdit yields "notNull" when every checked field has text. Any other return
                // value becomes the start of the "input is empty" toast.
                String isNull = checkEdit();
                if (!isNull.equals("notNull")) {
                    Toast.makeText(RegisterCardIDActivity.this, isNull + "输入为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // IDCardValidate returns "" for a valid number; anything else is a message shown
                // as is, and the request is not sent.
                String idIsTrue = Util.IDCardValidate(id_et.getText().toString());
                if (!idIsTrue.equals("")) {
                    Toast.makeText(RegisterCardIDActivity.this, idIsTrue, Toast.LENGTH_SHORT).show();
                    return;
                }
                regIdcard();
                break;
            case R.id.register_skip_btn:
                // Skipping sends nothing to the server and leaves this screen.
                Intent intent = new Intent(this, MainTab.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    private String checkEdit() {
        // Three label/value maps are built, but only the ID card and name maps are added. So the
        // insurance number is never required, even when its row is visible.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> idCardMap = new HashMap<String, String>();
        idCardMap.put("label", "身份证");
        idCardMap.put("value", id_et.getText().toString());
        HashMap<String, String> insuranceCardMap = new HashMap<String, String>();
        insuranceCardMap.put("label", "医保卡");
        insuranceCardMap.put("value", insurance_card_id_et.getText().toString());
        HashMap<String, String> nameMap = new HashMap<String, String>();
        nameMap.put("label", "姓名");
        nameMap.put("value", name_et.getText().toString());
        list.add(idCardMap);
        list.add(nameMap);
        return Util.isNull(list);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the visibility and userType change here; the request built in regIdcard does not
        // depend on this choice.
        switch (checkedId) {
            case R.id.rb_register_1:
                userType = 1;
                ll_insurance_card_id_register.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_register_2:
                userType = 2;
                ll_insurance_card_id_register.setVisibility(View.GONE);
                break;
        }
    }

    private void regIdcard() {
        // This dialog is dismissed in both the success and error callbacks, and
        // getReferenceValue's callback dismisses it again.
        progressDialog = ProgressDialog.show(this, "Hold on", "waiting   ");
        Map<String, String> params = new HashMap<>();
        params.put("userId", userID);
        params.put("idCard", id_et.getText().toString());
        params.put("realname", name_et.getText().toString());
        // The insurance number is always sent, as "" when the row was hidden or left blank.
        params.put("medicalInsuranceNum", insurance_card_id_et.getText().toString());

        RetrofitUtil.getService().dean_patient_archives_Set(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(@NonNull String jsonStr) throws Exception {
                                   // The progress dialog is dismissed before any parsing, so it
                                   // closes even when the response is empty or malformed.
                                   progressDialog.dismiss();
                                   if (jsonStr == null || jsonStr.length() == 0) {
                                       Toast.makeText(RegisterCardIDActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                       return;
                                   }
                                   JSONObject jsonObject = Util.strToJson(jsonStr);
                                   try {
                                       if (jsonObject.getBoolean("success")) {
                                           // The server's normalized ID number is read from
                                           // data.idCard. If data or idCard is missing, the
                                           // JSONException is printed and no navigation happens.
                                           SystemConst.idCard = jsonObject.getJSONObject("data").getString("idCard");
                                           // The order is: start login, finish this screen, show
                                           // the toast, and only then start the reference-value
                                           // fetch. That fetch's callbacks still run against this
                                           // finished activity.
                                           Intent intent = new Intent(RegisterCardIDActivity.this, LoginActivity.class);
                                           startActivity(intent);
                                           finish();
                                           MyToast.show(RegisterCardIDActivity.this, "注册成功，请登录！", Toast.LENGTH_SHORT);
                                           getReferenceValue();
                                       } else {
                                           // On a false "success", the server's "msg" is shown and
                                           // the user stays on this screen to correct the input.
                                           MyToast.show(RegisterCardIDActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                       }
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // On a transport error, the dialog is closed and a network hint is
                                // shown; nothing is retried.
                                progressDialog.dismiss();
                                Toast.makeText(RegisterCardIDActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /*
     * 清除本地存储的登录手机号和密码信息
     */
    private void emptyPhoneAndPass2Config() {
        // The same "config" file is used by getReferenceValue. commit writes synchronously, so the
        // cleared values are on disk when it returns.
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PHONELOGIN", "");
        editor.putString("PASSWORDLOGIN", "");
        editor.commit();
    }

    /**
     * 获取参考值
     */
    private void getReferenceValue() {
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The flag defaults to "yes" and is set to "no" only after a successful response, so a
        // failed or empty response leaves it for the next call to fetch again.
        if (preferences.getString("isFirstGetReferenceValue", "yes").equals("yes")) {
            Map<String, String> params = new HashMap<>();
            RetrofitUtil.getService().testReferenceValue_get(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                                   @Override
                                   public void accept(@NonNull String jsonStr) throws Exception {
                                       // This is the same progressDialog created in regIdcard;
                                       // dismissing it again here has no further effect on the
                                       // screen.
                                       progressDialog.dismiss();
                                       if (jsonStr == null || jsonStr.length() == 0) {
                                           Toast.makeText(RegisterCardIDActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                           return;
                                       }
                                       JSONObject jsonObject = Util.strToJson(jsonStr);
                                       try {
                                           if (jsonObject.getBoolean("success")) {
                                               SharedPreferences.Editor editor = preferences.edit();
                                               // The flag is committed before the database write.
                                               // If opening medical.db or inserting the rows
                                               // throws, the exception is only printed and the
                                               // fetch is not repeated later.
                                               editor.putString("isFirstGetReferenceValue", "no");
                                               editor.commit();
                                               try {
                                                   JSONArray jsonArray = jsonObject.getJSONArray("data");
                                                   SQLiteDatabase db = SqliteDBGetter.newInstance().openDatabase(RegisterCardIDActivity.this, "medical.db");
                                                   // The "data" array is written into medical.db, then
                                                   // Util.getTestProjectItem runs on the same handle.
                                                   Util.insertDataToDB(db, jsonArray, RegisterCardIDActivity.this);
                                                   Util.getTestProjectItem(db);
                                               } catch (Exception e) {
                                                   e.printStackTrace();
                                               }
                                           } else {
                                               MyToast.show(RegisterCardIDActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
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
    }

    /**
     * Only the default branch exists, so every message posted here is ignored.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }

    };
}
