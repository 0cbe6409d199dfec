/*
 * Main screen with three pages (home, information, me) switched by a bottom radio group, with only
 * one page visible at a time. The home grid is rebuilt in every onResume from the DeviceChecked
 * preferences plus three fixed tiles. A tile click maps the tile's string resource id to the
 * activity that handles it. The information fragment is added the first time its tab is checked.
 * All rows on the me page share one click handler, and the my-doctor row appears only when the
 * doctor preferences record a confirmed signing.
 */
package com.fentalia.meikangpatient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.fragment.InformationActivity;
import com.fentalia.meikangpatient.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：底部三个标签。首页是测量设备（设备管理中勾选的）、健康记录和找医院的入口；
 * 资讯页放健康资讯；我的页是个人信息、家庭成员、仪器、设置、关于和退出登录。
 */
public class MainTab extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * 与设备管理（SecondFragmentSetDeviceChoose）同样的设备、同样的顺序，第i个由"CHECK"+i控制。
	 */
	private static final int[] DEVICES = {R.string.device_bloodPressure, R.string.device_weight, R.string.device_ecg,
			R.string.device_bloodSuger, R.string.device_earTemp, R.string.device_urine, R.string.msphere};
	/**
	 * String resource ids of the tiles now in the grid, in grid order. onItemClick relies on grid
	 * position i being index i here, so this list must be refilled together with the adapter.
	 */
	private List<Integer> tiles = new ArrayList<Integer>();
	private GridView gridView;
	private View[] pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_tab);
		// This order fixes the indexes showPage uses: 0 is home, 1 is information and 2 is me.
		pages = new View[]{findViewById(R.id.main_page_home), findViewById(R.id.main_page_info), findViewById(R.id.main_page_me)};
		gridView = (GridView) findViewById(R.id.main_grid_device);
		gridView.setOnItemClickListener(this);
		((RadioGroup) findViewById(R.id.main_tab_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 第一次打开资讯页时放入健康资讯
				if (checkedId == R.id.main_tab_info && getSupportFragmentManager().findFragmentById(R.id.main_page_info) == null) {
					getSupportFragmentManager().beginTransaction().add(R.id.main_page_info, new InformationActivity()).commit();
				}
				// Any checked id other than the information and me tabs falls back to the home
				// page.
				showPage(checkedId == R.id.main_tab_info ? 1 : checkedId == R.id.main_tab_me ? 2 : 0);
			}
		});
		int[] rows = {R.id.me_personal_info, R.id.me_family, R.id.me_my_doctor, R.id.me_instrument, R.id.me_set_device, R.id.me_set_project,
				R.id.me_safety, R.id.me_elder_watch, R.id.me_about, R.id.me_logout};
		for (int row : rows) {
			findViewById(row).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		// Rebuilding here means changes saved in SetDeviceChooseActivity show up as soon as the
		// user returns.
		super.onResume();
		// 只显示设备管理中勾选的设备；从未保存过时全部显示
		SharedPreferences checked = getSharedPreferences("DeviceChecked", Context.MODE_PRIVATE);
		tiles.clear();
		for (int i = 0; i < DEVICES.length; i++) {
			// An empty store means no choice was ever saved, so all seven devices show. Once any
			// key exists, a missing CHECKi counts as unchecked. Example: if only CHECK0 and CHECK2
			// are true, the grid is blood pressure, ECG, then the three fixed tiles, five in all.
			if (checked.getAll().isEmpty() || checked.getBoolean("CHECK" + i, false)) {
				tiles.add(DEVICES[i]);
			}
		}
		// These three tiles are always appended after the chosen devices and cannot be switched
		// off.
		tiles.add(R.string.device_ecg12);
		tiles.add(R.string.health_record);
		tiles.add(R.string.find_hospital);
		List<String> names = new ArrayList<String>();
		for (int tile : tiles) {
			names.add(getString(tile));
		}
		// Names are added in the same order as tiles, so adapter position i shows tiles.get(i).
		gridView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_main_tile, names));
		// 我的医生：签约确定后（isfirst为false且有状态）才显示，MyDoctor从缓存读这位医生
		SharedPreferences doctor = getSharedPreferences("doctor", Context.MODE_PRIVATE);
		findViewById(R.id.me_my_doctor).setVisibility(!doctor.getBoolean("isfirst", true) && doctor.contains("state") ? View.VISIBLE : View.GONE);
	}

	private void showPage(int index) {
		for (int i = 0; i < pages.length; i++) {
			pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The switch keys on the resource id rather than the position, so reordering DEVICES needs
		// no change here.
		int tile = tiles.get(position);
		Intent intent = null;
		switch (tile) {
			case R.string.device_bloodSuger:
				intent = new Intent(this, ManualDataRadioActivity.class);
				intent.putExtra("Title", getString(tile));
				intent.putExtra("ExplainNames", new String[]{"血糖类型", "血糖值"});
				intent.putExtra("MeasureNames", Util.testDeviceArray_bloodSuger);
				intent.putExtra("MeasureCodes", new String[]{"105001", "105002"});
				intent.putExtra("MeasureUnits", new String[]{"mmol/L", "mmol/L"});
				intent.putExtra("KindName", "血糖");
				intent.putExtra("KindCode", "105");
				break;
			case R.string.device_bloodPressure:
				intent = new Intent(this, BloodPressureActivity.class);
				break;
			case R.string.device_earTemp:
				intent = new Intent(this, EarTemp4Activity.class);
				break;
			case R.string.device_weight:
				intent = new Intent(this, WeightSmallActivity.class);
				break;
			case R.string.find_hospital:
				intent = new Intent(this, NearbyHospital.class);
				break;
			case R.string.device_ecg12:
				intent = new Intent(this, Heart12AndBloodActivity.class);
				break;
			case R.string.device_ecg:
				intent = new Intent(this, HeartAndBloodActivity.class);
				break;
			case R.string.device_urine:
			// Urine and msphere open the same activity and differ only in the titleName extra
			// added below.
			case R.string.msphere:
				intent = new Intent(this, MsphereActivity.class);
				break;
			case R.string.health_record:
				intent = new Intent(this, MeasureDataListActivity.class);
				break;
			default:
				break;
		}
		if (intent != null) {
			// Every started activity receives the tile label as titleName. The blood-sugar screen
			// also gets it as Title.
			intent.putExtra("titleName", getString(tile));
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.me_instrument:
				startActivity(new Intent(this, InstrumentBinding.class));
				break;
			case R.id.me_set_device:
				startActivity(new Intent(this, SetDeviceChooseActivity.class));
				break;
			case R.id.me_set_project:
				startActivity(new Intent(this, SetProjectChangeActivity.class));
				break;
			case R.id.me_elder_watch:
				startActivity(new Intent(this, ElderWatchActivity.class));
				break;
			case R.id.me_personal_info:
				startActivity(new Intent(this, PersonalInfoChangeActivity.class).putExtra("titleName", "我的资料"));
				break;
			case R.id.me_family:
				startActivity(new Intent(this, MyFamilyActivity.class));
				break;
			case R.id.me_my_doctor:
				startActivity(new Intent(this, MyDoctor.class));
				break;
			case R.id.me_about:
				startActivity(new Intent(this, AboutUsActivity.class));
				break;
			case R.id.me_safety:
				startActivity(new Intent(this, SavetySetActivity.class));
				break;
			case R.id.me_logout:
				// 退出登录：下次启动不再自动登录
				getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("quitLogin", "yes").commit();
				startActivity(new Intent(this, LoginActivity.class));
				// Finishing removes the main screen, so going back from login does not return to
				// it.
				finish();
				break;
			default:
				break;
		}
	}
}
