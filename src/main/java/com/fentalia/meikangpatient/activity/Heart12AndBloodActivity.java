/*
 * Runs a screen that links over Bluetooth to a device named Dual-SPP, draws its eight-channel
 * waveform and uploads measured values to the server. setupChat builds a BluetoothChatService that
 * is given mHandler; in hex mode the handler gathers received bytes in rx_string and, at each
 * marker chunk, unpacks 50 sample groups into the arrays of the ECG12SurfaceView. mReceiver
 * handles discovery and link broadcasts: in automatic mode it reconnects to the address saved from
 * the last link, and in manual mode it fills the two lists of the scan dialog. onResume rebuilds
 * the layout, registers the receiver and, when an address is saved, starts a 20-second scan loop;
 * onPause undoes both. The save button posts each non-empty value as its own request through
 * RetrofitUtil.
 */
package com.fentalia.meikangpatient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.BluetoothDeviceAdapter;
import com.fentalia.meikangpatient.bean.BlueToothModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.service.BluetoothChatService;
import com.fentalia.meikangpatient.utils.MyToast;
import com.fentalia.meikangpatient.utils.Public;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.ECG12SurfaceView;
import com.fentalia.meikangpatient.widget.PopECGSelectLine;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 12导心电
 */

public class Heart12AndBloodActivity extends Activity implements View.OnClickListener {
    /**
     * Keys read from the Bundle of the device-name and toast messages that mHandler handles.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * The what codes mHandler switches on; a message posted to mHandler with any other code is
     * ignored.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    private static final String TAG = Heart12AndBloodActivity.class.getSimpleName();
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * What codes for myHandler, which shows or hides the progress bar of the scan dialog.
     */
    private static final int ProgressBarVISIBLE = 2;
    private static final int ProgressBarGONE = 3;
    private static final int GETDATA = 1;
    /**
     * Only devices reporting exactly this name are listed, reconnected to or tracked by the link
     * broadcasts; a device with no name never matches, because equals(null) is false.
     */
    private static String searchDeviceName = "Dual-SPP";
    /**
     * Running counts of received and sent packets and bytes, raised in mHandler. rx_byte is also
     * reset at each marker chunk, so between markers it counts only the bytes since the last one,
     * which decides whether a frame is drawn.
     */
    public int rx_byte;
    public int tx_packet;
    public int rx_packet;
    public int tx_byte;
    private LinearLayout parent_heart12;
    private String mConnectedDeviceName = null;
    private ArrayAdapter<String> mConversationArrayAdapter;
    private StringBuffer mOutStringBuffer;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;
    /**
     * Hex text of the bytes received since the last marker chunk, two digits and a space per byte;
     * it is emptied each time a marker chunk arrives.
     */
    private StringBuilder rx_string = new StringBuilder();
    private TextView title;
    private ImageView title_img_left;
    private ImageView title_image_bluetooth_right;
    private ImageView image_selectline;
    private PopECGSelectLine mECGSelectLinePop;
    private ECG12SurfaceView surfaceview_draw_line;
    private Button heartandblood_save_btn;
    private Button heartandblood_test_xueya_btn;
    private Button heartandblood_test_xindian_btn;
    private EditText SysDif_et;
    private EditText Dias_et;
    private EditText Oxygen_et;
    private EditText Pulse_et;
    private EditText Rhythm_et;
    private EditText RESP_et;
    private EditText ST_et;
    private EditText VPC_et;
    private ProgressDialog progressDialog;
    /**
     * Loading dialog created on first use by showLoadingDialog and reused after that; mHandler
     * dismisses it when the link reaches the connected state.
     */
    private Dialog myProgressDialog_bluetooth;
    /**
     * Replaced by each showScanDialog call; noDeviceByScan acts only while it is showing.
     */
    private Dialog scanDialog;
    private View contentView;
    /**
     * Adapters behind the paired and new device lists of the scan dialog; mReceiver adds to them
     * only in manual mode, and each showScanDialog call replaces them with empty ones.
     */
    private BluetoothDeviceAdapter mPairedDevicesArrayAdapter;
    private BluetoothDeviceAdapter mNewDevicesArrayAdapter;
    private ArrayList<BlueToothModel> blueToothModelsPaired;
    private ArrayList<BlueToothModel> blueToothModelsNew;
    /**
     * Views inside the scan dialog, reassigned each time it is built; doDiscovery and myHandler
     * use them, so they hold values only after showScanDialog has run.
     */
    private TextView title_dialog_tv;
    private ProgressBar pb_dialog_device;

    /**
     * Chooses how mReceiver treats found devices: true reconnects to the saved address, false
     * fills the scan dialog lists. The scan thread sets it true on each round and the scan button
     * sets it false.
     */
    private boolean isAutomatic = true;
    /**
     * Address saved from the last link to a Dual-SPP device, loaded in onResume; the automatic
     * search starts only when it is not empty.
     */
    private String sucessAddess = "";
    /**
     * Keeps the automatic scan loop going; a link to the device clears it and a dropped link sets
     * it again.
     */
    private boolean isScanDevice = true;
    private Thread scanThread;
    /**
     * Set from state messages and link broadcasts, and also set early by mReceiver before it
     * connects, so further found events for the same device do not start a second connection
     * attempt.
     */
    private boolean mIsBluetoothConnected = false;
    /**
     * Created on the main thread, so every message from the service, and every change it makes to
     * the drawing view, is handled there. It updates the title icon on state changes, turns read
     * bytes into waveform samples, logs sent bytes and shows the device name and toast texts.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // 连接状态：3 已连接，0/1 未连接
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            mIsBluetoothConnected = true;
                            title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_connected);
                            // The loading dialog opened by connectDevice or onResume is closed
                            // once the link is up; the null check covers a link made before any
                            // loading dialog was shown.
                            if (myProgressDialog_bluetooth != null) myProgressDialog_bluetooth.dismiss();
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                        case BluetoothChatService.STATE_NONE:
                            mIsBluetoothConnected = false;
                            title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
                            // Dropping the link resets the waveform arrays to their configured
                            // size, so old samples do not stay in them.
                            surfaceview_draw_line.initArray(surfaceview_draw_line.arraySize);//初始化数组
                            break;
                    }
                    break;
                case MESSAGE_READ:
                    // The view is stamped with a received flag and the current time before the
                    // bytes are decoded.
                    surfaceview_draw_line.hasGetBluetoothData = true;
                    surfaceview_draw_line.myCurrentTimeMillisREAD = System.currentTimeMillis();
                    // msg.arg1 gives the count of valid bytes; every loop below stops at len, so
                    // bytes past it in the buffer are never read.
                    byte[] readBuf = (byte[]) msg.obj;
                    int len = msg.arg1;
                    rx_packet++;
                    rx_byte += len;
                    // Waveform decoding happens only in hex mode, which onResume reads from
                    // preferences with true as default; in text mode each chunk is decoded as text
                    // and added to the log instead.
                    if (Public.b_hex) {
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < len; i++) {
                            // Each byte becomes two uppercase hex digits and a space, so the bytes
                            // AA 51 become the text "AA 51 ".
                            str.append(String.format("%02X ", readBuf[i]));
                        }
                        // A chunk whose first byte is AA and whose second byte has 5 as its high
                        // hex digit closes a frame: the text gathered before it is decoded, and
                        // the marker chunk itself is not kept.
                        if (str.toString().startsWith("AA 5")) {
                            // rx_byte still includes the length of this marker chunk, because it
                            // was added above before this check, so that length is taken off. The
                            // slicing below needs 50 × 24 = 1200 hex characters, which is 600 bytes,
                            // in rx_string. A shorter gathering is dropped without being drawn.
                            if (rx_byte - len >= 600) {
                                //绘图
                                String frameHex = rx_string.toString().replaceAll(" ", "");
                                String[] rx_stringArray = new String[50];
                                // Each of the 50 groups is 12 bytes, 24 characters, and yields one
                                // sample for each of the eight channels.
                                for (int i = 0; i < 50; i++) {
                                    rx_stringArray[i] = frameHex.substring(i * 24, (i + 1) * 24);//为了取出12个点
                                    String[] groupBytes = new String[12];
                                    for (int x = 0; x < 12; x++) {
                                        // Splits the group into its 12 two-digit byte strings, so
                                        // groupBytes[x] is byte x of the group.
                                        groupBytes[x] = rx_stringArray[i].substring(x * 2, (x + 1) * 2);
                                    }
                                    //===========================================================================
                                    if (surfaceview_draw_line.arrayKey >= surfaceview_draw_line.arraySize - 1) {
                                        //如果达到数组最大下标，重新来过
                                        surfaceview_draw_line.arrayKey = 0;
                                    } else {
                                        // arrayKey is advanced before writing, so it always points
                                        // at the newest sample; from arraySize - 1 it wraps to 0,
                                        // which makes the channel arrays a ring buffer.
                                        surfaceview_draw_line.arrayKey++;
                                    }
                                    // Each pair of channels shares three bytes: the first takes
                                    // byte 0 and the high digit of byte 1, the second takes byte 2
                                    // and the low digit of byte 1, giving 12-bit values. For bytes
                                    // 12 34 56, channel 1 is 0x123 = 291 and channel 2 is 0x564 =
                                    // 1380, which stringToInt scales to 29 and 138.
                                    surfaceview_draw_line.viewData_1[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[0] + groupBytes[1].substring(0, 1));
                                    surfaceview_draw_line.viewData_2[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[2] + groupBytes[1].substring(1));
                                    // Bytes 3 to 5, 6 to 8 and 9 to 11 are unpacked the same way
                                    // into channels 3 and 4, 5 and 6, 7 and 8.
                                    surfaceview_draw_line.viewData_3[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[3] + groupBytes[4].substring(0, 1));
                                    surfaceview_draw_line.viewData_4[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[5] + groupBytes[4].substring(1));
                                    surfaceview_draw_line.viewData_5[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[6] + groupBytes[7].substring(0, 1));
                                    surfaceview_draw_line.viewData_6[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[8] + groupBytes[7].substring(1));
                                    surfaceview_draw_line.viewData_7[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[9] + groupBytes[10].substring(0, 1));
                                    surfaceview_draw_line.viewData_8[surfaceview_draw_line.arrayKey] = stringToInt(groupBytes[11] + groupBytes[10].substring(1));
                                    //===========================================================================
                                }
                            }
                            // Reset after every marker, whether or not a frame was drawn, so the
                            // next frame's count starts from zero.
                            rx_byte = 0;
                            rx_string.delete(0, rx_string.length());
                        } else {
                            // Chunks without the marker are only gathered; nothing is drawn until
                            // the next marker arrives.
                            rx_string.append(str);
                        }
                    } else {
                        // Text mode: the bytes are decoded with the platform charset and logged
                        // under the connected device's name.
                        String readMessage = new String(readBuf, 0, len);
                        mConversationArrayAdapter.add(mConnectedDeviceName + ": " + readMessage);
                    }
                    // Loopback sends a copy of exactly the len received bytes back to the device;
                    // sendBinary drops it with a toast when the link is not connected.
                    if (Public.b_loopback) {
                        byte[] buf = new byte[len];
                        for (int i = 0; i < len; i++)
                            buf[i] = readBuf[i];
                        sendBinary(buf);
                    }
                    break;
                case MESSAGE_WRITE:
                    // Write echoes are counted and logged as SEND: followed by hex pairs or by
                    // text, matching the mode used for reads.
                    byte[] writeBuf = (byte[]) msg.obj;
                    int writeLen = msg.arg1;
                    tx_packet++;
                    tx_byte += writeLen;
                    if (Public.b_hex) {
                        StringBuilder str = new StringBuilder();
                        str.append("SEND: ");
                        for (int i = 0; i < writeLen; i++) {
                            str.append(String.format("%02X ", writeBuf[i]));
                        }
                        mConversationArrayAdapter.add(str.toString());
                    } else {
                        String writeMessage = new String(writeBuf);
                        mConversationArrayAdapter.add("SEND: " + writeMessage);
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // Kept as the prefix for text-mode log lines and shown in a toast.
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    // The toast text comes from the TOAST key of the message's Bundle.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Handles the four broadcasts registered in registerBuletoothAction. Found devices are sorted
     * by bond state and mode: unbonded ones are listed as new only in manual mode; bonded ones are
     * reconnected in automatic mode when they match the saved address, or listed as paired in
     * manual mode. Link up and down events for Dual-SPP devices steer the scan loop and save the
     * address.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 获得已经搜索到的蓝牙设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 判断是否配对过
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Unbonded devices found during automatic scans are ignored, so only a bonded
                    // device can be reconnected automatically.
                    if (!isAutomatic) {
                        // 搜索
                        if (searchDeviceName.equals(device.getName())) {
                            BlueToothModel blueToothModel = new BlueToothModel();
                            blueToothModel.setName(device.getName());
                            blueToothModel.setAddress(device.getAddress());
                            // The same device can be reported more than once per discovery;
                            // whether it is then listed twice depends on addDeivce.
                            mNewDevicesArrayAdapter.addDeivce(blueToothModel);
                        }
                    }
                } else {
                    if (isAutomatic) {
                        // 连接
                        if (sucessAddess.equals(device.getAddress())) {
                            if (!mIsBluetoothConnected) {
                                mIsBluetoothConnected = true;
                                connectDevice(device.getAddress(), Public.b_secure);
                            }
                        }
                    } else {
                        if (searchDeviceName.equals(device.getName())) {
                            BlueToothModel blueToothModel = new BlueToothModel();
                            blueToothModel.setName(device.getName());
                            blueToothModel.setAddress(device.getAddress());
                            // A bonded Dual-SPP device found in manual mode goes into the paired
                            // list, where tapping it connects.
                            mPairedDevicesArrayAdapter.addDeivce(blueToothModel);
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery ends in both automatic and manual scans; noDeviceByScan acts only when
                // the scan dialog is showing.
                noDeviceByScan();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    && searchDeviceName.equals(((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName())) {
                // 已经连接
                isScanDevice = false;
                // Clearing isScanDevice ends the scan loop, but only after its current 20-second
                // sleep.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A newly connected ECG device's address is saved, so the next onResume searches
                // for it automatically. Other devices (a headset, say) are not this screen's.
                if (!sucessAddess.equals(device.getAddress())) {
                    Util.writeBluetoothDeviceAddress(Heart12AndBloodActivity.this, "Heart12AndBloodAddress", device.getAddress());
                }
                // Marks the link as up even if the service has not yet reported its connected
                // state.
                mIsBluetoothConnected = true;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    && searchDeviceName.equals(((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName())) {
                // 断开连接
                isScanDevice = true;
                // Setting isScanDevice again lets a scan loop run, but the loop itself is started
                // again only from onResume.
                mIsBluetoothConnected = false;
            }
        }
    };
    /**
     * Created on the main thread; it toggles the scan dialog's progress bar, so pb_dialog_device
     * must already be set by showScanDialog before either message is sent.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ProgressBarVISIBLE:
                    pb_dialog_device.setVisibility(View.VISIBLE);
                    break;
                case ProgressBarGONE:
                    pb_dialog_device.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Only calls super: the layout, views and receiver are set up in onResume, so they are rebuilt
     * on every return to the screen.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Looks up every view in the layout that onResume has just set and sends their clicks to
     * onClick; it must run after setContentView, and because that happens on every resume, all
     * view fields and the channel pop are replaced each time. The title text comes from the
     * titleName extra of the starting intent.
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
        // Starts with the disconnected icon; mHandler switches it when the service reports its
        // state.
        title_image_bluetooth_right.setImageResource(R.mipmap.icon_bluetooth_disconnect);
        title_image_bluetooth_right.setOnClickListener(this);
        image_selectline = (ImageView) findViewById(R.id.image_selectline);
        image_selectline.setOnClickListener(this);
        SysDif_et = (EditText) findViewById(R.id.SysDif_et);
        Dias_et = (EditText) findViewById(R.id.Dias_et);
        Oxygen_et = (EditText) findViewById(R.id.Oxygen_et);
        Pulse_et = (EditText) findViewById(R.id.Pulse_et);
        Rhythm_et = (EditText) findViewById(R.id.Rhythm_et);
        RESP_et = (EditText) findViewById(R.id.RESP_et);
        ST_et = (EditText) findViewById(R.id.ST_et);
        VPC_et = (EditText) findViewById(R.id.VPC_et);

        heartandblood_save_btn = (Button) findViewById(R.id.heartandblood_save_btn);
        heartandblood_save_btn.setOnClickListener(this);
        heartandblood_test_xueya_btn = (Button) findViewById(R.id.heartandblood_test_xueya_btn);
        heartandblood_test_xueya_btn.setOnClickListener(this);
        heartandblood_test_xindian_btn = (Button) findViewById(R.id.heartandblood_test_xindian_btn);
        heartandblood_test_xindian_btn.setOnClickListener(this);
        // The channel pop is given the drawing view, and title_img_left later serves as its
        // anchor.
        surfaceview_draw_line = (ECG12SurfaceView) findViewById(R.id.surfaceview_draw_line);
        //通道选择pop
        mECGSelectLinePop = new PopECGSelectLine(this,
                R.layout.pop_check_ecg_line, surfaceview_draw_line);
        parent_heart12 = (LinearLayout) findViewById(R.id.parent_heart12);
    }

    /**
     * Gets the adapter and finishes the screen when the device has no Bluetooth. When Bluetooth is
     * off it is turned on and the chat service is built again; when it is on, the service is built
     * only if none exists yet. The wait loop runs on the main thread and blocks it in 100 ms
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 开启蓝牙
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // finish() does not leave this method, but the branches below are else branches, so
            // nothing else runs with a null adapter.
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is on. This waits only while the adapter is
            // turning on; a refused enable leaves it off and the screen goes on.
            mBluetoothAdapter.enable();
            while (!mBluetoothAdapter.isEnabled()
                    && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A new service replaces any earlier one here, even when one already existed.
            setupChat();
        } else if (mChatService == null) {
            setupChat();
        }
    }

    /**
     * Order matters here: the layout is set before initView looks up views, and the saved address
     * is read before deciding on the automatic search.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.layout_bluetooth_heart12andblood);
        // The receiver is registered on every resume and unregistered on every pause, and the four
        // filters are registered one by one into the same mReceiver.
        registerBuletoothAction();

        // Reads the address saved by mReceiver on the last link; the manual scan button clears the
        // stored value.
        sucessAddess = Util.getBluetoothDevices(this, "Heart12AndBloodAddress");

        initView();

        // Loads the hex, loopback, secure and fixed-channel flags into Public's static fields,
        // which mHandler and the connect calls read; hex defaults to on and the others to off.
        SharedPreferences settings = getSharedPreferences(Public.PREFS_NAME, MODE_PRIVATE);
        Public.b_hex = settings.getBoolean(Public.SETTING_SEND_MODE, true);
        Public.b_loopback = settings.getBoolean(Public.SETTING_LOOPBACK, false);
        Public.b_secure = settings.getBoolean(Public.SETTING_SECURE_CONNECT, false);
        Public.b_fix_channel = settings.getBoolean(Public.SETTING_FIX_CHANNEL, false);

        // A service that exists but has fallen back to STATE_NONE is started again; one in any
        // other state is left alone.
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                mChatService.start();
            }
        }

        // The loading dialog and the 20-second scan loop both start only when an address was
        // saved.
        if (!sucessAddess.equals("")) {
            //弹出正在搜索对话框，定时搜索
            showLoadingDialog("正在搜索仪器...");
            automaticScanDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes all four filters registered into mReceiver in onResume, keeping
        // registrations and removals paired across resumes.
        unregisterReceiver(mReceiver);
        // The automatic scan stops here; onResume starts it again.
        if (scanThread != null) scanThread.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The link is stopped only when the screen is destroyed, not on pause.
        if (mChatService != null)
            mChatService.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the screen and does not pass the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the service with mHandler so its messages reach the handler above, and a fresh
     * adapter that mHandler adds log lines to.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        mChatService = new BluetoothChatService(this, mHandler);
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.item_bluetooth, R.id.tv_info_item_bluetooth);
    }

    private int stringToInt(String mString) {
        // Parses hex text and divides by 10 with integer division, so 7FF = 2047 gives 204; text
        // that is not hex throws NumberFormatException.
        return Integer.parseInt(mString, 16) / 10;
    }

    /**
     * Sends the string's bytes in the platform charset, but only while connected; otherwise it
     * shows a toast and sends nothing.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            return;
        }

        // Get the message bytes and tell the BluetoothChatService to write
        byte[] send = message.getBytes();
        mChatService.write(send);
    }

    /**
     * Same connection check as sendMessage; the loopback path in mHandler uses it for raw bytes.
     */
    private void sendBinary(byte[] buf) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, "You are not connected to a device", Toast.LENGTH_SHORT).show();
            return;
        }

        // Tell the BluetoothChatService to write
        mChatService.write(buf);
    }

    /**
     * Shows the loading dialog first; mHandler dismisses it when the state message reports the
     * link is up. Every caller passes Public.b_secure as the secure flag.
     */
    private void connectDevice(String address, boolean secure) {
        showLoadingDialog("正在匹配仪器...");
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }

    /**
     * 数据解析
     */
    private String explain(String str) {
        //去除空格
        String s = str.replace(" ", "");
        // The frame text is read as two hex digits per byte, so substring(6, 8) is byte 3. Bytes 3
        // to 12 hold heart rate, pulse, systolic difference, diastolic, mean pressure, oxygen,
        // temperature, respiration, ST and premature beats, and byte 13 is passed to warnExplain;
        // fewer than 28 hex digits make substring throw. Found values are written into the
        // matching fields, and a byte read as zero leaves its field as it was.
        StringBuilder MyStringBuilder = new StringBuilder();
        // 心率
        if (s.substring(6, 8).equals("00") || s.substring(6, 8).equals("C9")) {
            MyStringBuilder.append("心率为0，");
        } else {
            MyStringBuilder.append("心率：" + (Integer.parseInt(s.substring(6, 8), 16)) + "  ");
            // Only the fields of values that are not zero are filled; these are the fields the
            // save button reads.
            Rhythm_et.setText((Integer.parseInt(s.substring(6, 8), 16)) + "");
        }
        // 脉率
        if (s.substring(8, 10).equals("00") || s.substring(8, 10).equals("A0")) {
            MyStringBuilder.append("脉率为0  ");
        } else {
            MyStringBuilder.append("脉率：" + (Integer.parseInt(s.substring(8, 10), 16)) + "  ");
            Pulse_et.setText((Integer.parseInt(s.substring(8, 10), 16)) + "");
        }
        // 收缩压差
        if (s.substring(10, 12).equals("00")) {
            MyStringBuilder.append("收缩压差为0，");
        } else {
            MyStringBuilder.append("收缩压差：" + (Integer.parseInt(s.substring(10, 12), 16)) + "  ");
        }
        MyStringBuilder.append("\n");

        // 舒张压
        if (s.substring(12, 14).equals("00")) {
            MyStringBuilder.append("舒张压为0  ");
        } else {
            MyStringBuilder.append("舒张压：" + (Integer.parseInt(s.substring(12, 14), 16)) + "  ");
            // Systolic is rebuilt as difference plus diastolic: 0x28 (40) + 0x50 (80) = 120. It is
            // shown and stored only when diastolic is not zero, even though the difference byte
            // was read above.
            MyStringBuilder.append("收缩压：" + ((Integer.parseInt(s.substring(10, 12), 16)) + (Integer.parseInt(s.substring(12, 14), 16))) + "  ");
            SysDif_et.setText(((Integer.parseInt(s.substring(10, 12), 16)) + (Integer.parseInt(s.substring(12, 14), 16))) + "");
            Dias_et.setText((Integer.parseInt(s.substring(12, 14), 16)) + "");
        }
        // 平均压
        if (s.substring(14, 16).equals("00")) {
            MyStringBuilder.append("平均压为0，");
        } else {
            MyStringBuilder.append("平均压：" + (Integer.parseInt(s.substring(14, 16), 16)) + "  ");
        }

        // 血氧
        if (s.substring(16, 18).equals("00") || s.substring(16, 18).equals("32")) {
            MyStringBuilder.append("血氧 为0  ");
        } else {
            MyStringBuilder.append("血氧 ：" + (Integer.parseInt(s.substring(16, 18), 16)) + "  ");
            Oxygen_et.setText((Integer.parseInt(s.substring(16, 18), 16)) + "");
        }

        // 体温
        if (s.substring(18, 20).equals("00")) {
            MyStringBuilder.append("体温 为0  ");
        } else {
            // The raw byte plus 200, divided by 10 with integer division: 0x9A = 154 gives 354 /
            // 10 = 35, so tenths are dropped. No field is filled for temperature.
            MyStringBuilder.append("体温 ：" + ((Integer.parseInt(s.substring(18, 20), 16)) + 200) / 10 + "  ");
        }
        MyStringBuilder.append("\n");
        // 呼吸
        if (s.substring(20, 22).equals("00") || s.substring(20, 22).equals("9D")) {
            MyStringBuilder.append("呼吸 为0  ");
        } else {
            MyStringBuilder.append("呼吸 ：" + (Integer.parseInt(s.substring(20, 22), 16)) + "  ");
            RESP_et.setText((Integer.parseInt(s.substring(20, 22), 16)) + "");
        }

        // ST段数据
        if (s.substring(22, 24).equals("00")) {
            MyStringBuilder.append("ST 段数据 为0  ");
        } else {
            int ST = Integer.parseInt(s.substring(22, 24), 16);
            // A byte above 100 is read as negative by sign-extending it to 32 bits: FFFFFFF6
            // parses as 4294967286 and the int cast gives -10. Bytes from 01 to 64 stay positive.
            if (ST > 100)
                ST = (int) Long.parseLong("FFFFFF" + s.substring(22, 24), 16);
            MyStringBuilder.append("ST 段数据 ：" + ST + "  ");
            ST_et.setText(ST + "");
        }

        // 早搏
        if (s.substring(24, 26).equals("00")) {
            MyStringBuilder.append("早搏 为0  ");
        } else {
            MyStringBuilder.append("早搏 ：" + (Integer.parseInt(s.substring(24, 26), 16)) + "  ");
            VPC_et.setText((Integer.parseInt(s.substring(24, 26), 16)) + "");
        }
        // The code byte is appended through warnExplain; a code it does not know adds nothing to
        // the text.
        MyStringBuilder.append(warnExplain(Integer.parseInt(s.substring(26, 28), 16)));


        MyStringBuilder.append("\n");
        return MyStringBuilder.toString();
    }

    /**
     * 故障解释
     *
     * @param warn 故障码
     */
    private String warnExplain(int warn) {
        // Maps codes 0 to 25 and 0x33, 0x34 (51, 52) to fixed labels; any other code returns an
        // empty string.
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
            case 0x33:
                warnInfo = "血压测量停止";
                break;
            case 0x34:
                warnInfo = "血压测量开始";
                break;
            default:
                break;
        }
        return warnInfo;
    }

    @Override
    public void onClick(View v) {
        // Handles the back arrow, the Bluetooth icon, the channel pop toggle and the save button;
        // other clicks fall through with no effect.
        switch (v.getId()) {
            case R.id.title_image_left:
                finish();
                break;
            case R.id.title_image_right:
                // 手动搜索
                Util.writeBluetoothDeviceAddress(this, "Heart12AndBloodAddress", "");
                // The stored address was cleared just before this, so later resumes start no
                // automatic search until a new link saves an address.
                showScanDialog();
                break;
            case R.id.image_selectline:
                // Toggles the pop: a second tap on the icon closes it.
                if (mECGSelectLinePop != null) {
                    if (mECGSelectLinePop.isShowing()) {
                        mECGSelectLinePop.dismiss();
                    } else {
                        mECGSelectLinePop.showAsDropDown(title_img_left);//title_img_left  x轴偏移为0
                    }
                }
                break;
            case R.id.heartandblood_save_btn:
                // Saving needs checkEdit to return exactly notNull; any other answer only shows a
                // toast.
                if (!checkEdit().equals("notNull")) {
                    Toast.makeText(this, "请测量之后再保存", Toast.LENGTH_SHORT).show();
                    return;
                }
                //保存
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Date and time are each taken from their own new Date(), and the same pair is
                // sent with every request below.
                String date = sDateFormat.format(new Date());
                SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
                String time = sTimeFormat.format(new Date());
                // One request per non-empty value, heart rate, ST, premature beats and
                // respiration, under kind 103; an empty field reaches continue, which skips the
                // request for that pass. Each request shows its own toast, so one save can show up
                // to nine.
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
                            if (!Rhythm_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "心率");
                                params.put("testItemCode", "103001");
                                params.put("testValue", Rhythm_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!ST_et.getText().toString().equals("")) {
                                params.put("valueUnit", "");
                                params.put("testItemName", "ST");
                                params.put("testItemCode", "103002");
                                params.put("testValue", ST_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            if (!VPC_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "早搏");
                                params.put("testItemCode", "103003");
                                params.put("testValue", VPC_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 3:
                            if (!RESP_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "呼吸");
                                params.put("testItemCode", "103004");
                                params.put("testValue", RESP_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    // The call runs on an IO thread and its reply is handled on the main thread; a
                    // non-empty reply is parsed as JSON and its success flag picks the toast,
                    // while an empty reply or an error asks the user to check the network.
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String result) throws Exception {
                                    if (result != null && result.length() != 0) {
                                        JSONObject jsonObject = Util.strToJson(result);
                                        try {
                                            // A reply without a boolean success key throws
                                            // JSONException, which is only logged, so no toast
                                            // appears for it.
                                            if (jsonObject.getBoolean("success")) {
                                                MyToast.show(Heart12AndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                            } else {
                                                MyToast.show(Heart12AndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                // Blood pressure, kind 104: systolic, diastolic and pulse, each skipped when its
                // field is empty.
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
                            if (!SysDif_et.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "收缩压");
                                params.put("testItemCode", "104001");
                                params.put("testValue", SysDif_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!Dias_et.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "舒张压");
                                params.put("testItemCode", "104002");
                                params.put("testValue", Dias_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            // Pulse_et is sent here as 104003 and again under kind 108 as 108002,
                            // so one pulse value makes two requests.
                            if (!Pulse_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "周期脉搏");
                                params.put("testItemCode", "104003");
                                params.put("testValue", Pulse_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String result) throws Exception {
                                    if (result != null && result.length() != 0) {
                                        JSONObject jsonObject = Util.strToJson(result);
                                        try {
                                            if (jsonObject.getBoolean("success")) {
                                                MyToast.show(Heart12AndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                            } else {
                                                MyToast.show(Heart12AndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                }
                            });

                }
                // Oxygen, kind 108: saturation in percent and pulse.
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
                            if (!Oxygen_et.getText().toString().equals("")) {
                                params.put("valueUnit", "%");
                                params.put("testItemName", "血氧饱和度");
                                params.put("testItemCode", "108001");
                                params.put("testValue", Oxygen_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!Pulse_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "脉率");
                                params.put("testItemCode", "108002");
                                params.put("testValue", Pulse_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String result) throws Exception {
                                    if (result != null && result.length() != 0) {
                                        JSONObject jsonObject = Util.strToJson(result);
                                        try {
                                            if (jsonObject.getBoolean("success")) {
                                                MyToast.show(Heart12AndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                                            } else {
                                                MyToast.show(Heart12AndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                                }
                            });

                }
                break;
        }
    }

    /**
     * Passes a newly built empty list to Util.isNull and returns its answer unchanged; onClick
     * saves only when that answer is notNull.
     */
    private String checkEdit() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        return Util.isNull(list);
    }

    /**
     * Task form of the same save: shows a progress dialog, builds the same nine possible requests
     * in doInBackground, and in onPostExecute turns the held reply into a toast before closing the
     * dialog.
     */
    private class saveBT extends AsyncTask<Void, Void, String> {

        /**
         * Cleared when doInBackground catches an exception; onPostExecute then skips the reply
         * check but still dismisses the dialog.
         */
        private boolean mConnectSuccessful = true;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(Heart12AndBloodActivity.this, "Hold on", "saveing");
        }

        @Override
        protected String doInBackground(Void... devices) {
            // A one-element array lets the anonymous consumers, which can capture only final
            // locals, store a reply; each consumer overwrites it, so it holds at most the latest
            // reply.
            final String[] data = {""};
            try {

                //保存
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = sDateFormat.format(new Date());
                SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");
                String time = sTimeFormat.format(new Date());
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
                            if (!Rhythm_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "心率");
                                params.put("testItemCode", "103001");
                                params.put("testValue", Rhythm_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!ST_et.getText().toString().equals("")) {
                                params.put("valueUnit", "");
                                params.put("testItemName", "ST");
                                params.put("testItemCode", "103002");
                                params.put("testValue", ST_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            if (!VPC_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "早搏");
                                params.put("testItemCode", "103003");
                                params.put("testValue", VPC_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 3:
                            if (!RESP_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "呼吸");
                                params.put("testItemCode", "103004");
                                params.put("testValue", RESP_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String s) throws Exception {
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
                            if (!SysDif_et.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "收缩压");
                                params.put("testItemCode", "104001");
                                params.put("testValue", SysDif_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!Dias_et.getText().toString().equals("")) {
                                params.put("valueUnit", "mmHg");
                                params.put("testItemName", "舒张压");
                                params.put("testItemCode", "104002");
                                params.put("testValue", Dias_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 2:
                            if (!Pulse_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "周期脉搏");
                                params.put("testItemCode", "104003");
                                params.put("testValue", Pulse_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String s) throws Exception {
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
                            if (!Oxygen_et.getText().toString().equals("")) {
                                params.put("valueUnit", "%");
                                params.put("testItemName", "血氧饱和度");
                                params.put("testItemCode", "108001");
                                params.put("testValue", Oxygen_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                        case 1:
                            if (!Pulse_et.getText().toString().equals("")) {
                                params.put("valueUnit", "BPM");
                                params.put("testItemName", "脉率");
                                params.put("testItemCode", "108002");
                                params.put("testValue", Pulse_et.getText().toString());
                            } else {
                                continue;
                            }
                            break;
                    }
                    RetrofitUtil.getService().testresult_set(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(@NonNull String s) throws Exception {
                                    data[0] = s;
                                }
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
                mConnectSuccessful = false;
            }
            return data[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // Toasts only when no exception was caught; the dialog is closed in either case.
            if (mConnectSuccessful) {
                if (result != null && result.length() != 0) {
                    JSONObject jsonObject = Util.strToJson(result);
                    try {
                        if (jsonObject.getBoolean("success")) {
                            MyToast.show(Heart12AndBloodActivity.this, "保存成功", Toast.LENGTH_SHORT);
                        } else {
                            MyToast.show(Heart12AndBloodActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Heart12AndBloodActivity.this, "请检查网络设置！", Toast.LENGTH_SHORT).show();
                }
            }
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * 自动搜索
     */
    private void automaticScanDevice() {
        // If Bluetooth is off it is asked to turn on without waiting; the thread below then
        // restarts discovery every 20 seconds. Each round sets automatic mode and clears the
        // connected flag, so a saved bonded device found in that round passes the checks in
        // mReceiver and is connected.
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, " 打开蓝牙中...", Toast.LENGTH_LONG).show();
            mBluetoothAdapter.enable();
        }
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // isScanDevice is checked only between sleeps, so a link made mid-round ends the
                // loop up to 20 seconds later.
                while (isScanDevice) {
                    isAutomatic = true;
                    mIsBluetoothConnected = false;
                    try {
                        // Any discovery in progress is cancelled so that startDiscovery begins a
                        // fresh search each round.
                        if (mBluetoothAdapter.isDiscovering()) {
                            // 取消搜索
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        // 寻找蓝牙设备，android会将查找到的设备以广播形式发出去
                        mBluetoothAdapter.startDiscovery();
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        // Interrupted when the screen pauses or a manual scan starts.
                        return;
                    }
                }
            }
        });
        // The thread is kept in scanThread so onPause and the scan button can interrupt it.
        scanThread.start();
    }

    /**
     * 注册广播
     */
    private void registerBuletoothAction() {
        // 注册广播 --> 搜索
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Four separate registrations of the one receiver; the single unregisterReceiver call in
        // onPause removes all of them together.
        registerReceiver(mReceiver, filter);
        // 注册广播 --> 结束
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        // 注册广播 --> 连接
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mReceiver, filter);
        // 注册广播 --> 断开
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);

    }

    /**
     * 搜索结束
     */
    private void noDeviceByScan() {
        // Acts only while the scan dialog is showing, so end-of-discovery events from automatic
        // scans change nothing. It hides the progress bar through myHandler and tells the user the
        // search is over unless a link is already up.
        if (scanDialog != null) {
            if (scanDialog.isShowing()) {
                Message msg = Message.obtain();
                msg.what = ProgressBarGONE;
                myHandler.sendMessage(msg);
                if (!mIsBluetoothConnected) {
                    MyToast.show(this, "搜索结束", Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * 显示搜索设备框
     */
    private void showScanDialog() {
        // Builds a new full-screen dialog on each call, wraps the device list layout in a filling
        // RelativeLayout, shows it centred and then wires the buttons and both lists. Fresh empty
        // lists and adapters are made each time, so earlier results are gone.
        scanDialog = new Dialog(this);
        scanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scanDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = LayoutInflater.from(this).inflate(
                R.layout.dialog_device_list, null);
        rl.addView(contentView);
        scanDialog.setContentView(rl);

        title_dialog_tv = (TextView) contentView.findViewById(R.id.title_dialog_tv);
        pb_dialog_device = (ProgressBar) contentView.findViewById(R.id.pb_dialog_device);

        Button scanButton = (Button) contentView.findViewById(R.id.btn_scan_dialog);
        Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel_dialog);

        // The window attributes are read and set back unchanged; only the centre gravity is
        // applied.
        Window window = scanDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        scanDialog.show();
        // 搜索监听
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown through myHandler, which runs on the main thread.
                Message msg = Message.obtain();
                msg.what = ProgressBarVISIBLE;
                myHandler.sendMessage(msg);
                // Manual scan mode makes mReceiver fill the lists instead of connecting to the
                // saved address; the automatic scan, which would switch it back, is stopped.
                isAutomatic = false;
                if (scanThread != null) scanThread.interrupt();
                // doDiscovery uses title_dialog_tv and contentView, which this method set above.
                doDiscovery();

            }

        });
        // 取消监听
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; a discovery already running keeps going, and its
                // results still reach mReceiver.
                scanDialog.dismiss();
            }
        });

        // 初始化
        blueToothModelsPaired = new ArrayList<>();
        blueToothModelsNew = new ArrayList<>();
        // 适配器
        mPairedDevicesArrayAdapter = new BluetoothDeviceAdapter(blueToothModelsPaired, this);
        mNewDevicesArrayAdapter = new BluetoothDeviceAdapter(blueToothModelsNew, this);

        // 已配对设备的列表
        ListView pairedListView = (ListView) window
                .findViewById(R.id.paired_devices_list);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        // Tapping a paired device closes the dialog and connects to its address.
        pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                scanDialog.dismiss();
                // 连接
                connectDevice(mPairedDevicesArrayAdapter.getItem(position).getAddress(), Public.b_secure);
            }
        });
        // 初始化 未配对的列表
        ListView newDevicesListView = (ListView) window
                .findViewById(R.id.new_devices_list);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        // 点击事件 配对
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 关闭对话框
                scanDialog.dismiss();
                connectDevice(mNewDevicesArrayAdapter.getItem(position).getAddress(), Public.b_secure);
            }
        });
    }

    /**
     * 开始搜索
     */
    private void doDiscovery() {
        // 标题进度条
        setProgressBarIndeterminateVisibility(true);
        // Called only from the scan button, after showScanDialog has set title_dialog_tv and
        // contentView. Results arrive through mReceiver, which lists matching devices because
        // isAutomatic was just set false.
        title_dialog_tv.setText("查找设备中...");

        // 便于显示
        contentView.findViewById(R.id.title_new_devices)
                .setVisibility(View.VISIBLE);
        // 如果再搜索就先取消
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // 去搜索
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * 显示加载对话框
     */
    private void showLoadingDialog(String info) {
        // One Dialog is created on first use and reused; each call inflates a new loading layout,
        // sets its text and shows it, so a second call replaces the first message. mHandler
        // dismisses it when the link comes up.
        if (myProgressDialog_bluetooth == null) {
            // 创建自定义样式dialog
            myProgressDialog_bluetooth = new Dialog(this, R.style.Dialog_Fullscreen);
        }
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.layout_loading, null);
        myProgressDialog_bluetooth.setContentView(contentView);
        TextView tv_loading_name = (TextView) contentView
                .findViewById(R.id.tv_loading_name);

        tv_loading_name.setText(info);
        myProgressDialog_bluetooth.show();
    }
}
