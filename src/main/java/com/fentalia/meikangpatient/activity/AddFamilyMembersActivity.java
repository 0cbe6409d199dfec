/*
 * Collects a family member's name, relation, ID card number and height, then posts them with the
 * logged-in user's id through the addFamily call. A save click first runs checkEdit. Only the
 * exact return value "notNull" lets addFamily run, and any other value is shown in a toast ahead
 * of the empty-input text. The request runs on an io thread, and its JSON reply is handled on the
 * main thread. There a true "success" closes the page, and any other reply shows the server
 * message or a network hint.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加家庭成员：姓名、关系、身份证号、身高，保存后回到我的家庭（它在onResume里重新获取成员）。
 */
public class AddFamilyMembersActivity extends Activity implements View.OnClickListener {
    /**
     * The four input fields, read both by checkEdit and by addFamily at the moment of saving.
     */
    private EditText et_name_addfamily, et_relation_addfamily, et_idcard_addfamily, et_height_addfamily;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_family_members);
        ((TextView) findViewById(R.id.title_tv)).setText("添加家庭成员");
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        et_name_addfamily = (EditText) findViewById(R.id.et_name_addfamily);
        et_relation_addfamily = (EditText) findViewById(R.id.et_relation_addfamily);
        et_idcard_addfamily = (EditText) findViewById(R.id.et_idcard_addfamily);
        et_height_addfamily = (EditText) findViewById(R.id.et_height_addfamily);
        findViewById(R.id.btn_save_addfamily).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.btn_save_addfamily:
                String checkEdit = checkEdit();
                // Any value other than the literal "notNull" counts as a failed check, and nothing
                // is sent.
                if (!checkEdit.equals("notNull")) {
                    MyToast.show(this, checkEdit + "输入为空", Toast.LENGTH_SHORT);
                } else {
                    addFamily();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检测输入是否为空
     */
    private String checkEdit() {
        // Each map holds a "label" and the field's current "value". The labels and edits arrays
        // are paired by index i, so they must keep the same length and order.
        List<Map<String, String>> needParamsList = new ArrayList<Map<String, String>>();
        String[] labels = {"姓名", "关系", "身份证号", "身高"};
        EditText[] edits = {et_name_addfamily, et_relation_addfamily, et_idcard_addfamily, et_height_addfamily};
        for (int i = 0; i < labels.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("label", labels[i]);
            map.put("value", edits[i].getText().toString());
            needParamsList.add(map);
        }
        return Util.isNull(needParamsList);
    }

    private void addFamily() {
        Map<String, String> params = new HashMap<String, String>();
        // SystemConst.userId is read at save time, so the new member is tied to whoever is logged
        // in at that moment.
        params.put("userId", SystemConst.userId);
        params.put("realName", et_name_addfamily.getText().toString());
        params.put("relation", et_relation_addfamily.getText().toString());
        params.put("idCard", et_idcard_addfamily.getText().toString());
        params.put("height", et_height_addfamily.getText().toString());
        // subscribeOn(io) keeps the network call off the main thread. observeOn(main) is needed
        // because both consumers show toasts, and the first one may finish the activity.
        RetrofitUtil.getService().addFamily(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        JSONObject jsonObject = Util.strToJson(jsonStr);
                        try {
                            // getBoolean throws JSONException when "success" is missing or is not
                            // a boolean, which falls into the catch below. On success, finish()
                            // returns to the previous page.
                            if (jsonObject.getBoolean("success")) {
                                MyToast.show(AddFamilyMembersActivity.this, "添加成功", Toast.LENGTH_SHORT);
                                finish();
                            } else {
                                // getString also throws when "msg" is absent, which reaches the
                                // same catch.
                                MyToast.show(AddFamilyMembersActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is reported with the same network hint as a
                            // transport failure.
                            MyToast.show(AddFamilyMembersActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // A network or transport error leaves the page open, so the user can retry
                        // with the same input.
                        MyToast.show(AddFamilyMembersActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });
    }
}
