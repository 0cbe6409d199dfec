/*
 * Base for BLE measuring pages: it finds a device by name, binds BluetoothLeService2 to connect to
 * it, and manages the loading dialog and the bottom family-member bar. A search runs
 * connectStatusCallBack.connect, then scanLeDevice(true). Each scan hit goes to foundDevice on the
 * UI thread, and a match goes to connectDevice, which stops the scan and either binds the service
 * or reconnects through it. A 10-second timeout stops an unfinished scan and falls back to a
 * same-named device seen during it. bluetoothname, searchDeviceNameList, sucessAddess, isAutomatic
 * and the views are never assigned in this class, so they must be set before scanning or
 * refreshing.
 */
package com.fentalia.meikangpatient.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.FamilyMemberModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.service.BluetoothLeService2;
import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.widget.DialogInstructionsBluetooth;
import com.fentalia.meikangpatient.widget.DialogMeasuringBluetooth;
import com.fentalia.meikangpatient.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙BLE测量页面的基类：按名称搜索仪器、绑定BluetoothLeService2连接仪器、加载对话框、底部家庭成员选择
 */
public class BaseBluetooth4Activity extends Activity {
    private final static String TAG = BaseBluetooth4Activity.class.getSimpleName();
    /** 搜索时长 */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Null when the system has no BluetoothManager; scanLeDevice and openBluetooth then do
     * nothing.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. connectDevice only
     * reconnects through it while it is non-null.
     */
    BluetoothLeService2 mBluetoothLeService;
    /** 是否已绑定服务 */
    boolean isConnection_Service = false;
    boolean mConnected = false;
    /** 自动连接：有上次连接的地址时优先连接它 */
    boolean isAutomatic = false;
    String mDeviceAddress;
    /** 上次连接成功的仪器地址 */
    String sucessAddess = "";
    /** 服务器下发的仪器蓝牙名称 */
    String bluetoothname = "";
    String measureDate;
    /** 仪器默认的蓝牙名称 */
    ArrayList<String> searchDeviceNameList = new ArrayList<String>();
    ArrayList mGattCharacteristics = new ArrayList();
    ArrayList<BluetoothGattCharacteristic> myCharas = new ArrayList<BluetoothGattCharacteristic>();
    int receiveCount = 0;
    StringBuilder dataTmpstringBuilder = new StringBuilder();

    String[] measureNames, measureCodes, measureUnits;
    String kindName, kindCode;

    DialogMeasuringBluetooth.DialogControlCallBack controlCallBack;
    DialogMeasuringBluetooth measureDialog;
    DialogInstructionsBluetooth dialogInstructions;
    DialogInstructionsBluetooth.ConnectStatusCallBack connectStatusCallBack;

    TextView title, tv_name_bottom, tv_hint_info;
    ImageView title_img_left, title_image_bluetooth_right, iv_show_data, iv_instructions;
    LinearLayout ll_previous_bottom, ll_next_bottom, ll_save_bluetooth, ll_measure_bluetooth, ll_manual_bluetooth;
    RoundImageView iv_head_bottom;

    List<FamilyMemberModel> mFamilyMembers = new ArrayList<FamilyMemberModel>();
    /**
     * Index into mFamilyMembers of the member shown at the bottom. refreshFamilyMember ignores
     * values outside the list.
     */
    int selectedFMNum = 0;

    private Dialog myProgressDialog_bluetooth;
    /**
     * True between startLeScan and stopLeScan. foundDevice drops hits that arrive after it turns
     * false, because results posted to the UI thread before the stop can still run afterwards.
     */
    private boolean mScanning;
    /** 搜索中遇到的同名仪器（不是上次连接的那台） */
    private String otherDeviceAddress;
    /**
     * Set once the enable request has been launched, so openBluetooth asks at most once per
     * activity instance.
     */
    private boolean enableRequested;

    /**
     * Message 3 shows the connected icon and closes the loading dialog. Message 4 records the
     * disconnected state globally and swaps the icon. The scan timeout is posted on this same
     * handler, so onDestroy's removeCallbacksAndMessages cancels it as well.
     */
    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_connected);
                    closeLoadingDialog();
                    break;
                case 4:
                    SystemConst.btConnectState = BluetoothProfile.STATE_DISCONNECTED;
                    title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
                    break;
            }
        }
    };

    /**
     * Binding completes asynchronously, and mDeviceAddress is read only here, so connectDevice
     * must set it before calling bindService.
     */
    final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService2.LocalBinder) service).getService();
            // If initialize fails, the page is finished.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Scan results may arrive off the main thread. runOnUiThread moves them there, so foundDevice
     * and the fields it touches are only used on the main thread.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    foundDevice(device);
                }
            });
        }
    };

    /**
     * Runs SCAN_PERIOD milliseconds after a scan starts, unless it was removed first. If a
     * matching device other than the remembered one was seen, it connects to that device.
     * Otherwise it closes the loading dialog and shows a not-found toast.
     */
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            if (otherDeviceAddress != null) {
                connectDevice(otherDeviceAddress);
            } else {
                closeLoadingDialog();
                Toast.makeText(BaseBluetooth4Activity.this, "未搜索到仪器，请确认仪器已开启", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared connection state to disconnected whenever a measuring page is created.
        SystemConst.btConnectState = BluetoothProfile.STATE_DISCONNECTED;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null on hardware without Bluetooth, which leaves the adapter
        // null.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        requestBluetoothPermissions();
        // The instructions dialog calls connect() to start a search, which shows the loading text
        // and starts a timed scan.
        connectStatusCallBack = new DialogInstructionsBluetooth.ConnectStatusCallBack() {
            @Override
            public void connect() {
                showLoadingDialog("正在搜索仪器...");
                scanLeDevice(true);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending scan timeout and any queued state messages, so none of them run
        // against a destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
        closeLoadingDialog();
    }

    /**
     * Android 12 and later need the scan and connect permissions, 6 to 11 need fine location for
     * BLE scans, and older versions return at once. On the first missing permission the whole set
     * is requested with request code 1; the result is not handled in this class.
     */
    private void requestBluetoothPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            return;
        }
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        }
    }

    /**
     * 蓝牙未打开时请求打开（Android 12起须先获准连接蓝牙）
     */
    void openBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Does nothing when there is no adapter, Bluetooth is already on, or a request was already
        // made.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !enableRequested) {
            enableRequested = true;
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    /**
     * 搜索（停止搜索）仪器：找到名为bluetoothname或默认名称的仪器即停止搜索并连接
     */
    void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Removing any earlier timeout first gives a restarted scan a full SCAN_PERIOD, and it
        // means a stop never leaves a timeout pending.
        myHandler.removeCallbacks(mScanTimeout);
        if (enable) {
            // Forgets the fallback from an earlier scan, so the timeout only uses devices from
            // this scan.
            otherDeviceAddress = null;
            myHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
            // Stops a scan that is already running before starting again, so the same callback is
            // not started twice.
            if (mScanning) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void foundDevice(BluetoothDevice device) {
        String name = device.getName();
        // Keeps only hits whose name equals bluetoothname or appears in searchDeviceNameList;
        // unnamed devices are ignored.
        if (!mScanning || name == null
                || !(name.equals(bluetoothname) || searchDeviceNameList.contains(name))) {
            return;
        }
        String address = device.getAddress();
        // With auto-connect on and a remembered address, a different match only becomes the
        // fallback, and only the first one is kept. Example: remembered A, scan sees B, then C,
        // then A. B is stored and A connects as soon as it appears. If A never appears, B connects
        // at timeout.
        if (isAutomatic && sucessAddess != null && sucessAddess.length() > 0 && !sucessAddess.equals(address)) {
            // 上次连接的仪器优先；搜索结束仍未遇到它时再连接这一台
            if (otherDeviceAddress == null) {
                otherDeviceAddress = address;
            }
            return;
        }
        connectDevice(address);
    }

    private void connectDevice(String address) {
        // Stopping the scan also removes the timeout, so the timeout cannot trigger a second
        // connect.
        scanLeDevice(false);
        mDeviceAddress = address;
        // The first call binds the service, and the connect happens in onServiceConnected; later
        // calls reuse the bound service. If bindService returns false, the flag stays false and
        // the next call tries to bind again.
        if (!isConnection_Service) {
            isConnection_Service = bindService(new Intent(this, BluetoothLeService2.class), mServiceConnection,
                    BIND_AUTO_CREATE);
        } else if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    /**
     * Filter for a receiver of the service's connect, disconnect, service-discovery and data
     * broadcasts.
     */
    IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService2.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService2.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * 显示加载对话框
     */
    void showLoadingDialog(String info) {
        // The dialog is created once and reused. Each call inflates a fresh content view, so the
        // text is set on the view actually shown.
        if (myProgressDialog_bluetooth == null) {
            myProgressDialog_bluetooth = new Dialog(this, R.style.Dialog_Fullscreen);
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_loading, null);
        myProgressDialog_bluetooth.setContentView(contentView);
        ((TextView) contentView.findViewById(R.id.tv_loading_name)).setText(info);
        myProgressDialog_bluetooth.show();
    }

    void closeLoadingDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (myProgressDialog_bluetooth != null && myProgressDialog_bluetooth.isShowing()) {
            myProgressDialog_bluetooth.dismiss();
        }
    }

    /**
     * 读取家庭成员，选中上次选中的成员（默认本人）
     */
    void initSelectedFamilyMember() {
        mFamilyMembers.clear();
        try {
            // Members come from the familyMembers table in the local medical.db. Any failure is
            // only printed, which can leave the list empty or partly filled.
            SQLiteDatabase db = SqliteDBGetter.newInstance().openDatabase(this, "medical.db");
            Cursor c = db.rawQuery("SELECT * FROM familyMembers", null);
            while (c.moveToNext()) {
                FamilyMemberModel familyMemberModel = new FamilyMemberModel();
                familyMemberModel.setPatientId(c.getLong(c.getColumnIndex("patientId")));
                familyMemberModel.setName(c.getString(c.getColumnIndex("realName")));
                familyMemberModel.setImageName(c.getString(c.getColumnIndex("imageName")));
                familyMemberModel.setRelation(c.getString(c.getColumnIndex("relation")));
                familyMemberModel.setHeight(c.getString(c.getColumnIndex("height")));
                familyMemberModel.setidcard(c.getString(c.getColumnIndex("idcard")));
                mFamilyMembers.add(familyMemberModel);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The saved id defaults to the user's own patientId, so on first use the user is selected
        // if present in the list.
        long selectedFMID = getSharedPreferences("MeasureProjectChecked", MODE_PRIVATE)
                .getLong("被选中的家庭成员ID", SystemConst.patientId);
        // Falls back to index 0 when the saved id is not in the list; with duplicate ids, the last
        // match wins.
        selectedFMNum = 0;
        for (int i = 0; i < mFamilyMembers.size(); i++) {
            if (mFamilyMembers.get(i).getPatientId() == selectedFMID) {
                selectedFMNum = i;
            }
        }
        refreshFamilyMember();
    }

    /**
     * 显示选中的家庭成员，并以其身份证号保存测量结果
     */
    void refreshFamilyMember() {
        // An empty list, for example after a failed read, leaves the bottom bar unchanged.
        if (selectedFMNum < 0 || selectedFMNum >= mFamilyMembers.size()) {
            return;
        }
        FamilyMemberModel member = mFamilyMembers.get(selectedFMNum);
        // Avatars are loaded from local files, named by the member's imageName under
        // ImageUtil.PATH_face_image.
        ImageLoader.getInstance().displayImage("file://" + ImageUtil.PATH_face_image + member.getImageName(),
                iv_head_bottom);
        tv_name_bottom.setText(member.getName());
        // The choice is saved so the next measuring page restores it. SystemConst.idCard is then
        // set from the same member.
        SharedPreferences.Editor editor = getSharedPreferences("MeasureProjectChecked", MODE_PRIVATE).edit();
        editor.putLong("被选中的家庭成员ID", member.getPatientId());
        editor.commit();
        SystemConst.idCard = member.getidcard();
        // Called last, after idCard has changed, so on-screen results never belong to a different
        // member than the one shown.
        clearUI();
    }

    /**
     * 换成员时清除页面上的测量结果
     */
    void clearUI() {
    }
}
