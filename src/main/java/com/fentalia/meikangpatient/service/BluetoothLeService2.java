/*
 * Keeps one BLE GATT connection for bound clients and reports its progress through broadcasts:
 * connected, services discovered, disconnected, and each notified value. A client binds through
 * LocalBinder, calls initialize(), then connect(). The callback announces the connection and
 * starts service discovery; once ACTION_GATT_SERVICES_DISCOVERED arrives,
 * getSupportedGattServices() returns the services. Descriptor and characteristic writes are not
 * sent to the stack straight away. They join mOperations and run one at a time, and each write
 * callback starts the next. A disconnect or close() empties that queue, and unbinding closes the
 * connection.
 */
package com.fentalia.meikangpatient.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fentalia.meikangpatient.utils.HexUtility;
import com.fentalia.meikangpatient.utils.SampleGattAttributes;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙BLE服务：连接GATT服务器，一次只进行一个GATT操作，把连接状态和收到的数据以广播发给测量页面
 */
public class BluetoothLeService2 extends Service {
    private final static String TAG = BluetoothLeService2.class.getSimpleName();

    /**
     * Intent actions this service broadcasts; receivers must register for these exact strings.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * EXTRA_DATA holds the hex text without the characteristic prefix, so it differs from
     * ASCII_DATA only for the prefixed characteristics.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String ASCII_DATA = "com.example.bluetooth.le.ASCII_DATA";
    public final static String ASCII_BYTE = "com.example.bluetooth.le.ASCII_BYTE";
    /**
     * Stored as a decimal string rather than an int, so receivers read it with getStringExtra.
     */
    public final static String RECEIVE_COUNT = "com.example.bluetooth.le.RECEIVE_COUNT";

    /** 多参数监护仪的三个通知特征：数据前加上特征名，页面据此区分 */
    private final static List<String> PREFIXED = Arrays.asList("FFA3", "FFA4", "FFA5");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the current mBluetoothGatt; connect() compares against it to reuse the
     * connection, and close() clears both together.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null before connect() and again after close(); every public method checks it before use.
     */
    private BluetoothGatt mBluetoothGatt;

    /** 等待执行的GATT操作；上一个操作回调之前不开始下一个 */
    private final LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
    /**
     * True from the moment an operation starts until its write callback calls nextOperation();
     * read and written only under this object's lock, like mOperations.
     */
    private boolean mOperationRunning;

    /**
     * A deferred GATT call: start() runs only when the operation reaches the head of the queue, so
     * it sees mBluetoothGatt as it is then, not as it was when queued.
     */
    private interface GattOperation {
        /** @return 操作已发出（等待回调） */
        boolean start();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked, and intermediate states such as connecting are
            // ignored; only the final connected and disconnected states produce broadcasts.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The return value of discoverServices() is only logged; the discovery result
                // comes later through onServicesDiscovered.
                Log.i(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending writes for the lost link are dropped and the running flag is reset;
                // otherwise the queue would wait forever for a write callback that cannot arrive.
                clearOperations();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so a client waiting for
            // ACTION_GATT_SERVICES_DISCOVERED gets no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not checked: a failed write still lets the next queued operation
            // start.
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Same as for characteristic writes: any descriptor write result advances the queue.
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification or indication becomes one ACTION_DATA_AVAILABLE broadcast.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * 数据广播：ASCII_DATA为大写十六进制、字节间以空格分隔（FFA3/FFA4/FFA5前加特征名），
     * ASCII_BYTE为无符号字节，RECEIVE_COUNT为字节数
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        // A null value is treated as zero bytes, so the arrays are empty and RECEIVE_COUNT is "0".
        int count = data == null ? 0 : data.length;
        StringBuilder hex = new StringBuilder();
        int[] unsigned = new int[count];
        for (int i = 0; i < count; i++) {
            // The mask turns signed bytes -128..-1 into 128..255; for example (byte) 0xFF becomes
            // 255 instead of -1.
            unsigned[i] = data[i] & 0xFF;
            hex.append(i == 0 ? "" : " ").append(String.format("%02X", unsigned[i]));
        }
        // Characters 4 to 7 of a full UUID string hold its 16-bit short form. For
        // 0000ffa3-0000-1000-8000-00805f9b34fb that is ffa3, upper-cased to FFA3.
        String shortUuid = characteristic.getUuid().toString().substring(4, 8).toUpperCase();
        // For example, bytes {0x0A, 0xFF} on FFA3 give hex "0A FF", ASCII_DATA "FFA3 0A FF",
        // ASCII_BYTE {10, 255} and RECEIVE_COUNT "2". An empty value on FFA3 gives ASCII_DATA
        // "FFA3 " with a trailing space.
        String ascii = PREFIXED.contains(shortUuid) ? shortUuid + " " + hex : hex.toString();
        intent.putExtra(EXTRA_DATA, hex.toString());
        intent.putExtra(ASCII_DATA, ascii);
        intent.putExtra(ASCII_BYTE, unsigned);
        intent.putExtra(RECEIVE_COUNT, String.valueOf(count));
        sendBroadcast(intent);
    }

    /**
     * getService() hands out the service object itself, so this binder only works for clients in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService2 getService() {
            return BluetoothLeService2.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound: the GATT connection is released and the queue
        // emptied, so a later client must call connect() again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * 取得蓝牙适配器
     *
     * @return 成功返回true
     */
    public boolean initialize() {
        // The manager is looked up once and cached, but the adapter is fetched again on every
        // call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // connect() refuses to run until this has returned true at least once.
        return true;
    }

    /**
     * 连接设备；结果由ACTION_GATT_CONNECTED等广播通知
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null || address.length() == 0) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // 同一设备重连时沿用原来的连接
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // The result is whatever BluetoothGatt.connect() reports; the queue is left as it is
            // on this path.
            return mBluetoothGatt.connect();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // The old GATT object is closed and its queue emptied before the new one is created, so
        // callbacks and writes from the old link cannot mix with the new one.
        close();
        // autoConnect is false, so this is a single direct connection attempt.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // True only means the attempt was started; the outcome arrives as ACTION_GATT_CONNECTED or
        // ACTION_GATT_DISCONNECTED.
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // The GATT object and address are kept, so connect() with the same address reuses them;
        // the queue is cleared when the disconnected callback arrives.
        mBluetoothGatt.disconnect();
    }

    /**
     * Also called from connect() and onUnbind(); calling it again is harmless because of the null
     * check.
     */
    private void close() {
        clearOperations();
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // The list stays empty until discovery has finished.
        return mBluetoothGatt.getServices();
    }

    /**
     * 打开（关闭）通知，并写入客户端特征配置描述符
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // This only enables local delivery to onCharacteristicChanged. The remote device must also
        // have its client configuration descriptor written, which the next call queues.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        setCharacteristicServerNotification(characteristic, enabled);
    }

    /**
     * 写入客户端特征配置描述符：特征支持通知时用通知，否则用指示
     */
    public void setCharacteristicServerNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The descriptor is looked up before the connection check, so characteristic must not be
        // null. If there is no such descriptor, nothing is written, but the local flag set by
        // setCharacteristicNotification stays.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (mBluetoothGatt == null || descriptor == null) {
            return;
        }
        final byte[] value;
        if (!enabled) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        // The write is queued because the stack takes one outstanding GATT operation at a time,
        // and a second write sent before the first callback would be rejected.
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                // The value is set just before sending, so two queued writes to the same
                // descriptor each send their own value.
                descriptor.setValue(value);
                return mBluetoothGatt != null && mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    /**
     * 写入特征当前的值
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // The current value array is read now and handed to the queued write.
        writeCharacteristic(characteristic, characteristic.getValue());
    }

    /**
     * 把空格分隔的十六进制串分成不超过20字节的包，依次写入
     */
    public void writeCharacteristicmsphere(BluetoothGattCharacteristic characteristic, String value) {
        // For example, "01 a2 ff" decodes to three bytes. Text that is not in that format is
        // logged and nothing is written.
        byte[] data = HexUtility.hex2StrDecode(value);
        if (data == null) {
            Log.w(TAG, "Not hex: " + value);
            return;
        }
        // For example, 45 bytes become three writes of 20, 20 and 5 bytes, queued in order, so
        // each is sent only after the previous write's callback.
        for (int i = 0; i < data.length; i += 20) {
            writeCharacteristic(characteristic, Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
        }
    }

    private void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // Nothing is queued while there is no connection; the data is dropped after the warning.
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        enqueue(new GattOperation() {
            @Override
            public boolean start() {
                // The value is set at send time, so queued chunks for the same characteristic do
                // not overwrite one another while they wait.
                characteristic.setValue(value);
                // A false result makes nextOperation() skip this write and go on to the next one.
                return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
            }
        });
    }

    private synchronized void enqueue(GattOperation operation) {
        mOperations.add(operation);
        // If an operation is already running, the new one waits until that operation's callback
        // calls nextOperation().
        if (!mOperationRunning) {
            nextOperation();
        }
    }

    /**
     * 开始下一个操作；发不出去的操作跳过。回调可能在start()之内就到达，此时由内层调用接着做
     */
    private synchronized void nextOperation() {
        // The flag is cleared first because this is also called from write callbacks, which mean
        // the running operation has finished.
        mOperationRunning = false;
        while (!mOperationRunning && !mOperations.isEmpty()) {
            mOperationRunning = true;
            // poll() removes the operation before it starts, so an operation that cannot be sent
            // is dropped, not retried.
            if (!mOperations.poll().start()) {
                mOperationRunning = false;
            }
        }
    }

    private synchronized void clearOperations() {
        // Used on disconnect and close, when no callback will come for an operation already sent.
        mOperations.clear();
        mOperationRunning = false;
    }
}
