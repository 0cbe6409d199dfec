/*
 * Runs a screen that finds a Bluetooth LE monitor, shows its vital-sign readings and two scrolling
 * waveforms, and uploads the readings to a server. On each resume it asks the server for a device
 * list, caches the names in the "bluetoothlist" preferences, and scans for the name cached under
 * "1002". Broadcasts from the Bluetooth service then drive the screen: service discovery picks out
 * the FFA3, FFA4, FFA5 and 2A06 characteristics, FFA3 data is decoded into the text views, and
 * FFA4/FFA5 packets go through a sequence-gap filler and a four-packet interleave before their
 * samples are appended to the ECG2SurfaceView lists. The save button posts each non-empty reading
 * as its own result record.
 */
package com.fentalia.meikangpatient.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.fentalia.meikangpatient.widget.ECG2SurfaceView;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseBluetooth4Activity, which supplies the adapter, the scan, the base connection
 * service and shared fields used here such as mConnected, mBluetoothLeService,
 * isConnection_Service, mDeviceAddress, sucessAddess and myHandler. The activity is also the click
 * listener for its title-bar icons and its buttons.
 */
public class HeartAndBloodActivity extends BaseBluetooth4Activity implements View.OnClickListener {
    private static final String TAG = HeartAndBloodActivity.class.getSimpleName();

    /**
     * Waveform view bound in findViews; movwave appends to its viewData_1 list and movwaveOxy to
     * viewData_2, and the reference value for each new sample is read back from the end of those
     * same lists.
     */
    ECG2SurfaceView mECG2SurfaceView;
    /**
     * Surface that the path-based drawing in myDraw renders on; initObject takes its holder and
     * reads its width, so it must be assigned and laid out before that call.
     */
    SurfaceView surface;
    /**
     * paint strokes both traces in myDraw and paint2 fills the 2-pixel sweep bar; path collects
     * the line segments of both traces between resets.
     */
    private Paint paint, paint2;
    private Path path;
    SurfaceHolder holder_heart;

    private ProgressDialog progressDialog;    //进度搜索框
    private Intent gattServiceIntent2;        //蓝牙信号传递

    /**
     * Set by mServiceConnection2 when its binding comes up and cleared when the binding drops.
     */
    private BluetoothLeService2 mBluetoothLeService2;
    /**
     * Filled by explain from FFA3 packets and read back as strings by the save logic, which skips
     * any view whose text is still empty.
     */
    private TextView tv_SysDif, tv_Dias, tv_Average, tv_Oxygen, tv_Pulse, tv_Rhythm, tv_RESP, tv_St, tv_VPC;
    /**
     * Address loaded in onResume from the "BloodPressureAddress" preference key and passed to
     * mBluetoothLeService2.connect.
     */
    private String sucessAddess2;

    private BluetoothGattCharacteristic myCharacteristic;
    /**
     * Set in displayGattServices when a characteristic with the matching full UUID is found;
     * notifications are enabled on FFA3, FFA4 and FFA5 at that moment.
     */
    private BluetoothGattCharacteristic myCharacteristic_FFA4, myCharacteristic_FFA4_2;
    private BluetoothGattCharacteristic myCharacteristic_FFA5_2, myCharacteristic_FFA5;

    private BluetoothGattCharacteristic myCharacteristic_FFA3_2, myCharacteristic_FFA3;
    private BluetoothGattCharacteristic myCharacteristic_2AF1, myCharacteristic_2AF0;
    /**
     * Write target for the test-button commands in SendData; it gets no notification and is kept
     * after a disconnect until the next service discovery replaces it.
     */
    private BluetoothGattCharacteristic myCharacteristic_2A06;
    Button paint_button;
    /**
     * Set true in surfaceCreated; each timer task from drawAll keeps calling myDraw while it stays
     * true.
     */
    private boolean flag;
    /**
     * One Timer runs all drawing tasks one after another on its own background thread; it is
     * cancelled in surfaceDestroyed.
     */
    Timer timer = new Timer();
    private TimerTask task = null;
    private Canvas canvas;
    /**
     * Static sweep state for myDraw: dx is the x position of the sweep bar, advanced by jumpFrame
     * each frame and wrapped once it reaches the surface width. Being static, these values carry
     * over between instances of the activity.
     */
    static int dx = -2, px = -2, k = 0, j = 0;
    private static int surface_size = 0;
    /**
     * heart_end_y starts at 150, so the first heart segment drawn by myDraw begins at (0, 150).
     */
    private static float heart_begin_x, heart_begin_y, heart_end_x = 0, heart_end_y = 150;          //心电画笔实际的起始x，y和最终x，y
    static int dx_oxy = -2, px_oxy = -2, k_oxy = 0, j_oxy = 0;
    /**
     * Second-trace counterparts; heart_end_y_oxy starts at 150 and is moved down by spanHeartToOxy
     * once samples or the 200 default are used.
     */
    private static float heart_begin_x_oxy = 0, heart_begin_y_oxy = 0, heart_end_x_oxy = 0, heart_end_y_oxy = 150;    //血氧画笔实际的起始x，y和最终x，y

    // 血压蓝牙服务连接
    private final ServiceConnection mServiceConnection2 = new ServiceConnection() {
        // Runs when the BluetoothLeService2 binding is established: takes the service instance
        // from its LocalBinder, initializes it and connects to the address read from
        // "BloodPressureAddress".
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService2 = ((BluetoothLeService2.LocalBinder) service).getService();
            if (!mBluetoothLeService2.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // connect receives whatever string Util.getBluetoothDevices returned in onResume for
            // that key.
            mBluetoothLeService2.connect(sucessAddess2);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process drops unexpectedly; the field is cleared so later
            // code treats the service as gone.
            mBluetoothLeService2 = null;
        }
    };

    // 处理蓝牙服务发出的连接、断开、服务发现和数据广播
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each broadcast that matches makeGattUpdateIntentFilter. The
        // four actions are tested in order and any other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e(TAG, "BroadcastReceiver");
            // Connection and disconnection are passed on to the base class's myHandler as what
            // codes 3 and 4, with mConnected updated first so the handler sees the new state.
            if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                Message msg = Message.obtain();
                msg.what = 3;
                myHandler.sendMessage(msg);
            } else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED.equals(action)) {
                // The base service binding is released only while isConnection_Service is true,
                // and the flag is cleared first, so a second disconnect broadcast does not unbind
                // the same connection twice.
                if (isConnection_Service) {
                    isConnection_Service = false;
                    unbindService(mServiceConnection);
                    mBluetoothLeService = null;
                }
                mConnected = false;
                Message msg = Message.obtain();
                msg.what = 4;
                myHandler.sendMessage(msg);
            } else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Discovery is processed through the base class's mBluetoothLeService, which
                // displayGattServices also uses to enable notifications; if that service is null
                // the event is dropped.
                if (mBluetoothLeService != null) {
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {
                // Stores the current device address under "HeartAndBloodAddress" whenever it
                // differs from the address loaded in onResume; the comparison runs on every data
                // broadcast.
                if (!sucessAddess.equals(mDeviceAddress)) {
                    Util.writeBluetoothDeviceAddress(HeartAndBloodActivity.this, "HeartAndBloodAddress", mDeviceAddress);
                }
                // RECEIVE_COUNT arrives as a string; Integer.parseInt throws NumberFormatException
                // if it is missing or not a decimal number, which ends this onReceive call.
                int count = Integer.parseInt(intent.getStringExtra(BluetoothLeService2.RECEIVE_COUNT));
                receiveCount += count;
                displayData(intent.getStringExtra(BluetoothLeService2.EXTRA_DATA));
                String asciiData = intent.getStringExtra(BluetoothLeService2.ASCII_DATA);
                // Only packets with a positive count are routed. The first four characters of
                // ASCII_DATA choose the handler: FFA3 text goes to the vitals decoder with the tag
                // cut off, while FFA4 and FFA5 pass the int array from ASCII_BYTE as channels 4
                // and 5.
                if (count > 0) {
                    if (asciiData.substring(0, 4).equals("FFA3")) {
                        dataTmpTextViewUpdate(asciiData.substring(4));
                    } else if (asciiData.substring(0, 4).equals("FFA4")) {
                        int[] bdata = intent.getIntArrayExtra(BluetoothLeService2.ASCII_BYTE);
                        setdataNew(bdata, 4);
                    } else if (asciiData.substring(0, 4).equals("FFA5")) {
                        int[] bdata = intent.getIntArrayExtra(BluetoothLeService2.ASCII_BYTE);
                        setdataNew(bdata, 5);
                    }
                }
            }
        }
    };

    private final int GetblueList = 1;
    private Handler myHandlerbluelist = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetblueList: {
                    String obj = (String) msg.obj;
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handles any message, whatever its what code, by restarting the drawing task through drawAll
     * before the default handling.
     */
    Handler mHandlerDraw = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            drawAll();
            super.handleMessage(msg);
        }
    };

    /**
     * Only defers to the base class; the layout, views, receiver and scan are all set up in
     * onResume, so they are redone every time the activity comes back to the foreground.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setContentView runs on every resume and replaces the whole view tree, so initView must
        // follow it to rebind every view field to the new views.
        setContentView(R.layout.layout_bluetooth_heartandblood2);
        // Addresses saved in earlier sessions; sucessAddess is compared with mDeviceAddress in the
        // receiver to decide whether a new address must be stored.
        sucessAddess = Util.getBluetoothDevices(this, "HeartAndBloodAddress");
        sucessAddess2 = Util.getBluetoothDevices(this, "BloodPressureAddress");
        // The scan name filter is cleared before adding its single entry so that repeated resumes
        // do not pile up duplicates.
        searchDeviceNameList.clear();
        searchDeviceNameList.add("MyMonitor");  //搜索指定名字的蓝牙设备
        // 检查设备是否支持BLE。
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        // mBluetoothAdapter comes from the base class. initView and automaticScanDevice, and with
        // it the receiver registration, run only when it exists, which is why onPause unregisters
        // the receiver only in that case.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initView();
            // 自动化扫描连接蓝牙
            automaticScanDevice();
        }
    }

    /**
     * Binds the title bar and the nine vitals text views, sets the back icon and the disconnected
     * Bluetooth icon, and makes both icons report clicks to onClick.
     */
    private void initView() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText(getIntent().getStringExtra("titleName"));
        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);
        title_img_left.setVisibility(View.VISIBLE);
        title_img_left.setOnClickListener(this);
        title_image_bluetooth_right = (ImageView) findViewById(R.id.title_image_right);
        title_image_bluetooth_right.setVisibility(View.VISIBLE);
        title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
        // Clicking this icon runs the forget-and-rescan branch in onClick.
        title_image_bluetooth_right.setOnClickListener(this);
        tv_SysDif = (TextView) findViewById(R.id.tv_SysDif);
        tv_Dias = (TextView) findViewById(R.id.tv_Dias);
        tv_Average = (TextView) findViewById(R.id.tv_Average);
        tv_Oxygen = (TextView) findViewById(R.id.tv_Oxygen);
        tv_Pulse = (TextView) findViewById(R.id.tv_Pulse);
        tv_Rhythm = (TextView) findViewById(R.id.tv_Rhythm);
        tv_RESP = (TextView) findViewById(R.id.tv_RESP);
        tv_St = (TextView) findViewById(R.id.tv_St);
        tv_VPC = (TextView) findViewById(R.id.tv_VPC);

        // Binds the waveform view last; movwave and movwaveOxy need it before the first FFA4 or
        // FFA5 packet arrives.
        findViews();
    }

    /**
     * Registers the GATT receiver and opens Bluetooth on every call; when no device is connected
     * it also requests the device list from the server, and the scan itself starts only inside
     * explainData once that response arrives.
     */
    private void automaticScanDevice()//自动扫描
    {
        // 注册广播接收
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        openBluetooth();//蓝牙开启
        // 实现从平台获取连接指定蓝牙广播的名称
        if (!mConnected) { //如果未连接蓝牙设备  则重新进行搜索
            // The dialog stays up while the list request and scan run; the error handler below
            // closes it.
            showLoadingDialog("正在搜索仪器...");
            Map<String, String> params = new HashMap<>();
            // ca is the current time with a zero-day offset; its formatted value becomes the
            // request timestamp.
            Calendar ca = Calendar.getInstance();
            ca.setTime(new Date());
            ca.add(Calendar.DATE, 0);

            Date startdate = ca.getTime();

            Calendar ca1 = Calendar.getInstance();
            ca1.setTime(new Date());
            ca1.add(Calendar.DATE, 1);

            Date enddate = ca1.getTime();

            // yyyyMMddHHmmss gives a 14-digit local time string, year first down to seconds.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            String starttime = sf.format(startdate);

            params.put("packageId", "1");
            params.put("timestamp", starttime);
            // The sign value is the MD5 of the timestamp followed by a fixed suffix, so
            // "timestamp" and "sign" must both be built from the same starttime string.
            String sign = starttime + "SIGN_SALT_PLACEHOLDER";
            String signmd5 = Md5Utils.md5(sign);
            params.put("sign", signmd5);
            // The request runs on the IO scheduler and both callbacks run on the main thread, so
            // they may touch views, toasts and preferences directly.
            RetrofitUtil.getService().getBluetoothPackage(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                    .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                    .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                        @Override
                        public void accept(@NonNull String jsonStr) throws Exception {//请求得到的Observable对象自动回调该方法
                            // A null or empty body is treated like a network failure and only
                            // shows a toast; no scan is started.
                            if (jsonStr == null || jsonStr.length() == 0) {
                                MyToast.show(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                            } else {
                                JSONObject jsonObject = Util.strToJson(jsonStr);
                                try {
                                    // getBoolean throws JSONException if "success" is absent or
                                    // not a boolean; the catch below only prints it, so no scan
                                    // starts in that case.
                                    if (jsonObject.getBoolean("success")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                                        // An empty data array skips explainData, so neither the
                                        // cache nor the scan is touched.
                                        if (jsonArray.length() > 0) {
                                            explainData(jsonArray);
                                        }

                                    } else {
                                        // A false "success" shows the server's "msg" text to the
                                        // user.
                                        MyToast.show(HeartAndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // Any network or parsing error in the stream lands here: the loading
                            // dialog is closed and a network toast is shown.
                            closeLoadingDialog();
                            MyToast.show(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT);
                        }
                    });
        }
    }

    /**
     * Turns each JSON entry into a BluetoothlistItem, rewrites the cached names only when the
     * first item's versionCode differs from the cached one, then starts an automatic scan for the
     * name cached under "1002". An entry missing any of its three keys is skipped with a printed
     * stack trace, and childTemp.get(0) below needs at least one entry to have parsed.
     */
    private void explainData(JSONArray jsonArray) {
        ArrayList<BluetoothlistItem> childTemp;
        childTemp = new ArrayList<>();
        for (int j = 0; j < jsonArray.length(); j++) {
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
        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
        // The cached version defaults to "0". Example: nothing cached yet and the server sends
        // "3", so "3" is saved and insertbluetooth copies the names; on the next run "3" equals
        // "3" and the names are left as they are.
        if (!sharedPreferences.getString("versioncode", "0").equals(childTemp.get(0).getversioncode())) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("versioncode", childTemp.get(0).getversioncode());
            // commit writes synchronously, so the new version is on disk before the names are
            // copied.
            editor.commit();
            insertbluetooth(childTemp);
        }
        // isAutomatic and bluetoothname are base-class fields read by the scan. The name is read
        // back from preferences, so it holds what insertbluetooth just stored or what an earlier
        // run stored, or "" if key "1002" was never written.
        isAutomatic = true;
        bluetoothname = sharedPreferences.getString("1002", "");
        scanLeDevice(true);
    }

    /**
     * Copies the Bluetooth name of each item whose deviceId is one of "1001" to "1006" into
     * preferences under that same id. Other ids are ignored, and a later item with a repeated id
     * overwrites the earlier one, since each branch commits on its own.
     */
    private void insertbluetooth(ArrayList<BluetoothlistItem> childTemp) {
        for (int i = 0; i < childTemp.size(); i++) {
            if (childTemp.get(i).getdeviceId().equals("1001")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1001", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1002")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1002", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1003")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1003", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1004")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1004", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1005")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1005", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1006")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1006", childTemp.get(i).getbluetoothname());
                editor.commit();
            }

        }
    }


    /**
     * Stops any running scan when the activity leaves the foreground, so no scan keeps running
     * behind another screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
        // onPause unregisters the receiver that automaticScanDevice registered in onResume. The
        // two must stay paired: without an adapter onResume registered nothing.
        if (mBluetoothAdapter != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }

    }

    /**
     * Releases the base service binding if it is still held; the receiver was already unregistered
     * in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isConnection_Service) {
            unbindService(mServiceConnection);
        }
        mBluetoothLeService = null;
    }


    private void displayData(String data) {
    }

    /**
     * Decodes one FFA3 payload, which updates the vitals text views as a side effect, and appends
     * the decoded summary to the base class's dataTmpstringBuilder.
     */
    private void dataTmpTextViewUpdate(String data) {
        String mydata = explain(data);
        if (data != null) {
            dataTmpstringBuilder.append(mydata);
        }
    }

    /**
     * Removes spaces, then reads the payload as two-hex-digit fields at character offsets 6 to 27.
     * A field with a value shows in the summary text and, for most fields, in its text view; a
     * field equal to 00 or a listed alternative code only adds a zero note and leaves the view
     * unchanged. After spaces are removed the string must hold at least 28 characters, or
     * substring throws.
     */
    private String explain(String str) {
        String s = str.replace(" ", "");
        StringBuilder MyStringBuilder = new StringBuilder();
        // 00 and C9 count as no heart rate. Otherwise, for example, "48" gives 72 in both the
        // summary and tv_Rhythm.
        if (!s.substring(6, 8).equals("00") && !s.substring(6, 8).equals("C9")) {
            MyStringBuilder.append("心率：" + Integer.parseInt(s.substring(6, 8), 16) + "  ");
            tv_Rhythm.setText(Integer.parseInt(s.substring(6, 8), 16) + "");
        } else {
            MyStringBuilder.append("心率为0，");
        }
        // 00 and A0 count as no pulse; otherwise, for example, "4B" gives 75, written to tv_Pulse.
        if (s.substring(8, 10).equals("00") || s.substring(8, 10).equals("A0")) {
            MyStringBuilder.append("脉率为0  ");
        } else {
            MyStringBuilder.append("脉率：" + Integer.parseInt(s.substring(8, 10), 16) + "  ");
            tv_Pulse.setText(Integer.parseInt(s.substring(8, 10), 16) + "");
        }

        // This field only goes to the summary here; its value is added to the next field to form
        // the total shown as systolic.
        if (s.substring(10, 12).equals("00")) {
            MyStringBuilder.append("收缩压差为0，");
        } else {

            MyStringBuilder.append("收缩压差：" + Integer.parseInt(s.substring(10, 12), 16) + "  ");
        }

        MyStringBuilder.append("\n");

        // Systolic is this field's value plus the one before it. Example: "28" (40) and "50" (80)
        // put 120 in tv_SysDif and 80 in tv_Dias. When this field is 00, neither view changes,
        // even if the earlier field is nonzero.
        if (s.substring(12, 14).equals("00")) {
            MyStringBuilder.append("舒张压为0  ");
        } else {
            MyStringBuilder.append("舒张压：" + Integer.parseInt(s.substring(12, 14), 16) + "  ");
            MyStringBuilder.append("收缩压：" + (Integer.parseInt(s.substring(10, 12), 16) + Integer.parseInt(s.substring(12, 14), 16)) + "  ");
            tv_SysDif.setText((Integer.parseInt(s.substring(10, 12), 16) + Integer.parseInt(s.substring(12, 14), 16)) + "");
            tv_Dias.setText(Integer.parseInt(s.substring(12, 14), 16) + "");
        }

        // Mean pressure is shown in parentheses, for example "5D" becomes "(93)".
        if (s.substring(14, 16).equals("00")) {
            MyStringBuilder.append("平均压为0，");
        } else {
            MyStringBuilder.append("平均压：" + Integer.parseInt(s.substring(14, 16), 16) + "  ");
            tv_Average.setText("(" + Integer.parseInt(s.substring(14, 16), 16) + ")");
        }


        // 00 and 32 count as no oxygen reading; otherwise, for example, "62" gives 98 in
        // tv_Oxygen.
        if (s.substring(16, 18).equals("00") || s.substring(16, 18).equals("32")) {
            MyStringBuilder.append("血氧 为0  ");
        } else {
            MyStringBuilder.append("血氧 ：" + Integer.parseInt(s.substring(16, 18), 16) + "  ");
            tv_Oxygen.setText(Integer.parseInt(s.substring(16, 18), 16) + "");
        }

        // Temperature appears only in the summary, as (byte + 200) / 10 in integer division; for
        // example "9A" is 154, so 354 / 10 gives 35.
        if (s.substring(18, 20).equals("00")) {
            MyStringBuilder.append("体温 为0  ");
        } else {
            MyStringBuilder.append("体温 ：" + (Integer.parseInt(s.substring(18, 20), 16) + 200) / 10 + "  ");
        }

        MyStringBuilder.append("\n");

        // 00 and 9D count as no respiration reading; otherwise, for example, "12" gives 18 in
        // tv_RESP.
        if (s.substring(20, 22).equals("00") || s.substring(20, 22).equals("9D")) {
            MyStringBuilder.append("呼吸 为0  ");
        } else {
            MyStringBuilder.append("呼吸 ：" + Integer.parseInt(s.substring(20, 22), 16) + "  ");
            tv_RESP.setText(Integer.parseInt(s.substring(20, 22), 16) + "");
        }

        if (s.substring(22, 24).equals("00")) {
            MyStringBuilder.append("ST 段数据 为0  ");
        } else {
            int ST;
            ST = Integer.parseInt(s.substring(22, 24), 16);
            // A byte above 100 is read as a negative number by sign extension: "F6" becomes
            // "FFFFFFF6", which parseLong reads as 4294967286, and the int cast turns that into
            // -10.
            if (ST > 100) {
                ST = (int) Long.parseLong("FFFFFF" + s.substring(22, 24), 16);
            }
            MyStringBuilder.append("ST 段数据 ：" + ST + "  ");
            tv_St.setText(ST + "");
        }

        // Nonzero counts go to tv_VPC, for example "03" gives 3.
        if (s.substring(24, 26).equals("00")) {
            MyStringBuilder.append("早搏 为0  ");
        } else {
            MyStringBuilder.append("早搏 ：" + Integer.parseInt(s.substring(24, 26), 16) + "  ");
            tv_VPC.setText(Integer.parseInt(s.substring(24, 26), 16) + "");
        }
        // The warning byte is always parsed, with no zero check, and warnExplain turns it into the
        // label that ends the summary.
        int warn = Integer.parseInt(s.substring(26, 28), 16);

        MyStringBuilder.append(warnExplain(warn));
        MyStringBuilder.append("\n");


        return MyStringBuilder.toString();
    }

    /**
     * Maps warning codes 0 to 25, 51 and 52 to their labels; any other value, for example 30,
     * falls through the switch and returns the empty string. For example, "0E" parsed above is 14,
     * which selects 导联脱落.
     */
    private String warnExplain(int warn) {
        String warnInfo = "";
        switch (warn) {
            case 0:
                warnInfo = "无";
                break;
            case 1:
                warnInfo = "心率超上限";
                break;
            case 2:
                warnInfo = "心率超下限";
                break;
            case 3:
                warnInfo = "血压超上限";
                break;
            case 4:
                warnInfo = "血压超下限";
                break;
            case 5:
                warnInfo = "血氧超下限";
                break;
            case 6:
                warnInfo = "室性早搏";
                break;
            case 7:
                warnInfo = "房性早搏";
                break;
            case 8:
                warnInfo = "室速";
                break;
            case 9:
                warnInfo = "RONT";
                break;
            case 10:
                warnInfo = "漏搏";
                break;
            case 11:
                warnInfo = "ST 段超上限";
                break;
            case 12:
                warnInfo = "ST 段超下限";
                break;
            case 13:
                warnInfo = "停搏";
                break;
            case 14:
                warnInfo = "导联脱落";
                break;
            case 15:
                warnInfo = "二联律";
                break;
            case 16:
                warnInfo = "三联律";
                break;
            case 17:
                warnInfo = "短程室早";
                break;
            case 18:
                warnInfo = "连发早搏";
                break;
            case 19:
                warnInfo = "房室颤动";
                break;
            case 20:
                warnInfo = "R-R 间隔不等";
                break;
            case 21:
                warnInfo = "不能分析";
                break;
            case 22:
                warnInfo = "体温超上限";
                break;
            case 23:
                warnInfo = "呼吸超上限";
                break;
            case 24:
                warnInfo = "呼吸超下限";
                break;
            case 25:
                warnInfo = "手动储存";
                break;
            case 51:
                warnInfo = "血压测量停止";
                break;
            case 52:
                warnInfo = "血压测量开始";
                break;
        }
        return warnInfo;
    }

    /**
     * Walks every discovered service and characteristic. It keeps references to the FFA3, FFA4,
     * FFA5 and 2A06 matches and turns on notifications for the first three through the base
     * class's mBluetoothLeService. It also builds name and UUID maps for every service and
     * characteristic in local lists. mGattCharacteristics is rebuilt on every call, while myCharas
     * is only appended to here.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        // 从服务端loop
        String uuid = null;
        // A 4-character buffer reused for each short UUID; getChars overwrites all four characters
        // every time, so no stale text is left.
        char[] chr = new char[4];
        String unknownServiceString = getResources().getString(
                R.string.unknown_service);
        String unknownCharaString = getResources().getString(
                R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // 遍历可用的GATT服务。
        for (BluetoothGattService gattService : gattServices) {
            // 获取服务名字
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    "NAME",
                    SampleGattAttributes.lookup(uuid,
                            unknownServiceString));
            // 获取服务的uuid
            uuid.getChars(4, 8, chr, 0);
            // Characters 4 to 7 of the UUID string are its 16-bit short form;
            // "0000ffa3-0000-1000-..." becomes "UUID: 0xFFA3".
            currentServiceData.put("UUID", "UUID: 0x" + String.valueOf(chr).toUpperCase());
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();

            // 遍历服务可用的GATT特征。
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                // Each characteristic is compared with full 128-bit UUIDs built on the Bluetooth
                // base UUID, and notification is enabled at once on a match. mBluetoothLeService
                // must be non-null here, which the receiver checks before calling.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_FFA3 = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(myCharacteristic_FFA3, true);

                } else if (gattCharacteristic.getUuid().equals(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_FFA4 = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(myCharacteristic_FFA4, true);
                } else if (gattCharacteristic.getUuid().equals(UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_FFA5_2 = myCharacteristic_FFA5_2;
                    myCharacteristic_FFA5 = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(myCharacteristic_FFA5, true);
                } else if (gattCharacteristic.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_2A06 = gattCharacteristic;
                }
                // Every characteristic is added to both lists, whether or not it matched one of
                // the UUIDs above.
                charas.add(gattCharacteristic);
                myCharas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", SampleGattAttributes.lookup(uuid, unknownCharaString));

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
     * Back finishes the activity directly and reports the key as handled; every other key goes to
     * the base implementation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Works on a copy because WaveValuesUpdated writes to index 2 of its packet, so the intent's
     * array stays unchanged. Channel 4 feeds the first waveform and channel 5 the second; any
     * other number is ignored.
     */
    private void setdataNew(final int[] data, final int uuidNum) {
        if (uuidNum == 4) {
            ECGWavetem_Data = data.clone();
            WaveValuesUpdated();
        } else if (uuidNum == 5) {
            ECGWavetem_Data_Oxy = data.clone();
            WaveValuesUpdated_Oxy();
        }
    }

    /**
     * Latest 20-value packet for the first channel; index 2 carries the packet's sequence number.
     */
    int[] ECGWavetem_Data = new int[20];  //原始数据

    /**
     * Last 20 screen values written by movwave.
     */
    int[] ECGWaveform_Data = new int[20]; //转换之后

    /**
     * wavecont is the current packet's sequence number and wavecont1 the previous one; tempdata is
     * scratch space shared by WaveValuesUpdated and movwave.
     */
    int wavecont = 0, wavecont1 = 0, wave1cont = 0, tempdata = 0;

    /**
     * bytes1 is the 20-value output that movwave reads. bytes1_2, bytes1_3 and bytes1_4 hold the
     * last three packets, newest first, and bytes1_f is a packet of 0xFF gap markers used for lost
     * packets.
     */
    int[] bytes1 = new int[20];
    int[] bytes1_2 = new int[20];
    int[] bytes1_3 = new int[20];
    int[] bytes1_4 = new int[20];
    int[] bytes1_f = new int[20];

    /**
     * Each 20-value output is built from four packets in a row: slot i*4 takes sample i of the
     * packet three back, i*4+1 takes sample i+5 of the one two back, i*4+2 takes sample i+10 of
     * the previous one, and i*4+3 takes sample i+15 of the current one. So each packet's 20
     * samples reach the screen over four outputs, five at a time, with samples 15 to 19 first.
     */
    public void WaveValuesUpdated() {
        wavecont = ECGWavetem_Data[2];   //每包数据的标记
        // The sequence byte is replaced with 0xFF so that, once this packet reaches bytes1_4, slot
        // 8 of that output is treated as a gap and movwave fills it from slot 7.
        ECGWavetem_Data[2] = 0xFF;
        // A packet is accepted when its number differs from the previous one and is less than 10
        // ahead of it. Example: previous 5 and current 7 means one packet was lost; previous 250
        // and current 0 gives -250, so it is accepted with no filler. A repeated number, or a jump
        // of 10 or more, only updates wavecont1.
        if ((wavecont != wavecont1) && (wavecont - wavecont1 < 10)) {
            // Up to three lost packets are replaced by 0xFF filler packets, each pushed through
            // the same interleave and drawn. Example: previous 5 and current 8 runs the first two
            // filler blocks and then the real packet; gaps of four to nine still get at most three
            // fillers.
            if (wavecont > wavecont1 + 1) //如果上一包丢包，则进行补点
            {
                int i;
                // Only this first block fills bytes1_f; the later blocks can reuse it because they
                // run only when this one has.
                for (i = 0; i < 20; i++) //补0xff
                    bytes1_f[i] = 0xFF;
                for (i = 0; i < 5; i++) {
                    bytes1[i * 4] = bytes1_4[i];
                    bytes1[i * 4 + 1] = bytes1_3[i + 5];
                    bytes1[i * 4 + 2] = bytes1_2[i + 10];
                    bytes1[i * 4 + 3] = bytes1_f[i + 15];
                }

                for (i = 0; i < 20; i++) {
                    bytes1_4[i] = bytes1_3[i];
                    bytes1_3[i] = bytes1_2[i];
                    bytes1_2[i] = bytes1_f[i];
                }
                movwave();
            }
            if (wavecont > wavecont1 + 2) {
                int i;
                for (i = 0; i < 5; i++) {
                    bytes1[i * 4] = bytes1_4[i];
                    bytes1[i * 4 + 1] = bytes1_3[i + 5];
                    bytes1[i * 4 + 2] = bytes1_2[i + 10];
                    bytes1[i * 4 + 3] = bytes1_f[i + 15];
                }

                for (i = 0; i < 20; i++) {
                    bytes1_4[i] = bytes1_3[i];
                    bytes1_3[i] = bytes1_2[i];
                    bytes1_2[i] = bytes1_f[i];
                }
                movwave();
            }
            if (wavecont > wavecont1 + 3) {
                int i;
                for (i = 0; i < 5; i++) {
                    bytes1[i * 4] = bytes1_4[i];
                    bytes1[i * 4 + 1] = bytes1_3[i + 5];
                    bytes1[i * 4 + 2] = bytes1_2[i + 10];
                    bytes1[i * 4 + 3] = bytes1_f[i + 15];

                }

                for (i = 0; i < 20; i++) {
                    bytes1_4[i] = bytes1_3[i];
                    bytes1_3[i] = bytes1_2[i];
                    bytes1_2[i] = bytes1_f[i];
                }

                movwave();
            }

            int i;

            for (i = 0; i < 5; i++) {

                bytes1[i * 4] = bytes1_4[i];
                bytes1[i * 4 + 1] = bytes1_3[i + 5];
                bytes1[i * 4 + 2] = bytes1_2[i + 10];
                tempdata = ECGWavetem_Data[i + 15];
                // A 255 stays a gap marker; any other sample is scaled by 0.667 and truncated, for
                // example 150 becomes 100.
                if (tempdata != 255)
                    tempdata = (int) (tempdata * 0.667);
                bytes1[i * 4 + 3] = tempdata;
            }

            // Shifts the history by one packet, dropping the oldest, and stores the scaled current
            // packet as the newest.
            for (i = 0; i < 20; i++) {
                bytes1_4[i] = bytes1_3[i];
                bytes1_3[i] = bytes1_2[i];
                tempdata = ECGWavetem_Data[i];
                if (tempdata != 255)
                    tempdata = (int) (tempdata * 0.667);
                bytes1_2[i] = tempdata;
            }

            movwave();

            // Saved so the next packet's number is compared against this one.
            wavecont1 = wavecont;
        } else {
            wavecont1 = wavecont;
            ECGWavetem_Data[2] = 255;
        }
    }

    /**
     * Turns the 20 interleaved values in bytes1 into screen values and appends each one to
     * viewData_1, also keeping a copy in ECGWaveform_Data.
     */
    public void movwave() {
        for (int i = 0; i < 20; i++)

        {
            tempdata = bytes1[i];

            // A 255 gap takes the raw value of the slot before it, or of slot 1 when it is slot 0.
            // If that neighbour is also 255, -59 is used, which becomes 196 - (-59) = 255 below.
            if (tempdata != 255) {

            } else {
                if (i > 0) {

                    tempdata = bytes1[i - 1];
                } else {

                    tempdata = bytes1[i + 1];
                }

                if (tempdata == 255) {

                    tempdata = -59;

                }
            }

            // Inverts the value: for example, raw 100 becomes 96.
            tempdata = 196 - tempdata;

            // The reference is the last value in viewData_1 minus 2, or 50 when the list holds
            // fewer than two values.
            int viewDataMax = 50;

            if (mECG2SurfaceView.viewData_1.size() > 1) {
                viewDataMax = (int) mECG2SurfaceView.viewData_1.get(mECG2SurfaceView.viewData_1.size() - 1) - 2;
            }


            // Negative results and jumps of more than 100 from the reference are replaced by the
            // reference. Example: last value 120 gives a reference of 118, so 255 (a jump of 137)
            // becomes 118, while 200 (a jump of 82) is kept.
            if (tempdata < 0 || Math.abs(viewDataMax - tempdata) > 100) {
                tempdata = viewDataMax;
            }

            ECGWaveform_Data[i] = tempdata;

            mECG2SurfaceView.viewData_1.add(tempdata);
        }
    }

    /**
     * Second-channel counterparts of the fields above; they are fed only by FFA5 packets, and
     * their results are drawn from viewData_2.
     */
    int[] ECGWavetem_Data_Oxy = new int[20];  //原始数据

    int[] ECGWaveform_Data_Oxy = new int[20]; //转换之后

    int wavecont_Oxy = 0, wavecont1_Oxy = 0, wave1cont_Oxy = 0, tempdata_Oxy = 0;

    int[] bytes1_Oxy = new int[20];
    int[] bytes1_2_Oxy = new int[20];
    int[] bytes1_3_Oxy = new int[20];
    int[] bytes1_4_Oxy = new int[20];
    int[] bytes1_f_Oxy = new int[20];

    /**
     * Applies the same sequence check, filler packets and four-packet interleave as
     * WaveValuesUpdated to the FFA5 channel, using only the _Oxy state, so the two channels track
     * their sequence numbers separately.
     */
    public void WaveValuesUpdated_Oxy() {
        wavecont_Oxy = ECGWavetem_Data_Oxy[2];   //每包数据的标记
        ECGWavetem_Data_Oxy[2] = 0xFF;
        // Same acceptance rule as the first channel: a number that differs from the last one and
        // is less than 10 ahead of it.
        if ((wavecont_Oxy != wavecont1_Oxy) && (wavecont_Oxy - wavecont1_Oxy < 10)) {
            if (wavecont_Oxy > wavecont1_Oxy + 1) //如果上一包丢包，则进行补点
            {
                int i;
                for (i = 0; i < 20; i++) //补0xff
                    bytes1_f_Oxy[i] = 0xFF;
                for (i = 0; i < 5; i++) {
                    bytes1_Oxy[i * 4] = bytes1_4_Oxy[i];
                    bytes1_Oxy[i * 4 + 1] = bytes1_3_Oxy[i + 5];
                    bytes1_Oxy[i * 4 + 2] = bytes1_2_Oxy[i + 10];
                    bytes1_Oxy[i * 4 + 3] = bytes1_f_Oxy[i + 15];
                }

                for (i = 0; i < 20; i++) {
                    bytes1_4_Oxy[i] = bytes1_3_Oxy[i];
                    bytes1_3_Oxy[i] = bytes1_2_Oxy[i];
                    bytes1_2_Oxy[i] = bytes1_f_Oxy[i];
                }
                movwaveOxy();
            }
            if (wavecont_Oxy > wavecont1_Oxy + 2) {
                int i;
                for (i = 0; i < 5; i++) {
                    bytes1_Oxy[i * 4] = bytes1_4_Oxy[i];
                    bytes1_Oxy[i * 4 + 1] = bytes1_3_Oxy[i + 5];
                    bytes1_Oxy[i * 4 + 2] = bytes1_2_Oxy[i + 10];
                    bytes1_Oxy[i * 4 + 3] = bytes1_f_Oxy[i + 15];
                }

                for (i = 0; i < 20; i++) {
                    bytes1_4_Oxy[i] = bytes1_3_Oxy[i];
                    bytes1_3_Oxy[i] = bytes1_2_Oxy[i];
                    bytes1_2_Oxy[i] = bytes1_f_Oxy[i];
                }
                movwaveOxy();
            }
            if (wavecont_Oxy > wavecont1_Oxy + 3) {
                int i;
                for (i = 0; i < 5; i++) {
                    bytes1_Oxy[i * 4] = bytes1_4_Oxy[i];
                    bytes1_Oxy[i * 4 + 1] = bytes1_3_Oxy[i + 5];
                    bytes1_Oxy[i * 4 + 2] = bytes1_2_Oxy[i + 10];
                    bytes1_Oxy[i * 4 + 3] = bytes1_f_Oxy[i + 15];

                }

                for (i = 0; i < 20; i++) {
                    bytes1_4_Oxy[i] = bytes1_3_Oxy[i];
                    bytes1_3_Oxy[i] = bytes1_2_Oxy[i];
                    bytes1_2_Oxy[i] = bytes1_f_Oxy[i];
                }

                movwaveOxy();
            }

            int i;

            for (i = 0; i < 5; i++) {

                bytes1_Oxy[i * 4] = bytes1_4_Oxy[i];
                bytes1_Oxy[i * 4 + 1] = bytes1_3_Oxy[i + 5];
                bytes1_Oxy[i * 4 + 2] = bytes1_2_Oxy[i + 10];
                tempdata_Oxy = ECGWavetem_Data_Oxy[i + 15];
                if (tempdata_Oxy != 255)
                    tempdata_Oxy = (int) (tempdata_Oxy * 0.667);
                bytes1_Oxy[i * 4 + 3] = tempdata_Oxy;
            }

            for (i = 0; i < 20; i++) {
                bytes1_4_Oxy[i] = bytes1_3_Oxy[i];
                bytes1_3_Oxy[i] = bytes1_2_Oxy[i];
                tempdata_Oxy = ECGWavetem_Data_Oxy[i];
                if (tempdata_Oxy != 255)
                    tempdata_Oxy = (int) (tempdata_Oxy * 0.667);
                bytes1_2_Oxy[i] = tempdata_Oxy;
            }

            movwaveOxy();

            wavecont1_Oxy = wavecont_Oxy;
        } else {
            wavecont1_Oxy = wavecont_Oxy;
            ECGWavetem_Data_Oxy[2] = 255;
        }
    }

    /**
     * Same neighbour-fill and inversion as movwave, but feeding viewData_2 and
     * ECGWaveform_Data_Oxy.
     */
    public void movwaveOxy() {
        for (int i = 0; i < 20; i++)

        {
            tempdata_Oxy = bytes1_Oxy[i];

            if (tempdata_Oxy != 255) {

            } else {
                if (i > 0) {

                    tempdata_Oxy = bytes1_Oxy[i - 1];
                } else {

                    tempdata_Oxy = bytes1_Oxy[i + 1];
                }

                if (tempdata_Oxy == 255) {

                    tempdata_Oxy = -59;

                }
            }

            tempdata_Oxy = 196 - tempdata_Oxy;

            // Negative results are clamped to 0 here, before the copy into ECGWaveform_Data_Oxy,
            // so the negative test below cannot match. For example, raw 230 gives 196 - 230 = -34,
            // which becomes 0.
            if (tempdata_Oxy < 0) {
                tempdata_Oxy = 0;
            }
            ECGWaveform_Data_Oxy[i] = tempdata_Oxy;

            // Same reference rule as movwave, read from the end of viewData_2.
            int viewDataMax = 50;

            if (mECG2SurfaceView.viewData_2.size() > 1) {
                viewDataMax = (int) mECG2SurfaceView.viewData_2.get(mECG2SurfaceView.viewData_2.size() - 1) - 2;
            }


            if (tempdata_Oxy < 0 || Math.abs(viewDataMax - tempdata_Oxy) > 100) {
                tempdata_Oxy = viewDataMax;
            }

            mECG2SurfaceView.viewData_2.add(tempdata_Oxy);
        }
    }

    /**
     * Builds the four-packet interleave from explicit arrays: data3 gives samples 0 to 4, data2
     * samples 5 to 9, data1 samples 10 to 14 and data samples 15 to 19, so each array needs at
     * least 20 elements. Slot 2 is then overwritten with slot 1.
     */
    public void getRealDatanew(int[] data, int[] data1, int[] data2, int[] data3) {
        int[] bytes_real;
        bytes_real = new int[20];
        for (int i = 0; i < 5; i++) {
            bytes_real[i * 4] = data3[i];
            bytes_real[i * 4 + 1] = data2[i + 5];
            bytes_real[i * 4 + 2] = data1[i + 10];
            bytes_real[i * 4 + 3] = data[i + 15];
        }
        bytes_real[2] = bytes_real[1];

    }


    /**
     * Cancels the previous drawing task, if any, and schedules a new one to run every 5 ms after a
     * 5 ms delay. All tasks share the single Timer thread, so two runs never draw at once.
     */
    private void drawAll() {
        if (task != null) {
            task.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                // Each run keeps calling myDraw for as long as flag stays true.
                while (flag) {
                    myDraw();
                }
                holder_heart.unlockCanvasAndPost(canvas);
            }
        };
        timer.schedule(task, 5, 5);
    }


    /**
     * Sample lists and read cursors used by myDraw; being static, they persist across instances of
     * the activity.
     */
    static private List viewDataHeart = new ArrayList(0);
    static private List viewDataOxy = new ArrayList(0);
    private static int viewIndex = 0;
    private static int viewIndexOxy = 0;
    /**
     * Number of samples skipped and pixels moved per frame, set between 3 and 6 by myDraw
     * according to how far behind the reader is.
     */
    private static int jumpFrame = 3;

    /**
     * Draws one frame: it clears the locked strip, moves the sweep forward by jumpFrame pixels,
     * extends both traces by one segment, redraws the shared path and draws a 2-pixel bar at dx.
     */
    private void myDraw() {

        int span = 1;
        int spanHeartToOxy = 150;
        int spanTop = 50;
        float rateY = 1.5f;
        surface.postInvalidate();
        // With no holder or no canvas the frame is skipped before dx and the traces move.
        if (holder_heart == null) {
            return;
        }
        // Locks only the strip from x = 0 to surface_size, which grows each frame and is set back
        // to 0 when the sweep wraps.
        canvas = holder_heart.lockCanvas(new Rect(0, 0, surface_size, surface.getHeight() + 0));

        if (canvas == null) {
            return;
        }
        boolean flag1 = false;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.save();
        dx += jumpFrame * span;
        px += jumpFrame * span;
        surface_size += jumpFrame * span;
        canvas.translate(0, 0);
        // When dx reaches the surface width, the sweep restarts at -jumpFrame, both trace x
        // positions return to 0, and flag1 makes the path reset after this frame's drawing, so the
        // next sweep starts a fresh path.
        if (dx >= surface.getWidth()) {
            dx = -span * jumpFrame;
            heart_end_x = 0;
            heart_end_x_oxy = 0;
            k = 0;
            surface_size = 0;
            flag1 = true;
        }
        Log.e("TAG", "dx = " + dx + "         surface.getWidth() = " + surface.getWidth());

        // jumpFrame follows the number of unread samples: under 1000 gives 3, over 1000 gives 4,
        // over 2000 gives 5, over 3000 gives 6. The tests run in order and the last true one wins,
        // so 2500 ends at 5; exactly 1000 keeps the previous value.
        if (viewDataHeart.size() - viewIndex < 1000) {
            jumpFrame = 3;
        }
        if (viewDataHeart.size() - viewIndex > 1000) {
            jumpFrame = 4;
        }
        if (viewDataHeart.size() - viewIndex > 1000) {
            jumpFrame = 4;
        }
        if (viewDataHeart.size() - viewIndex > 2000) {
            jumpFrame = 5;
        }
        if (viewDataHeart.size() - viewIndex > 3000) {
            jumpFrame = 6;
        }

        heart_begin_x = heart_end_x;
        heart_begin_y = heart_end_y;
        // Each segment runs from the previous end point to a point jumpFrame pixels further right.
        heart_end_x = heart_begin_x + jumpFrame * span;

        // Reads the next sample and skips ahead by jumpFrame, so at the highest rate only every
        // sixth sample is drawn. With no unread sample the trace holds the last value, or y = 50
        // when the list is empty.
        if (viewIndex < viewDataHeart.size()) {

            // Each element is converted through its string form; for example, a sample of 100
            // gives y = 100 * 1.5 - 50 = 100. A non-numeric element throws NumberFormatException.
            heart_end_y = (Float.valueOf(String.valueOf(viewDataHeart.get(viewIndex))) * rateY - spanTop);
            viewIndex += jumpFrame;
        } else {
            heart_end_y = 50;
            if (viewDataHeart.size() > 0) {

                heart_end_y = (Float.valueOf(String.valueOf(viewDataHeart.get(viewDataHeart.size() - 1))) * rateY - spanTop);

            }
        }
        if (viewDataHeart.size() > 200) {
        }

        // Segments pile up in the same path, and the whole path is stroked again each frame until
        // it is reset on wrap.
        path.moveTo(heart_begin_x, heart_begin_y);

        path.lineTo(heart_end_x, heart_end_y);
        canvas.drawPath(path, paint);


        if (flag1)
            path.reset();


        // The second trace sits lower by spanHeartToOxy: a sample of 40 gives y = 40 * 1.5 + 150 =
        // 210, and the empty-list default is 200.
        heart_begin_x_oxy = heart_end_x_oxy;
        heart_begin_y_oxy = heart_end_y_oxy;
        heart_end_x_oxy = heart_begin_x_oxy + jumpFrame * span;
        if (viewIndexOxy < viewDataOxy.size()) {
            heart_end_y_oxy = (Float.valueOf(String.valueOf(viewDataOxy.get(viewIndexOxy))) * rateY + spanHeartToOxy);
            viewIndexOxy += jumpFrame;
        } else {
            heart_end_y_oxy = 200;
            if (viewDataOxy.size() > 0) {
                heart_end_y_oxy = (Float.valueOf(String.valueOf(viewDataOxy.get(viewDataOxy.size() - 1))) * rateY + spanHeartToOxy);


            }
        }
        // This segment is added to the same path as the heart trace and stroked with the same
        // paint.
        path.moveTo(heart_begin_x_oxy, heart_begin_y_oxy);

        path.lineTo(heart_end_x_oxy, heart_end_y_oxy);
        canvas.drawPath(path, paint);


        // The translate moves the origin to dx, so the bar is drawn at the sweep position rather
        // than at x = 0.
        canvas.translate(dx, 0);
        canvas.drawRect(0, 0, 2, surface.getHeight(), paint2);


        if (flag1)
            path.reset();
        // restore undoes the translate before the canvas is posted, so the next frame starts from
        // the untranslated origin.
        canvas.restore();
        holder_heart.unlockCanvasAndPost(canvas);

    }

    /**
     * Binds the waveform view whose lists movwave and movwaveOxy fill.
     */
    private void findViews() {

        mECG2SurfaceView = (ECG2SurfaceView) this.findViewById(R.id.surfaceview_draw_ECG2);

    }

    /**
     * Reads the surface width, so surface must be assigned and laid out first. dx starts at width
     * + 2, so the first myDraw frame wraps at once and starts the sweep from the left edge.
     */
    private void initObject() {
        //		 对surfaceveiw和paints进行初始化
        holder_heart = surface.getHolder();
        paint = new Paint();
        paint2 = new Paint();
        path = new Path();
        dx = surface.getWidth() + 2;
        surface_size = surface.getWidth();
    }

    /**
     * Adds surface callbacks that set flag when the surface is created and cancel the shared timer
     * when it is destroyed.
     */
    private void registerListener() {

        holder_heart.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                flag = true;

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                // A cancelled java.util.Timer rejects later schedule calls with
                // IllegalStateException, so drawAll cannot start drawing again after this.
                timer.cancel();
            }

        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids with no case fall to the default and do
        // nothing.
        switch (v.getId()) {
            case R.id.title_image_left:
                HeartAndBloodActivity.this.finish();
                break;

            // Clears the saved "HeartAndBloodAddress", disconnects and unbinds the base service if
            // a device is connected, then starts a new scan for the name cached under "1002".
            case R.id.title_image_right: {
                Util.writeBluetoothDeviceAddress(this, "HeartAndBloodAddress", "");
                if (mConnected) {
                    mBluetoothLeService.disconnect();
                    if (isConnection_Service) {
                        isConnection_Service = false;
                        unbindService(mServiceConnection);
                        mBluetoothLeService = null;
                    }
                    mConnected = false;
                }
                showLoadingDialog("正在搜索仪器...");
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", MODE_PRIVATE);
                bluetoothname = sharedPreferences.getString("1002", "");
                scanLeDevice(true);
                break;
            }


            // heartandblood_test_xueya_btn writes "02" and heartandblood_test_xindian_btn writes
            // "03" to the 2A06 characteristic; SendData turns the hex text into bytes first.
            case R.id.heartandblood_test_xueya_btn:
                SendData(myCharacteristic_2A06, "02");
                break;
            case R.id.heartandblood_test_xindian_btn:
                SendData(myCharacteristic_2A06, "03");
                break;
            // The save runs only when checkEdit returns "notNull". Each non-empty reading is then
            // posted as its own testresult_set request, grouped under kind codes 103, 104 and 108.
            case R.id.heartandblood_save_btn:
                if (checkEdit().equals("notNull"))            //判断输入框是否为空
                {
                    // Date and time are formatted once before the loops, so every record from one
                    // save carries the same date and time.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = sDateFormat.format(new java.util.Date());
                    SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
                    String time = sTimeFormat.format(new java.util.Date());

                    // The loop index picks one field per pass; an empty field's continue jumps to
                    // the next index, so no request is sent for it.
                    for (int i = 0; i < 4; i++) {
                        Map<String, String> params = new HashMap<>();
                        params.put("testId", "0");
                        params.put("idCard", SystemConst.idCard);
                        params.put("testKindCode", "103");
                        params.put("testKindName", "心电分析");
                        params.put("testDate", date);
                        params.put("testTime", time);
                        switch (i) {
                            case 0:
                                if (!tv_Rhythm.getText().toString().equals("")) {
                                    params.put("valueUnit", "BPM");
                                    params.put("testItemName", "心率");
                                    params.put("testItemCode", "103001");
                                    params.put("testValue", tv_Rhythm.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 1:
                                if (!tv_St.getText().toString().equals("")) {
                                    params.put("valueUnit", "");
                                    params.put("testItemName", "ST");
                                    params.put("testItemCode", "103002");
                                    params.put("testValue", tv_St.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 2:
                                if (!tv_VPC.getText().toString().equals("")) {
                                    params.put("valueUnit", "BPM");
                                    params.put("testItemName", "早搏");
                                    params.put("testItemCode", "103003");
                                    params.put("testValue", tv_VPC.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 3:
                                if (!tv_RESP.getText().toString().equals("")) {
                                    params.put("valueUnit", "BPM");
                                    params.put("testItemName", "呼吸");
                                    params.put("testItemCode", "103004");
                                    params.put("testValue", tv_RESP.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                        }
                        // Each request is subscribed on its own, so a save of N fields produces N
                        // separate success or error toasts, in whatever order the responses
                        // arrive.
                        RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                                .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                                .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                    @Override
                                    public void accept(@NonNull String result) throws Exception {//请求得到的Observable对象自动回调该方法
                                        if (result == null || result.length() == 0) {
                                            Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                        } else {
                                            JSONObject jsonObject = Util.strToJson(result);
                                            try {
                                                if (jsonObject.getBoolean("success")) {
                                                    MyToast.show(HeartAndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                                } else {
                                                    MyToast.show(HeartAndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@NonNull Throwable throwable) throws Exception {
                                        Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                    // tv_SysDif holds the sum computed in explain, and that sum is what is sent as
                    // 104001.
                    for (int i = 0; i < 3; i++) {
                        Map<String, String> params = new HashMap<>();
                        params.put("testId", "0");
                        params.put("idCard", SystemConst.idCard);
                        params.put("testKindCode", "104");
                        params.put("testKindName", "血压");
                        params.put("testDate", date);
                        params.put("testTime", time);
                        switch (i) {
                            case 0:
                                if (!tv_SysDif.getText().toString().equals("")) {
                                    params.put("valueUnit", "mmHg");
                                    params.put("testItemName", "收缩压");
                                    params.put("testItemCode", "104001");
                                    params.put("testValue", tv_SysDif.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 1:
                                if (!tv_Dias.getText().toString().equals("")) {
                                    params.put("valueUnit", "mmHg");
                                    params.put("testItemName", "舒张压");
                                    params.put("testItemCode", "104002");
                                    params.put("testValue", tv_Dias.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 2:
                                if (!tv_Pulse.getText().toString().equals("")) {
                                    params.put("valueUnit", "BPM");
                                    params.put("testItemName", "周期脉搏");
                                    params.put("testItemCode", "104003");
                                    params.put("testValue", tv_Pulse.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                        }
                        RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                                .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                                .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                    @Override
                                    public void accept(@NonNull String result) throws Exception {//请求得到的Observable对象自动回调该方法
                                        if (result == null || result.length() == 0) {
                                            Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                        } else {
                                            JSONObject jsonObject = Util.strToJson(result);
                                            try {
                                                if (jsonObject.getBoolean("success")) {
                                                    MyToast.show(HeartAndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                                } else {
                                                    MyToast.show(HeartAndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@NonNull Throwable throwable) throws Exception {
                                        Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }

                    // tv_Pulse is sent again here as 108002, so a non-empty pulse is uploaded
                    // twice: once under 104003 and once under 108002.
                    for (int i = 0; i < 2; i++) {
                        Map<String, String> params = new HashMap<>();
                        params.put("testId", "0");
                        params.put("idCard", SystemConst.idCard);
                        params.put("testKindCode", "108");
                        params.put("testKindName", "血氧");
                        params.put("testDate", date);
                        params.put("testTime", time);
                        switch (i) {
                            case 0:
                                if (!tv_Oxygen.getText().toString().equals("")) {
                                    params.put("valueUnit", "%");
                                    params.put("testItemName", "血氧饱和度");
                                    params.put("testItemCode", "108001");
                                    params.put("testValue", tv_Oxygen.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                            case 1:
                                if (!tv_Pulse.getText().toString().equals("")) {
                                    params.put("valueUnit", "BPM");
                                    params.put("testItemName", "脉率");
                                    params.put("testItemCode", "108002");
                                    params.put("testValue", tv_Pulse.getText().toString());
                                } else {
                                    continue;
                                }
                                break;
                        }
                        RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                                .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                                .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                    @Override
                                    public void accept(@NonNull String result) throws Exception {//请求得到的Observable对象自动回调该方法
                                        if (result == null || result.length() == 0) {
                                            Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                        } else {
                                            JSONObject jsonObject = Util.strToJson(result);

                                            try {
                                                if (jsonObject.getBoolean("success")) {
                                                    MyToast.show(HeartAndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                                } else {
                                                    MyToast.show(HeartAndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@NonNull Throwable throwable) throws Exception {
                                        Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                });


                    }
                } else {
                    // Shown when checkEdit returns anything other than "notNull"; in that case no
                    // request is sent.
                    Toast.makeText(HeartAndBloodActivity.this, "请测量之后再保存", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    private void SendData(BluetoothGattCharacteristic myCharacteristic, String value) {
        // The check looks at myCharacteristic_2A06, whatever characteristic is passed in. Callers
        // pass that same field. A disconnect releases the service but keeps the characteristic.
        if (myCharacteristic_2A06 == null || mBluetoothLeService == null) {
            MyToast.show(HeartAndBloodActivity.this, "蓝牙服务未取到", Toast.LENGTH_LONG);

        } else {
            byte[] dataTmp = HexUtility.hex2StrDecode(value);

            // A null result from hex2StrDecode means the hex text could not be turned into bytes;
            // an error toast is shown and nothing is written.
            if (dataTmp != null) {
                myCharacteristic.setValue(dataTmp);
                mBluetoothLeService.writeCharacteristic(myCharacteristic);
            } else {
                Toast toast = Toast.makeText(this, "Error input, please input again!!\n", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Runs the same nine possible result posts as the save button from an AsyncTask, with a
     * progress dialog shown from onPreExecute until onPostExecute ends.
     */
    private class saveBT extends AsyncTask<Void, Void, String> {
        private boolean mConnectSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    HeartAndBloodActivity.this, "Hold on", "saveing");    //提示用户请稍候
        }

        @Override
        protected String doInBackground(Void... devices) {
            // A one-element array lets the subscriber callbacks store a response; each response
            // overwrites the one before, and doInBackground returns whatever it holds at that
            // moment.
            final String[] data = {""};
            try {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = sDateFormat.format(new java.util.Date());
                SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
                String time = sTimeFormat.format(new java.util.Date());

                for (int i = 0; i < 4; i++) {
                    Map<String, String> params = new HashMap<>();
                    params.put("testId", "0");
                    params.put("idCard", SystemConst.idCard);
                    params.put("testKindCode", "103");
                    params.put("testKindName", "心电分析");
                    params.put("testDate", date);
                    params.put("testTime", time);
                    switch (i) {
                        case 0:
                            if (!tv_Rhythm.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "心率");
                                params.put("testItemCode", "103001");
                                params.put("testValue", tv_Rhythm.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!tv_St.getText().toString().equals("")) {
                                params.put("valueUnit", "");
                                params.put("testItemName", "ST");
                                params.put("testItemCode", "103002");
                                params.put("testValue", tv_St.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            if (!tv_VPC.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "早搏");
                                params.put("testItemCode", "103003");
                                params.put("testValue", tv_VPC.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 3:
                            if (!tv_RESP.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "呼吸");
                                params.put("testItemCode", "103004");
                                params.put("testValue", tv_RESP.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                            .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                            .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                @Override
                                public void accept(@NonNull String s) throws Exception {//请求得到的Observable对象自动回调该方法
                                    data[0] = s;
                                }
                            });
                }
                for (int i = 0; i < 3; i++) {
                    Map<String, String> params = new HashMap<>();
                    params.put("testId", "0");
                    params.put("idCard", SystemConst.idCard);
                    params.put("testKindCode", "104");
                    params.put("testKindName", "血压");
                    params.put("testDate", date);
                    params.put("testTime", time);
                    switch (i) {
                        case 0:
                            if (!tv_SysDif.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "收缩压");
                                params.put("testItemCode", "104001");
                                params.put("testValue", tv_SysDif.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!tv_Dias.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "舒张压");
                                params.put("testItemCode", "104002");
                                params.put("testValue", tv_Dias.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            if (!tv_Pulse.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "周期脉搏");
                                params.put("testItemCode", "104003");
                                params.put("testValue", tv_Pulse.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                            .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                            .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                @Override
                                public void accept(@NonNull String s) throws Exception {//请求得到的Observable对象自动回调该方法
                                    data[0] = s;
                                }
                            });
                }

                for (int i = 0; i < 2; i++) {
                    Map<String, String> params = new HashMap<>();
                    params.put("testId", "0");
                    params.put("idCard", SystemConst.idCard);
                    params.put("testKindCode", "108");
                    params.put("testKindName", "血氧");
                    params.put("testDate", date);
                    params.put("testTime", time);
                    switch (i) {
                        case 0:
                            if (!tv_Oxygen.getText().toString().equals("")) {
                                params.put("valueUnit", "%");
                                params.put("testItemName", "血氧饱和度");
                                params.put("testItemCode", "108001");
                                params.put("testValue", tv_Oxygen.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!tv_Pulse.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "脉率");
                                params.put("testItemCode", "108002");
                                params.put("testValue", tv_Pulse.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params).subscribeOn(Schedulers.io())//在IO线程进行网络请求
                            .observeOn(AndroidSchedulers.mainThread())    //回到主线程去处理请求结果
                            .subscribe(new Consumer<String>() {    //添加请求成功的处理事件
                                @Override
                                public void accept(@NonNull String s) throws Exception {//请求得到的Observable对象自动回调该方法
                                    data[0] = s;
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Set only when building or subscribing a request threw; onPostExecute then skips
                // its toast but still closes the dialog.
                mConnectSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // The returned string is checked the same way as in the click handler: empty means a
            // network problem, otherwise "success" decides between a saved message and the
            // server's "msg".
            if (mConnectSuccessful) {
                if (result == null || result.length() == 0) {
                    Toast.makeText(HeartAndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        if (jsonObject.getBoolean("success")) {
                            MyToast.show(HeartAndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                        } else {
                            MyToast.show(HeartAndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The dialog is dismissed on both paths, whether or not building the requests
            // succeeded.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Passes a new, empty list to Util.isNull and returns its answer unchanged; the save branch in
     * onClick runs only when that answer is "notNull".
     */
    private String checkEdit() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        return Util.isNull(list);
    }
}
