/*
 * Drives a Bluetooth LE ear-thermometer page: it finds and connects to the device, asks it to
 * measure, turns its notification packets into a displayed temperature, and uploads the reading.
 * On each resume it registers mGattUpdateReceiver and, if not connected, fetches a signed
 * device-name list from the server, stores it in SharedPreferences and starts a scan. The receiver
 * routes discovered services to displayGattServices, which enables notifications on FCA1 and keeps
 * FCA0 as the write target, and routes data to explain. explain starts a worker thread that steps
 * mProgressStatus toward setProgressStatus while mHandlerTemp redraws the ball and fills in the
 * value and measureDate. Saving reads measureDate, so a reading must have finished first.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.BluetoothlistItem;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.service.BluetoothLeService2;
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

import java.math.BigDecimal;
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
 * 耳温枪测量页面
 */

public class EarTemp4Activity extends BaseBluetooth4Activity implements View.OnClickListener {

    /**
     * Log tag for the connect-request result in automaticScanDevice.
     */
    private final static String TAG = EarTemp4Activity.class.getSimpleName();

    private BluetoothGattCharacteristic myCharacteristic;
    /**
     * Write target for the start-measurement command, assigned by displayGattServices; it stays
     * null until services are discovered, and SendData refuses to write while it is null.
     */
    private BluetoothGattCharacteristic myCharacteristic_FCA0;
    /**
     * Characteristic whose notifications carry the thermometer packets; notifications are switched
     * on for it as soon as displayGattServices finds it.
     */
    private BluetoothGattCharacteristic myCharacteristic_FCA1;

    private ProgressBar pb_temp;//圆球
    private TextView tv_temp, tv_date, tv_time;//显示测试数值，时间
    private TextView tv_save_bluetooth;//保存按钮字
    private ImageView iv_save_bluetooth;//保存按钮图片

    /**
     * Current ball progress, reset to 0 for each reading and raised by 1 every 50 ms by the worker
     * thread started in explain until it equals setProgressStatus.
     */
    private int mProgressStatus = 0;//圆球进度初始0
    /**
     * Target progress chosen per reading: 60 below the reference range, 70 inside it, 80 above it;
     * mHandlerTemp also uses it to pick the hint text.
     */
    private int setProgressStatus = 70;//进度球的目标值

    /**
     * Dialog shown by saveBT while its upload runs and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    // 处理蓝牙服务发出的连接、断开、服务发现和数据广播
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Dispatches the four BluetoothLeService2 broadcasts by action; actions not listed fall
        // through and are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService2.ACTION_GATT_CONNECTED.equals(action)) {
                // Records the link in the shared SystemConst state so other screens can read it.
                SystemConst.btConnectState = BluetoothProfile.STATE_CONNECTED;
                if (dialogInstructions.isShowing()) {
                    dialogInstructions.refreshIV(R.mipmap.instructions_connect_3);
                }
                // The address is written only when it differs from the one loaded in initData, so
                // a reconnect to the same device does not rewrite storage.
                if (!sucessAddess.equals(mDeviceAddress)) {
                    Util.writeBluetoothDeviceAddress(EarTemp4Activity.this, "EarTemp4Address", mDeviceAddress);
                }
                mConnected = true;
                // Reports the connection to myHandler with code 3; disconnection uses code 4.
                Message msg = Message.obtain();
                msg.what = 3;
                myHandler.sendMessage(msg);
            } else if (BluetoothLeService2.ACTION_GATT_DISCONNECTED.equals(action)) {
                // The flag guards against unbinding twice, since unbindService on a connection
                // that is no longer bound throws IllegalArgumentException; afterwards scanning
                // restarts so the device can be found again.
                if (isConnection_Service) {
                    isConnection_Service = false;
                    unbindService(mServiceConnection);
                }
                mConnected = false;
                scanLeDevice(true);
                Message msg = Message.obtain();
                msg.what = 4;
                myHandler.sendMessage(msg);
            } else if (BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if (BluetoothLeService2.ACTION_DATA_AVAILABLE.equals(action)) {
                // Each ASCII payload gets a newline appended before parsing; explain only strips
                // spaces, and its prefix checks read no further than 16 characters, so the newline
                // does not affect them.
                dataTmpTextViewUpdate(intent.getStringExtra(BluetoothLeService2.ASCII_DATA) + "\n");
            }
        }
    };

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        // initData runs before initView because initView passes controlCallBack, created in
        // initData, into the measuring dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bluetooth_ear_temp);
        initData();
        initView();
    }

    private void initData() {
        // Address of the last connected thermometer, compared in the receiver to decide whether to
        // save a new one.
        sucessAddess = Util.getBluetoothDevices(this, "EarTemp4Address");

        // Resets the device-name list to the single name this page looks for.
        searchDeviceNameList.clear();
        searchDeviceNameList.add("MKErWenJi001");

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        // 没有蓝牙适配器时退出
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Parallel one-element arrays: index 0 of names, codes and units describes the same
            // item, and onClick hands them to the manual-entry screen; code 101005 also keys the
            // reference range in explain and the saved record.
            measureNames = new String[]{"\u4f53\u6e29"};
            measureCodes = new String[]{"101005"};
            measureUnits = new String[]{"\u00b0C"};
            kindName = "\u5e38\u89c4\u4f53\u68c0";
            kindCode = "101";
            // The measuring dialog needs a callback, and this one ignores the device id it
            // receives.
            controlCallBack = new DialogMeasuringBluetooth.DialogControlCallBack() {

                @Override
                public void control(int deviceId) {
                }
            };
        }
    }

    /**
     * Binds the layout views, routes every clickable view to onClick, and builds the measuring and
     * instructions dialogs used later by SendData, explain and the receiver.
     */
    private void initView() {
        title = (TextView) findViewById(R.id.title_tv);
        title.setText(getIntent().getStringExtra("titleName"));

        title_img_left = (ImageView) findViewById(R.id.title_image_left);
        title_img_left.setImageResource(R.drawable.icon_back);//设置左侧按钮为返回键
        title_img_left.setVisibility(View.VISIBLE);//设置左侧按钮可见
        title_img_left.setOnClickListener(this);//设置点击事件

        // The right title icon starts in the disconnected image; tapping it disconnects if needed
        // and rescans.
        title_image_bluetooth_right = (ImageView) findViewById(R.id.title_image_right);
        title_image_bluetooth_right.setVisibility(View.VISIBLE);
        title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
        title_image_bluetooth_right.setOnClickListener(this);

        // 底部家庭成员选择
        ll_previous_bottom = (LinearLayout) findViewById(R.id.ll_previous_bottom);
        ll_next_bottom = (LinearLayout) findViewById(R.id.ll_next_bottom);
        iv_head_bottom = (RoundImageView) findViewById(R.id.iv_head_bottom);
        tv_name_bottom = (TextView) findViewById(R.id.tv_name_bottom);
        ll_previous_bottom.setOnClickListener(this);
        ll_next_bottom.setOnClickListener(this);

        iv_show_data = (ImageView) findViewById(R.id.iv_show_data);//历史数据图标
        iv_show_data.setOnClickListener(this);

        //圆球
        pb_temp = (ProgressBar) findViewById(R.id.pb_temp);
        tv_temp = (TextView) findViewById(R.id.tv_temp);//测量值
        tv_hint_info = (TextView) findViewById(R.id.tv_hint_info);//体温状态提示
        tv_date = (TextView) findViewById(R.id.tv_date);//日期
        tv_time = (TextView) findViewById(R.id.tv_time);//时间

        //说明书弹窗按钮
        iv_instructions = (ImageView) findViewById(R.id.iv_instructions);
        iv_instructions.setOnClickListener(this);

        //底部
        ll_save_bluetooth = (LinearLayout) findViewById(R.id.ll_save_bluetooth);//保存按钮（线性布局）
        ll_measure_bluetooth = (LinearLayout) findViewById(R.id.ll_measure_bluetooth);//测量按钮（线性布局）
        ll_manual_bluetooth = (LinearLayout) findViewById(R.id.ll_manual_bluetooth);//手动输入按钮（线性布局）
        ll_save_bluetooth.setOnClickListener(this);
        ll_measure_bluetooth.setOnClickListener(this);
        ll_manual_bluetooth.setOnClickListener(this);

        tv_save_bluetooth = (TextView) findViewById(R.id.tv_save_bluetooth);//保存按钮文字
        iv_save_bluetooth = (ImageView) findViewById(R.id.iv_save_bluetooth);//保存按钮图片

        measureDialog = new DialogMeasuringBluetooth(this, "\u4f53\u6e29\u6d4b\u91cf\u4e2d...", controlCallBack);

        // Three operation pictures for the instructions dialog; the receiver replaces the picture
        // with the connected one when a link comes up while the dialog is open.
        int[] imgIdArray = new int[]{R.mipmap.operation_temp_1, R.mipmap.operation_temp_2, R.mipmap.operation_temp_3};
        dialogInstructions = new DialogInstructionsBluetooth(this, imgIdArray, connectStatusCallBack);

    }

    @Override
    protected void onResume() {
        // Scanning and receiver registration run on every resume because onPause stops the scan
        // and unregisters the receiver.
        super.onResume();
        automaticScanDevice();
        //刷新家庭成员视图
        initSelectedFamilyMember();

    }

    private void automaticScanDevice() {

        // Registered here and unregistered in onPause, so connection and data broadcasts are
        // handled only while the page is in the foreground; the two calls must stay paired.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // When the service is already bound from an earlier visit, the stored address is
        // reconnected directly before any scan.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "Connect request result=" + result);
        }

        openBluetooth();
        // The server list is fetched only when no link exists; a connected device is used as is.
        if (!mConnected) {
            showLoadingDialog("\u6b63\u5728\u641c\u7d22\u4eea\u5668...");
            //从服务器获取蓝牙设备名称列表

            Map<String, String> params = new HashMap<String, String>();

            Calendar ca = Calendar.getInstance();
            //得到当前日期
            ca.setTime(new java.util.Date());

            ca.add(Calendar.DATE, 0);

            //新的日期
            java.util.Date startdate = ca.getTime();

            //再次获取当前日期
            Calendar ca1 = Calendar.getInstance();

            ca1.setTime(new java.util.Date());

            //加一天
            ca1.add(Calendar.DATE, 1);

            ca1.getTime();

            // The timestamp is 14 digits of year, month, day, hour, minute and second in local
            // time.
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
            String starttime = sf.format(startdate);


            params.put("packageId", "1");
            params.put("timestamp", starttime);
            // The sign is the MD5 of the same timestamp joined to a fixed salt, so the server can
            // check that sign and timestamp belong together.
            String signmd5 = Md5Utils.md5(starttime + "YOUR_SIGN_SALT");
            params.put("sign", signmd5);
            // The request runs on the io scheduler and results are delivered on the main thread,
            // where toasts and preference writes are made.
            RetrofitUtil.getService().getBluetoothPackage(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                                   @Override
                                   public void accept(@NonNull String jsonstr) throws Exception {
                                       // An empty body is treated like a network failure and only
                                       // shows the network hint.
                                       if (jsonstr == null || jsonstr.length() == 0) {
                                           MyToast.show(EarTemp4Activity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT);
                                       } else {
                                           JSONObject jsonObject = Util.strToJson(jsonstr);
                                           try {
                                               // Only a success flag with a non-empty data array
                                               // reaches explainData; a false flag shows the
                                               // server's msg text, and a malformed body is only
                                               // logged.
                                               if (jsonObject.getBoolean("success")) {
                                                   JSONArray jsonArray = jsonObject.getJSONArray("data");
                                                   getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                                                   if (jsonArray.length() > 0) {
                                                       //解析数据
                                                       explainData(jsonArray);
                                                   }
                                               } else {
                                                   MyToast.show(EarTemp4Activity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                               }


                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               },
                            new Consumer<Throwable>() {
                                // Any request error shows the same network hint as an empty
                                // response.
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    MyToast.show(EarTemp4Activity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT);
                                }
                            });
        }

    }

    /**
     * Builds BluetoothlistItem objects from the server array, skipping entries that lack deviceId,
     * bluetoothName or versionCode. The first item's versionCode stands for the whole list: for
     * example, stored "3" and server "4" rewrites every known name and stores "4", while stored
     * "4" keeps the saved names. Either way it then loads the name under key 1005 and starts an
     * automatic scan.
     */
    private void explainData(JSONArray jsonArray) {
        ArrayList<BluetoothlistItem> childTemp = new ArrayList<BluetoothlistItem>();
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject jsOb = (JSONObject) jsonArray.opt(j);
            try {
                BluetoothlistItem mychildItem = new BluetoothlistItem();
                mychildItem.setdeviceId(jsOb.getString("deviceId"));
                mychildItem.setbluetoothname(jsOb.getString("bluetoothName"));
                mychildItem.setversioncode(jsOb.getString("versionCode"));
                childTemp.add(mychildItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
        // The default "0" means a first run always differs from the server version, unless the
        // server itself sends "0".
        if (!sharedPreferences.getString("versioncode", "0").equals(childTemp.get(0).getversioncode())) {
            //判断版本号有没有变化？如果变化就更新，使用对应的数据保存
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("versioncode", childTemp.get(0).getversioncode());
            editor.commit();
            insertbluetooth(childTemp);
        }
        // isAutomatic and bluetoothname are set before scanLeDevice(true) so that the scan started
        // here sees them.
        isAutomatic = true;//进行自动连接
        // Key 1005 holds the Bluetooth name for this page's device; it is "" until insertbluetooth
        // has stored a name for that id.
        bluetoothname = sharedPreferences.getString("1005", "");
        scanLeDevice(true);//刷新列表
    }

    /**
     * Stores each item's Bluetooth name under a preference key equal to its deviceId, but only for
     * ids 1001 to 1006; other ids are dropped. commit writes synchronously, once per matching
     * item.
     */
    private void insertbluetooth(ArrayList<BluetoothlistItem> childTemp) {
        //更新发过来的数据
        for (int i = 0; i < childTemp.size(); i++) {
            if (childTemp.get(i).getdeviceId().equals("1001")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1001", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1002")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1002", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1003")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1003", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1004")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1004", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1005")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1005", childTemp.get(i).getbluetoothname());
                editor.commit();
            } else if (childTemp.get(i).getdeviceId().equals("1006")) {
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("1006", childTemp.get(i).getbluetoothname());
                editor.commit();
            }

        }
    }

    private ArrayList<String> groupList;
    private ArrayList<List<BluetoothlistItem>> childList;

    private final int GetblueList = 1;
    private Handler myHandlerbluelist = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GetblueList:
                    String rowResult = (String) msg.obj;
            }
        }
    };

    @Override
    protected void onPause() {
        // Stops the scan and removes the receiver registered in onResume; unregistering a receiver
        // that is not registered throws, so the two must stay paired.
        super.onPause();
        scanLeDevice(false);
        unregisterReceiver(mGattUpdateReceiver);
    }

    // 解除服务
    @Override
    protected void onDestroy() {
        // Unbinds only while the bound flag is set, then drops the service reference.
        super.onDestroy();
        if (isConnection_Service) {
            unbindService(mServiceConnection);
        }
        mBluetoothLeService = null;
    }


    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void displayData(String data) {
    }

    /**
     * Every ACTION_DATA_AVAILABLE payload reaches explain through this method.
     */
    private void dataTmpTextViewUpdate(String data) {
        explain(data);
    }

    /**
     * Dot counter for the idle-packet text, cycling 1→2→0→1: starting at 1, the first idle packet
     * makes it 2 and shows three dots, the next makes it 0 and shows one dot, then 1 shows two.
     */
    int count = 1;

    /**
     * Classifies one notification payload. The first 16 hex characters are compared with three
     * fixed status packets; any other packet starting with FE6A725A is a reading when characters
     * 12 to 14 are "00", and an error report otherwise. Status and error cases return text, while
     * a reading returns "" and updates the screen through the worker thread and mHandlerTemp. The
     * measuring dialog is dismissed for every payload, even one too short to parse.
     */
    private String explain(String receivedData) {
        measureDialog.dismiss();
        String result = "";
        // Removing spaces turns a spaced form such as "FE 6A 72 5A" into one continuous hex string
        // that the fixed substring offsets below rely on.
        String hexStr = receivedData.replace(" ", "");
        // Payloads shorter than 16 characters return "" here, which also keeps substring(0, 16)
        // from throwing StringIndexOutOfBoundsException.
        if (hexStr.length() < 16) {
            return result;
        }
        if (hexStr.substring(0, 16).equals("FE6A725A55AABBF0")) {
            String dots = "";
            if (count < 2) {
                count++;
            } else {
                count = 0;
            }
            switch (count) {
                case 0:
                    dots = ".  ";
                    break;
                case 1:
                    dots = ".. ";
                    break;
                case 2:
                    dots = "...";
                    break;
            }
            result = "\u6682\u672a\u6d4b\u6e29" + dots;
        } else if (hexStr.substring(0, 16).equals("FE6A725A55BBBB01")) {
            result = "\u8bf7\u6d4b\u6e29";
        } else if (hexStr.substring(0, 16).equals("FE6A725A55CCBB12")) {
            Log.i("read", "BluetoothReadTask \u6d4b\u91cf\u4e2d");
            result = "\u6d4b\u91cf\u4e2d";
        } else if ("FE6A725A".equals(hexStr.substring(0, 8))
                && "00".equals(hexStr.substring(12, 14))) {
            // Progress restarts at 0 so the ball animates from empty for every new reading.
            mProgressStatus = 0;
            // Hex characters 8 to 12 are read as an unsigned base-16 number in hundredths of a
            // degree. For example, "0E6A" is 3690, which gives 36.90.
            BigDecimal realBigdecimal = BigDecimal.valueOf(
                    Integer.parseInt(hexStr.substring(8, 12), 16), 2);

            //获得参考值
            SharedPreferences sharedPreferences = getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
            // The range bounds are stored as strings under keys built from the item code plus Low
            // or High; when unset, both default to "0.0".
            Double reference_min = Double.valueOf(sharedPreferences.getString("101005Low", "0.0"));
            Double reference_max = Double.valueOf(sharedPreferences.getString("101005High", "0.0"));

            // compareTo returning -1 means below the minimum and 1 means above the maximum; for
            // example, with a range of 36.0 to 37.3, 36.90 gives target 70 and 37.50 gives 80.
            if (realBigdecimal.compareTo(BigDecimal.valueOf(reference_min)) == -1) {
                setProgressStatus = 60;
            } else if (realBigdecimal.compareTo(BigDecimal.valueOf(reference_max)) == 1) {
                setProgressStatus = 80;
            } else {
                setProgressStatus = 70;
            }
            // BigDecimal's string form keeps both decimals, so 3690 hundredths is shown as
            // "36.90", not "36.9".
            final String temp = realBigdecimal + "";
            // The loop runs off the main thread and sends one 0x111 message per 50 ms step, each
            // carrying the value; a target of 70 therefore takes about 3.5 seconds, and
            // mHandlerTemp shows the value only on the final step.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (mProgressStatus < setProgressStatus) {
                        updateProgress();

                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("receiveData", temp);
                        msg.what = 0x111;
                        msg.setData(bundle);
                        mHandlerTemp.sendMessage(msg);
                    }
                }
            }.start();
        } else if ("FE6A725A".equals(hexStr.substring(0, 8))
                && !"00".equals(hexStr.substring(12, 14))) {
            // A reading packet whose status byte is not "00" is reported as an error text instead
            // of a value.
            Log.i("read", "\u9519\u8bef,\u8bf7\u91cd\u65b0\u6d4b\u6e29");
            result = "\u9519\u8bef,\u8bf7\u91cd\u65b0\u6d4b\u6e29";
        } else {
            // Any packet that matches none of the known prefixes yields a placeholder text.
            result = "\u6682\u65e0";
        }
        return result;
    }

    /**
     * Walks every service and every characteristic, keeping FCA1 for notifications and FCA0 for
     * writes, and gathers all characteristics into mGattCharacteristics and myCharas. A null list,
     * as when no services are known, returns without changing anything.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;
        final char[] chr = new char[4];
        String unknownServiceString = getResources()
                .getString(R.string.unknown_service);
        String unknownCharaString = getResources()
                .getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // Rebuilt from scratch on each discovery, one inner list per service in service order.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put("NAME",
                    SampleGattAttributes.lookup(uuid, unknownServiceString));
            // Characters 4 to 8 of the canonical UUID string are the 16-bit short form; for
            // example, "0000fca1-0000-1000-8000-00805f9b34fb" gives "FCA1" after upper-casing.
            uuid.getChars(4, 8, chr, 0);
            currentServiceData.put("UUID", "UUID: 0x" + String.valueOf(chr).toUpperCase());
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                // Both short UUIDs are compared in their full 128-bit form on the standard
                // Bluetooth base UUID, because getUuid returns the full value.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("0000fca1-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_FCA1 = gattCharacteristic;
                    // Notification is enabled both locally and on the device side so that packets
                    // arrive as ACTION_DATA_AVAILABLE broadcasts and reach explain.
                    mBluetoothLeService.setCharacteristicNotification(myCharacteristic_FCA1, true);
                    mBluetoothLeService.setCharacteristicServerNotification(myCharacteristic_FCA1, true);
                } else if (gattCharacteristic.getUuid().equals(UUID.fromString("0000fca0-0000-1000-8000-00805f9b34fb"))) {
                    myCharacteristic_FCA0 = gattCharacteristic;
                }
                charas.add(gattCharacteristic);
                myCharas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME",
                        SampleGattAttributes.lookup(uuid, unknownCharaString));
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
     * Writes the fixed eight-byte start command to the characteristic passed in, which onClick
     * supplies as FCA0. The measuring dialog opens before the write and closes in explain when the
     * next packet arrives.
     */
    private void SendData(BluetoothGattCharacteristic characteristic, String mStrInput) {

        // Without a discovered FCA0 only a long toast is shown and nothing is written.
        if (myCharacteristic_FCA0 == null) {
            MyToast.show(this, "\u84dd\u7259\u670d\u52a1\u672a\u53d6\u5230", Toast.LENGTH_LONG);
        } else {
            measureDialog.show();
            byte[] dataTmp = new byte[8];
            dataTmp[0] = (byte) 0xFE;
            dataTmp[1] = (byte) 0x6A;
            dataTmp[2] = (byte) 0x72;
            dataTmp[3] = (byte) 0x5B;
            dataTmp[4] = (byte) 0x01;
            dataTmp[5] = (byte) 0x00;
            dataTmp[6] = (byte) 0x00;
            dataTmp[7] = (byte) 0x38;

            if (dataTmp != null) {
                characteristic.setValue(dataTmp);
                mBluetoothLeService.writeCharacteristic(characteristic);
            } else {
                Toast toast = Toast.makeText(this,
                        "Error input, please input again!!\n", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Uploads the displayed reading in the background while progressDialog is shown; after a save
     * attempt that threw nothing it resets the displayed value to "0.0" and reports the server's
     * answer.
     */
    private class saveBT extends AsyncTask<Void, Void, String> {
        private boolean mConnectSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(EarTemp4Activity.this, "Hold on", "saveing");
        }

        @Override
        protected String doInBackground(Void... devices) {
            // A one-element array lets the anonymous subscriber pass its result out, since a
            // captured local must be effectively final.
            final String[] data = {""};
            try {
                Map<String, String> params = new HashMap<String, String>();
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
                params.put("testId", "0");
                params.put("idCard", SystemConst.idCard);
                params.put("testItemCode", "101005");
                params.put("testItemName", "\u4f53\u6e29");
                params.put("testKindCode", "101");
                params.put("testKindName", "\u5e38\u89c4\u4f53\u68c0");
                params.put("valueUnit", "\u2103");
                // measureDate has the form yyyy-MM-dd HH:mm:ss, so characters 0 to 10 are the date
                // and 11 to 19 the time; mHandlerTemp sets it when a reading finishes.
                params.put("testDate", measureDate.substring(0, 10));
                params.put("testTime", measureDate.substring(11, 19));
                params.put("testValue", tv_temp.getText().toString());
                RetrofitUtil.getService().testresult_set(params)
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                                       @Override
                                       public void accept(@NonNull String s) throws Exception {
                                           data[0] = s;
                                       }
                                   }

                        );
            } catch (Exception e) {
                e.printStackTrace();
                mConnectSuccessful = false;
            }
            return data[0];
        }


        @Override
        protected void onPostExecute(String result) {
            if (mConnectSuccessful) {
                //成功保存后清除界面数据
                tv_temp.setText("0.0");

                if (result == null || result.length() == 0) {
                    Toast.makeText(EarTemp4Activity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        if (jsonObject.getBoolean("success")) {
                            MyToast.show(EarTemp4Activity.this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT);
                        } else {
                            MyToast.show(EarTemp4Activity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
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
     * Dispatches clicks by view id; the single Intent created first is filled only by the cases
     * that start another screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_show_data:
                MyToast.show(this, "\u5386\u53f2\u6570\u636e", Toast.LENGTH_SHORT);
                intent.setClass(EarTemp4Activity.this, MeasureDataActivity20160330.class);
                // The history screen receives device id 4, the ear-device array from Util and its
                // title.
                intent.putExtra("DeviceId", 4);
                intent.putExtra("TestDevice",Util.testDeviceArray_ear);
                intent.putExtra("titleName", "\u8033\u6e29\u67aa");
                startActivity(intent);
                break;
            case R.id.iv_instructions:
                openBluetooth();
                dialogInstructions.show();

                break;
            case R.id.ll_save_bluetooth:
                // Saving goes ahead only when Util.isNull returns "notNull" for the displayed
                // temperature and date; otherwise a hint to measure first is shown.
                if (checkEdit().equals("notNull")) {

                    Map<String, String> params = new HashMap<String, String>();
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
                    params.put("testId", "0");
                    params.put("idCard", SystemConst.idCard);
                    params.put("testItemCode", "101005");
                    params.put("testItemName", "\u4f53\u6e29");
                    params.put("testKindCode", "101");
                    params.put("testKindName", "\u5e38\u89c4\u4f53\u68c0");
                    params.put("valueUnit", "\u2103");
                    // Date and time come from measureDate rather than from the clock at save time,
                    // so the record carries the moment the reading was displayed.
                    params.put("testDate", measureDate.substring(0, 10));
                    params.put("testTime", measureDate.substring(11, 19));
                    params.put("testValue", tv_temp.getText().toString());
                    // Same io-to-main scheduling as the device-list request, so the result toasts
                    // are made on the UI thread.
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                           @Override
                                           public void accept(@NonNull String result) throws Exception {
                                               if (result == null || result.length() == 0) {
                                                   Toast.makeText(EarTemp4Activity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
                                               } else {
                                                   JSONObject jsonObject = Util.strToJson(result);
                                                   try {
                                                       if (jsonObject.getBoolean("success")) {
                                                           MyToast.show(EarTemp4Activity.this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT);
                                                       } else {
                                                           MyToast.show(EarTemp4Activity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                                       }
                                                   } catch (JSONException e) {
                                                       e.printStackTrace();
                                                   }

                                               }
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(@NonNull Throwable throwable) throws Exception {
                                            Toast.makeText(EarTemp4Activity.this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                } else {
                    MyToast.show(EarTemp4Activity.this, "\u8bf7\u6d4b\u91cf\u4e4b\u540e\u518d\u4fdd\u5b58", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.ll_measure_bluetooth:
                // Starts a measurement on the device by writing the start command to FCA0.
                SendData(myCharacteristic_FCA0, "FE 6A 72 5B 01 00 00 CS");
                break;
            case R.id.ll_manual_bluetooth:
                // Passes the parallel name, code and unit arrays and the kind set up in initData
                // to the manual-entry screen.
                Bundle bundle = new Bundle();
                bundle.putStringArray("MeasureNames", measureNames);
                bundle.putStringArray("MeasureCodes", measureCodes);
                bundle.putStringArray("MeasureUnits", measureUnits);
                bundle.putString("KindName", kindName);
                bundle.putString("KindCode", kindCode);
                bundle.putString("Title", "\u4f53\u6e29");
                intent.putExtras(bundle);
                intent.setClass(EarTemp4Activity.this, ManualDataNormalActivity.class);
                startActivity(intent);
                break;
            case R.id.title_image_left:
                finish();
                break;
            case R.id.title_image_right:
                //重新搜索耳温枪
                SharedPreferences sharedPreferences = getSharedPreferences("bluetoothlist", Context.MODE_PRIVATE);
                // A live link is dropped before rescanning; both branches reload the stored name
                // under key 1005 so a list refreshed by explainData is used.
                if (mConnected) {//连接成功时
                    mBluetoothLeService.disconnect();
                    showLoadingDialog("\u6b63\u5728\u641c\u7d22\u4eea\u5668...");
                    bluetoothname = sharedPreferences.getString("1005", "");
                    scanLeDevice(true);
                } else {//未连接时
                    showLoadingDialog("\u6b63\u5728\u641c\u7d22\u4eea\u5668...");
                    bluetoothname = sharedPreferences.getString("1005", "");
                    scanLeDevice(true);
                }
                break;
            case R.id.ll_previous_bottom:
                // Moving back from index 0 wraps to the last member; for example, with three
                // members, 0 goes to 2.
                selectedFMNum--;
                if (selectedFMNum < 0) {
                    selectedFMNum = mFamilyMembers.size() - 1;
                }
                refreshFamilyMember();
                MyToast.show(this, "\u4e0a\u4e00\u4e2a\u7528\u6237", Toast.LENGTH_SHORT);
                break;
            case R.id.ll_next_bottom:
                // Moving forward past the last index wraps to 0; with three members, 2 goes to 0.
                selectedFMNum++;
                if (selectedFMNum > mFamilyMembers.size() - 1) {
                    selectedFMNum = 0;
                }
                refreshFamilyMember();
                MyToast.show(this, "\u4e0b\u4e00\u4e2a\u7528\u6237", Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * 判断是否测量过，测量过的可以保存
     */

    private String checkEdit() {
        // Collects label and value pairs for the displayed temperature and date, the two fields a
        // finished reading fills in.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> temperatureItem = new HashMap<String, String>();
        temperatureItem.put("label", "\u4f53\u6e29");// label:测量项目
        temperatureItem.put("value", tv_temp.getText().toString());// value:测量项生成的值
        HashMap<String, String> dateItem = new HashMap<String, String>();
        dateItem.put("label", "\u65f6\u95f4 ");

        dateItem.put("value", tv_date.getText().toString());
        list.add(temperatureItem);
        list.add(dateItem);

        return Util.isNull(list);
    }

    /**
     * 圆球动画
     */
    Handler mHandlerTemp = new Handler() {
        // Runs on the main thread and receives one 0x111 message per progress step from the worker
        // thread in explain.
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg.what == 0x111) {
                pb_temp.setProgress(mProgressStatus);
                // The value, date, time and hint are filled in only on the step where progress
                // reaches its target, so they are written once per reading.
                if (mProgressStatus == setProgressStatus) {
                    String result = msg.getData().getString("receiveData");

                    SimpleDateFormat sDateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    // The time is taken when the animation finishes, and the save paths later read
                    // it back through fixed substrings.
                    measureDate = sDateFormat.format(new Date());
                    tv_temp.setText(result);
                    tv_date.setText(measureDate.substring(0, 10));
                    tv_time.setText(measureDate.substring(11, 19));
                    // The hint text follows the target chosen in explain: 80 for above range, 60
                    // for below range, and 70 for everything else.
                    if (setProgressStatus == 80) {
                        tv_hint_info.setText("\u504f\u9ad8");
                    } else if (setProgressStatus == 60) {
                        tv_hint_info.setText("\u504f\u4f4e");
                    } else {
                        tv_hint_info.setText("\u6b63\u5e38");
                    }

                }
            }
        }
    };

    /**
     * Advances progress by one and sleeps 50 ms on the calling worker thread; the sleep sets the
     * animation pace, and an interruption only logs and ends that step's pause early.
     */
    private int updateProgress() {
        mProgressStatus++;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mProgressStatus;
    }

    @Override
    void clearUI() {

    }
}
