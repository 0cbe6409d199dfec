package com.fentalia.meikangpatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;

import com.fentalia.meikangpatient.activity.MainTab;
import com.fentalia.meikangpatient.service.BluetoothLeService2;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/**
 * A BLE measuring device on Robolectric's Bluetooth shadows: it advertises a name, answers the
 * app's GATT connection with one service of the given characteristics, and notifies bytes through
 * the GATT callback that BluetoothLeService2 registered.
 */
public class BleDevice {
    public final BluetoothDevice device;
    public final BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid("fff0")),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public BluetoothGatt gatt;

    /** Bluetooth on, BLE supported and allowed, the app's service bindable. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService2 service = Robolectric.setupService(BluetoothLeService2.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService2.class),
                service.onBind(null));
    }

    /** Opens MainTab and taps the tile with that label; returns the started screen. */
    public static <T extends Activity> T openTile(int label, Class<T> screen) throws Exception {
        MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
        GridView grid = (GridView) mainTab.findViewById(R.id.main_grid_device);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (mainTab.getString(label).equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        return TestSupport.follow(mainTab, screen);
    }

    /** With the device list unreachable, opens the tile's screen: its searching dialog closes with the network message. */
    public static void openTileOffline(int label, Class<? extends Activity> screen) throws Exception {
        MedicalServer.start().route(MedicalServer.APP + "getBluetoothPackage", form -> {
            throw new IOException("offline");
        });
        openTile(label, screen);
        TestSupport.waitFor(() -> "请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    public static String uuid(String shortId) {
        return "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    public BleDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** A characteristic of the device's service; a notifying one has its configuration descriptor. */
    public BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid("2902")),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Waits for the screen's scan, is found by it, and accepts the connection it makes. */
    public void beFound() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TestSupport.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        TestSupport.waitFor(() -> shadowOf(device).getBluetoothGatts().size() > 0);
        gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device sends these bytes on a notifying characteristic, as the Bluetooth stack hands them on. */
    public void send(BluetoothGattCharacteristic characteristic, String hex) {
        String[] parts = hex.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes the app last wrote to the device, as spaced upper-case hex. */
    public String written() {
        StringBuilder hex = new StringBuilder();
        for (byte b : shadowOf(gatt).getLatestWrittenBytes()) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public void assertWritten(String hex) {
        assertEquals(hex, written());
    }
}
