/*
 * Tests the 12-lead ECG screen end to end under Robolectric, with a bonded classic Bluetooth
 * device set up before every test. Most tests reach the screen by clicking its tile in MainTab's
 * grid; one builds the screen directly. The tests cover the device dialog, automatic connection to
 * a saved address, and how bytes written to the shadow RFCOMM socket are framed into the surface
 * view's lead arrays. They also cover starting and stopping the scan thread and receiver across
 * pause and resume, and saving typed readings to the stub server. The app field and the ecg device
 * are shared by the helpers and tests, and the waits poll because connecting and reading happen
 * off the main thread.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.bean.BlueToothModel;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.Public;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.ECG12SurfaceView;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The 12-lead ECG screen from MainTab's tile, on Robolectric's classic Bluetooth shadows (paired devices, RFCOMM socket). */
@RunWith(RobolectricTestRunner.class)
public class Heart12AndBloodActivityTest {
    /**
     * The bonded device and the address saved in preferences use the same value, so the found
     * device matches the saved one and connects automatically.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The shadow of this application holds the granted permissions, registered receivers and
     * latest popup window that the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice ecg;

    /**
     * Permissions are granted before the adapter is enabled and the device is created. The device
     * is marked bonded, which is why the dialog lists it under paired devices.
     */
    @Before
    public void bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ecg = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(ecg).setName("Dual-SPP");
        shadowOf(ecg).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /**
     * Builds MainTab through setup, finds the grid item whose text equals the device_ecg12 string
     * and clicks it, then follows the started intent. The loop does not break, so every matching
     * item is clicked.
     */
    private Heart12AndBloodActivity open() throws Exception {
        MainTab mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
        GridView grid = (GridView) mainTab.findViewById(R.id.main_grid_device);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (mainTab.getString(R.string.device_ecg12).equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        return TestSupport.follow(mainTab, Heart12AndBloodActivity.class);
    }

    /**
     * Idling the main looper after the broadcast makes the screen's ACTION_FOUND receiver run
     * before this returns, so callers can assert right away.
     */
    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(app.getMainLooper()).idle();
    }

    /**
     * Identifies the title icon by the resource id its drawable was created from, so the connected
     * and disconnected icons can be told apart.
     */
    private static boolean iconIs(Heart12AndBloodActivity screen, int resId) {
        ImageView icon = (ImageView) screen.findViewById(R.id.title_image_right);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == resId;
    }

    @Test
    public void scanDialogListsPairedAndNewDevicesAndTapConnects() throws Exception {
        Heart12AndBloodActivity screen = open();
        assertTrue(iconIs(screen, R.mipmap.icon_bluetooth_disconnect));
        screen.findViewById(R.id.title_image_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_scan_dialog).performClick();
        // The scan button in the dialog has to put the shadow adapter into discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // This second device is never bonded, so it can only appear in the new-devices list.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Dual-SPP");
        found(ecg);
        found(other);
        ListView paired = (ListView) dialog.findViewById(R.id.paired_devices_list);
        ListView found = (ListView) dialog.findViewById(R.id.new_devices_list);
        // Both devices were found, yet each list holds one row: the bonded device found again is
        // not added to the new list as well.
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", ((BlueToothModel) found.getAdapter().getItem(0)).getAddress());

        shadowOf(paired).performItemClick(0);
        // The tap connects off the main thread, so the test polls until the title icon switches
        // instead of asserting at once.
        TestSupport.waitFor(() -> iconIs(screen, R.mipmap.icon_bluetooth_connected));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savedDeviceConnectsByItselfAndFramesFillTheEightLeads() throws Exception {
        // The address is saved under the key the screen reads, before the screen opens, so the
        // screen can connect on its own.
        Util.writeBluetoothDeviceAddress(app, "Heart12AndBloodAddress", ADDRESS);
        app.getSharedPreferences(Public.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Public.SETTING_SECURE_CONNECT, true).commit();
        Heart12AndBloodActivity screen = open();
        // Finding the saved device is enough to connect, with no dialog or tap.
        found(ecg);
        TestSupport.waitFor(() -> iconIs(screen, R.mipmap.icon_bluetooth_connected));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ecg));

        // the shadow hands out one socket for the service record, the one the screen connected on
        BluetoothSocket socket = ecg.createRfcommSocketToServiceRecord(UUID.fromString(SystemConst.DEVICE_UUID));
        // Bytes written to this feeder become the input stream of the socket the screen is
        // reading.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        // A two-byte marker alone raises the packet count to 1 before any frame data arrives.
        device.write(new byte[]{(byte) 0xAA, 0x55});
        TestSupport.waitFor(() -> screen.rx_packet == 1);
        // 600 bytes make 50 groups of 12. Each group starts with its own index g, so lead 1
        // differs from group to group while the other bytes repeat.
        byte[] frame = new byte[600];
        for (int g = 0; g < 50; g++) {
            byte[] group = {(byte) g, 0x3A, 0x45, 0x20, 0x1B, 0x30, 0x40, 0x5C, 0x50, 0x60, 0x7D, 0x70};
            System.arraycopy(group, 0, frame, g * 12, 12);
        }
        device.write(frame, 0, 1);   // a read can be one byte
        TestSupport.waitFor(() -> screen.rx_byte == 1);
        device.write(frame, 1, 599);
        // The rest of the frame arrives in one write, and the byte count reaches the full 600.
        TestSupport.waitFor(() -> screen.rx_byte == 600);
        // This write is the two-byte marker plus 17 zero bytes. After a full frame it makes the
        // screen draw the frame and reset the byte count to 0.
        device.write(new byte[]{(byte) 0xAA, 0x55, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        TestSupport.waitFor(() -> screen.rx_byte == 0);

        ECG12SurfaceView view = (ECG12SurfaceView) screen.findViewById(R.id.surfaceview_draw_line);
        // Each 12-byte group becomes one drawn point, so 50 groups give 50.
        assertEquals(50, view.arrayKey);
        for (int g = 0; g < 50; g++) {
            // Lead 1's value for group g is stored at index g+1. For example, g = 5 expects ((5 <<
            // 4) | 3) / 10 = 83 / 10 = 8 with integer division.
            assertEquals(((g << 4) | 3) / 10, view.viewData_1[g + 1]);
        }
        int[][] leads = {view.viewData_2, view.viewData_3, view.viewData_4, view.viewData_5, view.viewData_6,
                view.viewData_7, view.viewData_8};
        // Every group carries the same bytes for leads 2 to 8, so checking one slot is enough.
        // Index 50, the last one lead 1's g+1 indexing fills, is used. For example, 0x45A is 1114,
        // which divides to 111.
        int[] expected = {0x45A / 10, 0x201 / 10, 0x30B / 10, 0x405 / 10, 0x50C / 10, 0x607 / 10, 0x70D / 10};
        for (int lead = 0; lead < 7; lead++) {
            assertEquals(expected[lead], leads[lead][50]);
        }
        // a long marker after fewer than 600 bytes: the short gathering is dropped, not drawn
        device.write(frame, 0, 590);
        TestSupport.waitFor(() -> screen.rx_byte == 590);
        // This marker is 30 bytes: 0xAA 0x55 followed by 28 zeros.
        byte[] marker = new byte[30];
        marker[0] = (byte) 0xAA;
        marker[1] = 0x55;
        device.write(marker);
        TestSupport.waitFor(() -> screen.rx_byte == 0);
        // The dropped gathering adds no points, so the count stays at the 50 from the full frame.
        assertEquals(50, view.arrayKey);

        // another device (a headset) connecting leaves the ECG's saved address
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(app.getMainLooper()).idle();
        // The address under the screen's key is still the ECG's after another device's connect
        // broadcast.
        assertEquals(ADDRESS, Util.getBluetoothDevices(app, "Heart12AndBloodAddress"));

        // The line selector opens a popup of checkboxes. Clicking the third one hides line index 2
        // and leaves index 0 shown.
        screen.findViewById(R.id.image_selectline).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((CheckBox) pop.getContentView().findViewById(R.id.cb_ecg_line_3)).performClick();
        assertFalse(view.showLine[2]);
        assertTrue(view.showLine[0]);
    }

    /** The screen's automatic scan thread: started since {@code before} was taken. */
    private static Thread scanThread(Set<Thread> before) throws Exception {
        // A one-element array is used because the polling lambda can only capture effectively
        // final locals.
        final Thread[] found = new Thread[1];
        TestSupport.waitFor(() -> {
            // Scans the stack of every live thread. A thread matches only if it is not in the
            // before set and has a frame from a nested or anonymous class of the activity (class
            // name prefix ending in "$"). The last match wins.
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if (!before.contains(t.getKey()) && e.getClassName().startsWith(Heart12AndBloodActivity.class.getName() + "$")) {
                        found[0] = t.getKey();
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void automaticScanAndReceiverStopOnPauseAndTheScanOnAManualScan() throws Exception {
        Util.writeBluetoothDeviceAddress(app, "Heart12AndBloodAddress", ADDRESS);
        // Threads are snapshotted before the screen is built, so only threads the screen starts
        // can be picked up as its scan thread.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<Heart12AndBloodActivity> controller = Robolectric.buildActivity(Heart12AndBloodActivity.class).setup();
        Thread scan = scanThread(before);
        // Pausing must end the automatic scan thread and unregister the ACTION_FOUND receiver. The
        // thread check polls because the thread stops on its own.
        controller.pause();
        TestSupport.waitFor(() -> !scan.isAlive());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

        // Threads alive now are added to the snapshot, so the search after resume finds the newly
        // started scan thread and not an older one.
        before.addAll(Thread.getAllStackTraces().keySet());
        controller.resume();
        // Resuming registers exactly one ACTION_FOUND receiver again, not a second one on top of a
        // leftover.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
        Thread again = scanThread(before);
        // Starting a manual scan from the dialog must stop the automatic scan thread.
        controller.get().findViewById(R.id.title_image_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_scan_dialog).performClick();
        TestSupport.waitFor(() -> !again.isAlive());
    }

    @Test
    public void typedValuesAreSavedUnderTheirKinds() throws Exception {
        MedicalServer server = TestSupport.server();
        TestSupport.signedIn(server);
        Heart12AndBloodActivity screen = open();
        int[] fields = {R.id.Rhythm_et, R.id.ST_et, R.id.VPC_et, R.id.RESP_et, R.id.SysDif_et, R.id.Dias_et,
                R.id.Pulse_et, R.id.Oxygen_et};
        // Eight fields produce nine readings, because the pulse value 71 is saved twice: under
        // 104/104003 and under 108/108002.
        String[] values = {"72", "-2", "3", "18", "120", "80", "71", "98"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(R.id.heartandblood_save_btn).performClick();
        TestSupport.waitFor(() -> server.readings.readings.size() == 9);

        Map<String, String> saved = new HashMap<>();
        for (Map<String, String> reading : server.readings.readings) {
            assertEquals(SystemConst.idCard, reading.get("idCard"));
            // Readings are keyed by kind and item code, so the asserts don't depend on the order
            // the server received them.
            saved.put(reading.get("testKindCode") + "/" + reading.get("testItemCode"), reading.get("testValue"));
        }
        assertEquals("72", saved.get("103/103001"));
        assertEquals("-2", saved.get("103/103002"));
        assertEquals("3", saved.get("103/103003"));
        assertEquals("18", saved.get("103/103004"));
        assertEquals("120", saved.get("104/104001"));
        assertEquals("80", saved.get("104/104002"));
        assertEquals("71", saved.get("104/104003"));
        assertEquals("98", saved.get("108/108001"));
        assertEquals("71", saved.get("108/108002"));
        // The toast appears only after the upload finishes, so the test polls for it.
        TestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
