/*
 * Registers a new account by phone number in two steps: the user requests an SMS verification
 * code, then submits the phone number, the code and an MD5 digest of the password. onClick
 * dispatches on the clicked view's id, and the register path checks the terms checkbox, then empty
 * fields (checkEdit), then the password rule (isRationalPass), stopping at the first failure. Both
 * requests run on the io scheduler and handle their results on the main thread. Both share the
 * progressDialog field, and each result consumer and each error consumer dismisses it. On success
 * the server's user id is passed to RegisterCardIDActivity, the server's mobile is stored in
 * SystemConst.PHONENUM, and this screen finishes.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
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

public class RegisterPhoneActivity extends Activity implements View.OnClickListener {

    private ImageView title_img_left;
    private ImageView title_img_right;
    private EditText phoneNum_et;
    private EditText verifyCode_et;
    private EditText password_et;
    private TextView title;
    private Button get_verify_code_btn, register_phone_btn;
    private final static int VERIFY_CODE = 1;
    private final static int REGIDTER_PHONE = 2;
    /**
     * Public and static, so the running activity can be reached without holding a reference;
     * assigned in onCreate and not reset anywhere in this class.
     */
    public static RegisterPhoneActivity instance = null;
    /**
     * Shared by the register and verify-code requests; each click overwrites it, and every
     * callback dismisses whatever dialog the field points to at that moment.
     */
    private ProgressDialog progressDialog;
    private TextView tv_useTerms;
    private CheckBox cb_AgreeTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register_phone);
        instance = this;
        initialView();

    }

    private void initialView() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("注 册");

        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);

        register_phone_btn = (Button) findViewById(R.id.register_phone_btn);
        register_phone_btn.setOnClickListener(this);
        get_verify_code_btn = (Button) findViewById(R.id.get_verify_code_btn);
        get_verify_code_btn.setOnClickListener(this);

        phoneNum_et = (EditText) findViewById(R.id.phone_number_register_et);
        verifyCode_et = (EditText) findViewById(R.id.verify_code_register_et);
        password_et = (EditText) findViewById(R.id.password_register_et);
        //注册条约
        cb_AgreeTerms = (CheckBox) findViewById(R.id.cb_agree);
        tv_useTerms = (TextView) findViewById(R.id.tv_agree_use_terms);
        cb_AgreeTerms.setOnClickListener(this);
        tv_useTerms.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_image_left:
                finish();
                break;
            case R.id.register_phone_btn:
                // Each failed check shows a toast and breaks out before any dialog or request is
                // created, so nothing has to be undone.
                if(!cb_AgreeTerms.isChecked()){
                    Toast.makeText(this,"请先查看使用条款并同意！",Toast.LENGTH_SHORT).show();
                    break;
                }
                // Any result other than the sentinel "notNull" is treated as the label of an empty
                // field and placed in front of the empty-input message.
                String isNull = checkEdit();
                if (!isNull.equals("notNull")) {
                    Toast.makeText(RegisterPhoneActivity.this, isNull + "输入为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The result is either "yes" or the exact message text to display.
                String isRationalPs = isRationalPass();
                if (!isRationalPs.equals("yes")) {
                    Toast.makeText(RegisterPhoneActivity.this, isRationalPass(), Toast.LENGTH_SHORT).show();
                    break;
                }
                progressDialog = ProgressDialog.show(RegisterPhoneActivity.this, "Hold on", "waiting   ");
                Map<String, String> params = new HashMap<>();
                params.put("mobile", phoneNum_et.getText().toString());
                params.put("code", verifyCode_et.getText().toString());
                try {
                    // The password is never sent as typed; only its MD5 digest goes into the
                    // request map.
                    params.put("password", EncryptUtil.md5Encrypt(password_et.getText().toString()));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // subscribeOn(io) keeps the network call off the UI thread; observeOn(mainThread)
                // lets the consumers touch dialogs, toasts and activities.
                RetrofitUtil.getService().register(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String jsonStr) throws Exception {

                                progressDialog.dismiss();
                                // A null or empty body is treated as a network problem rather than
                                // being parsed.
                                if (jsonStr != null && jsonStr.length() != 0) {
                                    JSONObject jsonObject = Util.strToJson(jsonStr);
                                    try {
                                        // The response is read as a JSON envelope with a boolean
                                        // "success". On success a "data" object supplies "id" and
                                        // "mobile"; on failure "msg" holds the text to show.
                                        if (jsonObject.getBoolean("success")) {
                                            //                取到该手机账号注册的用户ID UserID
                                            JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                            String userID = jsonObjectData.getString("id");
                                            //跳转页面
                                            Intent intent = new Intent(RegisterPhoneActivity.this, RegisterCardIDActivity.class);
                                            intent.putExtra("userID", userID);
                                            startActivity(intent);
                                            // The stored number comes from the server response,
                                            // not from the text field. finish() removes this
                                            // screen so Back does not return to it.
                                            SystemConst.PHONENUM = jsonObjectData.getString("mobile");
                                            finish();
                                        } else {
                                            MyToast.show(RegisterPhoneActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    MyToast.show(RegisterPhoneActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // On a transport or parsing error only the dialog is closed; unlike
                            // the verify-code request, no toast is shown.
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {

                                progressDialog.dismiss();
                            }
                        });
                break;
            case R.id.get_verify_code_btn:
                String phone = phoneNum_et.getText().toString();
                boolean isPhoneNumber = Util.isPhoneNumber(phone);
                // The countdown and request start only for a number that passes
                // Util.isPhoneNumber; otherwise only a toast is shown.
                if (isPhoneNumber) {
                    //获取验证码按钮倒计时
                    btnCountdown(60, 1);
                    progressDialog = ProgressDialog.show(RegisterPhoneActivity.this, "Hold on", "waiting");
                    //发送获取验证码请求并接受服务器返回
                    Map<String, String> verifyCodeParams = new HashMap<>();
                    verifyCodeParams.put("mobile", phoneNum_et.getText().toString());
                    RetrofitUtil.getService().register_verify_code(verifyCodeParams)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String jsonStr) throws Exception {

                                    progressDialog.dismiss();

                                    if (jsonStr != null && jsonStr.length() != 0) {
                                        JSONObject jsonObject = Util.strToJson(jsonStr);
                                        try {
                                            if (jsonObject.getBoolean("success")) {
                                                MyToast.show(RegisterPhoneActivity.this, "获取验证码成功", Toast.LENGTH_SHORT);
                                            } else {
                                                //倒计时按钮倒计时失败 恢复显示按钮 可重新获取验证码
                                                btnCountdown(1, 1);
                                                MyToast.show(RegisterPhoneActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(RegisterPhoneActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {

                                    progressDialog.dismiss();
                                    Toast.makeText(RegisterPhoneActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    Toast.makeText(this, "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tv_agree_use_terms:
                //查看-使用协议
                Intent termsIntent = new Intent();
                // The checkbox also uses this listener but has no case in the switch; only its
                // checked state is read when registering.
                termsIntent.setClass(this, CreditTermsActivity.class);
                startActivity(termsIntent);
                break;

        }
    }

    /**
     * 实现定时器
     */
    private void btnCountdown(int conutTime, int secondInterval) {
        // Each call builds a new helper on the same button. For example, the failure branch calls
        // this with (1, 1) while a (60, 1) countdown may still be running. The finish listener is
        // empty.
        CountDownButtonHelper helper = new CountDownButtonHelper(get_verify_code_btn, "", conutTime, secondInterval);
        helper.setOnFinishListener(new CountDownButtonHelper.OnFinishListener() {
            @Override
            public void finish() {

            }

        });
        helper.start();

    }

    /**
     * @return: 是否符合要求
     */
    private String isRationalPass() {
        String pass = password_et.getText().toString();
        if (Util.isNumeric(pass)) {
            return "密码不能为纯数字";
        } else if (pass.length() < 6) {
            return "密码不能小于6位";
        }
        return "yes";
    }

    /**
     * 判断edittext是否为空，提示输入（key)部分为空
     */
    private String checkEdit() {
        // Each field is a map with "label" and "value", added in the order phone, code, password;
        // that is the order Util.isNull receives them in.
        ArrayList<HashMap<String, String>> list = new ArrayList();
        HashMap<String, String> phoneMap = new HashMap<>();
        phoneMap.put("label", "手机号");
        phoneMap.put("value", phoneNum_et.getText().toString());
        HashMap<String, String> verifyCodeMap = new HashMap<>();
        verifyCodeMap.put("label", "验证码");
        verifyCodeMap.put("value", verifyCode_et.getText().toString());
        HashMap<String, String> passwordMap = new HashMap<>();
        passwordMap.put("label", "密码");
        passwordMap.put("value", password_et.getText().toString());
        list.add(phoneMap);
        list.add(verifyCodeMap);
        list.add(passwordMap);
        return Util.isNull(list);
    }
}
