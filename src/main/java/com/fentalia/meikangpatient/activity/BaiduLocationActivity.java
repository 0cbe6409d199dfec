/*
 * Shows where one watch was last reported, as text. onCreate sets up the title bar and then
 * immediately calls getgps with three params: the "IMEI" extra from the launching intent, a fixed
 * "token" of "1" and the stored phone number. The reply is parsed on the main thread and written
 * into a single TextView. It shows either address, longitude, latitude and time lines, or the
 * server's message.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

import org.json.JSONObject;

/**
 * 手表定位：用 getgps 取 extra "IMEI" 手表最近一次上报的位置，以文字显示。
 */
public class BaiduLocationActivity extends Activity {

    private TextView tv_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_watch_location);
        ((TextView) findViewById(R.id.title_tv)).setText("手表定位");
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_location = (TextView) findViewById(R.id.tv_location);

        Map<String, String> params = new HashMap<>();
        // If the launching intent has no "IMEI" extra, null is put into the params map.
        params.put("imei", getIntent().getStringExtra("IMEI"));
        params.put("token", "1");
        params.put("phone", SystemConst.PHONENUM);
        WatchRetrofitUtil.getService().getgps(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String s) throws Exception {
                        JSONObject jsonObject = Util.strToJson(s);
                        // optBoolean yields false when "success" is absent, so such a reply shows
                        // the "msg" text instead of failing. That text is empty when "msg" is
                        // absent too.
                        if (!jsonObject.optBoolean("success")) {
                            tv_location.setText(jsonObject.optString("msg"));
                            return;
                        }
                        // Unlike the opt calls, getJSONObject throws when "data" is missing.
                        // RxJava then routes the exception to the error consumer below, which
                        // shows the network hint.
                        JSONObject gps = jsonObject.getJSONObject("data");
                        // Every field is read with optString, so a missing one appears as an empty
                        // value after its label.
                        tv_location.setText("位置：" + gps.optString("address")
                                + "\n经度：" + gps.optString("longitude")
                                + "\n纬度：" + gps.optString("latitude")
                                + "\n时间：" + gps.optString("time"));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        MyToast.show(BaiduLocationActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });
    }
}
