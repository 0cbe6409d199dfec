/*
 * Shows the patient's contracted doctor and handles signing, re-signing and cancelling with that
 * doctor. onCreate fills the doctor card in one of two ways. When the cached "isfirst" flag is
 * true, it reads a DoctorInfo passed in the Intent and caches it. Otherwise it reads the "doctor"
 * SharedPreferences file, where a cached "state" string chooses which buttons show. In that cached
 * case it also requests the sign list, and the reply goes through mhandler, which may rework the
 * same views from the server's record. Every sign or cancel request goes through RetrofitUtil's
 * sign_apply, and on success rewrites "isfirst" and "state" for the next opening; most of these
 * success paths then close the screen.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.DoctorInfo;
import com.fentalia.meikangpatient.bean.MyDoctorInfo;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.CustomDialog;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.tencent.TIMConversationType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的医生：已签约和未签约的页面效果处理
 */
public class MyDoctor extends Activity implements View.OnClickListener {
    private TextView title;
    private ImageView title_img_left;
    private TextView doctor_name;
    private TextView doctor_Department;
    /**
     * ll_frist and ll_sign are shown one at a time: every branch below that makes one visible sets
     * the other to GONE.
     */
    private LinearLayout ll_frist;
    private LinearLayout ll_sign;
    private TextView doctor_post;
    private TextView Sign_Number;
    private TextView doctor_hospital;
    /**
     * tell is made visible only in the grayed layouts, where it dials the cached mobile at once,
     * without the confirm dialog that bt_phone uses.
     */
    private Button tell;
    /**
     * bt_tell and bt_signing get click listeners only in the state 1 layouts; elsewhere they keep
     * the layout's defaults or are disabled.
     */
    private Button bt_tell;
    private Button bt_signing;
    /**
     * Each branch gives tv_sign a new click listener, replacing the previous one, so whichever
     * branch ran last decides whether a tap applies or cancels.
     */
    private TextView tv_sign;
    private LinearLayout ll_signelse;
    /**
     * Set in onCreate, either from the Intent or rebuilt from the cache; after that only the
     * agreement dialog's 确定 path reads it.
     */
    private DoctorInfo doctor;

    /**
     * Every lookup in this class opens the same "doctor" file; the field is reassigned to it
     * before many reads and writes, and the cancel paths read "Primary" from it.
     */
    private SharedPreferences preferences;
    /**
     * The what code of the sign-list reply message, and the only case mhandler handles.
     */
    protected static final int SIGN = 0;
    /**
     * Built while the activity is constructed on the main thread, so it delivers on the main
     * Looper and its view changes happen on the UI thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 获取我的签约医生
                case SIGN:
                    String jsonStr = (String) msg.obj;
                    // A null body skips all parsing and leaves the layout that the cached state
                    // set up.
                    if (jsonStr != null) {
                        Log.i("TAG", jsonStr);
                        // The reply must hold its records as a JSON array string under "data"; if
                        // that key is missing, getString throws JSONException, which is only
                        // printed.
                        jsonObject = Util.strToJson(jsonStr);
                        try {
                            String dataJson = jsonObject.getString("data");
                            // fastjson maps each array element to a DataBean. The list is kept in
                            // a field so the tv_sign listener below can read a record when it is
                            // tapped, not when it is parsed.
                            doctors = JSONArray.
                                    parseArray(dataJson, MyDoctorInfo.DataBean.class);
                            // Each break below leaves this for loop, not the switch. So the first
                            // matching record in state 1 or 3 decides the layout. A state 2 record
                            // has no break, so a later matching record can still override its
                            // layout.
                            for (int i = 0; i < doctors.size(); i++) {
                                // Only records whose realname equals SystemConst.realName are
                                // considered; all others are skipped.
                                if (SystemConst.realName.equals(doctors.get(i).getRealname())) {
                                    // State 1 enables chat (green) and cancel (red), the same
                                    // layout as cached state 1 in onCreate.
                                    if (doctors.get(i).getState().equals("1")) {
                                        ll_frist.setVisibility(View.GONE);
                                        ll_sign.setVisibility(View.VISIBLE);
                                        bt_tell.setBackgroundResource(R.drawable.btn_green);
                                        bt_signing.setBackgroundResource(R.drawable.btn_red);
                                        bt_tell.setOnClickListener(MyDoctor.this);
                                        bt_signing.setText("取消签约");
                                        bt_signing.setOnClickListener(MyDoctor.this);
                                        break;
                                    } else if (doctors.get(i).getState().equals("3")) {
                                        // The loop index is copied to a final local so the
                                        // anonymous listener can capture it.
                                        final int index = i;
                                        ll_frist.setVisibility(View.GONE);
                                        ll_sign.setVisibility(View.VISIBLE);
                                        bt_tell.setBackgroundResource(R.drawable.btn_gray);
                                        bt_signing.setBackgroundResource(R.drawable.btn_gray);
                                        // State 3 grays out and disables both buttons, leaving
                                        // only the direct call button and the tv_sign link active;
                                        // tv_sign keeps whatever text it already has.
                                        bt_tell.setEnabled(false);
                                        bt_signing.setEnabled(false);
                                        tell.setVisibility(View.VISIBLE);
                                        tell.setOnClickListener(MyDoctor.this);
                                        ll_signelse.setVisibility(View.VISIBLE);

                                        tv_sign.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The thread only builds the params and subscribes.
                                                // subscribeOn(Schedulers.io()) moves the request
                                                // itself to an IO thread, and observeOn brings the
                                                // reply back to the main thread, where finish is
                                                // called.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Sends an "apply" for this record's id. The
                                                        // preferences are written and the screen closes once
                                                        // the server answers; a network failure shows a toast.
                                                        Map<String, String> params = new HashMap<String, String>();
                                                        params.putAll(Util.getSignAndTimes());
                                                        params.put("method", "apply");
                                                        params.put("patientIdCard", SystemConst.idCard);
                                                        // The cached re-sign branches send doctorId, but
                                                        // this request sends the server record's id, turned
                                                        // into a string by concatenation.
                                                        params.put("id", doctors.get(index).getId() + "");
                                                        RetrofitUtil.getService().sign_apply(params)
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                                            @Override
                                                            public void accept(String s) throws Exception {
                                                                preferences = getSharedPreferences("doctor", Context
                                                                        .MODE_PRIVATE);
                                                                SharedPreferences.Editor edit = preferences.edit();
                                                                edit.putBoolean("isfirst", true);
                                                                // This path stores state 2 after an apply, while the
                                                                // cached re-sign paths store 0.
                                                                edit.putString("state", "2");
                                                                edit.commit();
                                                                MyDoctor.this.finish();
                                                            }
                                                        }, networkError);
                                                    }
                                                }).start();
                                            }
                                        });
                                        break;
                                    } else if (doctors.get(i).getState().equals("2")) {
                                        // State 2 shows only the first-time layout and attaches no
                                        // listeners.
                                        ll_frist.setVisibility(View.VISIBLE);
                                        ll_sign.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }
    };
    private JSONObject jsonObject;
    private List<MyDoctorInfo.DataBean> doctors;
    /**
     * 签约、取消签约的请求失败（如没有网络）时提示，缓存和页面保持原样
     */
    private Consumer<Throwable> networkError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            MyToast.show(MyDoctor.this, "请检查网络设置！", Toast.LENGTH_SHORT);
        }
    };

    /**
     * Order matters here: init must bind the views before either branch touches them, and the
     * closing setText calls run after both branches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydoctor);
        init();

        // A missing file or key gives isfirst false, so a fresh install takes the cached branch
        // with empty strings. An empty state matches no branch and leaves the layout's own
        // visibility; only the sign-list reply can then change it.
        preferences = getSharedPreferences("doctor", Context.MODE_PRIVATE);
        String drNameF;
        String positionF;
        String signNumF;
        String hospShortNameF;
        String showNameF;
        // In this branch the code needs the Intent to carry a DoctorInfo under "doctor". Every
        // field is read from it directly and cached under the keys the else branch reads back on a
        // later opening.
        if (preferences.getBoolean("isfirst", false)) {
            doctor = (DoctorInfo) getIntent().getSerializableExtra("doctor");
            drNameF = doctor.getDoctorname();
            positionF = doctor.getDoctorDepartment();
            signNumF = doctor.getDoctornumber();
            hospShortNameF = doctor.getHspname();
            showNameF = doctor.getShowName();
            preferences = getSharedPreferences("doctor", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("id", doctor.getID());
            edit.putString("doctorId", doctor.getHospId());
            edit.putString("showName", doctor.getShowName());
            edit.putString("drName", doctor.getDoctorname());
            edit.putString("position", doctor.getDoctorDepartment());
            edit.putString("signNum", doctor.getDoctornumber());
            edit.putString("hospShortName", doctor.getHspname());
            edit.putString("mobile", doctor.getMobile());

            // commit writes synchronously, so the cache is on disk before onCreate continues.
            edit.commit();
        } else {
            // These restore the card text from the keys cached by the Intent branch; any absent
            // key gives an empty label.
            drNameF = preferences.getString("drName", "");
            positionF = preferences.getString("position", "");
            signNumF = preferences.getString("signNum", "");
            hospShortNameF = preferences.getString("hospShortName", "");
            showNameF = preferences.getString("showName", "");
            // 没有Intent里的医生：签约协议的“确定”用缓存的这位医生
            doctor = new DoctorInfo(null, drNameF, null, positionF, signNumF);
            doctor.setID(preferences.getString("id", ""));
            doctor.setHospId(preferences.getString("doctorId", ""));
            doctor.setMobile(preferences.getString("mobile", ""));
            // The cached state picks the layout. "1" shows chat and cancel. "3" and "2" show
            // grayed buttons with a re-sign link. "0" shows a cancel link. Any other value,
            // including the empty default, leaves the layout untouched.
            if (preferences.getString("state", "").equals("1")) {
                ll_frist.setVisibility(View.GONE);
                ll_sign.setVisibility(View.VISIBLE);
                bt_tell.setBackgroundResource(R.drawable.btn_green);
                bt_signing.setBackgroundResource(R.drawable.btn_red);
                bt_tell.setOnClickListener(this);
                bt_signing.setText("取消签约");
                bt_signing.setOnClickListener(this);
            } else if (preferences.getString("state", "").equals("3")) {
                ll_frist.setVisibility(View.GONE);
                ll_sign.setVisibility(View.VISIBLE);
                bt_tell.setBackgroundResource(R.drawable.btn_gray);
                bt_signing.setBackgroundResource(R.drawable.btn_gray);
                bt_tell.setEnabled(false);
                bt_signing.setEnabled(false);
                tell.setVisibility(View.VISIBLE);
                tell.setOnClickListener(this);
                ll_signelse.setVisibility(View.VISIBLE);
                // Re-signing applies with the cached doctor id. On success it stores state 0 and
                // isfirst true, then closes.
                tv_sign.setText("重新签约");
                tv_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.putAll(Util.getSignAndTimes());
                                params.put("method", "apply");
                                // The doctor's own id is cached under "id" ("doctorId" holds the
                                // hospital's id).
                                params.put("doctorId", preferences.getString("id",""));
                                params.put("patientIdCard", SystemConst.idCard);
                                RetrofitUtil.getService().sign_apply(params)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String s) throws Exception {
                                        preferences = getSharedPreferences("doctor", Context
                                                .MODE_PRIVATE);
                                        SharedPreferences.Editor edit = preferences.edit();
                                        edit.putBoolean("isfirst", true);
                                        edit.putString("state", "0");
                                        edit.commit();
                                        MyDoctor.this.finish();
                                    }
                                }, networkError);
                            }
                        }).start();
                    }
                });
            } else if (preferences.getString("state", "").equals("2")) {
                // Cached state 2 builds the same grayed layout and the same re-sign request as
                // state 3.
                ll_frist.setVisibility(View.GONE);
                ll_sign.setVisibility(View.VISIBLE);
                bt_tell.setBackgroundResource(R.drawable.btn_gray);
                bt_signing.setBackgroundResource(R.drawable.btn_gray);
                bt_tell.setEnabled(false);
                bt_signing.setEnabled(false);
                tell.setVisibility(View.VISIBLE);
                tell.setOnClickListener(this);
                ll_signelse.setVisibility(View.VISIBLE);
                tv_sign.setText("重新签约");
                tv_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String url = Util.getUrl("sign/apply");
                                Map<String, String> params = new HashMap<String, String>();
                                params.putAll(Util.getSignAndTimes());
                                params.put("method", "apply");
                                params.put("doctorId", preferences.getString("id",""));
                                params.put("patientIdCard", SystemConst.idCard);
                                RetrofitUtil.getService().sign_apply(params)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String s) throws Exception {
                                        preferences = getSharedPreferences("doctor", Context
                                                .MODE_PRIVATE);
                                        SharedPreferences.Editor edit = preferences.edit();
                                        edit.putBoolean("isfirst", true);
                                        edit.putString("state", "0");
                                        edit.commit();
                                        MyDoctor.this.finish();
                                    }
                                }, networkError);
                            }
                        }).start();
                    }
                });

            } else if (preferences.getString("state", "").equals("0")) {
                // State 0 leaves bt_tell and bt_signing as the layout defines them and turns
                // tv_sign into a cancel link.
                ll_frist.setVisibility(View.GONE);
                ll_sign.setVisibility(View.VISIBLE);
                ll_signelse.setVisibility(View.VISIBLE);
                tv_sign.setText("取消签约");
                tv_sign.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String url = Util.getUrl("sign/apply");
                                Map<String, String> params = new HashMap<String, String>();
                                params.putAll(Util.getSignAndTimes());
                                params.put("method", "cancel");
                                params.put("patientIdCard", SystemConst.idCard);
                                // The cancel request uses the int stored under "Primary"; if that
                                // key is absent, the id sent is "0".
                                params.put("id", "" + preferences.getInt("Primary",0));
                                RetrofitUtil.getService().sign_apply(params)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String s) throws Exception {
                                        preferences = getSharedPreferences("doctor", Context
                                                .MODE_PRIVATE);
                                        SharedPreferences.Editor edit = preferences.edit();
                                        // With isfirst true, the next opening takes the Intent
                                        // branch, where the cached state is not read.
                                        edit.putBoolean("isfirst", true);
                                        edit.putString("state", "2");
                                        edit.commit();
                                        MyDoctor.this.finish();
                                    }
                                }, networkError);
                            }
                        }).start();
                    }
                });
            }
            // 获取我的签约医生：服务器上的签约状态交给mhandler
            Map<String, String> params = new HashMap<String, String>();
            // Only the cached branch asks the server; the Intent branch shows just the doctor it
            // was given.
            params.putAll(Util.getSignAndTimes());
            params.put("patientIdCard", SystemConst.idCard);
            RetrofitUtil.getService().sign_list(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            // The body is queued as a SIGN message, so mhandler handles it after
                            // the cached layout above is in place and can replace that layout.
                            mhandler.obtainMessage(SIGN, s).sendToTarget();
                        }
                    }, new Consumer<Throwable>() {
                        // A failed list request is ignored, so the layout stays as the cached
                        // state set it.
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });
        }

        //初始化界面医生信息
        doctor_name.setText(drNameF);
        // The labels take values across their names: doctor_post shows the department value and
        // doctor_Department shows showName.
        doctor_post.setText(positionF);
        Sign_Number.setText(signNumF);
        doctor_hospital.setText(hospShortNameF);
        doctor_Department.setText(showNameF);
    }

    /**
     * Binds the views, plus the listeners that hold in every state: back, phone and agreement.
     * bt_tell, bt_signing and tell get their listeners later, depending on the state.
     */
    private void init() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("签约医生");
        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        // bt_phone and bt_sign stay local because only their listeners are needed; onClick tells
        // them apart by id.
        Button bt_phone = (Button) findViewById(R.id.bt_phone);
        Button bt_sign = (Button) findViewById(R.id.bt_sign);
        bt_tell = (Button) findViewById(R.id.bt_tell);
        bt_signing = (Button) findViewById(R.id.bt_signing);
        tell = (Button) findViewById(R.id.tell);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        ll_signelse = (LinearLayout) findViewById(R.id.ll_signelse);
        bt_phone.setOnClickListener(this);
        bt_sign.setOnClickListener(this);

        ll_frist = (LinearLayout) findViewById(R.id.ll_frist);
        ll_sign = (LinearLayout) findViewById(R.id.ll_sign);

        /**
         * 医生信息
         */
        doctor_name = (TextView) findViewById(R.id.doctor_name);
        doctor_Department = (TextView) findViewById(R.id.doctor_Department);
        doctor_post = (TextView) findViewById(R.id.doctor_post);
        Sign_Number = (TextView) findViewById(R.id.Sign_Number);
        doctor_hospital = (TextView) findViewById(R.id.doctor_hospital);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The phone number and chat identity come from the cached mobile,
        // read fresh at each click.
        switch (v.getId()) {
            // tell dials at once, while bt_phone first shows the number in a confirm dialog.
            case R.id.tell://打电话
                preferences = getSharedPreferences("doctor", Context.MODE_PRIVATE);
                String phone = preferences.getString("mobile", "");
                call(phone);
                break;
            case R.id.bt_phone:
                /**
                 * 打电话
                 */
                preferences = getSharedPreferences("doctor", Context.MODE_PRIVATE);
                phone = preferences.getString("mobile", "");
                // The number is passed as the dialog message, and the 拨号 button later dials that
                // message.
                dialog("医生电话", phone, "拨号", "取消");
                break;
            case R.id.bt_sign://查看签约协议
                // The positive label 确定 is what makes dialog send an apply request.
                dialog("签约协议", "医生简介", "确定", "取消");
                break;
            case R.id.bt_tell://跳转到聊天界面
                preferences = getSharedPreferences("doctor", Context.MODE_PRIVATE);
                String mobile = preferences.getString("mobile", "");
                // The cached mobile is also used as the peer identity for a one-to-one chat; this
                // screen closes after starting it.
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("identify", mobile);
                intent.putExtra("type", TIMConversationType.C2C);
                startActivity(intent);
                finish();
                break;
            case R.id.bt_signing:
                // Cancels by the stored "Primary" id; once the server answers, marks the cache
                // unsigned and closes. A network failure shows a toast and keeps the screen.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = Util.getUrl("sign/apply");
                        Map<String, String> params = new HashMap<String, String>();
                        params.putAll(Util.getSignAndTimes());
                        params.put("method", "cancel");
                        params.put("patientIdCard", SystemConst.idCard);
                        params.put("id", "" + preferences.getInt("Primary",0));
                        RetrofitUtil.getService().sign_apply(params)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                preferences = getSharedPreferences("doctor", Context
                                        .MODE_PRIVATE);
                                SharedPreferences.Editor edit = preferences.edit();
                                edit.putBoolean("isfirst", true);
                                edit.putString("state", "2");
                                edit.commit();
                                MyDoctor.this.finish();
                            }
                        }, networkError);
                    }
                }).start();

                break;
            case R.id.title_image_left:
                finish();
                break;
        }
    }

    //自定义弹出窗口封装
    protected void dialog(String title, final String message, final String positive, String negative) {
        // The positive label selects the action: 拨号 dials the message text, 确定 applies and
        // switches to the cancel layout, and any other label only closes the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(MyDoctor.this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positive.equals("拨号")) {
                            call(message);
                        } else if (positive.equals("确定")) {
                            //未签约家庭医生时，签约界面的“确定”
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String url = Util.getUrl("sign/apply");
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.putAll(Util.getSignAndTimes());
                                    params.put("method", "apply");
                                    params.put("patientIdCard", SystemConst.idCard);
                                    // The apply uses the doctor set in onCreate; in the cached
                                    // branch its id came from the "id" key.
                                    params.put("doctorId", doctor.getID());
                                    RetrofitUtil.getService().sign_apply(params)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                        @Override
                                        public void accept(String s) throws Exception {
                                            //保存的签约后的医生信息
                                            preferences = getSharedPreferences("doctor", Context
                                                    .MODE_PRIVATE);
                                            SharedPreferences.Editor edit = preferences.edit();
                                            // isfirst false sends later openings to the cached
                                            // branch, where state 0 shows the cancel-link layout.
                                            // This success handler does not call finish, so the
                                            // screen stays open.
                                            edit.putBoolean("isfirst", false);
                                            edit.putString("id", doctor.getID());
                                            edit.putString("doctorId", doctor.getHospId());
                                            edit.putString("doctor_name", doctor.getDoctorname());
                                            edit.putString("doctor_post", doctor.getDoctorDepartment());
                                            edit.putString("Sign_Number", doctor.getDoctornumber());
                                            edit.putString("doctor_hospital", doctor.getHspname());
                                            edit.putString("mobile", doctor.getMobile());
                                            edit.putString("state", "0");
                                            edit.commit();
                                        }
                                    }, networkError);
                                }
                            }).start();
                            //显示签约后取消效果
                            ll_frist.setVisibility(View.GONE);
                            // These view changes run as soon as the thread starts, before the
                            // reply arrives, and networkError does not undo them.
                            ll_sign.setVisibility(View.VISIBLE);
                            ll_signelse.setVisibility(View.VISIBLE);
                            tv_sign.setText("取消签约");
                            // This cancel link works like the cached state 0 one: it cancels by
                            // "Primary", then stores state 2 and isfirst true and closes the
                            // screen.
                            tv_sign.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = Util.getUrl("sign/apply");
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.putAll(Util.getSignAndTimes());
                                            params.put("method", "cancel");
                                            params.put("patientIdCard", SystemConst.idCard);
                                            params.put("id", "" + preferences.getInt("Primary",0));
                                            RetrofitUtil.getService().sign_apply(params)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                                                @Override
                                                public void accept(String s) throws Exception {
                                                    preferences = getSharedPreferences("doctor", Context
                                                            .MODE_PRIVATE);
                                                    SharedPreferences.Editor edit = preferences.edit();
                                                    edit.putBoolean("isfirst", true);
                                                    edit.putString("state", "2");
                                                    edit.commit();
                                                    MyDoctor.this.finish();
                                                }
                                            }, networkError);
                                        }
                                    }).start();
                                }
                            });

                        }
                        // Dismiss runs for every positive label, after any request thread has been
                        // started.
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    protected void call(String phone) {
        // ACTION_CALL places the call directly, without the dialer's confirmation, and needs the
        // CALL_PHONE permission. An empty cached number yields the bare URI "tel:".
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }

}
