/*
 * Lists measurement categories in a grid and opens the record screen for the cell that is tapped.
 * getData builds one map per category with the keys deviceId, info, testDevice and img. The
 * adapter reads img and info to draw each cell, and the click handler copies deviceId, testDevice
 * and info into the DeviceId, TestDevice and titleName intent extras. The deviceId values must
 * match the ids that MeasureDataActivity20160330 switches on.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: MeasureDataListActivity
 * @Description: 检测记录列表
 */
public class MeasureDataListActivity extends Activity implements View.OnClickListener {
	private TextView title;
	private ImageView title_img_left;

	private GridView gv_measure_data;           //批量生成子条目的组件

	/**
	 * Built once in initData and read by position in both the adapter and the click listener, so a
	 * list index always equals a grid position.
	 */
	private List<Map<String, Object>> mData;
	/*
	 * gv_measure_data 的数据适配器
	 */
	private GridviewAdapter adapter;

	long selectedFMID = SystemConst.patientId;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_measure_data);
		// initData must run first, because the grid calls the adapter's getCount, which reads
		// mData, once setAdapter runs in initialView.
		initData();
		initialView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		mData = getData();
		adapter = new GridviewAdapter(this);
	}

	private void initialView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("健康记录");
		title_img_left = (ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		// 初始化检测项目网格
		gv_measure_data = (GridView) findViewById(R.id.gv_measure_data);
		gv_measure_data.setAdapter(adapter);
		gv_measure_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {//条目点击监听
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MeasureDataListActivity.this, MeasureDataActivity20160330.class);
				// deviceId is stored in the map as a boxed Integer, so it is turned back into an
				// int through its string form; for the SMART IV cell this gives -1.
				intent.putExtra("DeviceId", Integer.parseInt(String.valueOf(mData.get(position).get("deviceId"))));
				// The SMART IV map has no testDevice key, so for that cell get returns null and a
				// null array is put as the extra.
				intent.putExtra("TestDevice", (String[])mData.get(position).get("testDevice"));
				intent.putExtra("titleName", String.valueOf(mData.get(position).get("info")));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_image_left:
			this.finish();
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Six entries in display order, with deviceId values 7, 8, 10, 4, 5 and -1; each of these
	 * values has a case in the record screen's item setup. The img values are mipmap resource ids
	 * that getView later unboxes.
	 */
	private List<Map<String, Object>> getData() {//给体检标题填充数据
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> weightMap = new HashMap<String, Object>();
		weightMap.put("deviceId", 7);
		weightMap.put("info", "\u4f53\u91cd\u4f53\u8102");
		weightMap.put("testDevice", Util.testDeviceArray_weight);
		weightMap.put("img", R.mipmap.healthrecord_weight);
		list.add(weightMap);

		Map<String, Object> bloodPressureMap = new HashMap<String, Object>();
		bloodPressureMap.put("deviceId", 8);
		bloodPressureMap.put("info", "\u8840\u538b");
		bloodPressureMap.put("testDevice", Util.testDeviceArray_bloodPressure);
		bloodPressureMap.put("img", R.mipmap.healthrecord_xueya);
		list.add(bloodPressureMap);

		Map<String, Object> urineMap = new HashMap<String, Object>();
		urineMap.put("deviceId", 10);
		urineMap.put("info", "\u5c3f\u68c0");
		urineMap.put("testDevice", Util.testDeviceArray_urine);
		urineMap.put("img", R.mipmap.healthrecord_niaojian);
		list.add(urineMap);

		Map<String, Object> earTempMap = new HashMap<String, Object>();
		earTempMap.put("deviceId", 4);
		earTempMap.put("info", "\u4f53\u6e29");
		earTempMap.put("testDevice", Util.testDeviceArray_ear);
		earTempMap.put("img", R.mipmap.healthrecord_tiwen);
		list.add(earTempMap);

		Map<String, Object> bloodSugarMap = new HashMap<String, Object>();
		bloodSugarMap.put("deviceId", 5);
		bloodSugarMap.put("info", "\u8840\u7cd6");
		bloodSugarMap.put("testDevice", Util.testDeviceArray_bloodSuger);
		bloodSugarMap.put("img", R.mipmap.healthrecord_xuetang);
		list.add(bloodSugarMap);

		Map<String, Object> smartMap = new HashMap<String, Object>();
		smartMap.put("deviceId", -1);
		smartMap.put("info", "SMART IV ");
		smartMap.put("img", R.mipmap.healthrecord_smart);
		list.add(smartMap);

		return list;
	}

	/**
	 * getItem and getItemId return null and 0; cells and clicks work by position alone, indexing
	 * mData directly.
	 */
	public class GridviewAdapter extends BaseAdapter {//批量生成子条目的组件所关联的data的数据适配器
		private LayoutInflater mInflater;

		public GridviewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {//返回数据集中条目数目
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		//Get a View that displays the data at the specified position,using ViewHolder to provide best performance if necessary!
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its ViewHolder in the view tag, so findViewById runs only when
			// a cell is first inflated; the image and text are bound again on every call, so a
			// reused cell never shows stale data.
			ViewHolder holder = null;
			if (convertView == null){ 
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_measure_data, null);//用布局填充器填充条目布局
				holder.img = (ImageView) convertView.findViewById(R.id.image_item);
				holder.info = (TextView) convertView.findViewById(R.id.info_item);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setImageResource((Integer) mData.get(position).get("img"));
			holder.info.setText((String) mData.get(position).get("info"));
			return convertView;
		}

		public final class ViewHolder {//配置gridview相关的组件（Bean）
			public ImageView img;
			public TextView title;
			public TextView info;
		}
	}
}
