/*
 * Lets the user choose which measurement devices are shown, using a list of device rows with check
 * boxes. initData reads saved check states from the DeviceChecked preferences and passes them,
 * with seven fixed device rows, to SetDeviceAdapter. The buttons then add a POCT row, toggle all
 * boxes, save through the adapter, or close the activity. Tapping a row flips its check box.
 */
package com.fentalia.meikangpatient.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.SetDeviceAdapter;
import com.fentalia.meikangpatient.bean.DeviceModel;
import com.fentalia.meikangpatient.utils.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理添加设备界面
 */
public class SecondFragmentSetDeviceChoose extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ViewGroup btnCancle = null;
	private ViewGroup btnAdd = null;
	private Button btnSave = null;
	private Button btnSelectAll = null;
	private ListView lvListView = null;
	private SetDeviceAdapter adpAdapter = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_second_set_device_choose, null);
		initView(view);
		initData();
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initView(View view) {
		btnCancle = (ViewGroup)view.findViewById(R.id.btnCancle);
		btnCancle.setOnClickListener(this);
		btnAdd = (ViewGroup)view.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		btnSave = (Button)view.findViewById(R.id.btnSave_set_device);
		btnSave.setOnClickListener(this);
		btnSelectAll = (Button)view.findViewById(R.id.btnSelectAll_set_device);
		btnSelectAll.setOnClickListener(this);
		lvListView = (ListView)view.findViewById(R.id.lvListView);
		lvListView.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// 获取已选中的设备选项
		Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
		SharedPreferences preferences = getActivity().getSharedPreferences("DeviceChecked", Activity.MODE_PRIVATE);
		// Reads 11 flags, CHECK0 through CHECK10, although only seven rows are created below. Map
		// key i pairs with preference key CHECKi, and a missing key reads as false.
		for (int i = 0; i < 11; i++) {
			isCheckMap.put(i, preferences.getBoolean("CHECK" + i, false));
		}
		// 模拟列表数据
		List<DeviceModel> demoDatas = new ArrayList<DeviceModel>();
		demoDatas.add(new DeviceModel(getString(R.string.device_bloodPressure), true));
		demoDatas.add(new DeviceModel(getString(R.string.device_weight), true));
		demoDatas.add(new DeviceModel(getString(R.string.device_ecg), true));
		demoDatas.add(new DeviceModel(getString(R.string.device_bloodSuger), true));
		demoDatas.add(new DeviceModel(getString(R.string.device_earTemp), true));
		demoDatas.add(new DeviceModel(getString(R.string.device_urine), true));
		demoDatas.add(new DeviceModel(getString(R.string.msphere), true));

		// The rows and the saved states go to the adapter together, so the row order above fixes
		// which row each index i refers to.
		adpAdapter = new SetDeviceAdapter(getActivity(), demoDatas, isCheckMap);
		lvListView.setAdapter(adpAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancle:
				getActivity().finish();
				break;
			case R.id.btnAdd:
				// Appends a POCT row and redraws the list.
				adpAdapter.add(new DeviceModel("POCT", true));
				adpAdapter.notifyDataSetChanged();
				break;
			case R.id.btnSave_set_device:
				// Saves through the adapter first, then confirms with a toast and closes the
				// activity.
				adpAdapter.saveDeviceChecked();
				MyToast.show(getActivity(), "保存成功", Toast.LENGTH_SHORT);
				getActivity().finish();
				break;
			case R.id.btnSelectAll_set_device:
				// The button's own label holds the toggle state. "全选" checks every row and
				// switches the label to "全不选"; any other label clears every row and switches the
				// label back.
				if (btnSelectAll.getText().toString().trim().equals("全选")) {
					adpAdapter.configCheckMap(true);
					adpAdapter.notifyDataSetChanged();
					btnSelectAll.setText("全不选");
				}else{
					adpAdapter.configCheckMap(false);
					adpAdapter.notifyDataSetChanged();
					btnSelectAll.setText("全选");
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemLayout, int position, long id) {
		// Only rows whose tag is the adapter's ViewHolder are toggled. Toggling the holder's check
		// box lets a tap anywhere on the row act like a tap on the box.
		if (itemLayout.getTag() instanceof SetDeviceAdapter.ViewHolder) {
			SetDeviceAdapter.ViewHolder holder=(SetDeviceAdapter.ViewHolder) itemLayout.getTag();
			holder.cbCheck.toggle();
		}
	}
}
