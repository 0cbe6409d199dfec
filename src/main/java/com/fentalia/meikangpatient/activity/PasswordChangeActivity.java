/*
 * Lets the signed-in user change the password for the account identified by SystemConst.PHONENUM.
 * A click on the change button first runs checkEdit to find empty fields, then isRationalPass to
 * apply the rules on the new password. Only when both pass does it show a progress dialog and post
 * MD5 digests of the old and new passwords through RetrofitUtil. The reply is handled on the main
 * thread: on success the hashed new password is saved in the config preferences and the screen
 * closes; otherwise the server's msg is shown.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.EncryptUtil;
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

/**
 * 修改密码
 */
public class PasswordChangeActivity extends Activity implements View.OnClickListener{

    private TextView title;
    private ImageView title_img_left;
    private ImageView title_img_right;

    private EditText pass_old_et;
    private EditText pass_new_et;
    private EditText pass_new_confirm_et;
    private Button pass_change_btn;

    /**
     * Shown just before the request and dismissed by both the success and the error callback, so
     * it stays up while a request is pending.
     */
    private ProgressDialog progressDialog;

    private static final int PASS_CHANGE=1;

    //handler
    private Handler myHandler =new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pass_change);
        initialView();
    }

    /**
     * 初始化控件
     * */
    private void initialView(){

        title = (TextView)findViewById(R.id.title_tv);
        title.setText("密码修改");
        title_img_left = (ImageView)findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);

        pass_change_btn = (Button)findViewById(R.id.pass_change_btn);
        pass_change_btn.setOnClickListener(this);

        pass_old_et = (EditText)findViewById(R.id.pass_old_et);
        pass_new_et = (EditText)findViewById(R.id.pass_new_et);
        pass_new_confirm_et = (EditText)findViewById(R.id.pass_new_confirm_et);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.title_image_left:
                finish();
                break;
            case R.id.pass_change_btn:
                // The caller treats notNull as every field being filled, and any other result as
                // the label of an empty field, e.g. 旧密码 produces the toast 旧密码输入为空.
                String isNull = checkEdit();
                if(!isNull.equals("notNull")){
                    Toast.makeText(this,isNull +"输入为空",Toast.LENGTH_SHORT).show();
                    return;
                }else if(isRationalPass().equals("yes")){
                }else {
                    // isRationalPass is evaluated a second time here to get the message when it
                    // did not return yes.
                    Util.showHintDialog(this,"密码问题",isRationalPass());
                    return;
                }

                progressDialog = ProgressDialog.show(this, "Hold on", "waiting   ");

                Map<String, String> params = new HashMap<String, String>();
                // The account is chosen by the phone number held in SystemConst, not by any field
                // on this screen.
                params.put("mobile", SystemConst.PHONENUM);
                try {
                    // Both passwords are sent only as MD5 digests from EncryptUtil; the
                    // confirmation field is not sent, because isRationalPass has already compared
                    // it with the new one.
                    params.put("oldPassword", EncryptUtil.md5Encrypt(pass_old_et.getText().toString()));
                    params.put("newPassword", EncryptUtil.md5Encrypt(pass_new_et.getText().toString()));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // subscribeOn(io) runs the network call off the main thread, and
                // observeOn(mainThread) delivers the reply back so the callbacks can touch views
                // and toasts.
                RetrofitUtil.getService().changePasswordByMobile(params).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String jsonStr) throws Exception {
                                progressDialog.dismiss();
                                // A null or empty body is reported as a network problem rather
                                // than parsed.
                                if (jsonStr == null || jsonStr.length() == 0) {
                                    Toast.makeText(PasswordChangeActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                } else {
                                    JSONObject jsonObject = Util.strToJson(jsonStr);
                                    try {
                                        if (jsonObject.getBoolean("success")) {
                                            Toast.makeText(PasswordChangeActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                                            // Stores the same MD5 digest that was sent, under
                                            // PASSWORDLOGIN in the private config preferences, so
                                            // the saved login value follows the new password.
                                            getSharedPreferences("config", MODE_PRIVATE).edit().putString("PASSWORDLOGIN", params.get("newPassword")).commit();
                                            finish();
                                        } else {
                                            Toast.makeText(PasswordChangeActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // Errors only dismiss the dialog; no message is shown and the
                                // screen stays open.
                                progressDialog.dismiss();
                            }
                        });
                break;
        }
    }

    /**
     * 检测输入是否为空
     * */
    private  String checkEdit(){

        // Util.isNull receives label/value pairs for all three fields, so its result can name an
        // empty field by its label.
        ArrayList<HashMap<String,String>> needParamsList = new ArrayList<>() ;
        HashMap<String,String> oldPassMap = new HashMap<>();
        oldPassMap.put("label","旧密码");
        oldPassMap.put("value",pass_old_et.getText().toString());
        HashMap<String,String> newPassMap = new HashMap<>();
        newPassMap.put("label","新密码");
        newPassMap.put("value",pass_new_et.getText().toString());
        HashMap<String,String> confirmPassMap = new HashMap<>();
        confirmPassMap.put("label","新密码确认");
        confirmPassMap.put("value",pass_new_confirm_et.getText().toString());

        needParamsList.add(oldPassMap);
        needParamsList.add(newPassMap);
        needParamsList.add(confirmPassMap);

        return Util.isNull(needParamsList);
    }

    /**
     * 检测输入密码是否合理
     * */
    private String isRationalPass(){

        // Rules run in order and only the first failing rule's message is returned. For example, a
        // new password abc12 that Util.isNumeric does not report as numeric fails the length rule
        // (5 < 6). A six-character non-numeric password that differs from the confirmation gets
        // 两次新密码不一致.
        if(Util.isNumeric(pass_new_et.getText().toString())){
            return "密码不能为纯数字";
        }else if(pass_new_et.getText().toString().length() < 6){
            return "密码不能小于6位";
        }else if(!pass_new_et.getText().toString().equals(pass_new_confirm_et.getText().toString())){
            return "两次新密码不一致";
        }

        // yes is the only value the click handler accepts as passing.
        return "yes";
    }

}
