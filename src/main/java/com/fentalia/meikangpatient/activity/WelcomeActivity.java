/*
 * Decides at app start where the user goes: the guide screen on first run, the login screen, or an
 * automatic sign-in that ends on the main tab screen. onCreate clears notifications, creates the
 * storage folders, records screen metrics in SystemConst and reads the "config" preferences; on
 * later runs it first sets up the IM and TLS SDKs through init. Automatic sign-in posts the saved
 * phone and password to the server, copies the patient fields into SystemConst, then calls
 * loginSig to sign into the IM service with the returned signature. Every failure branch falls
 * back to navToLogin, which starts LoginActivity and finishes this activity.
 */
package com.fentalia.meikangpatient.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.UserInfo;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.utils.PushUtil;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;
import com.tencent.TIMCallBack;
import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.qcloud.presentation.business.InitBusiness;
import com.tencent.qcloud.presentation.event.FriendshipEvent;
import com.tencent.qcloud.presentation.event.GroupEvent;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.presentation.presenter.SplashPresenter;
import com.tencent.qcloud.presentation.viewfeatures.SplashView;
import com.tencent.qcloud.tlslibrary.service.TLSService;
import com.tencent.qcloud.tlslibrary.service.TlsBusiness;
import com.tencent.qcloud.ui.NotifyDialog;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SplashView so that the SplashPresenter built in init can call navToHome, navToLogin
 * and isUserLogin back on this activity.
 */
public class WelcomeActivity extends FragmentActivity implements SplashView {
    /**
     * Message codes for myHandler: LOGIN reads the message object as a string, and IMLOGIN repeats
     * the IM login.
     */
    private static final int LOGIN = 1;
    private static final int IMLOGIN = 2;
    // 云通信应用标识，填入实际值
    private static final int SDK_APP_ID = 0;
    /**
     * Account type set on each TIMUser built in loginSig.
     */
    private static final String ACCOUNT_TYPE = "YOUR_ACCOUNT_TYPE";
    private SharedPreferences preferences;
    private Handler handler = new Handler();
    private ProgressBar PB_custom;
    private UserInfo userInfo;
    /**
     * Signature from the server's login response, set in the auto-login callback before loginSig
     * uses it; the IMLOGIN case reads it again.
     */
    private String userSig;
    private SQLiteDatabase db;
    /**
     * Holds the parsed body of the last auto-login response.
     */
    private JSONObject jsonObject;
    private ProgressDialog progressDialog;//提示登陆弹出框

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * which is the main thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    String imsig = (String) msg.obj;
                    break;
                case IMLOGIN:
                    // Uses whatever userSig and SystemConst.PHONENUM hold when the message
                    // arrives; this activity sets both in the patient branch of auto-login.
                    loginSig(WelcomeActivity.this, userSig, SystemConst.PHONENUM);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so old notifications, including those shown through
        // MiPush, are gone when the app opens.
        clearNotification();//清除所有的通知栏通知
        setContentView(R.layout.layout_welcome);

        // Face images go in a hidden folder under external storage; mkdirs also creates any
        // missing parent folders.
        File imagepath = new File(Environment.getExternalStorageDirectory() + "/.fentalia/faceImage/");
        if (!imagepath.exists()) {//不存在则创建文件夹
            imagepath.mkdirs();
        }

        File filePath = new File(ImageUtil.PATH_file);
        if (!filePath.exists()) {//不存在则创建文件夹
            filePath.mkdirs();
        }

        // 获取系统版本号
        PackageManager pm = this.getPackageManager();
        PackageInfo pinfo = null;
        try {
            pinfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version name is stored under the "versoncode" key and compared on later starts, e.g.
        // a saved "1.0" against an installed "1.1" rewrites the key and calls createDatabase
        // again.
        String versionName = pinfo.versionName;

        // Fills SystemConst with screen size, density and status bar height for use by other
        // screens.
        initSystemConst();

        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both flags are stored as the strings "yes" and "no"; a missing key counts as first use
        // and as not logged out.
        String isFirstUse = preferences.getString("isFirstUse20160601","yes");
        String quitLogin = preferences.getString("quitLogin", "no");
        // On first use neither init nor auto-login runs; the guide screen opens and this activity
        // finishes.
        if (isFirstUse.equals("yes")) {// 第一次使用
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("versoncode", versionName);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 创建数据库文件
            db = SqliteDBGetter.newInstance().createDatabase(this,"medical.db",db);
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            // Sets up the IM and TLS SDKs and the presenter before any auto-login, so that a later
            // loginSig call can reach TIMManager.
            init();
            String savedVersionName = preferences.getString("versoncode", "");

            if (!versionName.equals(savedVersionName)) {// 版本更新
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("versoncode", versionName);
                editor.commit();
                // 更新数据库文件
                db = SqliteDBGetter.newInstance().createDatabase(this,"medical.db",db);
            }

            //如果没有点击退出登录，而且ID和和密码不是空的，那么自动登录
            final String phone = preferences.getString("PHONELOGIN", "");
            final String password = preferences.getString("PASSWORDLOGIN", "");

            // Auto-login needs the user not to have logged out and a non-empty saved phone; the
            // saved password is sent even when it is empty.
            if (quitLogin.equals("no") && !phone.equals("")) {
                // The worker thread only waits half a second; the request itself runs on the io
                // scheduler and results come back on the main thread, where the callbacks may
                // start activities and show toasts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        //自动登录
                        Map<String, String> params = new HashMap<>();
                        params.put("mobile", phone);
                        params.put("password", password);

                        RetrofitUtil.getService()
                                .login(params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(@NonNull String jsonStr) throws Exception {
                                        //查询失败
                                        if (jsonStr == null || jsonStr.length() == 0) {
                                            navToLogin();
                                            Toast.makeText(WelcomeActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                        } else {//查询成功

                                            jsonObject = Util.strToJson(jsonStr);

                                            try {
                                                // getBoolean, getJSONObject and getString throw
                                                // JSONException when a key is missing; that case
                                                // goes to the login screen.
                                                if (jsonObject.getBoolean("success")) {// 登录成功
                                                    JSONObject JSONObjectData = jsonObject
                                                            .getJSONObject("data");
                                                    JSONObject JSONObjectUser = JSONObjectData
                                                            .getJSONObject("user");

                                                    // get throws JSONException when usersig is missing,
                                                    // and toString turns any value it holds into text.
                                                    userSig = JSONObjectData.get("usersig").toString();

                                                    // Only userKind "1" follows the patient path; any
                                                    // other kind opens the login screen.
                                                    if (JSONObjectUser.getString("userKind").equals("1")) {// Patient
                                                        // Writes quitLogin "no" back so that the next start
                                                        // tries auto-login again.
                                                        quitLogin("no");
                                                        SystemConst.userId = JSONObjectUser.getString("id");
                                                        // An empty string here sends the user to the login
                                                        // screen; any other value is read as the patient
                                                        // object below.
                                                        if (JSONObjectData.getString("patient").equals("")) {
                                                            // 没有提交过基本信息，则转到登录页面
                                                            Intent intent = new Intent(WelcomeActivity.this,
                                                                    LoginActivity.class);
                                                            startActivity(intent);
                                                            WelcomeActivity.this.finish();
                                                        } else {
                                                            //病人信息
                                                            JSONObject JSONObjectPatient = JSONObjectData
                                                                    .getJSONObject("patient");
                                                            SystemConst.realName = JSONObjectPatient.getString("realname");
                                                            // The id arrives as a string and is converted, e.g.
                                                            // "42" becomes 42L.
                                                            SystemConst.patientId = Long.valueOf(JSONObjectPatient.getString("id"));
                                                            SystemConst.idCard = JSONObjectPatient.getString("idCard");
                                                            SystemConst.HEIGHT = JSONObjectPatient.getString("height");

                                                            SystemConst.PHONENUM = JSONObjectUser.getString("mobile");

                                                            // The UserInfo singleton gets the phone number as
                                                            // its id, plus the signature: the same pair passed
                                                            // to loginSig.
                                                            userInfo = UserInfo.getInstance();
                                                            userInfo.setId(SystemConst.PHONENUM);
                                                            userInfo.setUserSig(userSig);

                                                            loginSig(WelcomeActivity.this, userSig, SystemConst.PHONENUM);
                                                        }
                                                    } else // 不是病人
                                                        navToLogin();
                                                } else {// 用户名或密码错误
                                                    navToLogin();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                navToLogin();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@NonNull Throwable throwable) throws Exception {
                                        navToLogin();
                                    }
                                });

                    }

                }).start();

            } else {
                PB_custom = (ProgressBar) findViewById(R.id.PB_custom);
                // Without auto-login, the login screen opens 10 ms later on the main-thread
                // handler, and the progress bar is hidden first.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        PB_custom.setVisibility(View.GONE);
                        Intent intent = new Intent(WelcomeActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        WelcomeActivity.this.finish();
                    }
                }, 10);
                this.getPackageName();
                this.getResources();
            }
        }

    }


    //IM初始化
    SplashPresenter presenter;

    private void init() {
        // init sdk
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The log level is stored as the ordinal of a TIMLogLevel; DEBUG's ordinal is used when
        // nothing was saved.
        int loglvl = pref.getInt("loglvl", TIMLogLevel.DEBUG.ordinal());
        //IM sdk初始化
        InitBusiness.start(getApplicationContext(),loglvl);
        //TLS sdk 初始化
        TlsBusiness.init(getApplicationContext());
        //刷新事件监听器注册
        RefreshEvent.getInstance();
        //获取上次登录的用户标识
        String id = TLSService.getInstance().getLastUserIdentifier();
        //用户信息管理类的单例模式，目的是为了保持用户信息
        UserInfo.getInstance().setId(id);
        UserInfo.getInstance().setUserSig(TLSService.getInstance().getUserSig(id));

        //presenter为欢迎界面管理器
        presenter = new SplashPresenter(this);

    }

    /**
     * cancelAll removes every notification this app has posted; MiPushClient then clears those
     * shown through the push client.
     */
    private void clearNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        MiPushClient.clearNotification(getApplicationContext());
    }

    /**
     * 设置系统常量
     */
    private void initSystemConst() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SystemConst.SCREEN_WIDTH = dm.widthPixels;
        SystemConst.SCREEN_HEIGHT = dm.heightPixels;
        SystemConst.SCREEN_DENSITY = dm.density;
        // Status bar height is estimated as 25 dp in pixels, rounded up; at density 2.75 this
        // gives ceil(68.75) = 69.
        SystemConst.STATUS_BAR_HEIGHT = (int) Math.ceil(25 * dm.density);
    }

    /**
     * Writes the "quitLogin" flag into the same "config" file that onCreate reads; commit writes
     * it synchronously.
     */
    private void quitLogin(String quitStr) {
        SharedPreferences preferences = getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("quitLogin", quitStr);
        editor.commit();
    }

    //presenter的接口回调，登录之后直接进入首页
    @Override
    public void navToHome() {
        //初始化程序后台后消息监听器
        FriendshipEvent.getInstance().init();

        //消息监听器用于监听群聊消息
        GroupEvent.getInstance().init();

        //刷新事件维护用户的资料和好友关系链
        RefreshEvent.getInstance();

        //显示用户id
        Log.d("LOG", UserInfo.getInstance().getId());
        // Signs into IM with the identity and signature already held by UserInfo; loginSig calls
        // init on the friend and group listeners again.
        loginSig(WelcomeActivity.this, UserInfo.getInstance().getUserSig(), UserInfo.getInstance().getId());
    }

    //presenter的接口回调，进入登录界面
    @Override
    public void navToLogin() {
        // Finishing this activity keeps Back on the login screen from returning to the splash.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean isUserLogin() {
        // Always reports that no user is logged in.
        return false;
    }

    /**
     * Registers the friend, C2C and group listeners, builds a TIMUser whose identifier is the
     * phone number, and logs in with the given signature; success opens MainTab, and failure shows
     * a dialog or returns to the login screen.
     */
    public void loginSig(final Context context, String usersig, String phone) {

        //初始化程序后台后消息监听器
        FriendshipEvent.getInstance().init();
        //消息监听器用于监听C2C消息
        MessageEvent.getInstance();
        //消息监听器用于监听群聊消息
        GroupEvent.getInstance().init();

        final TIMUser user = new TIMUser();
        user.setIdentifier(phone);

        // Concatenation with "" gives the decimal text of the app ID, e.g. 1400 becomes "1400".
        user.setAppIdAt3rd(SDK_APP_ID + "");
        user.setAccountType(ACCOUNT_TYPE);

        //发起登录请求
        TIMManager.getInstance().login(
                SDK_APP_ID,
                user,
                usersig,
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        switch (code) {
                            // For code 6208 a dialog shows the kick_logout text, and tapping it
                            // calls navToHome, which runs the whole IM login again with UserInfo's
                            // identity.
                            case 6208:
                                //显示下线
                                final NotifyDialog dialog = new NotifyDialog();
                                dialog.show(getString(R.string.kick_logout), getSupportFragmentManager(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        navToHome();
                                    }
                                });
                                break;
                            // Code 6200 shows the timeout message, and any other code shows the
                            // general login error; both then open the login screen.
                            case 6200:
                                // Toasts use the context passed in, which every caller in this
                                // activity gives as WelcomeActivity.this.
                                Toast.makeText(context,getString(R.string.login_error_timeout),Toast.LENGTH_SHORT).show();
                                navToLogin();
                                break;
                            default:
                                Toast.makeText(context,getString(R.string.login_error),Toast.LENGTH_SHORT).show();
                                navToLogin();
                                break;
                        }
                    }

                    @Override
                    public void onSuccess() {
                        //登录成功后设置消息监听器
                        PushUtil.getInstance();
                        MessageEvent.getInstance();//消息监听器用于监听C2C消息
                        Intent intent = new Intent(context, MainTab.class);
                        startActivity(intent);
                        // Finishing here keeps Back on MainTab from returning to the splash.
                        finish();
                    }
                }
        );
    }

}
