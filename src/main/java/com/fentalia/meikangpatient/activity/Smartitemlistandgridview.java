/*
 * Shows the test kinds and their items for the kinds passed in the "kindcodelist" extra, and turns
 * the user's choice into shared selection strings. onCreate starts the load. getItemCode posts a
 * signed request, and explainData groups the returned items by kind into the static childList.
 * getMeasureProjectChecked then reads the stored check states per kind, and ListViewAdapter draws
 * one row with an item grid for each kind. Tapping the right title icon runs getchosesmartitem,
 * which writes the chosen names and codes into PopMeasureDataSelect and FragmentMeasureDataText
 * before the screen closes.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.MeasureProjectSelectAdapter;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataText;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.NoScrollGridView;
import com.fentalia.meikangpatient.widget.PopMeasureDataSelect;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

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

public class Smartitemlistandgridview extends Activity implements View.OnClickListener{
    private ImageView title_img_left, title_img_right;
    private TextView title;
    private String[] kindname;
    private String[] itemname;
    private ListView listview;
    private Context context;
    private String kindcodestring = "";

    private static ArrayList<String>groupList = null;
    /**
     * childList, kindcodelist and itemcodelist are static, so they outlive this activity;
     * explainData replaces them on every successful load. Index i of childList holds the items of
     * kindcodelist entry i.
     */
    private static ArrayList<List<TestProjectItem>> childList = null;
    private static ArrayList<String> kindcodelist = null;
    private static ArrayList<String> itemcodelist = null;
    private static ArrayList<String>groupkindnameList = null;
    private static final int GetKindandItem = 1;

    private List<String> mpsDatas;// 项目数据
    private Map<Integer, Boolean> mpsIsCheckMap;// 项目是否选中
    private MeasureProjectSelectAdapter mpsAdapter;

    /**
     * One entry per kind row, in childList order: the item names, and a map from item position to
     * its stored check state. getView and getchosesmartitem both index these lists by row.
     */
    private ArrayList<List<String>> mpsDataslist;// 项目数据
    private ArrayList<Map<Integer, Boolean>> mpsIsCheckMaplist;// 项目是否选中

    private ArrayList<TestProjectItem> testProjectItems;

    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetKindandItem:
                    String result = (String) msg.obj;
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testsmartitem_listandgrid);

        context = this;
        // Sent as testKindCode in the request; a missing extra leaves null here in place of the ""
        // default.
        kindcodestring = getIntent().getStringExtra("kindcodelist");

        // initData only starts the request. The answer is delivered on the main thread after
        // onCreate returns, so initview has set listview by the time explainData uses it.
        initData();
        initview();
    }

    private void initview(){

        title = (TextView) findViewById(R.id.title_tv);
        title.setText("健康记录");

        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);

        title_img_right = (ImageView) findViewById(R.id.title_image_right);
        title_img_right.setImageResource(R.mipmap.btn_check_off_normal);
        title_img_right.setVisibility(View.VISIBLE);
        title_img_right.setOnClickListener(this);

        listview = (ListView) findViewById(R.id.listViewtestsmartitem);
    }

    private void initData() {
        mpsDataslist = new ArrayList<>();
        mpsIsCheckMaplist = new ArrayList<>();
        mpsDatas = new ArrayList<String>();
        mpsIsCheckMap = new HashMap<Integer, Boolean>();
        // The request is started off the main thread, and the subscription itself moves the
        // network call to the io scheduler.
        new Thread(new Runnable(){
            public void run(){
                getItemCode();
            }
        }).start();
    }

    private void getItemCode() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("testKindCode",kindcodestring);

        // Adding zero days keeps the current time, which is formatted as a 14-digit yyyyMMddHHmmss
        // string.
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        ca.add(Calendar.DATE, 0);
        Date startdate = ca.getTime();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
        String starttime = sf.format(startdate);

        params.put("timestamp", starttime);
        // The sign is the MD5 of the timestamp followed by a fixed suffix, so it changes with
        // every request.
        String signmd5 = Md5Utils.md5(starttime + "SIGN_SECRET_PLACEHOLDER");
        params.put("sign", signmd5);

        RetrofitUtil.getService().getAllTestProjectKind(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String jsonStr) throws Exception {
                        // An empty body and a transport error (the second consumer) both show the
                        // same network hint, and nothing is drawn in either case.
                        if (jsonStr == null || jsonStr.length() == 0) {
                            MyToast.show(context,"请检查网络设置！", Toast.LENGTH_SHORT);
                        } else {
                            JSONObject jsonObject = Util.strToJson(jsonStr);
                            try {
                                // Only a response with success true reaches explainData; otherwise
                                // the server's msg text is shown. A JSONException, for instance a
                                // missing data array, is only printed.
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
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        MyToast.show(context,"请检查网络设置！", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Expects data to be an array of kinds, each with testKindName, testKindCode and an items
     * array.
     */
    private void explainData(JSONArray jsonArray){
        kindcodelist = new ArrayList<String>();
        itemcodelist = new ArrayList<String>();
        childList = new ArrayList<List<TestProjectItem>>();

        // kindname is indexed like kindcodelist; its extra last slot stays null.
        kindname = new String[jsonArray.length() + 1];
        itemname = new String[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsOb = (JSONObject) jsonArray.opt(i);
            try {
                kindname[i] = jsOb.getString("testKindName");
                kindcodelist.add(jsOb.getString("testKindCode"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // For each kind, every item of every kind is scanned, and an item lands in the row whose
        // code equals its own testKindCode, not the row of the kind object it sits under. Example:
        // kinds "1" and "2", with item 11 (testKindCode "1") and item 21 (testKindCode "2"), give
        // childList [[11],[21]]. testItemCode and testKindCode must parse as integers.
        for (int i = 0; i < kindcodelist.size(); i++) {
            ArrayList<TestProjectItem> childTemp = new ArrayList<TestProjectItem>();
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject object = (JSONObject) jsonArray.opt(j);
                try {
                    JSONArray jsonitems = object.getJSONArray("items");
                    if (jsonitems.length() > 0) {
                        for (int k = 0; k < jsonitems.length(); k++) {
                            JSONObject jsObitem = (JSONObject) jsonitems.opt(k);
                            TestProjectItem item = new TestProjectItem();
                            item.setName(jsObitem.getString("testItemName"));
                            item.setenname(jsObitem.getString("testItemNameEn"));
                            item.setItemCode(Integer.parseInt(jsObitem.getString("testItemCode")));
                            item.setKindCode(Integer.parseInt(jsObitem.getString("testKindCode")));
                            String kindcodepd = jsObitem.getString("testKindCode");
                            itemcodelist.add(jsObitem.getString("testItemCode"));
                            if (kindcodelist.get(i).toString().equals(kindcodepd)){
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

        // Check states must be loaded before the adapter is set, because getView reads
        // mpsDataslist by row.
        getMeasureProjectChecked();
        listview.setAdapter(new ListViewAdapter(context));
    }

    /**
     * Copies one kind's items into testProjectItems, then reads the check states again.
     */
    private void getSmartItembyindex(int index){
        testProjectItems = new ArrayList<TestProjectItem>();
        testProjectItems.clear();
        List<TestProjectItem> itemonekindlist = childList.get(index);
        if(itemonekindlist.size() > 0){
            for (int i = 0; i < itemonekindlist.size(); i++) {
                testProjectItems.add(itemonekindlist.get(i));
            }
        }
        getMeasureProjectChecked();
    }

    /**
     * Check states live in the MeasureProjectChecked preferences under each item's name and
     * default to false, so items that share a name share one state. Each call appends one entry
     * per kind to mpsDataslist and mpsIsCheckMaplist.
     */
    public void getMeasureProjectChecked() {
        for(int j = 0;j < childList.size();j++){
            mpsDatas = new ArrayList<String>();
            mpsIsCheckMap = new HashMap<Integer, Boolean>();
            SharedPreferences preferences = context.getSharedPreferences(
                    "MeasureProjectChecked", MODE_PRIVATE);
            for (int i = 0; i < childList.get(j).size(); i++) {
                // The map keys are positions within the kind's list; getchosesmartitem uses them
                // to look the item up in childList.
                mpsIsCheckMap.put(i, preferences.getBoolean(childList.get(j).get(i).getName(), false));
                mpsDatas.add(childList.get(j).get(i).getName());
            }
            mpsDataslist.add(mpsDatas);
            mpsIsCheckMaplist.add(mpsIsCheckMap);
        }
    }

    public static class ListHolder {
        ImageView listheadimage;
        TextView name;
        NoScrollGridView gridview;
        RelativeLayout head_item;
    }

    /**
     * Rebuilds both shared strings from scratch: the checked names joined by commas for the label,
     * and the checked item codes for the query. Example: item A (code 5) checked in row 0 and B
     * (code 7) checked in row 1 give "A,B" and "5,7". Within a row, the order is the map's
     * iteration order.
     */
    private void getchosesmartitem(){
        PopMeasureDataSelect.smartitemnamelist = "";
        FragmentMeasureDataText.testItemCodes = "";
        for (int i = 0; i < mpsIsCheckMaplist.size(); i++) {
            mpsIsCheckMap = mpsIsCheckMaplist.get(i);
            for(Map.Entry<Integer,Boolean>entry:mpsIsCheckMap.entrySet()){
                // 遍历mpsIsCheckMap判断是否选中
                if(entry.getValue()){
                    // 找出选中项
                    if(PopMeasureDataSelect.smartitemnamelist.equals("")){
                        PopMeasureDataSelect.smartitemnamelist = childList.get(i).get(entry.getKey()).getName();
                    } else {
                        PopMeasureDataSelect.smartitemnamelist = PopMeasureDataSelect.smartitemnamelist + ","
                                + childList.get(i).get(entry.getKey()).getName();
                    }
                    // Every code gets a trailing comma here; the last one is cut once the loops
                    // finish.
                    FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes + childList.get(i).get(entry.getKey()).getItemCode() + ",";
                }
            }
        }
        // The trailing comma is removed only when something was added; with nothing checked, every
        // code in itemcodelist is used instead and the label shows "全部". itemcodelist is null
        // until a load succeeds and empty when the server lists no items; the codes then stay "".
        if(!FragmentMeasureDataText.testItemCodes.equals("")){
            FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes.substring(0,FragmentMeasureDataText.testItemCodes.length()-1);
            PopMeasureDataSelect.tv_show_item_smart.setText(PopMeasureDataSelect.smartitemnamelist);
        } else{
            for (int i = 0; itemcodelist != null && i < itemcodelist.size(); i++) {
                FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes + itemcodelist.get(i)+ ",";
            }
            if (!FragmentMeasureDataText.testItemCodes.equals("")) {
                FragmentMeasureDataText.testItemCodes = FragmentMeasureDataText.testItemCodes.substring(0,FragmentMeasureDataText.testItemCodes.length()-1);
            }
            PopMeasureDataSelect.tv_show_item_smart.setText("全部");
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.title_image_left:
                finish();
                break;
            // The choice is saved before finish(); the left icon closes the screen without
            // touching the shared strings.
            case R.id.title_image_right:
                getchosesmartitem();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * One row per kind code: row p shows kindname[p] and a grid over mpsDataslist[p].
     */
    public class ListViewAdapter extends BaseAdapter{
        private Context context;
        private LayoutInflater inflater;

        public ListViewAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return kindcodelist.size();
        }

        @Override
        public Object getItem(int position) {
            return kindcodelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListHolder holder = null;
            // Rows are always inflated anew, recycled views are not reused
            if(true) {
                holder = new ListHolder();
                convertView = inflater.inflate(R.layout.smartitemlistview_item, null);
                holder.listheadimage = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.name = (TextView) convertView.findViewById(R.id.textView1);
                holder.gridview = (NoScrollGridView) convertView.findViewById(R.id.gv_measure_project);
                holder.head_item = (RelativeLayout)convertView.findViewById(R.id.head_item);
                convertView.setTag(holder);
            } else {
                holder = (ListHolder) convertView.getTag();
            }
            holder.name.setText(kindname[position]);
            // The grid adapter gets this row's names, the whole list of check maps and the row
            // index; a fresh adapter is made on each bind.
            mpsAdapter = new MeasureProjectSelectAdapter(context,
                    mpsDataslist.get(position), mpsIsCheckMaplist,position);
            holder.gridview.setAdapter(mpsAdapter);
            holder.head_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row header only shows the row position in a toast.
                    Toast.makeText(context,position + "",Toast.LENGTH_LONG).show();
                }
            });
            return convertView;
        }
    }
}
