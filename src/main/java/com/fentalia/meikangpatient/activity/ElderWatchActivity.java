/*
 * Lets the user link an elderly-mode smart watch and then locate it, register a family phone
 * number on it or make it ring, and also opens a help screen. The linked watch's IMEI is kept in
 * the private "config" preferences under "isBindingElderWatch". An empty value there means no
 * watch is linked, and isBinding and the right title icon mirror it. Linking starts with a QR scan
 * in CaptureActivity whose result feeds bindingWatchAT. The phone and find actions each run an
 * AsyncTask that blocks on a WatchRetrofitUtil call in the background, then reports the server's
 * success flag or msg on the UI thread.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.WatchRetrofitUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ElderWatchActivity extends Activity implements View.OnClickListener {

    private TextView title;
    /**
     * Row containers for the five menu entries; each one only serves as a click target routed to
     * onClick.
     */
    private LinearLayout ll_binding_phone_elder,ll_loc_elder,ll_binding_watch_elder,ll_find_phone_elder,ll_help_watch_elder;
    private ImageView title_img_left, title_img_right;
    private Dialog bindingPhoneDialog;
    /**
     * Number typed in the family-number dialog; it is set on the OK click just before
     * bindingPhoneAT reads it in the background.
     */
    private String bindingPhoneNumber;
    /**
     * True when bindingElderWatch holds a non-empty IMEI; it gates the location, family-number and
     * find actions.
     */
    private boolean isBinding;
    private SharedPreferences preferences;
    /**
     * IMEI of the linked or just-scanned watch; all three tasks send it as the imei parameter, and
     * it is passed to the location screen as the "IMEI" extra.
     */
    private String bindingElderWatch;
    /**
     * The tasks' error consumer: their result stays "", so onPostExecute shows the network error.
     */
    private final Consumer<Throwable> requestFailed = new Consumer<Throwable>() {
        @Override
        public void accept(@NonNull Throwable throwable) throws Exception {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_watch_elder_set);

        // initialView must run first, because initComponent changes the icon on title_img_right,
        // which initialView looks up.
        initialView();
        initComponent();
    }

    private void initialView() {
        title = findViewById(R.id.title_tv);
        title.setText("老年版智能手表");
        ll_loc_elder =  findViewById(R.id.ll_loc_elder);
        ll_loc_elder.setOnClickListener(this);
        ll_binding_phone_elder = findViewById(R.id.ll_binding_phone_elder);
        ll_binding_phone_elder.setOnClickListener(this);
        ll_binding_watch_elder=  findViewById(R.id.ll_binding_watch_elder);
        ll_binding_watch_elder.setOnClickListener(this);
        ll_find_phone_elder = findViewById(R.id.ll_find_phone_elder);
        ll_find_phone_elder.setOnClickListener(this);
        ll_help_watch_elder = findViewById(R.id.ll_help_watch_elder);
        ll_help_watch_elder.setOnClickListener(this);
        title_img_left = findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        title_img_right = findViewById(R.id.title_image_right);
        title_img_right.setVisibility(View.VISIBLE);
        title_img_right.setImageResource(R.mipmap.icon_watch_unbinding);
        title_img_right.setOnClickListener(this);
    }

    private void initComponent() {
        preferences = getSharedPreferences("config", Activity.MODE_PRIVATE);
        // The default "" applies when the key was never written, and it reads as not linked.
        bindingElderWatch = preferences.getString("isBindingElderWatch","");
        if (bindingElderWatch.equals(""))
            isBinding = false;
        else {
            isBinding = true;
            title_img_right.setImageResource(R.mipmap.icon_watch_binding);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_right:
                // The right icon toggles. When a watch is linked, a tap only clears the stored
                // IMEI locally, with no server call, and shows the unlink toast. When no watch is
                // linked, the tap opens the scanner.
                if (isBinding) {
                    saveBindingWatch2Config("");
                    MyToast.show(this,"解除绑定成功！",Toast.LENGTH_SHORT);
                } else
                    startCaptureActivity();
                break;
            case R.id.title_image_left:
                finish();
                break;
            case R.id.ll_binding_watch_elder:

                startCaptureActivity();

                break;
            case R.id.ll_loc_elder:
                // Each gated action shows a hint dialog and breaks out early when no watch is
                // linked.
                if (!isBinding) {
                    Util.showHintDialog(this,"提示","请先绑定手表！");
                    break;
                }
                Intent makeSureIntent = new Intent(this, BaiduLocationActivity.class);
                makeSureIntent.putExtra("IMEI", bindingElderWatch);
                startActivity(makeSureIntent);
                break;
            case R.id.ll_binding_phone_elder:
                if (!isBinding) {
                    Util.showHintDialog(this,"提示","请先绑定手表！");
                    break;
                }
                showBindingPhoneDialog("绑定亲情号码");
                break;
            case R.id.ll_find_phone_elder:
                if (!isBinding) {
                    Util.showHintDialog(this,"提示","请先绑定手表！");
                    break;
                }
                new findWatchAT().execute();
                break;
            case R.id.ll_help_watch_elder:
                Intent helpIntent = new Intent(this,WatchHelpActivity.class);
                startActivity(helpIntent);
                break;
        }

    }

    /**
     * Request code 0 is not checked on return; onActivityResult acts on resultCode alone.
     */
    private void startCaptureActivity(){
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("titleName", "扫描手表内部二维码");
        startActivityForResult(intent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of the scanner, leaves the
        // current link untouched.
        switch (resultCode) {
            //正常情况
            case Activity.RESULT_OK:
                // The scanned text replaces bindingElderWatch before the request is sent, because
                // bindingWatchAT reads the field rather than taking a parameter. isBinding and the
                // preferences change only if the server reports success.
                bindingElderWatch = data.getExtras().getString("resultString");
                new bindingWatchAT().execute();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a full-screen dialog with no title around dialog_binding_phone. The dialog is kept in
     * bindingPhoneDialog so bindingPhoneAT can close it after a successful bind. A failed bind
     * leaves it open for another try.
     */
    private void showBindingPhoneDialog(String title) {
        bindingPhoneDialog = new Dialog(this);
        //设置无标题
        bindingPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        bindingPhoneDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 初始化一个RelativeLayout
        RelativeLayout rl = new RelativeLayout(this);
        //设置宽高
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_binding_phone, null);
        rl.addView(contentView);
        bindingPhoneDialog.setContentView(rl);
        //获取控件
        final TextView title_dialog_tv = contentView.findViewById(R.id.title_dialog_tv);
        Button btn_ok_dialog = contentView.findViewById(R.id.btn_ok_dialog);
        Button btn_cancel_dialog = contentView.findViewById(R.id.btn_cancel_dialog);
        final EditText phone_dialog_et = contentView.findViewById(R.id.phone_dialog_et);
        //设置标题
        title_dialog_tv.setText(title);
        btn_ok_dialog.setText("绑定");
        // Clearing the field on every focus gain wipes any earlier text, so the user always types
        // the number afresh.
        phone_dialog_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    phone_dialog_et.setText("");
                }
            }
        });
        Window dialogWindow = bindingPhoneDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        bindingPhoneDialog.show();
        //绑定手机号码
        btn_ok_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingPhoneNumber = phone_dialog_et.getText().toString();
                // Only an empty string is rejected here; judging the number's format is left to
                // the server, whose msg is shown on refusal.
                if (!bindingPhoneNumber.equals("")) {
                    new bindingPhoneAT().execute();
                } else
                    MyToast.show(ElderWatchActivity.this,"输入不能为空！",Toast.LENGTH_SHORT);
            }
        });
        //取消绑定手机号码
        btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingPhoneDialog.dismiss();
            }
        });
    }

    /**
     * Keeps isBinding, the right title icon and the stored IMEI in step: "" means unlinked and
     * anything else means linked. commit() writes synchronously on the UI thread.
     */
    private void saveBindingWatch2Config(String elderWatch) {
        if (elderWatch.equals("")) {
            isBinding = false;
            title_img_right.setImageResource(R.mipmap.icon_watch_unbinding);
        }else {
            isBinding = true;
            title_img_right.setImageResource(R.mipmap.icon_watch_binding);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("isBindingElderWatch",elderWatch);
        editor.commit();
    }


    /**
     * Registers bindingPhoneNumber as a family number on the linked watch through setphone, with
     * the token fixed at "1".
     */
    private class bindingPhoneAT extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        private boolean mSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ElderWatchActivity.this, "Hold on", "binding");
        }

        @Override
        protected String doInBackground(Void... devices) {
            // A one-element array lets the anonymous consumer hand the response string back.
            // blockingSubscribe holds this background thread until the call ends, so data[0] is
            // final before the return.
            final String[] data = {""};
            try {
                Map<String, String> params = new HashMap<>();
                params.put("imei", bindingElderWatch);
                params.put("token", "1");
                params.put("phone", bindingPhoneNumber);
                WatchRetrofitUtil.getService().setphone(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .blockingSubscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                data[0] = s;
                            }
                        }, requestFailed);
            } catch (Exception ioe) {
                ioe.printStackTrace();
                // This flag is set only when an exception escapes the chain. onPostExecute then
                // shows no message but still closes the progress dialog.
                mSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (mSuccessful) {
                // An empty result covers both a blank response and a failure routed to
                // requestFailed.
                if (result == null || result.length() == 0) {
                    Toast.makeText(ElderWatchActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        // The response must be JSON with a boolean success field and, on failure,
                        // a msg string. A missing key lands in the JSONException catch, and no
                        // toast is shown.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            bindingPhoneDialog.dismiss();
                            MyToast.show(ElderWatchActivity.this,"绑定成功！",Toast.LENGTH_SHORT);
                        } else {
                            MyToast.show(ElderWatchActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The dismiss sits outside the mSuccessful check so the spinner closes on every path.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * Links the scanned watch by sending the same setphone request with the account's own number,
     * SystemConst.PHONENUM. Only on success is the IMEI persisted through saveBindingWatch2Config.
     */
    private class bindingWatchAT extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        private boolean mSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ElderWatchActivity.this, "Hold on", "binding");
        }

        @Override
        protected String doInBackground(Void... devices) {
            final String[] data = {""};
            try {
                Map<String, String> params = new HashMap<>();
                params.put("imei", bindingElderWatch);
                params.put("token", "1");
                params.put("phone", SystemConst.PHONENUM);
                WatchRetrofitUtil.getService().setphone(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .blockingSubscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                data[0] = s;
                            }
                        }, requestFailed);
            } catch (Exception ioe) {
                ioe.printStackTrace();
                mSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (mSuccessful) {
                if (result == null || result.length() == 0) {
                    MyToast.show(ElderWatchActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                } else {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            MyToast.show(ElderWatchActivity.this, "绑定成功！", Toast.LENGTH_SHORT);
                            saveBindingWatch2Config(bindingElderWatch);
                        } else {
                            MyToast.show(ElderWatchActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * Calls finddevice with the linked IMEI and the account's number; a success only produces a
     * toast and changes no state.
     */
    private class findWatchAT extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        private boolean mSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ElderWatchActivity.this, "Hold on", "binding");
        }

        @Override
        protected String doInBackground(Void... devices) {
            final String[] data = {""};
            try {
                Map<String, String> params = new HashMap<>();
                params.put("imei", bindingElderWatch);
                params.put("token", "1");
                params.put("phone", SystemConst.PHONENUM);
                WatchRetrofitUtil.getService().finddevice(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .blockingSubscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                data[0] = s;
                            }
                        }, requestFailed);
            } catch (Exception ioe) {
                ioe.printStackTrace();
                mSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            if (mSuccessful) {
                if (result == null || result.length() == 0) {
                    Toast.makeText(ElderWatchActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            MyToast.show(ElderWatchActivity.this,"寻找成功！",Toast.LENGTH_SHORT);
                        } else {
                            MyToast.show(ElderWatchActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

    }
}
