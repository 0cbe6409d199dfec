/*
 * Drives the ear-thermometer screen the same way as the blood-pressure tests, reusing their
 * database, family-member and text helpers and a simulated thermometer with a write and a notify
 * characteristic. connected() opens the screen and lets the device be found, and measure() pushes
 * one temperature frame and waits until the reading shows. The tests cover connection, the measure
 * command and result display, status and error frames that must show no reading, saving, and
 * manual entry for a member chosen on the family bar.
 */
package com.fentalia.meikangpatient.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.fentalia.meikangpatient.activity.BloodPressureActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fentalia.meikangpatient.BleDevice;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.Util;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The ear-thermometer screen from MainTab's tile, with a thermometer on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class EarTemp4ActivityTest {
    /**
     * Reassigned in setUp before every test, so the reading counts come from that test's own stub
     * server.
     */
    MedicalServer server;
    BleDevice thermometer;
    /**
     * The notify characteristic that temperature and status frames are pushed through.
     */
    BluetoothGattCharacteristic frames;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SQLiteDatabase db = BloodPressureActivityTest.signedInWithDatabase(server);
        BloodPressureActivityTest.member(db, 70, "张三", "110101199003071233");
        BloodPressureActivityTest.member(db, 71, "李四", "110101201001011234");
        // The name must equal the one the server lists for the ear thermometer, since the first
        // test expects it stored under key "1005".
        thermometer = new BleDevice("00:11:22:33:44:66", "MKErWenJi001");
        thermometer.characteristic(BleDevice.uuid("fca0"), PROPERTY_WRITE);
        frames = thermometer.characteristic(BleDevice.uuid("fca1"), PROPERTY_NOTIFY);
    }

    private EarTemp4Activity connected() throws Exception {
        // The screen is opened before the device is announced, so the screen is looking for it
        // when it appears.
        EarTemp4Activity ear = BleDevice.openTile(R.string.device_earTemp, EarTemp4Activity.class);
        thermometer.beFound();
        return ear;
    }

    /** 0x0DB6 = 3510 hundredths of a degree, which a float rounded down shows as 35.09. */
    private void measure(final EarTemp4Activity ear) throws Exception {
        thermometer.send(frames, "FE 6A 72 5A 0D B6 00 00");
        // Any text in the temperature view counts as done; the exact value is checked by the
        // callers.
        TestSupport.waitFor(() -> text(ear, R.id.tv_temp).length() > 0);
    }

    @Test
    public void findsTheThermometerByTheServersNameAndConnects() throws Exception {
        EarTemp4Activity ear = connected();
        ImageView icon = (ImageView) ear.findViewById(R.id.title_image_right);
        assertEquals(R.mipmap.icon_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("MKErWenJi001", ear.getSharedPreferences("bluetoothlist", 0).getString("1005", ""));
        assertEquals("00:11:22:33:44:66", Util.getBluetoothDevices(ear, "EarTemp4Address"));
        // The standard "enable notifications" descriptor value, showing the screen subscribed to
        // the notify characteristic.
        thermometer.assertWritten("01 00");
    }

    @Test
    public void measureWritesTheCommandAndShowsTheExactTemperatureWithTimeAndHint() throws Exception {
        EarTemp4Activity ear = connected();
        ear.findViewById(R.id.ll_measure_bluetooth).performClick();
        // Tapping measure writes this command and opens a dialog that a frame closes.
        thermometer.assertWritten("FE 6A 72 5B 01 00 00 38");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        measure(ear);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The temperature is shown with two decimals.
        assertEquals("35.10", text(ear, R.id.tv_temp));
        assertEquals("偏低", text(ear, R.id.tv_hint_info));
        // Unlike the blood-pressure screen, date and time go in separate views; only their shapes
        // are checked because they depend on the clock.
        assertTrue(text(ear, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(text(ear, R.id.tv_time).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void statusAndErrorFramesCloseTheDialogAndShowNoReading() throws Exception {
        EarTemp4Activity ear = connected();
        // Five frames, the last only three bytes long. Before each one, measure is tapped again to
        // reopen the dialog, and each frame must close it.
        for (String frame : new String[]{"FE 6A 72 5A 55 AA BB F0", "FE 6A 72 5A 55 BB BB 01", "FE 6A 72 5A 55 CC BB 12",
                "FE 6A 72 5A 0E 6A 03 00", "FE 6A 72"}) {
            ear.findViewById(R.id.ll_measure_bluetooth).performClick();
            thermometer.send(frames, frame);
            assertFalse(frame, ShadowDialog.getLatestDialog().isShowing());
        }
        // The sleep and an always-true wait let any delayed work run, so the checks below see the
        // final state: progress 0 and an empty temperature, meaning no frame was taken as a
        // reading.
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        assertEquals(0, ((ProgressBar) ear.findViewById(R.id.pb_temp)).getProgress());
        assertEquals("", text(ear, R.id.tv_temp));
    }

    @Test
    public void saveIsRefusedBeforeMeasuringThenSendsTheTemperature() throws Exception {
        EarTemp4Activity ear = connected();
        ear.findViewById(R.id.ll_save_bluetooth).performClick();
        // Saving before a measurement is refused with a toast.
        assertEquals("请测量之后再保存", ShadowToast.getTextOfLatestToast());
        measure(ear);
        ear.findViewById(R.id.ll_save_bluetooth).performClick();
        // A temperature is a single item, so exactly one reading reaches the server.
        TestSupport.waitFor(() -> server.readings.readings.size() == 1 && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> reading = server.readings.readings.get(0);
        assertEquals("101005", reading.get("testItemCode"));
        // The saved value is the same two-decimal string shown on screen, with unit ℃.
        assertEquals("35.10", reading.get("testValue"));
        assertEquals("℃", reading.get("valueUnit"));
        // With no family-bar change, the reading goes to the first member inserted in setUp.
        assertEquals("110101199003071233", reading.get("idCard"));
    }

    @Test
    public void manualEntryIsSavedForTheMemberChosenOnTheFamilyBar() throws Exception {
        EarTemp4Activity ear = BleDevice.openTile(R.string.device_earTemp, EarTemp4Activity.class);
        // With two members, going back from the first shows the second.
        ear.findViewById(R.id.ll_previous_bottom).performClick();
        assertEquals("李四", text(ear, R.id.tv_name_bottom));
        ear.findViewById(R.id.ll_manual_bluetooth).performClick();
        ManualDataNormalActivity manual = TestSupport.follow(ear, ManualDataNormalActivity.class);
        // The first manual row is the temperature.
        assertEquals("体温", text(manual, R.id.tv_name_0_manual));
        ((EditText) manual.findViewById(R.id.et_value_0_manual)).setText("36.6");
        manual.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor(() -> server.readings.readings.size() == 1);
        Map<String, String> reading = server.readings.readings.get(0);
        // The manual reading carries the member chosen on the bar, not the first one.
        assertEquals("110101201001011234", reading.get("idCard"));
        assertEquals("101005", reading.get("testItemCode"));
        assertEquals("36.6", reading.get("testValue"));
    }
}
