/*
 * Tests the multi-parameter monitor screen against a BLE monitor built with BleDevice on
 * Robolectric's Bluetooth shadows. setUp starts the stub server, signs in, and declares three
 * notifying characteristics and one writable one. connected() opens the ECG tile and lets the
 * monitor be found. The tests check the notification subscriptions, the commands the two start
 * buttons write, and the screen without a service or without Bluetooth. They also check how a
 * vitals packet and wave packets fill the text views and the surface view's static buffers, and
 * how saving sends every shown reading.
 */
package com.fentalia.meikangpatient.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.BleDevice;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.widget.ECG2SurfaceView;

import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The multi-parameter monitor screen from MainTab's ECG tile, with a monitor on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class HeartAndBloodActivityTest {
    /** HR 72, pulse 71, sys 40+80, dia 80, mean 93, SpO2 98, resp 18, ST -2, VPC 3, alarm 14 (leads off) */
    static final String VITALS = "55 AA 0D 48 47 28 50 5D 62 9A 12 FE 03 0E";
    /**
     * A fresh stub server per test. Its readings list is what the save test inspects.
     */
    MedicalServer server;
    BleDevice monitor;
    /**
     * The three notifying characteristics are kept so tests can push packets through them and
     * check their descriptors.
     */
    BluetoothGattCharacteristic vitals, ecg, spo2;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signedIn(server);
        // BleDevice.setUp runs before any BleDevice is created in this test.
        BleDevice.setUp();
        monitor = new BleDevice("00:11:22:33:44:66", "MyMonitor");
        vitals = monitor.characteristic(BleDevice.uuid("ffa3"), PROPERTY_NOTIFY);
        ecg = monitor.characteristic(BleDevice.uuid("ffa4"), PROPERTY_NOTIFY);
        spo2 = monitor.characteristic(BleDevice.uuid("ffa5"), PROPERTY_NOTIFY);
        // The writable characteristic is not kept. Writes to it are checked through
        // monitor.assertWritten.
        monitor.characteristic(BleDevice.uuid("2a06"), PROPERTY_WRITE);
    }

    /**
     * Opens the screen first, then makes the monitor discoverable, so the screen is already
     * running when the device appears.
     */
    private HeartAndBloodActivity connected() throws Exception {
        HeartAndBloodActivity hb = BleDevice.openTile(R.string.device_ecg, HeartAndBloodActivity.class);
        monitor.beFound();
        return hb;
    }

    /**
     * Builds a 20-byte hex packet: two zero bytes, the sequence byte, then 17 bytes of 96. For
     * example, wave(3) gives "00 00 03 96 96 …". One packet adds 20 points to a trace.
     */
    private static String wave(int sequence) {
        StringBuilder hex = new StringBuilder("00 00 " + String.format("%02X", sequence));
        for (int i = 3; i < 20; i++) {
            hex.append(" 96");
        }
        return hex.toString();
    }

    @Test
    public void connectsToTheMonitorAndEnablesItsThreeNotifications() throws Exception {
        HeartAndBloodActivity hb = connected();
        ImageView icon = (ImageView) hb.findViewById(R.id.title_image_right);
        assertEquals(R.mipmap.icon_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // After connecting, the device name is stored under key "1002" in the bluetoothlist
        // preferences.
        assertEquals("MyMonitor", hb.getSharedPreferences("bluetoothlist", 0).getString("1002", ""));
        for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[]{vitals, ecg, spo2}) {
            // Every notifying characteristic must have its 2902 configuration descriptor set to
            // the enable-notification value.
            BluetoothGattDescriptor config = notifying.getDescriptor(UUID.fromString(BleDevice.uuid("2902")));
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        }
    }

    @Test
    public void theTwoButtonsStartBloodPressureAndEcg() throws Exception {
        HeartAndBloodActivity hb = connected();
        hb.findViewById(R.id.heartandblood_test_xueya_btn).performClick();
        // The blood-pressure button writes 02 and the ECG button writes 03 to the monitor.
        monitor.assertWritten("02");
        hb.findViewById(R.id.heartandblood_test_xindian_btn).performClick();
        monitor.assertWritten("03");

        // The disconnection callback runs on the main looper, so the looper is idled before the
        // button is clicked again. The button then shows a toast instead of writing.
        shadowOf(monitor.gatt).notifyDisconnection(monitor.device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        hb.findViewById(R.id.heartandblood_test_xueya_btn).performClick();
        assertEquals("蓝牙服务未取到", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDeviceListClosesTheSearchingDialogWithTheNetworkMessage() throws Exception {
        // This test has no assertions of its own and relies on everything
        // BleDevice.openTileOffline checks.
        BleDevice.openTileOffline(R.string.device_ecg, HeartAndBloodActivity.class);
    }

    @Test
    public void withoutBluetoothTheScreenClosesAndPausesQuietly() throws Exception {
        // With Bluetooth unsupported, setup must already mark the screen as finishing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<HeartAndBloodActivity> controller = Robolectric.buildActivity(HeartAndBloodActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        // Driving the rest of the lifecycle checks that pausing, stopping and destroying do not
        // throw without a Bluetooth service.
        controller.pause().stop().destroy();
    }

    @Test
    public void vitalsShowAndWavesFillTheTracesWithGapsPadded() throws Exception {
        HeartAndBloodActivity hb = connected();
        monitor.send(vitals, VITALS);
        int[] ids = {R.id.tv_Rhythm, R.id.tv_Pulse, R.id.tv_SysDif, R.id.tv_Dias, R.id.tv_Average, R.id.tv_Oxygen,
                R.id.tv_RESP, R.id.tv_St, R.id.tv_VPC};
        // Mean pressure is shown in brackets, and the diastolic value is shown as received.
        String[] shown = {"72", "71", "120", "80", "(93)", "98", "18", "-2", "3"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) hb.findViewById(ids[i])).getText().toString());
        }
        // The alarm byte in VITALS must add the leads-off text to the screen's alarm builder.
        assertTrue(hb.dataTmpstringBuilder.toString().contains("导联脱落"));

        // viewData_1 and viewData_2 are static and outlive a single test, so sizes are measured
        // before sending rather than assumed to start at zero.
        int ecgBefore = ECG2SurfaceView.viewData_1.size();
        int spo2Before = ECG2SurfaceView.viewData_2.size();
        monitor.send(ecg, wave(1));
        // One wave packet adds its 20 samples to the ECG trace.
        assertEquals(ecgBefore + 20, ECG2SurfaceView.viewData_1.size());
        monitor.send(ecg, wave(3));   // packet 2 lost: one padded frame, then this one
        assertEquals(ecgBefore + 60, ECG2SurfaceView.viewData_1.size());
        monitor.send(ecg, wave(3));   // a repeated packet draws nothing
        assertEquals(ecgBefore + 60, ECG2SurfaceView.viewData_1.size());
        // The SpO2 trace has its own buffer and sequence. Packet 1 still draws here after the ECG
        // trace has already seen packet 3.
        monitor.send(spo2, wave(1));
        assertEquals(spo2Before + 20, ECG2SurfaceView.viewData_2.size());
    }

    @Test
    public void saveSendsEveryShownValueUnderItsKind() throws Exception {
        HeartAndBloodActivity hb = connected();
        monitor.send(vitals, VITALS);
        hb.findViewById(R.id.heartandblood_save_btn).performClick();
        // Nine readings are expected, because pulse is sent both as 104003 and as 108002.
        TestSupport.waitFor(() -> server.readings.readings.size() == 9);
        String saved = "";
        for (Map<String, String> reading : server.readings.readings) {
            // Every reading carries the signed-in patient's id card.
            assertEquals("110101199003071233", reading.get("idCard"));
            // Each entry ends with a space, so a check like "=7 " cannot match inside "=71 ".
            saved += reading.get("testKindCode") + "/" + reading.get("testItemCode") + "=" + reading.get("testValue") + " ";
        }
        for (String item : new String[]{"103/103001=72 ", "103/103002=-2 ", "103/103003=3 ", "103/103004=18 ",
                "104/104001=120 ", "104/104002=80 ", "104/104003=71 ", "108/108001=98 ", "108/108002=71 "}) {
            // The joined string is the failure message, so a missing item shows everything that
            // was actually saved.
            assertTrue(saved, saved.contains(item));
        }
    }
}
