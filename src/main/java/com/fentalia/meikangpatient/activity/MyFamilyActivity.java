/*
 * Shows the signed-in user's family members in a grid and lets the user pick, add or open one. On
 * create, rows from the local familyMembers table in medical.db fill mFamilyMembers, a trailing
 * "add member" entry is appended, and the list backs a UserToggleAdapter. Each onResume fetches
 * the family list from the server, replaces the table's rows with it, saves any base64 avatars as
 * image files, then reloads the list into the adapter. The chosen member's ID lives in the
 * "MeasureProjectChecked" preferences, so the choice outlasts restarts; the chosen ID card number
 * goes into SystemConst.idCard.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.UserToggleAdapter;
import com.fentalia.meikangpatient.bean.FamilyMemberModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的家庭页面
 *
 */
public class MyFamilyActivity extends Activity implements View.OnClickListener {
    static private final int GETFamilyInfoFromDB = 1;// 从数据库获取家庭信息消息
    static private final int GETFamilyInfoFromServer = 2;// 从服务器获取家庭信息消息
    private TextView title;// 头部中间文本
    private ImageView title_img_left;// 返回按钮
    private GridView gv_user_toggle;// 家庭成员表格
    private List<FamilyMemberModel> mFamilyMembers = new ArrayList<FamilyMemberModel>();// 家庭成员列表
    private UserToggleAdapter utAdapter;// 家庭成员表格适配器
    /**
     * Starts as the logged-in patient but is replaced by the saved selection each time
     * getFamilyMembers runs.
     */
    long selectedFMID = SystemConst.patientId;// 被选中的家庭成员ID
    /**
     * Stays empty until the user taps a member, so setUserToggle only ever writes a value picked
     * in the grid.
     */
    private String checkidcard = "";
    /**
     * Reacts only to the GETFamilyInfoFromServer code, reading the message payload as a String.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GETFamilyInfoFromServer:// 从服务器获取家庭信息
                    String obj = (String) msg.obj;
                    break;
            }
        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_myfamily);
        // Must run before initialView, because it creates utAdapter, which the grid is then given.
        initData();
        initialView();
    }

    /**
     * Activity生命周期重启
     *
     * @see android.app.Activity#onResume()
     */
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from AddFamilyMembersActivity, so a newly
        // added member appears. The thread only subscribes, since the request itself is moved to
        // the io scheduler.
        new Thread(new myRunnableGetFMFromServer()).start();// 获取家庭成员
    }

    /**
     * 初始化数据
     *
     */
    private void initData() {
        try {
            // db must be set before getUserToggle, because getFamilyMembers queries it directly.
            db = SqliteDBGetter.newInstance().openDatabase(MyFamilyActivity.this, "medical.db");// 打开数据库
        } catch (Exception e) {
            e.printStackTrace();
        }
        getUserToggle();// 初始化家庭成员控件
    }

    /**
     * 初始化视图
     *
     */
    private void initialView() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("我的家庭");
        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        gv_user_toggle = (GridView) this.findViewById(R.id.gv_user_toggle);// 家庭成员表格
        gv_user_toggle.setAdapter(utAdapter);
        gv_user_toggle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last slot is always the placeholder that getFamilyMembers appends, e.g. 3
                // stored members give size 4, so tapping position 3 opens the add screen.
                if (position == mFamilyMembers.size() - 1) {// 点击最后一个家庭成员新增（添加家庭成员）
                    Intent intent = new Intent(MyFamilyActivity.this, AddFamilyMembersActivity.class);
                    startActivity(intent);
                } else {// 其他家庭成员，选中状态切换
                    checkidcard = mFamilyMembers.get(position).getidcard();
                    selectedFMID = mFamilyMembers.get(position).getPatientId();
                    // The adapter marks the selection by patient ID, not by position, so it still
                    // holds after the list is rebuilt.
                    utAdapter.setSeclection(selectedFMID);
                    utAdapter.notifyDataSetChanged();
                    // Persists the choice and publishes the ID card only after the grid is
                    // redrawn.
                    setUserToggle();
                }
            }
        });
        gv_user_toggle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the placeholder, which has no patient ID to pass to PersonalInfoActivity.
                if (position != (mFamilyMembers.size() - 1)) {
                    Intent intent = new Intent(MyFamilyActivity.this, PersonalInfoActivity.class);
                    intent.putExtra("patientId", mFamilyMembers.get(position).getPatientId());
                    startActivity(intent);
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    /**
     * 初始化家庭成员控件
     *
     */
    private void getUserToggle() {
        getFamilyMembers();// 读取家庭成员
        utAdapter = new UserToggleAdapter(MyFamilyActivity.this, mFamilyMembers, selectedFMID);
    }

    /**
     * 读取家庭成员
     *
     */
    private void getFamilyMembers() {
        FamilyMemberModel familyMemberModel;
        mFamilyMembers.clear();
        // Rows come back in the table's own order with no sorting, so the grid shows them as the
        // last server sync inserted them.
        Cursor c = db.rawQuery("SELECT * FROM familyMembers", null);// 读取家庭成员
        while (c.moveToNext()) {
            familyMemberModel = new FamilyMemberModel();
            familyMemberModel.setPatientId(c.getLong(c.getColumnIndex("patientId")));
            familyMemberModel.setName(c.getString(c.getColumnIndex("realName")));
            familyMemberModel.setImageName(c.getString(c.getColumnIndex("imageName")));
            familyMemberModel.setRelation(c.getString(c.getColumnIndex("relation")));
            familyMemberModel.setHeight(c.getString(c.getColumnIndex("height")));
            familyMemberModel.setidcard(c.getString(c.getColumnIndex("idcard")));
            mFamilyMembers.add(familyMemberModel);
        }
        c.close();
        // The placeholder gets only a name and the "add" image, with no patient ID or ID card.
        familyMemberModel = new FamilyMemberModel();
        familyMemberModel.setName("新增成员");
        familyMemberModel.setImageName("add");// 添加成员图片
        mFamilyMembers.add(familyMemberModel);
        SharedPreferences settings = getSharedPreferences("MeasureProjectChecked", MODE_PRIVATE);
        // Reads the same preferences file and key that setUserToggle writes. The default keeps the
        // logged-in patient selected on first use.
        selectedFMID = settings
                .getLong("被选中的家庭成员ID", SystemConst.patientId);// 读取用户最后一次选中的家庭成员ID
    }

    /**
     * 从服务器获取家庭成员
     *
     */
    class myRunnableGetFMFromServer implements Runnable {
        @Override
        public void run() {
            getFamilyData();
        }
    }

    // 本地数据库
    private SQLiteDatabase db;

    /**
     * 从服务器获取家庭成员
     *
     */
    private void getFamilyData() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", SystemConst.userId);
        // The request runs on the io scheduler, while both consumers run on the main thread, so
        // the database writes, toasts and adapter updates all happen there.
        RetrofitUtil.getService().getFamilyList(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(@NonNull String mResult) throws Exception {

                if(mResult!=null&&mResult.length()!=0){
                    JSONObject mJSONObject = Util.strToJson(mResult);
                    try {
                        // Only a response whose "success" is true touches the table. Otherwise the
                        // server's "msg" is shown and the stored rows stay as they are.
                        if (mJSONObject.getBoolean("success")) {// 获取数据成功
                            // The whole table is cleared, so the server list replaces the local
                            // one rather than merging into it.
                            db.execSQL("DELETE FROM familyMembers");// 删除表内数据
                            JSONArray jsArray = mJSONObject.getJSONArray("data");
                            String keys;// 所有字段名
                            StringBuffer keysStringBuffer;// 拼接所有字段名
                            Bitmap mBitmap;
                            ContentValues mContentValues = new ContentValues();
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject jsOb = (JSONObject) jsArray.opt(i);
                                // Starting with ";" and ending each key with ";" lets contains
                                // match whole key names only, e.g. keys patientId and realName
                                // give ";patientId;realName;", where ";patientId;" is found but a
                                // key that merely contains "Id" would not match.
                                keysStringBuffer = new StringBuffer(";");
                                Iterator<String> iterator = jsOb.keys();// 获取所有字段名
                                while (iterator.hasNext()) {// 拼接所有字段名
                                    String key = iterator.next().toString();// 字段名
                                    keysStringBuffer.append(key + ";");
                                }
                                keys = keysStringBuffer.toString();// 所有字段名

                                // A key missing from the object is stored as an empty string
                                // instead of making getString throw.
                                mContentValues.put("patientId", keys.contains(";patientId;") ? jsOb
                                        .getString("patientId") : "");
                                mContentValues.put("realName", keys.contains(";realName;") ? jsOb
                                        .getString("realName") : "");
                                mContentValues.put("relation", keys.contains(";relation;") ? jsOb
                                        .getString("relation") : "");
                                mContentValues.put("height", keys.contains(";height;") ? jsOb
                                        .getString("height") : "");
                                // optString gives "" for a missing patientId, idCard or userImage,
                                // so such a member is stored like the rest.
                                mContentValues.put("imageName", "members-" + jsOb.optString("patientId") + ".png");

                                mContentValues.put("idcard", jsOb.optString("idCard"));
                                // mContentValues is reused for every row, but all six columns are
                                // put again each pass, so no value carries over from the previous
                                // member.
                                db.insert("familyMembers", null, mContentValues);

                                // 将服务器返回的base64编码头像解码
                                if (!jsOb.optString("userImage").equals("") && !jsOb.getString("userImage").equals("null")) {
                                    mBitmap = Util.base64ToBitmap(jsOb.getString("userImage"));
                                    // Uses the same name as the imageName column, e.g. patientId
                                    // 12 gives "members-12.png", which links the stored row to its
                                    // saved avatar file.
                                    String imageName = "members-" + jsOb.optString("patientId") + ".png";
                                    ImageUtil.saveBitmap(
                                            ImageUtil.PATH_face_image + imageName,
                                            mBitmap);// 保存图片(头像)
                                }
                            }

                            // Reloading from the table keeps the grid equal to the stored rows
                            // plus the placeholder, and rereads the saved selection.
                            getFamilyMembers();
                            utAdapter.setData(mFamilyMembers);
                            utAdapter.notifyDataSetChanged();
                        } else {
                            MyToast.show(MyFamilyActivity.this, mJSONObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // An empty or null body is shown as a network problem, the same as the error
                    // consumer below.
                    MyToast.show(MyFamilyActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                MyToast.show(MyFamilyActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 设置（用户最后一次）选中状态
     *
     */
    private void setUserToggle() {
        // 保存（用户最后一次）选中状态
        SharedPreferences settings = getSharedPreferences(
                "MeasureProjectChecked", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the saved ID is in place before anything reads it next.
        editor.putLong("被选中的家庭成员ID", selectedFMID);// 保存用户最后一次选中的家庭成员ID
        editor.commit();
        // Publishes the picked member's ID card number through a static field, where other screens
        // can read it.
        SystemConst.idCard = checkidcard;
    }

    /**
     * 按钮点击处理事件
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                // Only the back icon is registered with this listener.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 重写 onDestroy 方法
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
