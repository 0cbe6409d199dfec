/*
 * Drives a weighing screen for a Bluetooth LE body scale. On resume it registers a GATT broadcast
 * receiver, asks the server for a list of device names, stores those names in the "bluetoothlist"
 * preferences, and starts a scan for the name saved under "1003". After services are discovered it
 * finds a write characteristic and a notify characteristic and sends the selected person's gender,
 * age and height to the scale. Each notified hex frame is decoded into weight and body-composition
 * text views, and the save button reads those views back to upload one record per non-empty value.
 * The receiver is registered in onResume and unregistered in onPause, so those two calls must stay
 * paired.
 */
package com.fentalia.meikangpatient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.BluetoothlistItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.service.BluetoothLeService2;
import com.fentalia.meikangpatient.utils.HexUtility;
import com.fentalia.meikangpatient.utils.IdcardUtils;
import com.fentalia.meikangpatient.utils.Md5Utils;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.SampleGattAttributes;
import com.fentalia.meikangpatient.utils.Util;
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

/**
 * The text views act as the store of the last decoded reading: explain() writes them and the save
 * path reads them back, treating an empty view as a value to skip.
 */
public class WeightSmallActivity extends BaseBluetooth4Activity implements
		View.OnClickListener {
	private final static String TAG = WeightSmallActivity.class.getSimpleName();
	/**
	 * Message code posted by sendData2Device to myHandler_Weight once the profile bytes have been
	 * written.
	 */
	static final int SetInfo = 5;
	private BluetoothGattCharacteristic myCharacteristic;
	/**
	 * Set in displayGattServices when the notify UUID is found, and used there to turn on
	 * notifications.
	 */
	private BluetoothGattCharacteristic myCharacteristicNotify;
	/**
	 * Set in displayGattServices. SendData checks this field, not its own parameter, before it
	 * writes anything.
	 */
	private BluetoothGattCharacteristic myCharacteristicWrite;
	private TextView tv_fat;
	private TextView tv_water;
	private TextView tv_bone;
	private TextView tv_muscle;
	private TextView tv_calorie;
	private TextView tv_bmi;
	private TextView tv_weight;
	private TextView tv_weight_unit;
	private TextView tv_date;
	private TextView tv_save_bluetooth;
	private TextView tv_manual_bluetooth;

	/**
	 * Created in saveBT.onPreExecute and dismissed in saveBT.onPostExecute.
	 */
	private ProgressDialog progressDialog;

	private ArrayList<List<BluetoothlistItem>> childList;
	private ArrayList<String> groupList;

	/**
	 * Message code handled by myHandlerbluelist.
	 */
	private final int GetblueList = 1;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bluetooth_weight);
		initData();
		initView();
	}

	/**
	 * function: 初始化所有数据变量
	 */
	private void initData() {
		// 初始化地址和检测项目变量
		sucessAddess = Util
				.getBluetoothDevices(WeightSmallActivity.this,
						"WeightSmallAddress");
		// The search name list is reset so that it holds only this one name for this screen.
		searchDeviceNameList.clear();
		searchDeviceNameList.add("VScale");

		// 检查是否支持BLE
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {

			// Parallel one-element arrays (name, code, unit) plus the kind name and code. onClick
			// forwards them to the manual entry screen.
			measureNames = new String[] { "体重" };
			measureCodes = new String[] { "101007" };
			measureUnits = new String[] { "kg" };
			kindName = "常规体检";
			kindCode = "101";
			// The callback ignores every control type it receives.
			controlCallBack = new DialogMeasuringBluetooth.DialogControlCallBack() {
				@Override
				public void control(int type) {

				}
			};
		}
	};

	/**
	 * function: 初始化控件
	 */
	private void initView() {
		// 设置标题栏
		title = (TextView) this.findViewById(R.id.title_tv);
		// The title comes from the launching intent's "titleName" extra; a missing extra gives a
		// null title text.
		title.setText(getIntent().getStringExtra("titleName"));
		title_img_left = (ImageView) this.findViewById(R.id.title_image_left);
		title_img_left.setImageResource(R.drawable.icon_back);
		title_img_left.setVisibility(View.VISIBLE);
		title_img_left.setOnClickListener(this);
		title_image_bluetooth_right = (ImageView) this
				.findViewById(R.id.title_image_right);
		title_image_bluetooth_right.setVisibility(View.VISIBLE);
		title_image_bluetooth_right
				.setImageResource(R.mipmap.icon_bluetooth_disconnect);
		title_image_bluetooth_right.setOnClickListener(this);
		// 设置底部人员选择
		ll_previous_bottom = (LinearLayout) findViewById(R.id.ll_previous_bottom);
		ll_next_bottom = (LinearLayout) findViewById(R.id.ll_next_bottom);
		iv_head_bottom = (RoundImageView) findViewById(R.id.iv_head_bottom);
		tv_name_bottom = (TextView) findViewById(R.id.tv_name_bottom);
		ll_previous_bottom.setOnClickListener(this);
		ll_next_bottom.setOnClickListener(this);

		// 设置主体页面
		iv_show_data = (ImageView) findViewById(R.id.iv_show_data);
		iv_show_data.setOnClickListener(this);
		iv_instructions = (ImageView) this.findViewById(R.id.iv_instructions);
		iv_instructions.setOnClickListener(this);
		tv_bmi = (TextView) findViewById(R.id.tv_bmi);
		tv_weight = (TextView) findViewById(R.id.tv_weight);
		tv_fat = (TextView) findViewById(R.id.tv_fat);
		tv_water = (TextView) findViewById(R.id.tv_water);
		tv_muscle = (TextView) findViewById(R.id.tv_muscle);
		tv_bone = (TextView) findViewById(R.id.tv_bone);
		tv_calorie = (TextView) findViewById(R.id.tv_calorie);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_save_bluetooth = (TextView) findViewById(R.id.tv_save_bluetooth);
		tv_manual_bluetooth = (TextView) findViewById(R.id.tv_manual_bluetooth);
		tv_save_bluetooth.setOnClickListener(this);
		tv_manual_bluetooth.setOnClickListener(this);
		// The measuring dialog receives the callback that initData created.
		measureDialog = new DialogMeasuringBluetooth(this, "体重测量中...", controlCallBack);

		// 设置指导页面
		int[] imgIdArray = { R.mipmap.operation_weight_1,
				R.mipmap.operation_weight_2, R.mipmap.operation_weight_3 };
		dialogInstructions = new DialogInstructionsBluetooth(this, imgIdArray,
				connectStatusCallBack);
	};

	/**
	 * function: 页面加载完成后执行的操作
	 */
	protected void onResume() {
		// checkWeight only opens a dialog when height is missing. Its result is not used here, so
		// scanning and member selection go ahead regardless, and the check runs again on every
		// return to this screen.
		super.onResume();
		checkWeight();
		automaticScanDevice();
		initSelectedFamilyMember();
	};

	/**
	 * Turns the server's device list into items. An entry missing one of the three keys throws
	 * JSONException, is logged, and is left out, so childTemp can be shorter than jsondata.
	 */
	private void explainData(JSONArray jsondata) {
		ArrayList<BluetoothlistItem> childTemp = new ArrayList<BluetoothlistItem>(); // 设备
		for (int j = 0; j < jsondata.length(); j++) {
			JSONObject jsOb = (JSONObject) jsondata.opt(j);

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
		// The default "0" means that on a first run any server version code other than "0"
		// triggers a rewrite of the stored names.
		String storedVersionCode = sharedPreferences.getString("versioncode", "0");

		// The first parsed entry's version code stands for the whole list. For example, stored "0"
		// and server "3" saves "3" and rewrites the names. A later response that still says "3"
		// skips the rewrite and keeps the names saved before.
		if (!storedVersionCode.equals(childTemp.get(0).getversioncode())) {

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("versioncode", childTemp.get(0).getversioncode());
			editor.commit();

			insertbluetooth(childTemp);
		}

		// The loop body runs exactly once. It marks the scan as automatic and takes the target
		// name stored under key "1003" (empty if never stored) before starting the scan.
		for (int i = 0; i < 1; i++) {
			isAutomatic = true;
			bluetoothname = sharedPreferences.getString("1003", "");
			scanLeDevice(true);
		}
	}

	/**
	 * Saves each item's bluetooth name under a preference key equal to its deviceId, for the ids
	 * "1001" through "1006". Other ids are ignored, and if an id repeats, the later entry wins.
	 * commit() writes synchronously before the next item is handled.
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

	/**
	 * Height is held as a string in SystemConst.HEIGHT. The text "null", "0", "0.0" or an empty
	 * string counts as missing. sendData2Device parses this value as a float, so it depends on a
	 * usable height being present.
	 */
	private boolean checkWeight() {
		boolean checkSuccess = true;
		if (SystemConst.HEIGHT.equals("null") || SystemConst.HEIGHT.equals("0")
				|| SystemConst.HEIGHT.equals("0.0")
				|| SystemConst.HEIGHT.equals("")) {
			checkSuccess = false;
			showPerfectHeightDialog();
		}
		return checkSuccess;
	}

	private void showPerfectHeightDialog() {
		// The dialog offers two ways out: confirm opens the personal-info editor with the patient
		// id and a height title, and cancel closes this screen. Confirm leaves this activity
		// alive, so onResume checks the height again when the user comes back.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage("请先完善个人信息（身高）")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(WeightSmallActivity.this,
										PersonalInfoChangeActivity.class);
								intent.putExtra("patientId",
										SystemConst.patientId);
								intent.putExtra("titleName",
										"完善个人信息(身高)");
								startActivity(intent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create();
		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Alpha 1.0 draws the dialog window fully opaque.
		lp.alpha = 1.0f;
		window.setAttributes(lp);
		// Back and outside taps cannot dismiss the dialog, so the user has to choose one of the
		// two buttons.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * function: 自动搜索设备
	 */
	private void automaticScanDevice() {
		// This registration is undone in onPause. Each resume therefore adds exactly one
		// registration, and each pause removes it.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			// If the service is still bound, a reconnect to the last address is attempted before
			// any new scan.
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
		openBluetooth();
		// The device-list request and the scan are started only while not connected.
		if (!mConnected) {
			showLoadingDialog("正在搜索仪器...");
			Map<String, String> params = new HashMap<>();
			Calendar ca = Calendar.getInstance();
			ca.setTime(new Date());// 设置时间为当前时间
			// Adding zero days leaves startdate equal to the current time, which is then formatted
			// as the request timestamp.
			ca.add(Calendar.DAY_OF_MONTH, 0);
			Date startdate = ca.getTime();

			Calendar ca1 = Calendar.getInstance();
			ca1.setTime(new Date());// 设置时间为当前时间
			ca1.add(Calendar.DAY_OF_MONTH, 1);
			Date lastdate = ca1.getTime();
			// The pattern yields a 14-digit timestamp running from year down to second, with no
			// separators.
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			String starttime = sf.format(startdate);
			params.put("packageId", "1");
			params.put("timestamp", starttime);
			// The signature is the MD5 of the timestamp joined to a fixed suffix, so it changes
			// with every request's timestamp.
			String signmd5 = Md5Utils.md5(starttime + "YOUR_SIGN_SECRET");
			params.put("sign", signmd5);
			// The request runs on the io scheduler and its result is handled on the main thread,
			// where explainData reads preferences and starts the scan. In this method only the
			// error consumer closes the loading dialog.
			RetrofitUtil.getService()
					.getBluetoothPackage(params)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<String>() {
						@Override
						public void accept(@NonNull String jsonStr)
								throws Exception {
							if (jsonStr == null || jsonStr.length() == 0) {
								MyToast.show(WeightSmallActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
								return;
							}
							JSONObject jsonObject = Util.strToJson(jsonStr);
							try {
								if (jsonObject.getBoolean("success")) {
									JSONArray jsondata = jsonObject
											.getJSONArray("data");
									SharedPreferences sharedPreferences = getSharedPreferences(
											"bluetoothlist",
											Context.MODE_PRIVATE);
									// An empty data array starts no scan from this response.
									if (jsondata.length() > 0) {

										explainData(jsondata);

									}
								} else {
									MyToast.show(WeightSmallActivity.this,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT);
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
							MyToast.show(WeightSmallActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
						}
					});
		}
	}

	protected void onPause() {
		super.onPause();
		// Scanning is stopped before the receiver goes away, so scan results no longer arrive
		// while the screen is paused.
		scanLeDevice(false);
		unregisterReceiver(mGattUpdateReceiver);
	}

	protected void onDestroy() {
		super.onDestroy();
		// The unbind happens only while isConnection_Service is set. The disconnect branch of the
		// receiver clears that flag when it unbinds, so the service is not unbound twice.
		if (isConnection_Service) {
			unbindService(mServiceConnection);
		}
		mBluetoothLeService = null;
	}

	/**
	 * 返回数据处理
	 *
	 * @param data
	 *            返回的数据
	 */
	private void dataTmpTextViewUpdate(String data) {

		Log.e("TAG", "返回数据：" + data);
		// Only frames of at least 19 bytes (38 hex characters once the spaces and the "\n" the
		// receiver appends are taken off) are parsed. Shorter frames are logged and dropped, which
		// keeps the fixed substrings in explain() within range.
		if (data.replace(" ", "").trim().length() >= 38) {
			// The frame still contains its spaces here; explain() removes them itself.
			explain(data);
		}
	}

	/**
	 * Decodes one notified frame using fixed hex-character offsets. Values at 8–12, 12–16, 16–20,
	 * 20–24, 24–28 and 34–38 are tenths, and calorie at 30–34 is a whole number. Characters 28–30
	 * are not read. The return value is never filled and dataTmpTextViewUpdate does not use it.
	 */
	private String explain(String data) {
		String datatemp = data;
		datatemp = datatemp.replace(" ", "");
		StringBuilder MyStringBuilder = new StringBuilder();
		String data1 = datatemp.substring(0, 2);
		String data2 = datatemp.substring(2, 4);
		int data3 = Integer.parseInt(datatemp.substring(4, 6), 16);
		int data4 = Integer.parseInt(datatemp.substring(6, 8), 16);
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The reading time is taken on arrival in the form "yyyy-MM-dd HH:mm:ss". The save code
		// cuts characters 0–10 as the date and 11–19 as the time.
		measureDate = sDateFormat.format(new Date());
		tv_date.setText(measureDate);
		// Integer division and remainder give one decimal place without floating-point rounding.
		// For example, hex "02D5" is 725, which shows as "72.5".
		tv_weight.setText(Integer.parseInt(datatemp.substring(8, 12), 16) / 10
				+ "."
				+ Integer.parseInt(datatemp.substring(8, 12), 16) % 10);
		// When the first four bytes are all zero, only the date and weight are updated here. The
		// profile is sent again 50 ms later through a Handler bound to the calling thread's
		// looper.
		if (datatemp.substring(0, 8).equals("00000000")) {
			// 无人用
			new Handler().postDelayed(new Runnable() {
				public void run() {
					sendData2Device();
				}
			}, 50);
		} else {
			// "FFFFFFFF" across characters 12–20 marks a frame without body-composition values.
			// Only BMI is read in that case, and the other fields are cleared. The empty fields
			// are then skipped when saving.
			if (datatemp.substring(12, 20).equals("FFFFFFFF")) {
				tv_fat.setText("");
				tv_water.setText("");
				tv_bone.setText("");
				tv_muscle.setText("");
				tv_calorie.setText("");
				tv_bmi.setText(Integer.parseInt(datatemp.substring(34, 38), 16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(34, 38), 16) % 10);
			} else {
				// Each value is shown to one decimal. For example, "00C8" at 12–16 is 200, so fat
				// shows "20.0".
				tv_fat.setText(Integer.parseInt(datatemp.substring(12, 16), 16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(12, 16), 16) % 10);
				tv_water.setText(Integer.parseInt(datatemp.substring(16, 20),
						16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(16, 20), 16) % 10);
				tv_bone.setText(Integer.parseInt(datatemp.substring(20, 24), 16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(20, 24), 16) % 10);
				tv_muscle.setText(Integer
						.parseInt(datatemp.substring(24, 28), 16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(24, 28), 16) % 10);
				// Calorie is shown as a plain integer. For example, "0640" is 1600.
				tv_calorie.setText(Integer
						.parseInt(datatemp.substring(30, 34), 16) + "");
				tv_bmi.setText(Integer.parseInt(datatemp.substring(34, 38), 16)
						/ 10
						+ "."
						+ Integer.parseInt(datatemp.substring(34, 38), 16) % 10);

			}

		}
		return MyStringBuilder.toString();
	}

	/**
	 * 列出所有服务
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// Walks every discovered service and characteristic, building name and short-UUID maps for
		// each level. Only the two fixed UUIDs change the connection state. myCharas is appended
		// to and never cleared here, so repeated discovery adds the same characteristics again.
		if (gattServices == null)
			return;
		char[] chr = new char[4];
		String uuid = null;
		String unknownServiceString = getResources().getString(
				R.string.unknown_service);
		String unknownCharaString = getResources().getString(
				R.string.unknown_characteristic);

		// 服务数据,可扩展下拉列表的第一级数据
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		// 特征数据（隶属于某一级服务下面的特征值集合）
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		mGattCharacteristics = new ArrayList<List<BluetoothGattCharacteristic>>();

		// 从服务集合中one by one 的取出服务，并找到每一个服务中所包含的特征值
		for (BluetoothGattService gattService : gattServices) {
			// 获取服务列表
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			currentServiceData.put("NAME", SampleGattAttributes.lookup(uuid,
					unknownServiceString));
			// Characters 4–7 of the UUID text are the 16-bit short form of a Bluetooth base UUID.
			// For example, "0000180f-0000-1000-8000-00805f9b34fb" gives "180F".
			uuid.getChars(4, 8, chr, 0);
			currentServiceData.put("UUID", "UUID: 0x"
					+ String.valueOf(chr).toUpperCase());
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

			// 从特征值集合中one by one的取出特征值，并找到每个特征值的UUID
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic.getUuid().equals(
						UUID.fromString("29f11080-75b9-11e2-8bf6-0002a5d5c51b")))
					{
					// The profile is sent as soon as the write characteristic is found, even if
					// the notify characteristic comes later in the same list.
					myCharacteristicWrite = gattCharacteristic;
					sendData2Device();

				}
				else if (gattCharacteristic.getUuid().equals(
						UUID.fromString("1a2ea400-75b9-11e2-be05-0002a5d5c51b"))) {
					myCharacteristicNotify = gattCharacteristic;
					// Both the local notification flag and the server-side notification setting
					// are turned on for the same characteristic.
					mBluetoothLeService.setCharacteristicNotification(
							myCharacteristicNotify, true);
					mBluetoothLeService.setCharacteristicServerNotification(
							myCharacteristicNotify, true);
				}
				charas.add(gattCharacteristic);
				myCharas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				uuid = gattCharacteristic.getUuid().toString();
				currentCharaData.put("NAME", SampleGattAttributes.lookup(uuid,
						unknownCharaString));
				uuid.getChars(4, 8, chr, 0);
				String tmp = String.valueOf(chr).toUpperCase();
				currentCharaData.put("UUID", "UUID: 0x" + tmp);
				gattCharacteristicGroupData.add(currentCharaData);
			}
			mGattCharacteristics.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	/**
	 * 根据选中的人员发送数据 发送数据（性别 年龄 身高）给设备
	 */
	private void sendData2Device() {
		// Gender is "01" when the ID card gives "F" and "00" in every other case.
		String gender = "";
		if ((IdcardUtils.getGenderByIdCard(SystemConst.idCard)).equals("F")) {
			gender = "01";
		} else {
			gender = "00";
		}

		// Age and truncated height become lower-case hex with no zero padding. For example, age 35
		// and height 170.5 give "23" and "aa", so the command is "10 01 01 23 aa". An age under 16
		// gives a single hex digit.
		String age = Integer.toHexString(IdcardUtils
				.getAgeByIdCard(SystemConst.idCard));
		String hight = Integer.toHexString((int) Float
				.parseFloat(SystemConst.HEIGHT));
		SendData(myCharacteristicWrite, "10 01 " + gender + " " + age + " "
				+ hight);
		// 向主线程发送通知
		Message msg = Message.obtain();
		msg.what = SetInfo;
		Bundle bundleData = new Bundle();
		bundleData.putString("gender", gender.equals("01") ? "女" : "男");
		bundleData.putString("age",
				Integer.toString(IdcardUtils.getAgeByIdCard(SystemConst.idCard)));
		bundleData.putString("hight", SystemConst.HEIGHT);
		msg.setData(bundleData);
		myHandler_Weight.sendMessage(msg);
	}

	/**
	 * Created without an explicit looper, so it is bound to the thread that constructs the
	 * activity. The SetInfo case only reads the bundle.
	 */
	Handler myHandler_Weight = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SetInfo:
					Bundle bundleData = msg.getData();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Converts the space-separated hex text to bytes, stores them on the characteristic, and asks
	 * the service to write it. If the conversion returns null, a toast is shown and nothing is
	 * written.
	 */
	@SuppressWarnings("deprecation")
	private void SendData(BluetoothGattCharacteristic myCharacteristic,
			String value) {
		Log.e("TAG", value);
		if (myCharacteristicWrite == null) {
			MyToast.show(WeightSmallActivity.this, "蓝牙服务未取到", Toast.LENGTH_LONG);
			return;
		} else {
			byte[] datatmp = HexUtility.hex2StrDecode(value);// 转换为
																			// byte[]
			if (datatmp != null) {
				myCharacteristic.setValue(datatmp);
				datatmp = null;
				mBluetoothLeService.writeCharacteristic(myCharacteristic);
			} else {
				Toast toast = Toast.makeText(this,
						"Error input, please input again!!\n",
						Toast.LENGTH_SHORT);
				toast.show();

			}
		}
	}

	@Override
	public void onClick(View v) {
		// A fresh intent is created on every click, and only the branches that start an activity
		// use it.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.iv_show_data:// 历史数据
				 MyToast.show(WeightSmallActivity.this, "历史数据", Toast.LENGTH_SHORT);
				 intent.setClass(WeightSmallActivity.this,
				 MeasureDataActivity20160330.class);
				 // The history screen receives device id 7 together with the weight test-device
				 // array.
				 intent.putExtra("DeviceId",7);
				 intent.putExtra("TestDevice", Util.testDeviceArray_weight);
				 intent.putExtra("titleName", "体重脂肪测量仪");
				 startActivity(intent);
				break;
			case R.id.iv_instructions:
				dialogInstructions.show();
				break;
			case R.id.tv_save_bluetooth:
				// Saving needs checkEdit to return "notNull" and the weight text to differ from
				// "0.0". Either failure shows the same "measure first" toast.
				if (!checkEdit().equals("notNull")) {
					MyToast.show(WeightSmallActivity.this, "请先测量！", Toast.LENGTH_SHORT);
					break;
				} else if (tv_weight.getText().toString().equals("0.0")) {
					MyToast.show(WeightSmallActivity.this, "请先测量！", Toast.LENGTH_SHORT);
					break;
				} else {
					try {
						// Six body-composition items are sent under kind 102, and the weight is
						// sent afterwards under kind 101. Each request has its own subscription
						// and its own toast, so a full save can show up to seven results.
						for (int i = 0; i < 6; i++) {
							Map<String, String> params = new HashMap<>();
							params.put("testId", "0");
							params.put("idCard", SystemConst.idCard);
							params.put("testKindCode", "102");
							params.put("testKindName", "人体成分");
							params.put("testDate",
									measureDate.substring(0, 10));
							params.put("testTime",
									measureDate.substring(11, 19));
							// A continue inside this switch moves on to the next loop pass, so an
							// empty view skips its network call entirely.
							switch (i) {
							case 0:
								if (tv_fat.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "%");
									params.put("testItemName", "脂肪率");
									params.put("testItemCode", "102001");
									params.put("testValue", tv_fat.getText()
											.toString());
								}
								break;
							case 1:
								if (tv_bone.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "%");
									params.put("testItemName", "骨骼重量");
									params.put("testItemCode", "102002");
									params.put("testValue", tv_bone.getText()
											.toString());
								}
								break;
							case 2:
								if (tv_muscle.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "%");
									params.put("testItemName", "肌肉比例");
									params.put("testItemCode", "102003");
									params.put("testValue", tv_muscle.getText()
											.toString());
								}
								break;
							case 3:
								if (tv_water.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "%");
									params.put("testItemName", "水含量");
									params.put("testItemCode", "102004");
									params.put("testValue", tv_water.getText()
											.toString());
								}
								break;
							case 4:
								if (tv_calorie.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "kCal");
									params.put("testItemName", "卡路里");
									params.put("testItemCode", "102005");
									params.put("testValue", tv_calorie
											.getText().toString());
								}
								break;
							case 5:
								if (tv_bmi.getText().toString().equals("")) {
									continue;
								} else {
									params.put("valueUnit", "%");
									params.put("testItemName", "BMI");
									params.put("testItemCode", "102006");
									params.put("testValue", tv_bmi.getText()
											.toString());
								}
								break;
							}
							RetrofitUtil
									.getService()
									.testresult_set(params)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(new Consumer<String>() {
										public void accept(
												@NonNull String jsonStr)
												throws Exception {

											if (jsonStr == null
													|| jsonStr.length() == 0) {
												Toast.makeText(
														WeightSmallActivity.this,
														"请检查网络设置！",
														Toast.LENGTH_SHORT).show();
												return;
											}
											JSONObject jsonObject = Util
													.strToJson(jsonStr);

											try {
												if (jsonObject
														.getBoolean("success")) {
													MyToast.show(
															WeightSmallActivity.this,
															"保存成功", Toast.LENGTH_SHORT);
												} else {
													MyToast.show(
															WeightSmallActivity.this,
															jsonObject
																	.getString("msg"),
															Toast.LENGTH_SHORT);
												}
											} catch (JSONException e) {
												e.printStackTrace();

											}
										}

									}, new Consumer<Throwable>() {
										@Override
										public void accept(
												@NonNull Throwable throwable)
												throws Exception {
											Toast.makeText(
													WeightSmallActivity.this,
													"请检查网络设置！",
													Toast.LENGTH_SHORT).show();
										}
									});
						}
						// This loop runs once and uploads the weight in kilograms.
						for (int i = 0; i < 1; i++) {
							Map<String, String> params = new HashMap<>();
							params.put("testId", "0");
							params.put("idCard", SystemConst.idCard);
							params.put("testKindCode", "101");
							params.put("testKindName", "常规体检");
							params.put("testDate",
									measureDate.substring(0, 10));
							params.put("testTime",
									measureDate.substring(11, 19));
							params.put("valueUnit", "kg");
							params.put("testItemName", "体重");
							params.put("testItemCode", "101007");
							params.put("testValue", tv_weight.getText()
									.toString());
							RetrofitUtil
									.getService()
									.testresult_set(params)
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(new Consumer<String>() {
										public void accept(
												@NonNull String jsonStr)
												throws Exception {

											if (jsonStr == null
													|| jsonStr.length() == 0) {
												Toast.makeText(
														WeightSmallActivity.this,
														"请检查网络设置！",
														Toast.LENGTH_SHORT).show();
												return;
											}
											JSONObject jsonObject = Util
													.strToJson(jsonStr);
											try {
												if (jsonObject
														.getBoolean("success")) {
													MyToast.show(
															WeightSmallActivity.this,
															"保存成功", Toast.LENGTH_SHORT);
												} else {
													MyToast.show(
															WeightSmallActivity.this,
															jsonObject
																	.getString("msg"),
															Toast.LENGTH_SHORT);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

									}, new Consumer<Throwable>() {
										@Override
										public void accept(
												@NonNull Throwable throwable)
												throws Exception {
											Toast.makeText(
													WeightSmallActivity.this,
													"请检查网络设置！",
													Toast.LENGTH_SHORT).show();
										}
									});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.title_image_left:
				finish();
				break;
			case R.id.title_image_right:

				SharedPreferences sharedPreferences = getSharedPreferences(
						"bluetoothlist", Context.MODE_PRIVATE);
				// When connected, the link is dropped first. Both branches then reload the target
				// name from key "1003" and scan again.
				if (mConnected == true) {
					mBluetoothLeService.disconnect();
					showLoadingDialog("正在搜索仪器...");
					bluetoothname = sharedPreferences.getString("1003", "");
					scanLeDevice(true);
				} else {
					showLoadingDialog("正在搜索仪器...");
					bluetoothname = sharedPreferences.getString("1003", "");
					scanLeDevice(true);
				}

				break;
			case R.id.tv_manual_bluetooth:
				Bundle bundle = new Bundle();
				// The parallel arrays and kind fields set in initData are passed to the manual
				// entry screen.
				bundle.putStringArray("MeasureNames", measureNames);
				bundle.putStringArray("MeasureCodes", measureCodes);
				bundle.putStringArray("MeasureUnits", measureUnits);
				bundle.putString("KindName", kindName);
				bundle.putString("KindCode", kindCode);
				bundle.putString("Title", "体重");
				intent.putExtras(bundle);
				intent.setClass(WeightSmallActivity.this,
						ManualDataNormalActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_previous_bottom:
				// Moving back from index 0 wraps to the last member. With three members the index
				// goes 0 to 2.
				if (--selectedFMNum < 0)
					selectedFMNum = mFamilyMembers.size() - 1;
				refreshFamilyMember();
				MyToast.show(WeightSmallActivity.this, "上一个用户", Toast.LENGTH_SHORT);
				break;
			case R.id.ll_next_bottom:
				// Moving past the last member wraps to 0. With three members the index goes 2 to
				// 0.
				if (++selectedFMNum > mFamilyMembers.size() - 1)
					selectedFMNum = 0;
				refreshFamilyMember();
				MyToast.show(WeightSmallActivity.this, "下一个用户", Toast.LENGTH_SHORT);
				break;

			default:
				break;
		}
	}

	/**
	 * Only the weight entry is added to the list, so the date text has no effect on the result,
	 * which is whatever Util.isNull returns for that list.
	 */
	private String checkEdit() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> weightItem = new HashMap<String, String>();
		weightItem.put("label", "体重");
		weightItem.put("value", tv_weight.getText().toString());
		HashMap<String, String> dateItem = new HashMap<String, String>();
		dateItem.put("label", "时间 ");
		dateItem.put("value", tv_date.getText().toString());
		list.add(weightItem);
		return Util.isNull(list);
	}

	/**
	 * Would upload the same seven items as the save button, on a background thread, with a
	 * progress dialog shown while it runs.
	 */
	private class saveBT extends AsyncTask<Void, Void, String> {
		private boolean mConnectSuccessful = true;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(WeightSmallActivity.this,
					"Hold on", "saveing");
		}

		@Override
		protected String doInBackground(Void... devices) {

			// A one-element array lets the inner consumers assign a result while the captured
			// variable stays final. The method returns whatever data[0] holds when both loops have
			// finished.
			final String[] data = { "" };
			try {
				for (int i = 0; i < 6; i++) {
					Map<String, String> params = new HashMap<>();
					params.put("testId", "0");
					params.put("idCard", SystemConst.idCard);
					params.put("testKindCode", "102");
					params.put("testKindName", "人体成分");
					params.put("testDate", measureDate.substring(0, 10));
					params.put("testTime", measureDate.substring(11, 19));
					switch (i) {
					case 0:
						if (tv_fat.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "%");
							params.put("testItemName", "脂肪率");
							params.put("testItemCode", "102001");
							params.put("testValue", tv_fat.getText().toString());
						}
						break;
					case 1:
						if (tv_bone.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "%");
							params.put("testItemName", "骨骼重量");
							params.put("testItemCode", "102002");
							params.put("testValue",
									tv_bone.getText().toString());
						}
						break;
					case 2:
						if (tv_muscle.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "%");
							params.put("testItemName", "肌肉比例");
							params.put("testItemCode", "102003");
							params.put("testValue", tv_muscle.getText()
									.toString());
						}
						break;
					case 3:
						if (tv_water.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "%");
							params.put("testItemName", "水含量");
							params.put("testItemCode", "102004");
							params.put("testValue", tv_water.getText()
									.toString());
						}
						break;
					case 4:
						if (tv_calorie.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "kCal");
							params.put("testItemName", "卡路里");
							params.put("testItemCode", "102005");
							params.put("testValue", tv_calorie.getText()
									.toString());
						}
						break;
					case 5:
						if (tv_bmi.getText().toString().equals("")) {
							continue;
						} else {
							params.put("valueUnit", "%");
							params.put("testItemName", "BMI");
							params.put("testItemCode", "102006");
							params.put("testValue", tv_bmi.getText().toString());
						}
						break;
					}
					RetrofitUtil.getService().testresult_set(params)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Consumer<String>() {
								public void accept(@NonNull String s)
										throws Exception {
									data[0] = s;
								}
							});
				}
				for (int i = 0; i < 1; i++) {
					Map<String, String> params = new HashMap<>();
					params.put("testId", "0");
					params.put("idCard", SystemConst.idCard);
					params.put("testKindCode", "101");
					params.put("testKindName", "常规体检");
					params.put("testDate", measureDate.substring(0, 10));
					params.put("testTime", measureDate.substring(11, 19));
					params.put("valueUnit", "kg");
					params.put("testItemName", "体重");
					params.put("testItemCode", "101007");
					params.put("testValue", tv_weight.getText().toString());
					RetrofitUtil.getService().testresult_set(params)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Consumer<String>() {
								public void accept(@NonNull String s)
										throws Exception {
									data[0] = s;
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// After an exception no toast is shown in onPostExecute, and the dialog is still
				// dismissed there.
				mConnectSuccessful = false;
			}
			return data[0];
		}

		@Override
		protected void onPostExecute(String result) {
			if (mConnectSuccessful) {
				// A null or empty result shows the network toast; otherwise the JSON "success"
				// flag picks between a saved toast and the server's "msg".
				if (result == null || result.length() == 0) {

					Toast.makeText(WeightSmallActivity.this, "请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObject = Util.strToJson(result);
					try {
						if (jsonObject.getBoolean("success")) {
							MyToast.show(WeightSmallActivity.this, "保存成功", Toast.LENGTH_SHORT);
						} else {
							MyToast.show(WeightSmallActivity.this,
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

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
				// On connect the shared state is set, the guide image advances if its dialog is
				// open, and message 3 is posted to myHandler.
				SystemConst.btConnectState = BluetoothProfile.STATE_CONNECTED;
				if (dialogInstructions.isShowing()) {
					dialogInstructions.refreshIV(R.mipmap.instructions_connect_3);
				}
				// The address is rewritten only when it differs from the one loaded in initData.
				if (!sucessAddess.equals(mDeviceAddress)) {
					Util.writeBluetoothDeviceAddress(
							WeightSmallActivity.this,
							"WeightSmallAddress", mDeviceAddress);
				}
				mConnected = true;
				Message msg = Message.obtain();
				msg.what = 3;
				myHandler.sendMessage(msg);
			} else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				if (isConnection_Service) {
					// The flag is cleared before the unbind so that onDestroy will not unbind
					// again.
					isConnection_Service = false;
					unbindService(mServiceConnection);
				}
				mConnected = false;
				// A disconnect restarts scanning straight away and posts message 4.
				scanLeDevice(true);
				Message msg = Message.obtain();
				msg.what = 4;
				myHandler.sendMessage(msg);
			} else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// 取到服务时的回调函数
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {
				// 收取返回数据
				dataTmpTextViewUpdate(intent
						.getStringExtra(BluetoothLeService2.ASCII_DATA) + "\n");
			}
		}
	};

	private Handler myHandlerbluelist = new Handler() {
		public void handleMessage(Message msg) {
			// A GetblueList message is expected to carry a String in obj. The case reads it and
			// does nothing more.
			switch (msg.what) {
			case GetblueList:

				String blueliststr = ((String) msg.obj);

				break;
			}
			super.handleMessage(msg);
		}
	};
}
