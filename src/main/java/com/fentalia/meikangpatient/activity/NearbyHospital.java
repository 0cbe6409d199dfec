/*
 * Lists hospitals filtered by a province, city and area cascade, each level picked from its own
 * drop-down popup. On start it restores saved province, city and district names and loads the
 * provinces. When the saved names match, the getFirstCity and getFirstArea chain walks down to
 * that area's hospitals. Later picks go through getCity and getArea, which reload the level below
 * and select its first entry. Every request is asynchronous, so each level's list is filled, and
 * the next request started, only from the previous reply's callback. Tapping a hospital row opens
 * Hospital with that row's id and name.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.apistore.sdk.ApiCallBack;
import com.baidu.apistore.sdk.ApiStoreSDK;
import com.baidu.apistore.sdk.network.Parameters;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.IPConstants;
import com.fentalia.meikangpatient.adapter.FindHospitalAreaAdapter;
import com.fentalia.meikangpatient.adapter.HospitalAdapter;
import com.fentalia.meikangpatient.bean.HospitalInfos;
import com.fentalia.meikangpatient.bean.provinceInfo;
import com.fentalia.meikangpatient.utils.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：附近医院
 */

public class NearbyHospital extends Activity implements View.OnClickListener {
    /**
     * ll_province, ll_city and ll_area are the tabs that open the three popups; their selected
     * state mirrors whether their popup is open. ll_main is the anchor the popups drop down from.
     */
    private LinearLayout ll_province, ll_city, ll_area, ll_main;
    private ListView listview;
    private ImageView iv_left;
    private TextView id_tv_head;
    private ImageView id_iv_right;

    /**
     * Entries for each level of the cascade, shared with the matching adapter and item-click
     * listener. At most one entry per list has its select flag set, and that entry is the current
     * choice. The lists are created in initPopup, so they are null until initData runs.
     */
    private List<provinceInfo> proList;
    private List<provinceInfo> cityList;
    private List<provinceInfo> areaList;

    /**
     * Created in initView and shared with hospitalAdapter; the row click listener indexes it by
     * list position, so it must match what the adapter shows.
     */
    private List<HospitalInfos> hosList;

    private ListView lv_province, lv_city, lv_area;
    private FindHospitalAreaAdapter province_adapter, city_adapter, area_adapter;
    private HospitalAdapter hospitalAdapter;

    private PopupWindow provincePopup, cityPopup, areaPopup;

    private TextView tv_province, tv_city, tv_area;
    private ImageView emptyView;

    /**
     * Names read from preferences and used only by getProvince, getFirstCity and getFirstArea to
     * find the saved choice; user picks never update them.
     */
    private String province, city, area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearbyhospital);
        // Order matters: initView creates hosList and hospitalAdapter, and initData builds the
        // popups and area lists. initListener attaches listeners to those popups and their
        // ListViews, so it must run last.
        initToolBar();
        initView();
        initData();
        initListener();
    }

    private void initData() {
        // Province, City and District under the "data" preferences hold the last location; each
        // one defaults to an empty string when missing.
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        province = sp.getString("Province", "");
        city = sp.getString("City", "");
        area = sp.getString("District", "");
        // Without a saved province the tabs show placeholder labels. getProvince then matches
        // nothing, so no city, area or hospital request follows until the user picks.
        if (TextUtils.isEmpty(province)) {
            tv_province.setText("省份");
            tv_city.setText("城市");
            tv_area.setText("地区");
        } else {
            tv_province.setText(province);
            tv_city.setText(city);
            tv_area.setText(area);
        }
        // initPopup must come before getProvince because the reply callback appends to proList and
        // notifies province_adapter, which are both created there.
        initPopup();
        getProvince();

    }

    //获取省，在这个方法重加调用了获取市的接口
    private void getProvince() {
        // Level "0" with no code asks getLowerAreaList for the top level. Levels "1" and "2", each
        // with the parent's code, return cities and areas in the methods below.
        Parameters para = new Parameters();
        para.put("level", "0");
        // The timeout is set on the SDK before every request in this class, not once.
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/getLowerAreaList"), "POST", para, new ApiCallBack() {
            @Override
            public void onSuccess(int i, String s) {
                try {
                    provinceInfo bean;
                    // The reply must be a JSON array of objects carrying every key read below. A
                    // missing key throws JSONException and ends the loop. Entries parsed before it
                    // stay in proList, and the rest of the handler, including the notify, is
                    // skipped.
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean = new provinceInfo();
                        bean.setCode(jsonObject.getInt("code"));
                        bean.setName(jsonObject.getString("name"));
                        bean.setLargeAreaCode(jsonObject.getString("largeAreaCode"));
                        bean.setLargeAreaName(jsonObject.getString("largeAreaName"));
                        bean.setIds(jsonObject.getString("ids"));
                        bean.setCodes(jsonObject.getString("codes"));
                        bean.setNames(jsonObject.getString("names"));
                        // Appends without clearing; this is safe only because getProvince runs
                        // once, from initData.
                        proList.add(bean);
                    }
                    if (!TextUtils.isEmpty(province))
                        for (int k = 0; k < proList.size(); k++) {
                            provinceInfo info = proList.get(k);
                            if (info.getName().equals(province)) {
                                getFirstCity(info.getCode());
                                info.setSelect(true);
                                return;
                            }
                        }
                    province_adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {

            }


            @Override
            public void onError(int i, String s, Exception e) {
                // On failure only a toast is shown; proList stays empty and no retry is made.
                MyToast.showShort(NearbyHospital.this, "网络连接异常");


            }
        });
    }

    //初始化调用一次，为了获得第一个市的级联关系
    private void getFirstCity(int code) {
        // Unlike getCity, it neither clears cityList nor selects a first entry. It runs once, from
        // the saved-province match, and looks only for the saved city name.
        Parameters para = new Parameters();
        para.put("level", "1");
        // The int code is turned into a string for the form parameter, for example 42 becomes
        // "42".
        para.put("code", code + "");
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/getLowerAreaList"), "POST", para, new ApiCallBack() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {
                MyToast.showShort(NearbyHospital.this, "网络连接异常");

            }

            @Override
            public void onSuccess(int i, String s) {
                try {
                    provinceInfo bean;
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean = new provinceInfo();
                        bean.setCode(jsonObject.getInt("code"));
                        bean.setName(jsonObject.getString("name"));
                        bean.setLargeAreaCode(jsonObject.getString("largeAreaCode"));
                        bean.setLargeAreaName(jsonObject.getString("largeAreaName"));
                        bean.setIds(jsonObject.getString("ids"));
                        bean.setCodes(jsonObject.getString("codes"));
                        bean.setNames(jsonObject.getString("names"));
                        cityList.add(bean);
                    }

                    // If the saved city is not in the reply, nothing is selected, no area or
                    // hospital request follows, and tv_city keeps the saved text. Only the city
                    // list is refreshed.
                    for (int k = 0; k < cityList.size(); k++) {
                        provinceInfo info = cityList.get(k);
                        if (info.getName().equals(city)) {
                            info.setSelect(true);
                            getFirstArea(info.getCode());
                            return;
                        }
                    }
                    city_adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    //重新填写市数据
    private void getCity(int code) {
        // Reloads cities after the user picks a province, then cascades into getArea for the first
        // city.
        Parameters para = new Parameters();
        para.put("level", "1");
        para.put("code", code + "");
        // The list is emptied before the request is sent. If the request fails, the city popup
        // stays empty while the area list keeps its old entries.
        cityList.clear();
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/getLowerAreaList"), "POST", para, new ApiCallBack() {
            @Override
            public void onSuccess(int i, String s) {
                try {
                    provinceInfo bean;
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean = new provinceInfo();
                        bean.setCode(jsonObject.getInt("code"));
                        bean.setName(jsonObject.getString("name"));
                        bean.setLargeAreaCode(jsonObject.getString("largeAreaCode"));
                        bean.setLargeAreaName(jsonObject.getString("largeAreaName"));
                        bean.setIds(jsonObject.getString("ids"));
                        bean.setCodes(jsonObject.getString("codes"));
                        bean.setNames(jsonObject.getString("names"));
                        cityList.add(bean);
                    }
                    // A reply with no cities shows "暂无" and empties the areas and hospitals, as
                    // for 台湾省. Otherwise the first entry becomes the selection and drives the
                    // area request.
                    if (cityList.isEmpty()) {
                        areaList.clear();
                        city_adapter.notifyDataSetChanged();
                        area_adapter.notifyDataSetChanged();
                        tv_city.setText("暂无");
                        tv_area.setText("暂无");
                        hosList.clear();
                        hospitalAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Example: a reply of [A code 5, B code 7] selects A, shows "A" on the city
                    // tab and calls getArea(5).
                    cityList.get(0).setSelect(true);
                    tv_city.setText(cityList.get(0).getName());
                    city_adapter.notifyDataSetChanged();
                    getArea(cityList.get(0).getCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {

                MyToast.showShort(NearbyHospital.this, "网络连接异常");
            }
        });
    }

    //初始化调用一次，为了获得第一个地区的级联关系
    private void getFirstArea(int code) {
        // Counterpart of getFirstCity one level down: it appends to areaList and selects only an
        // entry whose name equals the saved district.
        Parameters para = new Parameters();
        para.put("level", "2");
        para.put("code", code + "");
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/getLowerAreaList"), "POST", para, new ApiCallBack() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {
                MyToast.showShort(NearbyHospital.this, "网络连接异常");
            }

            @Override
            public void onSuccess(int i, String s) {
                try {
                    provinceInfo bean;
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean = new provinceInfo();
                        bean.setCode(jsonObject.getInt("code"));
                        bean.setName(jsonObject.getString("name"));
                        bean.setLargeAreaCode(jsonObject.getString("largeAreaCode"));
                        bean.setLargeAreaName(jsonObject.getString("largeAreaName"));
                        bean.setIds(jsonObject.getString("ids"));
                        bean.setCodes(jsonObject.getString("codes"));
                        bean.setNames(jsonObject.getString("names"));
                        areaList.add(bean);
                    }
                    for (int k = 0; k < areaList.size(); k++) {
                        provinceInfo info = areaList.get(k);
                        // Logs every area name at error level while searching for the saved one.
                        Log.e("TAG", info.getName());
                        if (info.getName().equals(area)) {
                            info.setSelect(true);
                            getHospital(info.getCode());
                            return;
                        }
                    }

                    area_adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    //重新填写地区数据
    private void getArea(int code) {
        // Reloads areas for a picked city, or for the first city that getCity selected, then loads
        // hospitals for the first area.
        Parameters para = new Parameters();
        para.put("level", "2");
        para.put("code", code + "");
        // Cleared before the request, like cityList in getCity, so a failed request leaves the
        // area popup empty.
        areaList.clear();
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/getLowerAreaList"), "POST", para, new ApiCallBack() {
            @Override
            public void onSuccess(int i, String s) {
                try {
                    provinceInfo bean;
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean = new provinceInfo();
                        bean.setCode(jsonObject.getInt("code"));
                        bean.setName(jsonObject.getString("name"));
                        bean.setLargeAreaCode(jsonObject.getString("largeAreaCode"));
                        bean.setLargeAreaName(jsonObject.getString("largeAreaName"));
                        bean.setIds(jsonObject.getString("ids"));
                        bean.setCodes(jsonObject.getString("codes"));
                        bean.setNames(jsonObject.getString("names"));
                        areaList.add(bean);
                    }
                    // A reply with no areas shows "暂无" and empties the hospitals. Otherwise the
                    // first area becomes the selection and its code is passed on to getHospital.
                    if (areaList.isEmpty()) {
                        area_adapter.notifyDataSetChanged();
                        tv_area.setText("暂无");
                        hosList.clear();
                        hospitalAdapter.notifyDataSetChanged();
                        return;
                    }
                    areaList.get(0).setSelect(true);
                    tv_area.setText(areaList.get(0).getName());
                    area_adapter.notifyDataSetChanged();
                    getHospital(areaList.get(0).getCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {

                MyToast.showShort(NearbyHospital.this, "网络连接异常");


            }
        });
    }

    //填写医院
    private void getHospital(int areaCode) {
        // Clearing happens at once, but the adapter is not notified until the reply arrives, and
        // on error it is not notified at all.
        if (hosList.size() != 0)
            hosList.clear();
        Parameters para = new Parameters();
        // The area code sent here is the code of the selected level-2 entry.
        para.put("areaCode", areaCode + "");
        ApiStoreSDK.setConnectTimeout(20000);
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/hosp/getHospitalList"), "POST", para, new ApiCallBack() {
            @Override
            public void onSuccess(int i, String s) {
                try {
                    Log.e("TAG", "hospital_json:" + s);
                    // Every key below is required on each element; a missing one aborts parsing,
                    // and earlier hospitals remain in hosList without a notify.
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        HospitalInfos bean = new HospitalInfos();
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(j);
                        bean.setAreaCode(jsonObject.getInt("areaCode"));
                        bean.setContactPhone(jsonObject.getString("contactPhone"));
                        bean.setContacts(jsonObject.getString("contacts"));
                        bean.setCreatedTime(jsonObject.getString("createdTime"));
                        bean.setHosLevel(jsonObject.getInt("hosLevel"));
                        bean.setHosType(jsonObject.getInt("hosType"));
                        bean.setHospAddress(jsonObject.getString("hospAddress"));
                        bean.setHospName(jsonObject.getString("hospName"));
                        bean.setHospShortName(jsonObject.getString("hospShortName"));
                        bean.setId(jsonObject.getInt("id"));
                        // isDel is read as a boolean and stored; the list shows every returned
                        // hospital regardless of its value.
                        bean.setIsDel(jsonObject.getBoolean("isDel"));
                        bean.setSuperiorHospName(jsonObject.getString("superiorHospName"));
                        bean.setTownCode(jsonObject.getInt("townCode"));
                        bean.setUpdatedTime(jsonObject.getString("updatedTime"));

                        hosList.add(bean);
                    }
                    hospitalAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {
                // On failure the hospital list is left as cleared, so the ListView shows emptyView
                // once it next redraws.
                MyToast.showShort(NearbyHospital.this, "网络连接异常");

            }
        });
    }


    //初始化省、市、区的弹出框
    private void initPopup() {
        // The three area lists and their adapters are built here, so any code that fills or
        // notifies them must run after this.
        proList = new ArrayList<>();
        cityList = new ArrayList<>();
        areaList = new ArrayList<>();
        province_adapter = new FindHospitalAreaAdapter(this, proList);
        city_adapter = new FindHospitalAreaAdapter(this, cityList);
        area_adapter = new FindHospitalAreaAdapter(this, areaList);

        // The three popups are set up the same way: full width, height fitted to content, a
        // transparent background, focusable, and outside touches disabled.
        provincePopup = new PopupWindow(this);
        provincePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        provincePopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        provincePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Each popup inflates its own copy of layout_listview, so lv_province, lv_city and lv_area
        // are separate ListViews with separate adapters.
        View provinceView = LayoutInflater.from(this).inflate(R.layout.layout_listview, null);
        lv_province = (ListView) provinceView.findViewById(R.id.lv_popup);
        lv_province.setAdapter(province_adapter);
        provincePopup.setContentView(provinceView);
        provincePopup.setOutsideTouchable(false);
        provincePopup.setFocusable(true);
        cityPopup = new PopupWindow(this);
        cityPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        cityPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        cityPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View cityView = LayoutInflater.from(this).inflate(R.layout.layout_listview, null);
        lv_city = (ListView) cityView.findViewById(R.id.lv_popup);
        lv_city.setAdapter(city_adapter);
        cityPopup.setContentView(cityView);
        cityPopup.setOutsideTouchable(false);
        cityPopup.setFocusable(true);
        areaPopup = new PopupWindow(this);
        areaPopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        areaPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        areaPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View areaView = LayoutInflater.from(this).inflate(R.layout.layout_listview, null);
        lv_area = (ListView) areaView.findViewById(R.id.lv_popup);
        lv_area.setAdapter(area_adapter);
        areaPopup.setContentView(areaView);
        areaPopup.setOutsideTouchable(false);
        areaPopup.setFocusable(true);
    }

    private void initListener() {
        ll_province.setOnClickListener(this);
        ll_city.setOnClickListener(this);
        ll_area.setOnClickListener(this);
        // Dismiss listeners clear the tab's selected state, so the next tap on that tab opens the
        // popup again.
        provincePopup.setOnDismissListener(provinceDismissListener);
        cityPopup.setOnDismissListener(cityDismissListener);
        areaPopup.setOnDismissListener(areaDismissListener);
        lv_province.setOnItemClickListener(provinceItemClickListener);
        lv_city.setOnItemClickListener(cityItemClickListener);
        lv_area.setOnItemClickListener(areaItemClickListener);

        // Opens the detail screen for the tapped row; the position is used directly as an index
        // into hosList.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NearbyHospital.this, Hospital.class);
                // The id and name are read at tap time from the shared list, so they reflect the
                // latest reply.
                intent.putExtra("hospId", hosList.get(position).getId());
                intent.putExtra("name", hosList.get(position).getHospName());

                startActivity(intent);
            }
        });
    }

    private void initView() {
        ll_province = (LinearLayout) findViewById(R.id.ll_province);
        ll_city = (LinearLayout) findViewById(R.id.ll_city);
        ll_area = (LinearLayout) findViewById(R.id.ll_area);
        listview = (ListView) findViewById(R.id.listview);
        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_area = (TextView) findViewById(R.id.tv_area);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);

        emptyView = (ImageView) findViewById(R.id.iv_empty);
        hosList = new ArrayList<>();
        hospitalAdapter = new HospitalAdapter(this, hosList);
        // The ListView shows emptyView whenever hospitalAdapter reports no rows, for example after
        // an empty cascade or while a reload is pending after its notify.
        listview.setEmptyView(emptyView);
        listview.setAdapter(hospitalAdapter);
    }

    private void initToolBar() {
        // Toolbar: title, a back icon and a search icon, with both icons routed through onClick.
        iv_left = (ImageView) findViewById(R.id.iv_left);
        id_tv_head = (TextView) findViewById(R.id.id_tv_head);
        id_iv_right = (ImageView) findViewById(R.id.id_iv_right);
        id_tv_head.setText("找医院");
        iv_left.setImageResource(R.drawable.icon_back);
        id_iv_right.setImageResource(R.mipmap.btn_search);
        iv_left.setOnClickListener(this);
        id_iv_right.setOnClickListener(this);
    }

    /**
     * Runs on any dismissal, whether from an item pick or from the popup closing itself.
     */
    private PopupWindow.OnDismissListener provinceDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            ll_province.setSelected(false);
        }
    };
    private PopupWindow.OnDismissListener cityDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            ll_city.setSelected(false);
        }
    };
    private PopupWindow.OnDismissListener areaDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            ll_area.setSelected(false);
        }
    };

    @Override
    public void onClick(View v) {
        // The tabs toggle: a tap on a tab that is already selected only clears its state.
        // Otherwise it selects that tab, clears the other two and shows its popup below ll_main.
        switch (v.getId()) {
            case R.id.ll_province:
                if (ll_province.isSelected()) {
                    ll_province.setSelected(false);
                } else {
                    ll_province.setSelected(true);
                    ll_city.setSelected(false);
                    ll_area.setSelected(false);
                    provincePopup.showAsDropDown(ll_main);
                }
                break;
            case R.id.ll_city:
                if (ll_city.isSelected()) {
                    ll_city.setSelected(false);
                } else {
                    ll_city.setSelected(true);
                    ll_province.setSelected(false);
                    ll_area.setSelected(false);
                    cityPopup.showAsDropDown(ll_main);
                }
                break;
            case R.id.ll_area:
                if (ll_area.isSelected()) {
                    ll_area.setSelected(false);
                } else {
                    ll_area.setSelected(true);
                    ll_province.setSelected(false);
                    ll_city.setSelected(false);
                    areaPopup.showAsDropDown(ll_main);
                }
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.id_iv_right:
                // The search icon opens SearchHospitalActivity without passing any extras.
                Intent intent = new Intent(NearbyHospital.this, SearchHospitalActivity.class);
                startActivity(intent);
                break;

        }
    }

    private AdapterView.OnItemClickListener provinceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the entry that is already selected just closes the popup, so no request is
            // repeated.
            provinceInfo bean = proList.get(position);
            if (bean.isSelect()) {
                provincePopup.dismiss();
            } else {
                // Clearing every flag first keeps exactly one selected province.
                for (int i = 0; i < proList.size(); i++) {
                    proList.get(i).setSelect(false);
                }
                bean.setSelect(true);
                tv_province.setText(bean.getName());
                province_adapter.notifyDataSetChanged();
                // These three provinces are handled locally, with no request: the lower lists and
                // hospitals are emptied and both lower tabs show "暂无".
                if (bean.getName().equals("台湾省") || bean.getName().equals("香港特别行政区") || bean.getName().equals("澳门特别行政区")) {
                    cityList.clear();
                    areaList.clear();
                    city_adapter.notifyDataSetChanged();
                    area_adapter.notifyDataSetChanged();
                    tv_city.setText("暂无");
                    tv_area.setText("暂无");
                    hosList.clear();
                    hospitalAdapter.notifyDataSetChanged();

                } else {
                    // getCity clears the city list, selects the first city and cascades through
                    // getArea to getHospital.
                    getCity(bean.getCode());
                }

                // Dismissing also fires provinceDismissListener, which clears the province tab's
                // selected state.
                provincePopup.dismiss();
            }
        }
    };
    private AdapterView.OnItemClickListener cityItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same single-selection pattern as provinces: re-tapping the current city only closes
            // the popup.
            provinceInfo bean = cityList.get(position);
            if (bean.isSelect()) {
                cityPopup.dismiss();
            } else {
                for (int i = 0; i < cityList.size(); i++) {
                    cityList.get(i).setSelect(false);
                }
                bean.setSelect(true);
                tv_city.setText(bean.getName());
                city_adapter.notifyDataSetChanged();
                // getArea clears areaList, selects the first area and loads its hospitals, so a
                // new city never keeps an old area.
                getArea(bean.getCode());
                cityPopup.dismiss();
            }
        }
    };
    private AdapterView.OnItemClickListener areaItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Re-tapping the current area only closes the popup; any other area becomes the single
            // selection.
            provinceInfo bean = areaList.get(position);
            if (bean.isSelect()) {
                areaPopup.dismiss();
            } else {
                for (int i = 0; i < areaList.size(); i++) {
                    areaList.get(i).setSelect(false);
                }
                bean.setSelect(true);
                tv_area.setText(bean.getName());
                area_adapter.notifyDataSetChanged();
                // Only the hospital list reloads; the province and city choices stay as they are.
                getHospital(bean.getCode());
                areaPopup.dismiss();
            }
        }
    };
}
