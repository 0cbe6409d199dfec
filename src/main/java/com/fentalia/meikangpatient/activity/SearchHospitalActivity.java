/*
 * Searches hospitals by name through a POST request and lists the results. Clicking a row opens
 * the hospital screen with its id and name. The result list is shared by reference with the
 * adapter, so the response callback refills it in place and then notifies the adapter.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.apistore.sdk.ApiCallBack;
import com.baidu.apistore.sdk.ApiStoreSDK;
import com.baidu.apistore.sdk.network.Parameters;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.HospitalAdapter;
import com.fentalia.meikangpatient.bean.HospitalInfos;
import com.fentalia.meikangpatient.constants.IPConstants;
import com.fentalia.meikangpatient.utils.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：按名称搜索医院，点击打开该医院的医生列表
 */
public class SearchHospitalActivity extends Activity implements View.OnClickListener {
    private EditText et_search;
    /**
     * Owned here but read by the adapter. Replacing the reference would leave the adapter showing
     * the old list.
     */
    private List<HospitalInfos> hosList = new ArrayList<>();
    private HospitalAdapter hospitalAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hospital);
        ((TextView) findViewById(R.id.title_tv)).setText("搜索医院");
        ImageView title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        et_search = (EditText) findViewById(R.id.et_search);
        findViewById(R.id.bt_search).setOnClickListener(this);
        ListView listview = (ListView) findViewById(R.id.lv_search);
        hospitalAdapter = new HospitalAdapter(this, hosList);
        // The empty view is shown while the list has no items, including before the first search.
        listview.setEmptyView(findViewById(R.id.iv_empty));
        listview.setAdapter(hospitalAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchHospitalActivity.this, Hospital.class);
                // The position indexes hosList directly because the adapter shows it unchanged.
                intent.putExtra("hospId", hosList.get(position).getId());
                intent.putExtra("name", hosList.get(position).getHospName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.bt_search:
                // The text is trimmed. An empty string is still sent as a search.
                search(et_search.getText().toString().trim());
                break;
        }
    }

    //按名称查询医院
    private void search(String name) {
        Parameters para = new Parameters();
        para.put("hospName", name);
        // A 20-second timeout set on the SDK as a whole before each request.
        ApiStoreSDK.setConnectTimeout(20000);
        // Sends hospName as the only parameter.
        ApiStoreSDK.execute(IPConstants.server("http://cloud.medical-service.example/medical-cloud/app/hosp/getHospitalList"), "POST", para, new ApiCallBack() {
            @Override
            public void onSuccess(int i, String s) {
                // Clearing first means earlier results disappear even if parsing fails below.
                hosList.clear();
                try {
                    // The body must be a JSON array of objects. getInt and getString throw on a
                    // missing key, which ends parsing and keeps only the hospitals already added.
                    JSONArray jsonArray = new JSONArray(s);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        HospitalInfos bean = new HospitalInfos();
                        bean.setId(jsonObject.getInt("id"));
                        bean.setHospName(jsonObject.getString("hospName"));
                        bean.setHospAddress(jsonObject.getString("hospAddress"));
                        bean.setHosLevel(jsonObject.getInt("hosLevel"));
                        bean.setContactPhone(jsonObject.getString("contactPhone"));
                        hosList.add(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even after a parse error, so the list shows whatever was parsed.
                hospitalAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(int i, String s, Exception e) {
                // On a network error the list keeps its previous results.
                MyToast.showShort(SearchHospitalActivity.this, "网络连接异常");
            }
        });
    }
}
