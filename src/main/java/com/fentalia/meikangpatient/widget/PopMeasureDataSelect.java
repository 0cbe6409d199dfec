/*
 * Builds a full-screen popup in which the user picks a date range, a family member and test items
 * for the measurement list, then hands the choices to FragmentMeasureDataText. Construction runs
 * initDate, initData and initView in that order. Dates come from the fragment's static fields or a
 * default six-month range. Checked flags and the chosen member come from the
 * "MeasureProjectChecked" preferences file, members from the local "medical.db" table, and test
 * kinds and items from a signed server request. On save, the member id and dates go into the
 * fragment's static fields, and a GetList message asks its handler to reload.
 */
package com.fentalia.meikangpatient.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.activity.Smartitemlistandgridview;
import com.fentalia.meikangpatient.adapter.MeasureProjectSelectAdapter;
import com.fentalia.meikangpatient.adapter.UserToggleAdapter;
import com.fentalia.meikangpatient.bean.FamilyMemberModel;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataText;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MonPickerDialog;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the date labels, the kind label and the save button, and is also the
 * child and group click listener of the expandable list.
 */
public class PopMeasureDataSelect extends PopupWindow implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Grid labels: index 0 is "全部" and index i + 1 is the name of testProjectItems.get(i).
     */
    private List<String> mpsDatas;
    private MeasureProjectSelectAdapter mpsAdapter;
    /**
     * Uses the same indexing as mpsDatas; the adapter receives this exact map inside a one-element
     * list, so it must be cleared and refilled, never replaced.
     */
    private Map<Integer, Boolean> mpsIsCheckMap;
    private NoScrollGridView gv_measure_project;

    private NoScrollGridView gv_user_toggle;
    private UserToggleAdapter utAdapter;
    private List<FamilyMemberModel> mFamilyMembers;
    /**
     * Patient id of the chosen member. It is loaded from preferences, changed by taps on the
     * member grid, and only persisted when setUserToggle runs on save.
     */
    long selectedFMID = 0;
    private Context context;
    public View popView;
    private LayoutInflater inflater;
    private TextView tv_date_start;
    private TextView tv_date_end;
    private Button bt_save_pop_mds;
    private LinearLayout ll_set_alpha_tabs;
    private SQLiteDatabase db;
    private static final int GetKindandItem = 1;
    /**
     * Static, so it points at the label of the most recently built popup; explainData writes to it
     * when the server reply arrives.
     */
    public static TextView tv_show_item_smart;
    private ExpandableListView expandableListView;
    private MyexpandableListAdapter adapter;
    public static String smartitemnamelist = "";
    /**
     * Static "yyyy-MM-dd" strings shared by every instance: initDate seeds them, the month picker
     * replaces them and setDate copies them to the fragment.
     */
    private static String startDate;
    private static String endDate;
    private int mPosition;
    /**
     * MyexpandableListAdapter takes its group count from this list and looks up childList by the
     * same position, so childList needs an entry for every group position.
     */
    private static ArrayList<String> groupList;
    private static ArrayList<String> groupkindnameList;
    /**
     * One child list per entry of kindcodelist, in the same order, filled by explainData.
     */
    private static ArrayList<List<TestProjectItem>> childList;
    private static ArrayList<String> kindcodelist;
    private static ArrayList<String> itemcodelist;
    /**
     * Kind names with "全部" in slot 0, so the kind at kindcodelist index i sits at slot i + 1.
     */
    private String[] kindname;
    private String[] itemname;
    /**
     * Its order fixes keys 1..n of mpsIsCheckMap and the preference keys used for each flag; it
     * must not be null, because construction iterates it.
     */
    private ArrayList<TestProjectItem> testProjectItems;

    /**
     * The whole window is built inside the constructor, so context and testProjectItems are
     * assigned before initPopupWindow reads them.
     */
    public PopMeasureDataSelect(Context context, ArrayList<TestProjectItem> testProjectItems) {
        super(context);
        this.context = context;
        this.testProjectItems = testProjectItems;
        initPopupWindow();
    }

    /**
     * Only the project grid is refreshed; the kinds and items fetched by getItemCode still come
     * from the list given to the constructor.
     */
    public void setTestProjectItems(ArrayList<TestProjectItem> testProjectItems) {
        this.testProjectItems = testProjectItems;
        getMeasureProjectChecked();
        mpsAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public void initPopupWindow() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.pop_measure_data_select, null);
        popView = contentView;
        contentView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable());

        setFocusable(true); // 设置弹窗内可点击
        setOutsideTouchable(true); // 设置弹窗外可点击
        initDate();
        initData();
        initView(contentView);
    }

    /**
     * The map and list are created before getMeasureProjectChecked, which clears and refills them
     * in place.
     */
    private void initData() {
        mpsIsCheckMap = new HashMap<>();
        mpsDatas = new ArrayList<>();
        getMeasureProjectChecked();
        ArrayList<Map<Integer, Boolean>> mpsIsCheckMaps = new ArrayList<>();
        mpsIsCheckMaps.add(mpsIsCheckMap);
        mpsAdapter = new MeasureProjectSelectAdapter(context, mpsDatas, mpsIsCheckMaps, 0);
        // Members and selectedFMID must be loaded before UserToggleAdapter is built from them;
        // later changes to selectedFMID reach the adapter only through setSeclection.
        getUserToggle();
        utAdapter = new UserToggleAdapter(context, mFamilyMembers, selectedFMID);
        // The request itself subscribes on the io scheduler, so this thread only builds the
        // parameters and starts the subscription.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getItemCode();
            }
        }).start();
    }

    /**
     * Sends all kind codes joined by commas, in list order with duplicates kept: kind codes 3, 5
     * and 3 give "3,5,3", and an empty list gives "".
     */
    private void getItemCode() {
        Map<String, String> params = new HashMap<String, String>();
        String kindcodelist = "";
        for (int i = 0; i < testProjectItems.size(); i++) {
            if (i == 0) {
                kindcodelist = String.valueOf(testProjectItems.get(i).getKindCode());
            } else {
                kindcodelist += "," + String.valueOf(testProjectItems.get(i).getKindCode());
            }
        }
        params.put("testKindCode", kindcodelist);
        Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
        ca.setTime(new Date()); //设置时间为当前时间
        ca.add(Calendar.DATE, 0);
        Date startdate = ca.getTime(); //结果
        // The timestamp has fourteen digits, year through second, and the sign is the MD5 of that
        // timestamp with a fixed suffix appended, so both must be computed from the same string.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");//使用已知的格式创建SimpleDateFormat 的新实例
        String starttime = sf.format(startdate);//调用当前的实例的 format() 方法来格式化 date,返回格式化后的时间
        params.put("timestamp", starttime);
        String signmd5 = Md5Utils.md5(starttime + "YOUR_SIGN_SALT");
        params.put("sign", signmd5);
        RetrofitUtil.getService().getAllTestProjectKind(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        // A null or empty body gets the same network toast as the error path and
                        // leaves the popup as it was.
                        if (jsonStr == null || jsonStr.length() == 0) {
                            MyToast.show(context, "请检查网络设置！", Toast.LENGTH_SHORT);
                            return;
                        }
                        JSONObject jsonObject = Util.strToJson(jsonStr);
                        try {
                            // Only a true "success" flag leads to parsing "data"; otherwise the
                            // server's "msg" is shown. A missing key throws JSONException, which
                            // is logged, and nothing is updated.
                            if (jsonObject.getBoolean("success")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                explainData(jsonArray);

                            } else {
                                MyToast.show(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        MyToast.show(context, "请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });

    }

    /**
     * Works in two passes over the reply. The first collects each kind's name and code; an entry
     * missing either key is logged and skipped. The second groups items by kind code. Because the
     * reply handler observes on the main thread, the label update at the end runs there.
     */
    private void explainData(JSONArray jsonArray) {
        kindcodelist = new ArrayList<String>();
        itemcodelist = new ArrayList<String>();
        childList = new ArrayList<List<TestProjectItem>>();
        kindname = new String[jsonArray.length() + 1];
        kindname[0] = "全部";
        itemname = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsOb = (JSONObject) jsonArray.opt(i);
            try {
                kindname[i + 1] = jsOb.getString("testKindName");
                kindcodelist.add(jsOb.getString("testKindCode"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For each kind code, every item of every entry is scanned and kept when its own
        // testKindCode string equals that code, so items are grouped by their own code, not by the
        // entry they are nested in. With codes "1" and "2", an item with code 2 inside the entry
        // for "1" lands in the "2" group. The match is plain string equality, so "01" and "1" do
        // not match.
        for (int i = 0; i < kindcodelist.size(); i++) {
            List<TestProjectItem> childTemp = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject object = (JSONObject) jsonArray.opt(j);
                try {
                    // An entry without an "items" array throws here; it is logged and the loop
                    // moves on to the next entry.
                    JSONArray jsonitems = object.getJSONArray("items");
                    if (jsonitems.length() > 0) {
                        for (int k = 0; k < jsonitems.length(); k++) {
                            JSONObject jsObitem = (JSONObject) jsonitems.opt(k);
                            TestProjectItem item = new TestProjectItem();
                            item.setName(jsObitem.getString("testItemName"));
                            item.setenname(jsObitem.getString("testItemNameEn"));
                            item.setKindCode(Integer.parseInt(jsObitem.getString("testKindCode")));
                            String kindcodepd = jsObitem.getString("testKindCode");
                            if (kindcodelist.get(i).toString().equals(kindcodepd)) {
                                childTemp.add(item);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            childList.add(childTemp);
        }
        tv_show_item_smart.setText(kindname[0]);
    }

    private void getUserToggle() {
        getFamilyMembers();
    }

    /**
     * Reads every row of familyMembers, in query order, into the list the member grid shows.
     */
    private void getFamilyMembers() {
        mFamilyMembers = new ArrayList<>();
        try {
            db = SqliteDBGetter.newInstance().openDatabase(context, "medical.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor c = db.rawQuery("SELECT * FROM familyMembers", null);
        while (c.moveToNext()) {
            FamilyMemberModel familyMemberModel = new FamilyMemberModel();
            familyMemberModel.setPatientId(c.getLong(c.getColumnIndex("patientId")));
            familyMemberModel.setName(c.getString(c.getColumnIndex("realName")));
            familyMemberModel.setImageName(c.getString(c.getColumnIndex("imageName")));
            familyMemberModel.setRelation(c.getString(c.getColumnIndex("relation")));
            familyMemberModel.setHeight(c.getString(c.getColumnIndex("height")));
            familyMemberModel.setidcard(c.getString(c.getColumnIndex("idcard")));
            mFamilyMembers.add(familyMemberModel);
        }
        c.close();
        SharedPreferences preferences = context.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE);
        // Falls back to SystemConst.patientId when no member was saved yet; the key is the one
        // setUserToggle writes.
        selectedFMID = preferences.getLong("被选中的家庭成员ID", SystemConst.patientId);
    }

    /**
     * commit writes synchronously, so the saved member is on disk before the fragment is told to
     * reload.
     */
    private void setUserToggle() {
        SharedPreferences preferences = context.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("被选中的家庭成员ID", selectedFMID);
        editor.commit();
        FragmentMeasureDataText.patientId = selectedFMID;
    }

    private void setDate() {
        FragmentMeasureDataText.startDate = startDate;
        FragmentMeasureDataText.endDate = endDate;
    }

    /**
     * Key 0 of mpsIsCheckMap is "全部", and key i + 1 is testProjectItems.get(i). Flags are stored
     * under the item name, so two items with the same name share one flag. Unknown names read as
     * unchecked. The list and the map are refilled in place, since the adapter holds both.
     */
    public void getMeasureProjectChecked() {
        mpsDatas.clear();
        mpsIsCheckMap.clear();
        SharedPreferences preferences = context.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE);
        mpsIsCheckMap.put(0, preferences.getBoolean("全部", false));
        mpsDatas.add("全部");
        for (int i = 0; i < testProjectItems.size(); i++) {
            mpsIsCheckMap.put(i + 1, preferences.getBoolean(testProjectItems.get(i).getName(), false));
            mpsDatas.add(testProjectItems.get(i).getName());
        }
    }

    /**
     * Writes every flag back under the same keys getMeasureProjectChecked reads. testItemCodes
     * becomes the comma-joined codes of checked items, without key 0. For example, checked codes A
     * and B give "A,B". If nothing is checked, the codes of all items are used instead, and no
     * items give "".
     */
    public void setMeasureProjectChecked() {
        // Reset first, because the loop below appends to the current value.
        FragmentMeasureDataText.testItemCodes = "";
        SharedPreferences preferences = context.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<Integer, Boolean> entry : mpsIsCheckMap.entrySet()) {
            if (entry.getKey() == 0) {
                editor.putBoolean("全部", entry.getValue());
            } else {
                // Key k maps back to item k - 1, so the map must have been built from the current
                // testProjectItems; a key beyond its size would throw.
                editor.putBoolean(testProjectItems.get(entry.getKey() - 1).getName(), entry.getValue());
                if (entry.getValue()) {
                    FragmentMeasureDataText.testItemCodes += testProjectItems.get(entry.getKey() - 1).getItemCode() + ",";
                }
            }
        }
        editor.commit();
        // Drops the trailing comma left by the loops, turning "A,B," into "A,B".
        if (!FragmentMeasureDataText.testItemCodes.equals("")) {
            FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes.substring(0, FragmentMeasureDataText.testItemCodes.length() - 1);
        } else if (testProjectItems.size() > 0) {
            for (int i = 0; i < testProjectItems.size(); i++) {
                FragmentMeasureDataText.testItemCodes += testProjectItems.get(i).getItemCode() + ",";
            }
            FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes.substring(0, FragmentMeasureDataText.testItemCodes.length() - 1);
        }
    }

    /**
     * Finds the views and attaches listeners and adapters; the project grid is hidden and the kind
     * label opens a separate screen.
     */
    private void initView(View contentView) {
        tv_show_item_smart = (TextView) contentView.findViewById(R.id.tv_show_item_smart2);
        tv_show_item_smart.setOnClickListener(this);
        tv_date_start = (TextView) contentView.findViewById(R.id.tv_date_start);
        tv_date_end = (TextView) contentView.findViewById(R.id.tv_date_end);
        gv_measure_project = (NoScrollGridView) contentView.findViewById(R.id.gv_measure_project);
        gv_measure_project.setVisibility(View.GONE);
        gv_user_toggle = (NoScrollGridView) contentView.findViewById(R.id.gv_user_toggle);
        bt_save_pop_mds = (Button) contentView.findViewById(R.id.bt_save_pop_mds);

        tv_date_start.setOnClickListener(this);
        tv_date_end.setOnClickListener(this);
        bt_save_pop_mds.setOnClickListener(this);
        // Shows the dates initDate prepared, which is why initDate runs first.
        tv_date_start.setText(startDate);
        tv_date_end.setText(endDate);
        gv_measure_project.setAdapter(mpsAdapter);
        gv_measure_project.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
            }
        });
        gv_user_toggle.setAdapter(utAdapter);
        // A tap only moves the highlight and selectedFMID; nothing is saved until the save button
        // is pressed.
        gv_user_toggle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedFMID = mFamilyMembers.get(position).getPatientId();
                utAdapter.setSeclection(selectedFMID);
                utAdapter.notifyDataSetChanged();
            }
        });
        expandableListView = (ExpandableListView) contentView.findViewById(R.id.gv_measure_projectlist);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(this);

    }

    /**
     * Static, and it only touches the static date fields. When the fragment already has a start
     * date, both of the fragment's dates are reused as they are; otherwise the range runs from the
     * first of the month six months back to today.
     */
    public static void initDate() {
        if (FragmentMeasureDataText.startDate != null) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            endDate = FragmentMeasureDataText.endDate;
            startDate = FragmentMeasureDataText.startDate;
        } else {

            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            endDate = sDateFormat.format(new Date());//当前时间
            Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
            ca.setTime(new Date()); //设置时间为当前时间
            ca.add(Calendar.MONTH, -6);//月份减六
            Date sixMonthsAgo = ca.getTime(); //结果
            // substring(0, 8) keeps "yyyy-MM-" and "01" is appended. A day in August gives the 1st
            // of February of the same year, and a day in March gives the 1st of September of the
            // year before; the day clamping Calendar.add may apply is discarded.
            startDate = sDateFormat.format(sixMonthsAgo).substring(0, 8) + "01";
        }
    }

    public View getView() {
        return popView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date_start:
                showMonPicker(1);
                break;
            case R.id.tv_date_end:
                showMonPicker(2);
                break;
            // Builds the same comma-joined kind codes as getItemCode and passes them as the
            // "kindcodelist" extra.
            case R.id.tv_show_item_smart2:
                String kindcodelist = "";
                for (int i = 0; i < testProjectItems.size(); i++) {
                    if (i == 0) {
                        kindcodelist = String.valueOf(testProjectItems.get(i).getKindCode());
                    } else {
                        kindcodelist += "," + String.valueOf(testProjectItems.get(i).getKindCode());
                    }
                }
                Intent intent = new Intent(context, Smartitemlistandgridview.class);
                intent.putExtra("kindcodelist", kindcodelist);
                context.startActivity(intent);
                break;
            // saveSelectMethod reads fields, not views, so dismissing first does not change what
            // gets saved.
            case R.id.bt_save_pop_mds:
                dismiss();
                saveSelectMethod();
                break;
            default:
                break;
        }
    }

    /**
     * Member and dates are written to the fragment's static fields before GetList is sent, so the
     * handler sees the new values when it processes the message.
     */
    @SuppressWarnings("deprecation")
    private void saveSelectMethod() {
        setUserToggle();
        setDate();
        FragmentMeasureDataText.mSubHandler.sendEmptyMessage(FragmentMeasureDataText.GetList);
    }


    /**
     * StartOrEnd 1 edits the start date and 2 the end date; any other value opens the picker at
     * the current time and changes nothing.
     */
    public void showMonPicker(final int StartOrEnd) {
        final Calendar localCalendar = Calendar.getInstance();
        switch (StartOrEnd) {
            case 1:
                // Seeds the picker from the label's current text; strToDate falls back to now when
                // the text does not parse.
                localCalendar.setTime(PopMeasureDataSelect.strToDate("yyyy-MM-dd", tv_date_start.getText().toString()));
                break;
            case 2:
                localCalendar.setTime(PopMeasureDataSelect.strToDate("yyyy-MM-dd", tv_date_end.getText().toString()));
                break;
            default:
                break;
        }
        new MonPickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker paramDatePicker, int year, int monthOfYear, int dayOfMonth) {
                // Copies the picked year, month and day onto the seeded calendar, then updates
                // both the static field and the label so they stay equal.
                localCalendar.set(Calendar.YEAR, year);
                localCalendar.set(Calendar.MONTH, monthOfYear);
                localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                switch (StartOrEnd) {
                    case 1:
                        startDate = PopMeasureDataSelect.clanderTodatetime(localCalendar, "yyyy-MM-dd");
                        tv_date_start.setText(startDate);
                        break;
                    case 2:
                        endDate = PopMeasureDataSelect.clanderTodatetime(localCalendar, "yyyy-MM-dd");
                        tv_date_end.setText(endDate);
                        break;
                    default:
                        break;
                }
                //将页面TextView的显示更新为最新时间
            }
        }, localCalendar.get(Calendar.YEAR), localCalendar
                .get(Calendar.MONTH), localCalendar
                .get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * On ParseException it logs and returns the current date and time instead of failing.
     */
    public static Date strToDate(String style, String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        Date parsed;
        try {
            parsed = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            parsed = new Date();
        }
        return parsed;
    }

    /**
     * Formats in the default locale and time zone, like strToDate, so the two round-trip with the
     * same pattern.
     */
    public static String clanderTodatetime(Calendar calendar, String style) {
        SimpleDateFormat formatter = new SimpleDateFormat(style);
        return formatter.format(calendar.getTime());
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {   // process incoming messages here
            switch (msg.what) {
                // The message payload is read as a String.
                case GetKindandItem:
                    String smartitemlist = (String) msg.obj;
                    break;
            }
        }
    };

    /**
     * Returning false lets ExpandableListView expand or collapse the group as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    /**
     * Returning false leaves the child click unconsumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    //二级列表的适配器
    class MyexpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater inflater;

        public MyexpandableListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childList.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public TestProjectItem getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are simply the positions.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses the recycled row through its GroupHolder tag, sets the group title, and picks the
         * hide icon for an expanded group and the show icon for a collapsed one.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.item_group_measure_data, null);
                groupHolder.tv_group_date = (TextView) convertView.findViewById(R.id.tv_group_date);
                groupHolder.iv_group_image = (ImageView) convertView.findViewById(R.id.iv_group_image);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            groupHolder.tv_group_date.setText(getGroup(groupPosition).toString());
            if (isExpanded) {
                groupHolder.iv_group_image.setImageResource(R.mipmap.icon_group_hide);
            } else {
                groupHolder.iv_group_image.setImageResource(R.mipmap.icon_group_show);
            }
            return convertView;
        }

        /**
         * Reuses the recycled row through its ChildHolder tag; only the item name is filled in.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.item_child_projectitem_data, null);
                childHolder.tv_child_itemname = (TextView) convertView.findViewById(R.id.tv_child_itemname);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            childHolder.tv_child_itemname.setText(childList.get(groupPosition).get(childPosition).getName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Views of a group row, cached as the row's tag so recycled rows skip findViewById.
     */
    class GroupHolder {
        TextView tv_group_date;
        ImageView iv_group_image;
    }

    /**
     * Views of a child row, cached as the row's tag; getChildView only fills tv_child_itemname.
     */
    class ChildHolder {
        TextView tv_child_name;          // 项目名
        TextView tv_child_value;         // 测量值
        ImageView iv_child_warn;         // 警示（偏高/偏低）
        ImageView iv_child_type;         // 文件类型（声音/视频……）
        ImageView iv_belong;             // 报告的来源
        TextView tv_child_unit;          // 测量项目单位
        TextView tv_child_reference;     // 参考值
        TextView tv_child_itemname;      //项目名称
        TextView tv_child_enname;        //项目英文名
        ImageView image_testkind;        //测量类型图标
    }

}
