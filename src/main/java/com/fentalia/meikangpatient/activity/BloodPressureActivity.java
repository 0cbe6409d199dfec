/*
 * Drives a Bluetooth LE blood-pressure meter screen: on each resume it registers for GATT
 * broadcasts, asks the server for the device-name list and starts a scan, and the receiver then
 * routes connect, disconnect, service-discovery and data events. Service discovery stores the
 * notify characteristic 2AF0 and the write characteristic 2AF1. Commands go out through SendData,
 * and each reply frame comes back through explain. explain either shows an error toast or starts
 * two counter threads that animate the circular bars and, through mHandlerPressure, fill in
 * systolic, diastolic, pulse and time. Save posts the three shown values as separate records,
 * while scan flags, dialogs, device address and family-member index are inherited from
 * BaseBluetooth4Activity.
 */
package com.fentalia.meikangpatient.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.BluetoothlistItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.service.BluetoothLeService2;
import com.fentalia.meikangpatient.utils.HexUtility;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SampleGattAttributes;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.CircleProgressBar;
import com.fentalia.meikangpatient.widget.DialogInstructionsBluetooth;
import com.fentalia.meikangpatient.widget.DialogMeasuringBluetooth;
import com.fentalia.meikangpatient.widget.RoundImageView;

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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureActivity extends BaseBluetooth4Activity implements
		View.OnClickListener {

	private final static String TAG = BloodPressureActivity.class
			.getSimpleName();

	private CircleProgressBar pb_blood_systolic, pb_blood_diastolic,
			cpb_pulse;
	private ToggleButton tb_voice;

	private BluetoothGattCharacteristic myCharacteristic;
	/**
	 * Notify characteristic found in displayGattServices; notifications are switched on for it as
	 * soon as it is seen.
	 */
	private BluetoothGattCharacteristic myCharacteristic_2AF0;
	/**
	 * Write target for every command; SendData refuses to send while it is still null, that is,
	 * before services have been discovered.
	 */
	private BluetoothGattCharacteristic myCharacteristic_2AF1;

	private ArrayList<String> groupList;

	private ArrayList<List<BluetoothlistItem>> childList;

	/**
	 * what codes for mHandlerPressure messages; the systolic thread posts 1 and the pulse thread
	 * posts 3.
	 */
	public static final int systolicPB = 1;
	public static final int diastolicPB = 2;

	public static final int pulsePB = 3;

	/**
	 * 收缩压
	 */
	private TextView tv_systolic;
	/**
	 * 舒张压
	 */
	private TextView tv_diastolic;
	/**
	 * 脉搏
	 */
	private TextView tv_pulse;

	private TextView tv_measure_date;

	/**
	 * Counters raised by one every 50 ms by the worker threads; explain resets both to 0 before
	 * each new result, and each thread stops once its counter reaches the target below it.
	 */
	private int mProgressStatusSystolic = 0;
	/**
	 * Target for the systolic counter, 80, 60 or 70, chosen in systolicCircleProgressBar; the
	 * handler also reads it to pick the hint text.
	 */
	private int setProgressStatusSystolic = 70;
	private int mProgressStatusPulse = 0;
	private int setProgressStatusPulse = 70;

	/**
	 * Runs on the main thread for each counter step: it moves the bar, and once the counter equals
	 * its target it parses the frame copy carried in the bundle and writes the values and the
	 * current time as measureDate, which the save button later splits into date and time.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandlerPressure = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case systolicPB:
				pb_blood_systolic.setProgress(mProgressStatusSystolic);
				if (mProgressStatusSystolic == setProgressStatusSystolic) {
					String receiveData = msg.getData().getString("receiveData");
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					measureDate = sDateFormat.format(new java.util.Date());
					// Characters 10-14 and 14-18 are read as hexadecimal: for example "0078" gives
					// 120 and "0050" gives 80.
					tv_systolic.setText(""
							+ Integer.parseInt(receiveData.substring(10, 14),
									16));
					tv_diastolic.setText(""
							+ Integer.parseInt(receiveData.substring(14, 18),
									16));
					
					tv_measure_date.setText(measureDate);
					// Hint follows the band picked in systolicCircleProgressBar: 80 shows the high
					// text, 60 the low text, anything else the normal text.
					if (setProgressStatusSystolic == 80) {
						tv_hint_info.setText("偏高");
					} else if (setProgressStatusSystolic == 60) {
						tv_hint_info.setText("偏低");
					} else 
					tv_hint_info.setText("正常");
				}
				break;
			case pulsePB:
				cpb_pulse.setProgress(mProgressStatusPulse);
				if (mProgressStatusPulse == setProgressStatusPulse) {
					String receiveData = msg.getData().getString("receiveData");
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					measureDate = sDateFormat.format(new java.util.Date());
					// Pulse comes from characters 22-26, the same field used to pick the pulse
					// band.
					tv_pulse.setText(""
							+ Integer.parseInt(receiveData.substring(22, 26),
									16));
					tv_measure_date.setText(measureDate);
				} 
				break; 
			}
		}
	};

	private Handler myHandlerbluelist;
	private final int GetblueList = 1;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHandlerbluelist = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case GetblueList:
					String obj = (String) msg.obj;
					break;
				}
			}

		};

		// Layout must be set before initView looks up views; initData runs first and may finish
		// the activity when BLE is unavailable.
		setContentView(R.layout.layout_bluetooth_bloodpressure);
		initData();
		initView();

	}

	/**
	 * Loads the last connected address, sets the device names the scan looks for, checks BLE
	 * support, and fills the item names, codes and units that the manual-entry screen receives.
	 */
	private void initData() {
		sucessAddess = Util.getBluetoothDevices(this, "BloodPressureAddress");
		searchDeviceNameList.clear();
		searchDeviceNameList.add("BPM-188");
		searchDeviceNameList.add("MKXueYaJi001");
		/*
		 * Use this check to determine whether BLE is supported on the device.
		 * Then you can selectively disable BLE-related features.
		 */
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		// mBluetoothAdapter is inherited; without one the method returns before the measuring
		// callback is built.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		measureNames = new String[] { "收缩压", "舒张压", "周期脉搏" };
		measureCodes = new String[] { "104001", "104002", "104003" };
		measureUnits = new String[] { "mmHg", "mmHg", "BPM"};
		kindName = "血压";
		kindCode = "104";

		// Callback from the measuring dialog: type 1 sends one fixed command, type 2 sends one of
		// two commands depending on the dialog's voice toggle, the same pair that tb_voice sends.
		controlCallBack = new DialogMeasuringBluetooth.DialogControlCallBack() {

			@Override
			public void control(int type) {
				switch (type) {
				case 1:
					SendData(myCharacteristic_2AF1, "02 40 dc 01 a2 3f");
					break;
				case 2:
					if (measureDialog.tb_voice_dialog.isChecked()) {
						SendData(myCharacteristic_2AF1, "02 40 dc 01 a4 39");
					} else {
						SendData(myCharacteristic_2AF1, "02 40 dc 01 a3 3e");
					}
					break;
				}
			}
		};
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_tv);
		title.setText(getIntent().getStringExtra("titleName"));
		title_img_left=(ImageView) findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);

		title_image_bluetooth_right = (ImageView) findViewById(R.id.title_image_right);
		title_image_bluetooth_right.setVisibility(View.VISIBLE);
		title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
		title_image_bluetooth_right.setOnClickListener(this);
		ll_previous_bottom = (LinearLayout) findViewById(R.id.ll_previous_bottom);
		ll_next_bottom = (LinearLayout) findViewById(R.id.ll_next_bottom);
		iv_head_bottom = (RoundImageView) findViewById(R.id.iv_head_bottom);
		tv_name_bottom = (TextView) findViewById(R.id.tv_name_bottom);
		ll_previous_bottom.setOnClickListener(this);
		ll_next_bottom.setOnClickListener(this);

		iv_show_data = (ImageView) findViewById(R.id.iv_show_data);
		iv_show_data.setOnClickListener(this);
		iv_instructions = (ImageView) findViewById(R.id.iv_instructions);
		iv_instructions.setOnClickListener(this);
		ll_save_bluetooth = (LinearLayout) findViewById(R.id.ll_save_bluetooth);
		ll_measure_bluetooth = (LinearLayout) findViewById(R.id.ll_measure_bluetooth);
		ll_manual_bluetooth = (LinearLayout) findViewById(R.id.ll_manual_bluetooth);
		ll_save_bluetooth.setOnClickListener(this);
		ll_measure_bluetooth.setOnClickListener(this);
		ll_manual_bluetooth.setOnClickListener(this);
		pb_blood_systolic = (CircleProgressBar) findViewById(R.id.pb_blood_systolic);
		cpb_pulse = (CircleProgressBar) findViewById(R.id.cpb_pulse);
		tv_hint_info = (TextView) findViewById(R.id.tv_hint_info);
		tv_pulse = (TextView) findViewById(R.id.tv_pulse);
		tv_systolic = (TextView) findViewById(R.id.tv_systolic);
		tv_diastolic = (TextView) findViewById(R.id.tv_diastolic);
		tv_measure_date = (TextView) findViewById(R.id.tv_measure_date);
		tb_voice = (ToggleButton) findViewById(R.id.tb_voice);

		// Each toggle change writes a command to 2AF1, so before services are discovered it only
		// produces the not-found toast.
		tb_voice.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				tb_voice.setChecked(isChecked);
				if (isChecked) {
					SendData(myCharacteristic_2AF1, "02 40 dc 01 a4 39");
				} else {
					SendData(myCharacteristic_2AF1, "02 40 dc 01 a3 3e");
				}
			}
		});

		// Built with the callback made in initData, so initData has to run before initView.
		measureDialog = new DialogMeasuringBluetooth(this, "血压测量中...",
				controlCallBack);

		// Seven instruction images handed to the instructions dialog together with the inherited
		// connect-status callback.
		int[] imgIdArray = { R.mipmap.operation_pressure_0,
				R.mipmap.operation_pressure_1, R.mipmap.operation_pressure_2,
				R.mipmap.operation_pressure_3, R.mipmap.operation_pressure_4,
				R.mipmap.operation_pressure_5, R.mipmap.operation_pressure_6,
				};

		dialogInstructions = new DialogInstructionsBluetooth(this, imgIdArray,
				connectStatusCallBack);
		

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Scanning and receiver registration happen on every resume and are undone in onPause,
		// which keeps registerReceiver and unregisterReceiver paired.
		automaticScanDevice();

		/**
		 * 选中的家庭成员
		 */
		initSelectedFamilyMember();
	}

	/**
	 * 功能描述:自动搜索蓝牙
	 */
	private void automaticScanDevice() {

		// Registered here rather than in onCreate because onPause unregisters it each time.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// When the service is already bound, a reconnect to the stored address is requested
		// straight away.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
		/**
		 * 判断蓝牙是否打开
		 */
		openBluetooth();
		// The device-list request runs only when nothing is connected. On success explainData
		// starts the scan; on failure the loading dialog is closed and a toast is shown.
		if (!mConnected) {
			// Within this method only the failure consumer closes this dialog.
			showLoadingDialog("正在搜索仪器...");
			Map<String, String> params = new HashMap<String, String>();
			// Request signature: the current time formatted as yyyyMMddHHmmss is sent as
			// timestamp, and sign is the MD5 of that 14-digit string followed by the key.
			Calendar ca = Calendar.getInstance();
			ca.setTime(new Date()); // 设置时间为当前时间
			ca.add(Calendar.DATE, 0);
			Date startdate = ca.getTime();
			Calendar ca1 = Calendar.getInstance();
			ca1.setTime(new Date()); // 设置时间为当前时间
			ca1.add(Calendar.DATE, 1);
			ca1.getTime();
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			String starttime = sf.format(startdate);
			params.put("packageId", "1");
			params.put("timestamp", starttime);
			String key = "SIGN_KEY_PLACEHOLDER";
			String mdstr = starttime + key;
			String signmd5 = Md5Utils.md5(mdstr);
			params.put("sign", signmd5);
			// Network work runs on the io scheduler and both consumers run on the main thread, so
			// they may touch views and dialogs.
			RetrofitUtil.getService().getBluetoothPackage(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String jsonStr)
								throws Exception {
							if (jsonStr == null || jsonStr.length() == 0) {
								MyToast.show(BloodPressureActivity.this,
										"请检查网络设置！", Toast.LENGTH_SHORT);
								return;
							}
							JSONObject jsonObject = Util.strToJson(jsonStr);
							try {
								// Only a successful reply with a non-empty data array goes on to
								// explainData and scanning; a failed reply shows the server's msg
								// instead.
								if (jsonObject.getBoolean("success")) {
									JSONArray jsonArray = jsonObject
											.getJSONArray("data");
									final SharedPreferences sharedPreferences = getSharedPreferences(
											"bluetoothlist", Context.MODE_PRIVATE);

									if (jsonArray.length() > 0) {

										explainData(jsonArray);
									}
								} else {
									MyToast.show(BloodPressureActivity.this,
											jsonObject.getString("msg"),
											Toast.LENGTH_SHORT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(@NonNull Throwable throwable)
								throws Exception {
							closeLoadingDialog();
							MyToast.show(BloodPressureActivity.this,
									"请检查网络设置！", Toast.LENGTH_SHORT);
						}
					});

		}

	}

	/**
	 * Turns each array entry into a BluetoothlistItem, skipping entries that lack a field, then
	 * compares the first item's versionCode with the one stored under versioncode, default "0";
	 * only on a change is the new code saved and the names rewritten. Either way it reads the name
	 * stored for device 1001 into bluetoothname, sets isAutomatic and starts scanning.
	 */
	private void explainData(JSONArray jsonArray) {
		ArrayList<BluetoothlistItem> childTemp = new ArrayList<BluetoothlistItem>();
		for (int j = 0; j < jsonArray.length(); j++) {// 遍历JSONArray
			JSONObject jsOb = (JSONObject) jsonArray.opt(j);
			try {
				BluetoothlistItem item = new BluetoothlistItem();
				item.setdeviceId(jsOb.getString("deviceId"));
				item.setbluetoothname(jsOb.getString("bluetoothName"));
				item.setversioncode(jsOb.getString("versionCode"));
				childTemp.add(item);

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"bluetoothlist", Context.MODE_PRIVATE);

		// Example: a stored "0" on first run and a server code "3" differ, so the names are
		// written; a later run that again receives "3" skips the writes.
		if (!sharedPreferences.getString("versioncode", "0").equals(
				childTemp.get(0).getversioncode())) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("versioncode", childTemp.get(0).getversioncode());
			editor.commit();
			insertbluetooth(childTemp);
		}
		isAutomatic = true;
		bluetoothname = sharedPreferences.getString("1001", "");

		scanLeDevice(true);

	}

	/**
	 * Stores the Bluetooth name of each item whose deviceId is 1001 to 1006 under a key equal to
	 * that id; other ids are ignored, a repeated id overwrites the earlier name, and each branch
	 * commits at once.
	 */
	private void insertbluetooth(ArrayList<BluetoothlistItem> childTemp) {
		for (int i = 0; i < childTemp.size(); i++) {

			if (childTemp.get(i).getdeviceId().equals("1001")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1001", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1002")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1002", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1003")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1003", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1004")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1004", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1005")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1005", childTemp.get(i).getbluetoothname());
				editor.commit();
			} else if (childTemp.get(i).getdeviceId().equals("1006")) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("1006", childTemp.get(i).getbluetoothname());
				editor.commit();
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scan stopped and receiver removed here; automaticScanDevice registers the receiver again
		// on the next resume.
		scanLeDevice(false);
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag keeps this from unbinding a service that the receiver's disconnect branch has
		// already unbound.
		if (isConnection_Service) {
			unbindService(mServiceConnection);
		}
		mBluetoothLeService = null;
	}

	private void displayData(String data) {

	}

	/**
	 * 功能描述:数据更新
	 */
	private void dataTmpTextViewUpdate(String data) {

		// Every data broadcast ends up here, carrying the trailing newline added by the receiver.
		explain(data);
	}

	/**
	 * 功能描述:解析接收的数据
	 */
	private String explain(String data) {
		// Spaces are removed but not the newline the receiver appends, so the length check counts
		// that newline too.
		String s = data.replace(" ", "");
		StringBuilder MyStringBuilder = new StringBuilder();
		if (s.length() == 35) {
			// Any frame of this length closes the measuring dialog, whether it holds a result or
			// an error.
			measureDialog.dismiss();
			// Characters 8-10 equal to 1C mark a result frame; both counters are reset to 0 so the
			// animation starts again from the beginning.
			if (s.substring(8, 10).equals("1C")) {
				mProgressStatusSystolic = 0;
				mProgressStatusPulse = 0;
				refreshCircleProgressBar(s);

			} else if (s.substring(24, 26).equals("01")) {
				MyToast.show(this, "传感器信号异常", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("02")) {
				MyToast.show(this, "测不出结果", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("03")) {
				MyToast.show(this, "测量结果异常", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("04")) {
				MyToast.show(this, "腕带过松或漏气", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("05")) {
				MyToast.show(this, "腕带过紧或气路堵塞", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("06")) {
				MyToast.show(this, "测量中压力干扰严重", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("07")) {
				MyToast.show(this, "压力超300", Toast.LENGTH_LONG);
			} else if (s.substring(24, 26).equals("14")) {
				MyToast.show(this, "停止测试", Toast.LENGTH_LONG);
			}
		}
		return MyStringBuilder.toString();
	}

	/**
	 * Starts the systolic and pulse animations, each on its own thread, both fed the same frame.
	 */
	private void refreshCircleProgressBar(String data) {
		systolicCircleProgressBar(data);
		pulseCircleProgressBar(data);

	}

	/**
	 * 功能描述:脉搏圆形进度条
	 */
	private void pulseCircleProgressBar(String data) {
		// The pulse band is picked from characters 22-26, the field shown as the pulse. Above 100
		// the target is 80, below 60 it is 60, otherwise 70.
		int pulse = Integer.parseInt(data.substring(22, 26), 16);
		// Example: "0048" is 72 and gives 70; "0070" is 112 and gives 80; "0030" is 48 and gives
		// 60.
		if (pulse > 100) {
			setProgressStatusPulse = 80;
		} else if (pulse < 60) {
			setProgressStatusPulse = 60;
		} else
			setProgressStatusPulse = 70;

		final String receiveData = data;
		// Same stepping as the systolic thread; the two run at the same time and share
		// mHandlerPressure, told apart by what.
		new Thread() {
			public void run() {
				super.run();
				while (mProgressStatusPulse < setProgressStatusPulse) {
					updateProgressPulse();
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("receiveData", receiveData);
					msg.what = pulsePB;
					msg.setData(bundle);
					mHandlerPressure.sendMessage(msg);
				}
			}

		}.start();

	}

	/**
	 * 功能描述:收缩压圆形进度条
	 */
	private void systolicCircleProgressBar(String data) {
		// Both pressures are decoded as hex, then compared with reference limits stored as strings
		// in ReferenceValue, where a missing key counts as 0.0.
		int systolic = Integer.parseInt(data.substring(10, 14), 16);
		int diastolic = Integer.parseInt(data.substring(14, 18), 16);
		SharedPreferences preferences = getSharedPreferences(
				"ReferenceValue", Context.MODE_PRIVATE);
		Double lowSystolic =  Double.valueOf(preferences.getString("104001Low", "0.0"));
		final Double highSystolic = Double.valueOf(preferences.getString("104001High", "0.0"));
		Double lowDiastolic = Double.valueOf(preferences.getString("104002Low", "0.0"));
		Double highDiastolic = Double.valueOf(preferences.getString("104002High", "0.0"));		
		// Both values must pass a limit: 150/95 against highs of 140/90 gives 80, while 150/85
		// gives 70. With no limits stored both highs are 0.0, so any reading with both values
		// above zero gives 80.
		if (systolic > highSystolic && diastolic > highDiastolic) {
			setProgressStatusSystolic = 80;
		} else if(systolic < lowSystolic && diastolic < lowDiastolic){
			setProgressStatusSystolic = 60;
		} else
			setProgressStatusSystolic = 70;

		final String receiveData = data;
		// Each step raises the counter, sleeps 50 ms and posts a message with the frame, so a
		// target of 70 takes about 3.5 seconds.
		new Thread() {
			public void run() {
				super.run();
				while (mProgressStatusSystolic < setProgressStatusSystolic) {
					updateProgressSystolic();
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("receiveData", receiveData);
					msg.what = systolicPB;
					msg.setData(bundle);
					mHandlerPressure.sendMessage(msg);
				}
			}

		}.start();

	}

	/**
	 * 功能描述:搜索服务
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list ends the method without storing any characteristic.
		if (gattServices == null)
			return;
		String uuid = null;
		char[] chr = new char[4];
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		mGattCharacteristics = new ArrayList<List<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {

			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put("NAME",
					SampleGattAttributes.lookup(uuid, unknownServiceString));
			// Characters 4-8 of the UUID string are the short 16-bit id: "00002af0-0000-..." gives
			// "2AF0".
			uuid.getChars(4, 8, chr, 0);
			String tmp = String.valueOf(chr).toUpperCase();
			currentServiceData.put("UUID", "UUID: 0x" + tmp);
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				// 2AF0 is kept and its notifications are enabled through the service, 2AF1 is kept
				// as the write target, and every characteristic is also appended to the inherited
				// myCharas list.
				if (gattCharacteristic.getUuid().equals(
						UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"))) {
					myCharacteristic_2AF0 = gattCharacteristic;
					mBluetoothLeService.setCharacteristicNotification(
							myCharacteristic_2AF0, true);
				} else if (gattCharacteristic.getUuid().equals(
						UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"))) {
					myCharacteristic_2AF1 = gattCharacteristic;
				}

				charas.add(gattCharacteristic);
				myCharas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put("NAME", SampleGattAttributes.lookup(uuid,
						unknownCharaString));
				uuid.getChars(4, 8, chr, 0);
				tmp = String.valueOf(chr).toUpperCase();
				currentCharaData.put("UUID", "UUID: 0x" + tmp);

				gattCharacteristicGroupData.add(currentCharaData);
			}
			mGattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}

	}

	/**
	 * 功能描述:发送数据
	 */
	private void SendData(
			BluetoothGattCharacteristic myCharacteristic, String value) {
		// The null check is on 2AF1; every caller in this class passes 2AF1 as the target
		// characteristic.
		if (myCharacteristic_2AF1 == null) {
			MyToast.show(this, "蓝牙服务未取到", Toast.LENGTH_LONG);
		} else {
			// Only this command string opens the measuring dialog; all other commands are written
			// without it.
			if ("02 40 dc 01 a1 3c".equals(value)) {  
				measureDialog.show();
			}
			// Spaced hex text becomes bytes; a null result leads to the input-error toast and
			// nothing is written.
			byte[] dataTmp = HexUtility.hex2StrDecode(value);
			if (dataTmp != null) {

				myCharacteristic.setValue(dataTmp);
				mBluetoothLeService.writeCharacteristic(myCharacteristic);
			} else {

				Toast toast = Toast.makeText(this,
						"Error input, please input again!!\n",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	/**
	 * Handles the four BluetoothLeService2 broadcasts while registered, which is between onResume
	 * and onPause.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
				SystemConst.btConnectState = BluetoothProfile.STATE_CONNECTED;
				if (dialogInstructions.isShowing()) {
					dialogInstructions
							.refreshIV(R.mipmap.instructions_connect_3);
				}
				// The address is saved only when it differs from the stored one, so reconnecting
				// to the same meter skips the write.
				if (!sucessAddess
						.equals(mDeviceAddress)) {
					Util.writeBluetoothDeviceAddress(BloodPressureActivity.this, "BloodPressureAddress", mDeviceAddress);
				}
				mConnected = true;
				// Messages 3 and 4 go to the inherited myHandler for connect and disconnect
				// respectively.
				Message msg = Message.obtain();
				msg.what = 3;
				myHandler.sendMessage(msg);
			} else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				// Clearing the flag before unbinding keeps onDestroy from unbinding a second time.
				if (isConnection_Service) {
					isConnection_Service = false;
					unbindService(mServiceConnection);
				}
				mConnected = false;
				Message msg = Message.obtain();
				msg.what = 4;
				myHandler.sendMessage(msg);
			} else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());// 获取服务
			} else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {
				// A newline is added to every data string, which the length check in explain
				// counts.
				dataTmpTextViewUpdate(intent
						.getStringExtra(BluetoothLeService2.ASCII_DATA) + "\n");
			}
		}
	};

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_image_left:
			finish();
			break;
		// Both branches scan again for the name stored under 1001; when connected, the current
		// link is dropped first.
		case R.id.title_image_right:				
			SharedPreferences sharedPreferences = getSharedPreferences(
					"bluetoothlist", Context.MODE_PRIVATE);
			if (mConnected) {
				mBluetoothLeService.disconnect();
				showLoadingDialog("正在搜索仪器...");
				bluetoothname = sharedPreferences.getString("1001", "");
				scanLeDevice(true);
			}else {
				showLoadingDialog("正在搜索仪器...");
				bluetoothname = sharedPreferences.getString("1001", "");
				scanLeDevice(true);
			}			
			break;
		case R.id.iv_show_data:
			MyToast.show(BloodPressureActivity.this, "历史数据", Toast.LENGTH_SHORT);
			intent.setClass(BloodPressureActivity.this,
					MeasureDataActivity20160330.class);
			intent.putExtra("DeviceId", 8);
			intent.putExtra("TestDevice", Util.testDeviceArray_bloodPressure);
			intent.putExtra("titleName", "血压");

		
			startActivity(intent);
			break;
		case R.id.ll_save_bluetooth:
			// Saving requires checkEdit to return "notNull" and the systolic text to differ from
			// "0.0".
			if (!checkEdit().equals("notNull")) {
				MyToast.show(this, "请测量之后再保存", Toast.LENGTH_SHORT);
				break;
			}
			if (tv_systolic.getText().toString().equals("0.0")) {
				MyToast.show(this, "请测量之后再保存", Toast.LENGTH_SHORT);
				break;
			}
			
			// Three separate requests, one each for systolic, diastolic and pulse, so each shows
			// its own toast and some may succeed while others fail.
			for (int i = 0; i < 3; i++) {
				Map<String, String> params = new HashMap<String, String>();

				// measureDate has the form yyyy-MM-dd HH:mm:ss, so characters 0-10 give the date
				// and 11-19 the time; in this class it is set only by mHandlerPressure, so saving
				// depends on a finished measurement.
				params.put("testDate", measureDate.substring(0, 10));
				params.put("testTime", measureDate.substring(11, 19));
				params.put("testId", "0");
				params.put("idCard", SystemConst.idCard);
				params.put("testKindCode", "104");
				params.put("testKindName", "血压");
				switch (i) {
				case 0:
					params.put("valueUnit", "mmHg");
					params.put("testItemName", "收缩压");
					params.put("testItemCode", "104001");
					params.put("testValue", tv_systolic.getText().toString());
					break;
				case 1:
					params.put("valueUnit", "mmHg");
					params.put("testItemName", "舒张压");
					params.put("testItemCode", "104002");
					params.put("testValue", tv_diastolic.getText().toString());
					break;
				case 2:
					params.put("valueUnit", "BPM");
					params.put("testItemName", "周期脉搏");
					params.put("testItemCode", "104003");
					params.put("testValue", tv_pulse.getText().toString());
					break;
				}

				RetrofitUtil.getService().testresult_set(params)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<String>() {
							@Override
							public void accept(@NonNull String result)
									throws Exception {
								// response 为返回的json对象
								if (result == null || result.length() == 0) {
									Toast.makeText(BloodPressureActivity.this,
											"请检查网络设置！", Toast.LENGTH_SHORT)
											.show();
									return;
								}
								JSONObject jsonObject = Util.strToJson(result);
								try {
									if (jsonObject.getBoolean("success")) {
										MyToast.show(
												BloodPressureActivity.this,
												"保存成功", Toast.LENGTH_SHORT);
									} else {
										MyToast.show(
												BloodPressureActivity.this,
												jsonObject.getString("msg"),
												Toast.LENGTH_SHORT);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(@NonNull Throwable throwable)
									throws Exception {
								Toast.makeText(BloodPressureActivity.this,
										"请检查网络设置！", Toast.LENGTH_SHORT)
										.show();
							}
						});

			}
			
			break;
		case R.id.ll_measure_bluetooth:
			// Starts a measurement; SendData shows the measuring dialog for this particular
			// command.
			SendData(myCharacteristic_2AF1, "02 40 dc 01 a1 3c");

			break;
		case R.id.ll_manual_bluetooth:

			// Passes the item names, codes and units set in initData to the manual-entry screen.
			Bundle bundle = new Bundle();
			bundle.putStringArray("MeasureNames", measureNames);
			bundle.putStringArray("MeasureCodes", measureCodes);
			bundle.putStringArray("MeasureUnits", measureUnits);
			bundle.putString("KindName", kindName);
			bundle.putString("KindCode", kindCode);
			bundle.putString("KindCode", kindCode);
			bundle.putString("Title", "血压");

			intent.putExtras(bundle);
			intent.setClass(this, ManualDataNormalActivity.class);
			startActivity(intent);

			break;
		case R.id.ll_previous_bottom:

			// Index wraps around: with three members, previous from 0 goes to 2, and next from 2
			// goes back to 0.
			selectedFMNum--;
			if (selectedFMNum < 0) {
				selectedFMNum = mFamilyMembers.size() - 1;
			}
			refreshFamilyMember();
			MyToast.show(this, "上一个用户", Toast.LENGTH_SHORT);
			break;
		case R.id.ll_next_bottom:
			selectedFMNum++;
			if (selectedFMNum > mFamilyMembers.size() - 1) {
				selectedFMNum = 0;
			}
			refreshFamilyMember();
			MyToast.show(this, "下一个用户", Toast.LENGTH_SHORT);

			break;
		case R.id.iv_instructions:
			dialogInstructions.show();
			break;
		default:
			break;
		}
	}

	private class saveBT extends AsyncTask<Void, Void, String> {
		private boolean mConnectSuccessful = true;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BloodPressureActivity.this,
					"Hold on", "saveing");
		}

		@Override
		protected String doInBackground(Void... devices) {
			// 执行后台耗时操作
			String data = "";
			int i = 0;
			while (i < 3) {

				try {

					Map<String, String> params = new HashMap<String, String>();

					params.put("testDate", measureDate.substring(0, 10));
					params.put("testTime", measureDate.substring(11, 19));
					params.put("testId", "0");
					params.put("idCard", SystemConst.idCard);
					params.put("testKindCode", "104");
					params.put("testKindName", "血压");
					switch (i) {
					case 0:
						params.put("valueUnit", "mmHg");
						params.put("testItemName", "收缩压");
						params.put("testItemCode", "104001");
						params.put("testValue", tv_systolic.getText().toString());
						break;
					case 1:
						params.put("valueUnit", "mmHg");
						params.put("testItemName", "舒张压");
						params.put("testItemCode", "104002");
						params.put("testValue", tv_diastolic.getText().toString());
						break;
					case 2:
						params.put("valueUnit", "BPM");
						params.put("testItemName", "周期脉搏");
						params.put("testItemCode", "104003");
						params.put("testValue", tv_pulse.getText().toString());
						break;
					}

					RetrofitUtil.getService().testresult_set(params)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe();
				} catch (Exception e) {
					e.printStackTrace();
					mConnectSuccessful = false;
					break;
				}
				i++;

			}

			return data;

		}

		@Override
		protected void onPostExecute(String result) {

			if (mConnectSuccessful) {
				// response 为返回的json对象
				if (result == null || result.length() == 0) {
					Toast.makeText(BloodPressureActivity.this, "请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObject = Util.strToJson(result);

					try {
						if (jsonObject.getBoolean("success")) {
							MyToast.show(BloodPressureActivity.this, "保存成功",
									Toast.LENGTH_SHORT);
						} else {
							MyToast.show(BloodPressureActivity.this,
									jsonObject.getString("msg"), Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Called from a worker thread: raises the shared counter and sleeps 50 ms, which sets the pace
	 * of the animation.
	 */
	private int updateProgressSystolic() {
		mProgressStatusSystolic++;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mProgressStatusSystolic;
	}

	private int updateProgressPulse() {
		mProgressStatusPulse++;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mProgressStatusPulse;
	}

	/**
	 * Builds label and value pairs from the three result texts and the date text; Util.isNull
	 * decides the result, and the save button goes on only when it is "notNull".
	 */
	private String checkEdit() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> systolicItem = new HashMap<String, String>();
		systolicItem.put("label", "收缩压");
		systolicItem.put("value", tv_systolic.getText().toString());
		HashMap<String, String> diastolicItem = new HashMap<String, String>();
		diastolicItem.put("label", "舒张压");
		diastolicItem.put("value", tv_diastolic.getText().toString());
		HashMap<String, String> pulseItem = new HashMap<String, String>();
		pulseItem.put("label", "周期脉搏");
		pulseItem.put("value", tv_pulse.getText().toString());
		HashMap<String, String> dateItem = new HashMap<String, String>();
		dateItem.put("label", "时间 ");
		dateItem.put("value", tv_measure_date.getText().toString());
		list.add(systolicItem);
		list.add(diastolicItem);
		list.add(pulseItem);
		list.add(dateItem);

		return Util.isNull(list);
	}

}
