/*
 * Drives the patient login screen: it restores a remembered phone number from the "config"
 * preferences, switches to a compact layout while the keyboard is up or a field gains or loses
 * focus, and on the login button posts the phone and an MD5 password digest through RetrofitUtil.
 * The reply decides the next step: accounts whose userKind is not "1" get an error dialog, users
 * with an empty patient entry go to RegisterCardIDActivity, and patients have their fields copied
 * into SystemConst and UserInfo before a one-time reference-value download and a TIMManager login
 * that opens MainTab. Both network callbacks share the jsonObject, preferences and progressDialog
 * fields, and getReferenceValue depends on onResume having already assigned preferences.
 */
package com.fentalia.meikangpatient.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.UserInfo;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.EncryptUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.PushUtil;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.InputMethodRelativeLayout;
import com.tencent.TIMCallBack;
import com.tencent.TIMFriendGroup;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.FriendshipEvent;
import com.tencent.qcloud.presentation.event.GroupEvent;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.viewfeatures.SplashView;
import com.tencent.qcloud.ui.NotifyDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listeners it implements are all wired to this activity itself in onCreate, and the
 * SplashView methods at the end let the IM login be retried through navToHome.
 */
public class LoginActivity extends FragmentActivity implements SplashView,InputMethodRelativeLayout.OnSizeChangedListenner,View.OnClickListener, View.OnFocusChangeListener {

    private EditText editText_account;
    private EditText editText_pasword;
    private ImageView imageView_account_clear;
    private ImageView imageView_password_clear;
    private Button btn_login;
    private Button btn_register;
    private Button btn_forget_password;
    private InputMethodRelativeLayout layout ;
    private LinearLayout login_logo_layout_v;
    private LinearLayout login_logo_layout_h;
    private LinearLayout regAndForgetLayout;
    //返回的结果
    private JSONObject jsonObject;
    //异步请求
    private final static int LOGIN = 0x01;
    private final static int ReferenceValue = 0x02;
    /**
     * Created fresh on each login click; every branch of the login callbacks dismisses it, and the
     * reference-value callback dismisses it again.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned only in onResume, so getReferenceValue, which reads and edits it, works only after
     * the activity has resumed at least once.
     */
    private SharedPreferences preferences;
    /**
     * Holds the saved MD5 digest from PASSWORDLOGIN, or "" when none is saved; it is sent in place
     * of a fresh hash while the password field still shows the placeholder.
     */
    private String password = "";

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    String loginStr = (String) msg.obj;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the quitLogin flag into the same "config" file; a successful patient-kind login
     * stores "no". commit writes synchronously before returning.
     */
    private void quitLogin(String quitStr) {

        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("quitLogin", quitStr);
        editor.commit();

    }

    /**
     * The phone is always saved, but the password digest is replaced only when the user typed a
     * real password; while the field shows the placeholder, PASSWORDLOGIN keeps its earlier digest
     * because the key is never touched.
     */
    private void savePhoneAndPass2Config(){
        SharedPreferences  preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PHONELOGIN", editText_account.getText().toString());
        if(!"$password12345678$".equals(editText_pasword.getText().toString())){
            try {
                editor.putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt(editText_pasword.getText().toString()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        editor.commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        layout = (InputMethodRelativeLayout)findViewById(R.id.loginpage);
        // The custom layout reports keyboard show and hide through onSizeChange, which swaps the
        // logo layouts.
        layout.setOnSizeChangedListenner(this);
        login_logo_layout_v = (LinearLayout)findViewById(R.id.login_logo_layout_v);
        login_logo_layout_h = (LinearLayout)findViewById(R.id.login_logo_layout_h);
        regAndForgetLayout = (LinearLayout)findViewById(R.id.reg_and_forget_password_layout);
        //账号EditText
        editText_account = (EditText) findViewById(R.id.login_edit_account);
        //密码EditText
        editText_pasword = (EditText) findViewById(R.id.login_edit_password);
        editText_account.setOnFocusChangeListener(this);
        editText_pasword.setOnFocusChangeListener(this);
        //清除账号图标
        imageView_account_clear = (ImageView) findViewById(R.id.login_account_edit_clear);
        imageView_account_clear.setOnClickListener(this);
        // Both clear icons start hidden and are shown only while their own field has focus,
        // handled in onFocusChange.
        imageView_account_clear.setVisibility(View.GONE);
        //清除密码图标
        imageView_password_clear = (ImageView) findViewById(R.id.login_password_edit_clear);
        imageView_password_clear.setOnClickListener(this);
        imageView_password_clear.setVisibility(View.GONE);
        //登陆按钮
        btn_login = (Button) findViewById(R.id.login_btn);
        btn_login.setOnClickListener(this);
        //注册按钮
        btn_register = (Button) findViewById(R.id.register_btn);
        btn_register.setOnClickListener(this);
        //忘记密码按钮
        btn_forget_password = (Button) findViewById(R.id.forget_password_btn);
        btn_forget_password.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so returning from registration or password reset picks up whatever
        // phone and digest were saved meanwhile.
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        String phone = preferences.getString("PHONELOGIN", "");
        password = preferences.getString("PASSWORDLOGIN", "");

        // 已保存账号时填入占位密码，登录时改用保存的密码摘要
        if(!phone.equals("")){
            editText_account.setText(phone);
            editText_pasword.setText("$password12345678$");
        }else {
            // With no saved phone both fields are emptied, which also removes a placeholder left
            // from an earlier resume.
            editText_account.setText("");
            editText_pasword.setText("");
        }

    }

    @Override
    public void onSizeChange(boolean keyboardShown, int w, int h) {
        // Keyboard up: a small negative top padding, the horizontal logo instead of the vertical
        // one, and the register/forget row hidden; keyboard down reverses all four changes.
        // onFocusChange and onKeyDown apply the same two states.
        if(keyboardShown){
            layout.setPadding(0, -10, 0, 0);
            regAndForgetLayout.setVisibility(View.GONE);
            login_logo_layout_v.setVisibility(View.GONE);
            login_logo_layout_h.setVisibility(View.VISIBLE);
        }else{
            layout.setPadding(0, 0, 0, 0);
            regAndForgetLayout.setVisibility(View.VISIBLE);
            login_logo_layout_v.setVisibility(View.VISIBLE);
            login_logo_layout_h.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_account_edit_clear:
                /**   清除按钮   通过EditText的 setText方法将EditText内容置为空
                   */
                editText_account.setText("");
                break;

            case R.id.login_password_edit_clear:
                /**   清除按钮   通过EditText的 setText方法将EditText的内容置为空
                   */
                editText_pasword.setText("");
                break;

            case R.id.login_btn:
                /**   登陆按钮
                * */
                String isNull = checkEdit();
                // Any result other than "notNull" is shown before the text 输入为空 in a toast, and no
                // request is sent.
                if(!isNull.equals("notNull")){
                    Toast.makeText(this, isNull+"输入为空",Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    progressDialog = ProgressDialog.show(this,"登录中。。。","waiting   ");
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", editText_account.getText().toString());
                    try {
                        // The typed text is hashed first; if MD5 throws, the map has no password
                        // entry unless the placeholder branch below adds one.
                        params.put("password", EncryptUtil.md5Encrypt(editText_pasword.getText().toString()));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // Example: a saved digest D and an untouched placeholder field give params
                    // password = D, overwriting the hash of the placeholder text itself.
                    if ("$password12345678$".equals(editText_pasword.getText().toString())) {
                        params.put("password", password);
                    }

                    // The request runs on the IO scheduler and both consumers run on the main
                    // thread, so they may touch views, toasts and dialogs directly.
                    RetrofitUtil.getService().login(params)
                            .subscribeOn(Schedulers.io())               //在IO线程下执行
                            .observeOn(AndroidSchedulers.mainThread())  //在主线程回调
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String jsonStr) throws Exception {
                                    // A null or empty body is reported with the same network
                                    // message as a thrown error.
                                    if(jsonStr!=null&&jsonStr.length()!=0){
                                        jsonObject = Util.strToJson(jsonStr);
                                        try {
                                            // When success is false the server's msg text is shown
                                            // and nothing is saved.
                                            if(jsonObject.getBoolean("success")){
                                                JSONObject JSONObjectData = jsonObject.getJSONObject("data");
                                                JSONObject JSONObjectUser = JSONObjectData.getJSONObject("user");
                                                // usersig is read with get rather than getString, so
                                                // any JSON type is accepted and turned into text.
                                                String userSig = JSONObjectData.get("usersig").toString();
                                                // Only userKind "1" continues to the patient flow;
                                                // any other kind gets the hint dialog but still
                                                // reaches savePhoneAndPass2Config below.
                                                if(JSONObjectUser.getString("userKind").equals("1")){

                                                    quitLogin("no");
                                                    SystemConst.userId = JSONObjectUser.getString("id");

                                                    StringBuffer keysStringBuffer = new StringBuffer(";");
                                                    Iterator<String> it = JSONObjectData.keys();

                                                    while(it.hasNext()){
                                                        String key = it.next().toString();
                                                        keysStringBuffer.append(key+";");
                                                    }
                                                    String keys = keysStringBuffer.toString();

                                                    // getString returns "" only for an empty string
                                                    // value; when patient is a JSON object its text is
                                                    // non-empty, so the else branch parses it as an
                                                    // object.
                                                    String patientStr = JSONObjectData.getString("patient");
                                                    if(patientStr.equals("")){
                                                        progressDialog.dismiss();
                                                        SystemConst.PHONENUM = JSONObjectUser.getString("mobile");
                                                        String userID = JSONObjectUser.getString("id");

                                                        //跳转
                                                        Intent intent = new Intent(LoginActivity.this, com.fentalia.meikangpatient.activity.RegisterCardIDActivity.class);
                                                        intent.putExtra("userID",userID);

                                                        startActivity(intent);
                                                        MyToast.show(LoginActivity.this,"注册未完成！",Toast.LENGTH_SHORT);
                                                    }else {
                                                        JSONObject JSONObjectPatient = JSONObjectData.getJSONObject("patient");
                                                        SystemConst.realName = JSONObjectPatient.getString("realname");
                                                        // The patient id arrives as a string and is
                                                        // converted to a long for SystemConst.
                                                        SystemConst.patientId = Long.valueOf(JSONObjectPatient.getString("id"));
                                                        SystemConst.idCard = JSONObjectPatient.getString("idCard");
                                                        SystemConst.HEIGHT = JSONObjectPatient.getString("height");
                                                        SystemConst.PHONENUM= JSONObjectUser.getString("mobile");
                                                        //跳转
                                                        Log.d("usersig", "usersig received");
                                                        // The UserInfo singleton keeps the phone as IM
                                                        // identifier plus the signature, which navToHome and
                                                        // isUserLogin read later.
                                                        info = UserInfo.getInstance();
                                                        info.setId(SystemConst.PHONENUM);
                                                        info.setUserSig(userSig);
                                                        // The reference-value download and the IM login both
                                                        // start here and finish asynchronously in either
                                                        // order.
                                                        getReferenceValue();
                                                        loginSig(LoginActivity.this, userSig, SystemConst.PHONENUM);

                                                        // Dismissed as soon as both calls are started, not
                                                        // when they complete.
                                                        progressDialog.dismiss();

                                                    }

                                                }else {
                                                    progressDialog.dismiss();
                                                    Util.showHintDialog(LoginActivity.this,"登录错误","医生账号不能登录个人端，请输入个人账号");
                                                }

                                                // Runs after both userKind branches, including
                                                // incomplete registration and rejected account
                                                // kinds.
                                                savePhoneAndPass2Config();
                                            }else {
                                                progressDialog.dismiss();
                                                MyToast.show(LoginActivity.this, jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                                            }
                                        } catch (JSONException e) {
                                            progressDialog.dismiss();
                                            e.printStackTrace();
                                        }
                                    }else {
                                        progressDialog.dismiss();
                                        Toast.makeText(LoginActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    // Transport or HTTP failures only close the dialog and show
                                    // the network hint; nothing is retried.
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginActivity.this,"请检查网络设置！",Toast.LENGTH_SHORT).show();

                                }
                            });
                }

                break;

            case R.id.register_btn:
                /**   注册按钮
                * 跳转到注册界面（RegisterPhoneActivity）
                * */
                Intent registerIntent = new Intent(this, RegisterPhoneActivity.class);
                // Opens the phone registration screen; this activity stays on the back stack.
                startActivity(registerIntent);
                break;

            case R.id.forget_password_btn:
                /**   忘记密码按钮
                 * 跳转到忘记密码界面（ForgetPasswordActivity）
                 * */
                 Intent forgetIntent = new Intent(this, ForgetPasswordActivity.class);
                // The ForgetOrSet extra with value "forget" is the only data passed to
                // ForgetPasswordActivity.
                forgetIntent.putExtra("ForgetOrSet","forget");
                 startActivity(forgetIntent);
                break;
        }
    }
    //第一次登录获取参考值
    private void getReferenceValue(){
            // The flag defaults to "yes" when absent, so the first login on a device downloads the
            // values; it becomes "no" only after a success reply, so a failed reply is retried on
            // the next login.
            if(preferences.getString("isFirstGetReferenceValue", "yes").equals("yes")){
                // The request is sent with an empty parameter map.
                Map<String, String> params = new HashMap<>();

                RetrofitUtil.getService().testReferenceValue_get(params)
                        .subscribeOn(Schedulers.io())               //在IO线程下执行
                        .observeOn(AndroidSchedulers.mainThread())  //在主线程回调
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String jsonStr) throws Exception {
                                // This dialog was usually already dismissed by the login callback,
                                // so this call repeats that dismissal.
                                progressDialog.dismiss();
                                if(jsonStr!=null&&jsonStr.length()!=0){
                                    jsonObject = Util.strToJson(jsonStr);
                                    try {
                                        if(jsonObject.getBoolean("success")){
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // The flag is committed before the database insert, so
                                            // an exception during insertion still leaves it at
                                            // "no" and no new download is attempted.
                                            editor.putString("isFirstGetReferenceValue", "no");
                                            editor.commit();
                                            try {
                                                JSONArray jsonArray = jsonObject
                                                        .getJSONArray("data");

                                                // The data array is written into medical.db through
                                                // Util, then Util.getTestProjectItem reads from the
                                                // same handle.
                                                SQLiteDatabase db = SqliteDBGetter.newInstance().openDatabase(LoginActivity.this, "medical.db");
                                                Util.insertDataToDB(db,jsonArray,LoginActivity.this);
                                                Util.getTestProjectItem(db);

                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }else {
                                            MyToast.show(LoginActivity.this, jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // Errors from this download are ignored without any message.
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {

                            }
                        });
            }
    }

    /**
     * 判断输入的用户名和密码是否为空，若为空，则提醒用户输入。
     * @return : notNull; 判断是否是null，如果是，返回null+"";如果不是，那么就返回notNull
     */
    private String checkEdit(){
        // Fields are listed account first, then password, each as a label/value map; Util.isNull
        // decides the result string from this list.
        ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
        HashMap<String ,String> phone = new HashMap<>();
        phone.put("label","账号");
        phone.put("value",editText_account.getText().toString());
        HashMap<String ,String> password = new HashMap<>();
        password.put("label","密码");
        password.put("value",editText_pasword.getText().toString());
        arrayList.add(phone);
        arrayList.add(password);
        return Util.isNull(arrayList);
    }

    /**
     * 监听EditText焦点的改变，若无焦点，则清除按钮隐藏，有焦点则出现。
     *
     * */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any focus change, gained or lost, switches to the compact layout, so clearing focus
        // alone never brings the full layout back.
        layout.setPadding(0, -10, 0, 0);
        regAndForgetLayout.setVisibility(View.GONE);
        login_logo_layout_v.setVisibility(View.GONE);
        login_logo_layout_h.setVisibility(View.VISIBLE);
        switch (v.getId()){
            case R.id.login_edit_account:
                if(hasFocus){
                    imageView_account_clear.setVisibility(View.VISIBLE);
                }else {
                    imageView_account_clear.setVisibility(View.GONE);
                }
                break;
            case R.id.login_edit_password:
                if(hasFocus){
                    imageView_password_clear.setVisibility(View.VISIBLE);
                }else {
                    imageView_password_clear.setVisibility(View.GONE);
                }
                break;
        }
    }
    /**
     * 监听返回按钮，若有EditText有焦点，则点击返回时，让它失去焦点
     *
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no focused field closes the activity; back with a focused field only restores
        // the layout. In both cases false is returned, while other keys use the default handling.
        boolean flag = false ;
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(!editText_account.hasFocus()&&!editText_pasword.hasFocus()){
                finish();
            }else {
                // 先让输入框失去焦点（其焦点监听会收起布局），再恢复布局，下次返回即可退出
                editText_account.clearFocus();
                // Clearing focus fires onFocusChange, which compacts the layout again, so the
                // restore lines must come after these calls.
                editText_pasword.clearFocus();
                layout.setPadding(0, 0, 0, 0);
                regAndForgetLayout.setVisibility(View.VISIBLE);
                login_logo_layout_v.setVisibility(View.VISIBLE);
                login_logo_layout_h.setVisibility(View.GONE);
            }
        }else{
            flag = super.onKeyDown(keyCode, event );
        }
        return flag;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public void getFriendGroups(List<String> groupNames, TIMValueCallBack<List<TIMFriendGroup>> cb) {

    }


    /**
     * 数据提交到腾讯服务器
     * */
    private UserInfo info;
    /**
     * The friendship, message and group event singletons are set up before TIMManager.login so
     * they exist when login completes. The phone number is used as the IM identifier.
     */
    public void loginSig(final Context context, String userSig, String userName){
        FriendshipEvent.getInstance().init();//初始化关系链监听器
        MessageEvent.getInstance();
        GroupEvent.getInstance().init();
        TIMUser user = new TIMUser();
        user.setIdentifier(userName);
        user.setAppIdAt3rd("YOUR_SDK_APP_ID");
        user.setAccountType("YOUR_ACCOUNT_TYPE");
        // Error handling: 6200 shows the timeout string, 6208 shows a NotifyDialog whose button
        // calls navToHome to log in again with the stored UserInfo values, and any other code
        // shows the generic login error.
        TIMManager.getInstance().login(1400025341, user, userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.d("onError", "" + code + ":" + desc);
                switch(code){
                    case 6200:
                        Toast.makeText(context,getString(R.string.login_error_timeout),Toast.LENGTH_SHORT).show();
                        break;
                    case 6208:
                        NotifyDialog dialog = new NotifyDialog();
                        dialog.show(getString(R.string.kick_logout), getSupportFragmentManager(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navToHome();
                            }
                        });
                        break;
                    default:
                        Toast.makeText(context,getString(R.string.login_error),Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onSuccess() {
                Log.d("onSuccess", "onSuccess1");
                PushUtil.getInstance();
                MessageEvent.getInstance();


                // finish removes the login screen so back from MainTab does not return here.
                Intent intent = new Intent(LoginActivity.this, MainTab.class);
                startActivity(intent);
                finish();
            }
        });
    }


    @Override
    public void navToHome() {
        FriendshipEvent.getInstance().init();
        MessageEvent.getInstance();
        GroupEvent.getInstance().init();
        Log.d("LOG11","navToHome");
        loginSig(this,UserInfo.getInstance().getUserSig(),UserInfo.getInstance().getId());
    }

    @Override
    public void navToLogin() {

    }

    @Override
    public boolean isUserLogin() {
        // True once UserInfo has an id, which the login flow sets to the phone number before
        // calling loginSig.
        if (UserInfo.getInstance().getId() == null)  return false;
        return true;
    }

}
