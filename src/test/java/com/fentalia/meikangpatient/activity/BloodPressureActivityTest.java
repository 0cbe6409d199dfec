/*
 * Drives the blood-pressure screen end to end under Robolectric, starting each test from a
 * signed-in patient whose local database holds the server's reference ranges and two family
 * members, plus a simulated meter with one notify and one write characteristic. connected() opens
 * the screen from the main tab and then lets the meter be found, and measure() pushes a result
 * frame and waits until the views show it. The tests then check the connection icon, the bytes
 * written to the meter, dialogs, toasts and the readings the stub server received. The static
 * helpers signedInWithDatabase, member and text are also used by EarTemp4ActivityTest, so changing
 * them affects both classes.
 */
package com.fentalia.meikangpatient.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalia.meikangpatient.BleDevice;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.CircleProgressBar;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The blood-pressure screen from MainTab's tile, with a meter on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureActivityTest {
    /**
     * A whole result frame as the meter would notify it, written as space-separated hex bytes. The
     * constant's name gives the systolic, diastolic and pulse values the tests expect to see, and
     * measure() waits for the first and last of them.
     */
    static final String RESULT_120_80_72 = "02 40 DD 0C 1C 00 78 00 50 00 00 00 48 00 00 00 00";
    /**
     * Reassigned in setUp before every test, so each test reads the readings and routes of its own
     * stub server.
     */
    MedicalServer server;
    BleDevice meter;
    /**
     * The notify characteristic that frames are pushed through. The write characteristic from
     * setUp is not kept because writes are checked through meter.assertWritten.
     */
    BluetoothGattCharacteristic results;

    /** As Welcome and Login leave things: the database, the reference ranges, a signed-in patient. */
    static SQLiteDatabase signedInWithDatabase(MedicalServer server) throws Exception {
        // Sign-in comes first because the database and reference data below go with the signed-in
        // session; BleDevice.setUp then runs before any screen is opened.
        TestSupport.signedIn(server);
        BleDevice.setUp();
        SQLiteDatabase db = SqliteDBGetter.newInstance().createDatabase(RuntimeEnvironment.getApplication(), "medical.db", null);
        // The server's referenceValues entry is turned back into text and parsed as a JSONArray,
        // because insertDataToDB takes a JSONArray.
        Util.insertDataToDB(db, new JSONArray(server.data.get("referenceValues").toString()), RuntimeEnvironment.getApplication());
        return db;
    }

    @Before
    public void setUp() throws Exception {
        // The server is created first because signing in and the reference data both read from it.
        server = TestSupport.server();
        SQLiteDatabase db = signedInWithDatabase(server);
        // The first member inserted is the one the family bar shows at start and whose id card
        // saved readings carry. The second is reached with the bar's next or previous buttons.
        member(db, 70, "张三", "110101199003071233");
        member(db, 71, "李四", "110101201001011234");
        // The name must equal the one the server lists for the blood-pressure device, since the
        // first test expects it stored under key "1001" in the bluetoothlist preferences.
        meter = new BleDevice("00:11:22:33:44:55", "BPM-188");
        results = meter.characteristic(BleDevice.uuid("2af0"), PROPERTY_NOTIFY);
        meter.characteristic(BleDevice.uuid("2af1"), PROPERTY_WRITE);
    }

    /**
     * Adds one familyMembers row. The image name is derived from the id (70 gives
     * "members-70.png"), and every member gets the same height.
     */
    static void member(SQLiteDatabase db, long patientId, String name, String idCard) {
        ContentValues row = new ContentValues();
        row.put("patientId", patientId);
        row.put("realName", name);
        row.put("imageName", "members-" + patientId + ".png");
        row.put("height", "170");
        row.put("idcard", idCard);
        db.insert("familyMembers", null, row);
    }

    /**
     * Works only for views that are TextViews (EditText included); any other view type throws
     * ClassCastException on the cast.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private BloodPressureActivity connected() throws Exception {
        // The screen is opened before the meter is announced, so the announcement arrives while
        // the screen is looking for it.
        BloodPressureActivity bp = BleDevice.openTile(R.string.device_bloodPressure, BloodPressureActivity.class);
        meter.beFound();
        return bp;
    }

    private void measure(final BloodPressureActivity bp) throws Exception {
        meter.send(results, RESULT_120_80_72);
        // The frame is handled asynchronously, so the test polls until the systolic and pulse
        // views show the frame's values instead of asserting right away.
        TestSupport.waitFor(() -> "120".equals(text(bp, R.id.tv_systolic)) && "72".equals(text(bp, R.id.tv_pulse)));
    }

    @Test
    public void findsTheMeterByTheServersNameConnectsAndReconnectsFromTheTitleIcon() throws Exception {
        BloodPressureActivity bp = connected();
        ImageView icon = (ImageView) bp.findViewById(R.id.title_image_right);
        // After connecting, the right title icon shows the connected image, and the device name
        // and address are stored.
        assertEquals(R.mipmap.icon_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("BPM-188", bp.getSharedPreferences("bluetoothlist", 0).getString("1001", ""));
        assertEquals("00:11:22:33:44:55", Util.getBluetoothDevices(bp, "BloodPressureAddress"));
        // "01 00" is the standard value that turns on notifications in a client characteristic
        // configuration descriptor, so this shows the screen subscribed to the result
        // characteristic.
        meter.assertWritten("01 00");

        icon.performClick();
        // The disconnect's UI updates are posted to the main looper, so the looper is run before
        // the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.icon_bluetooth_disconnect, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A registered LE scan callback shows the screen searching again after the disconnect,
        // which is what lets the next beFound reconnect.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        meter.beFound();
        assertEquals(R.mipmap.icon_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void measureWritesTheStartCommandAndShowsTheResultAndStatusFrames() throws Exception {
        BloodPressureActivity bp = connected();
        bp.findViewById(R.id.ll_measure_bluetooth).performClick();
        // Tapping measure must write the start command at once and open a dialog that stays up
        // until a result arrives.
        meter.assertWritten("02 40 DC 01 A1 3C");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        measure(bp);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("80", text(bp, R.id.tv_diastolic));
        // With the reference ranges loaded in setUp, the 120/80 reading is rated normal.
        assertEquals("正常", text(bp, R.id.tv_hint_info));
        // Only the shape of the timestamp is checked (year-month-day hours:minutes:seconds),
        // because its value depends on the clock.
        assertTrue(text(bp, R.id.tv_measure_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // the pulse ring reads the pulse (72, normal), not the systolic pressure (120, high)
        Field progress = CircleProgressBar.class.getDeclaredField("progress");
        // The progress field is private, so it is made accessible to read the pulse ring's value.
        progress.setAccessible(true);
        assertEquals(70, progress.getInt(bp.findViewById(R.id.cpb_pulse)));

        // An error-status frame instead of a result. The screen reports it as a toast naming the
        // cuff or air-path problem.
        meter.send(results, "02 40 DD 0C 11 00 00 00 00 00 00 00 05 00 00 00 00");
        assertEquals("腕带过紧或气路堵塞", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDeviceListClosesTheSearchingDialog() throws Exception {
        // Everything this test exercises happens inside BleDevice.openTileOffline.
        BleDevice.openTileOffline(R.string.device_bloodPressure, BloodPressureActivity.class);
    }

    @Test
    public void saveSendsEachReadingToTheServer() throws Exception {
        BloodPressureActivity bp = connected();
        bp.findViewById(R.id.ll_save_bluetooth).performClick();
        // Saving before any measurement is refused with a toast.
        assertEquals("请测量之后再保存", ShadowToast.getTextOfLatestToast());
        measure(bp);
        bp.findViewById(R.id.ll_save_bluetooth).performClick();
        final List<Map<String, String>> readings = server.readings.readings;
        // Each of the three values is posted separately, so the test waits for all three requests
        // and for the success toast.
        TestSupport.waitFor(() -> readings.size() == 3 && "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        String saved = "";
        for (Map<String, String> reading : readings) {
            assertEquals("110101199003071233", reading.get("idCard"));
            // The reading's testDate and testTime, joined with a space, must give back exactly the
            // timestamp shown on screen.
            assertEquals(text(bp, R.id.tv_measure_date), reading.get("testDate") + " " + reading.get("testTime"));
            // Each entry ends in a space, so "104001=120 " cannot match a longer value such as
            // 1200. Using contains means the test does not depend on the order the requests arrive
            // in.
            saved += reading.get("testItemCode") + "=" + reading.get("testValue") + " ";
        }
        for (String item : new String[]{"104001=120 ", "104002=80 ", "104003=72 "}) {
            assertTrue(saved, saved.contains(item));
        }
    }

    @Test
    public void manualEntryRefusesAnEmptyValueAndSavesEachItem() throws Exception {
        // No meter is found in this test, so manual entry is shown to work without a Bluetooth
        // connection.
        BloodPressureActivity bp = BleDevice.openTile(R.string.device_bloodPressure, BloodPressureActivity.class);
        bp.findViewById(R.id.ll_manual_bluetooth).performClick();
        ManualDataNormalActivity manual = TestSupport.follow(bp, ManualDataNormalActivity.class);
        // The second manual row (index 1) is the diastolic pressure.
        assertEquals("舒张压", text(manual, R.id.tv_name_1_manual));
        ((EditText) manual.findViewById(R.id.et_value_0_manual)).setText("130");
        ((EditText) manual.findViewById(R.id.et_value_2_manual)).setText("75");
        manual.findViewById(R.id.bt_save).performClick();
        // Field 1 was left empty, so saving is refused with a toast that names that item.
        assertEquals("舒张压输入为空", ShadowToast.getTextOfLatestToast());

        ((EditText) manual.findViewById(R.id.et_value_1_manual)).setText("85");
        manual.findViewById(R.id.bt_save).performClick();
        final List<Map<String, String>> readings = server.readings.readings;
        // After a full save, three readings reach the server and the manual screen finishes.
        TestSupport.waitFor(() -> readings.size() == 3 && manual.isFinishing());
        String saved = "";
        for (Map<String, String> reading : readings) {
            // All three items share kind code 104. The unit is appended right after the value,
            // giving mmHg for the two pressures and BPM for the pulse.
            assertEquals("104", reading.get("testKindCode"));
            saved += reading.get("testItemCode") + "=" + reading.get("testValue") + reading.get("valueUnit") + " ";
        }
        // The order of fields 0, 1 and 2 is systolic, diastolic, pulse: 130, 85 and 75 come out as
        // items 104001, 104002 and 104003.
        for (String item : new String[]{"104001=130mmHg ", "104002=85mmHg ", "104003=75BPM "}) {
            assertTrue(saved, saved.contains(item));
        }
    }

    @Test
    public void manualEntryStaysOpenAndSaysSoWhenOneItemFails() throws Exception {
        // The existing handler is kept so the wrapper below can pass every item except the
        // diastolic one on to it unchanged.
        final MedicalServer.Route set = server.route(MedicalServer.APP + "testresult/set");
        server.route(MedicalServer.APP + "testresult/set", form -> {
            if ("104002".equals(form.get("testItemCode"))) {
                // Failing only item 104002 means two of the three readings are stored and one
                // request fails.
                throw new IllegalStateException("database down");
            }
            return set.handle(form);
        });
        BloodPressureActivity bp = BleDevice.openTile(R.string.device_bloodPressure, BloodPressureActivity.class);
        bp.findViewById(R.id.ll_manual_bluetooth).performClick();
        ManualDataNormalActivity manual = TestSupport.follow(bp, ManualDataNormalActivity.class);
        ((EditText) manual.findViewById(R.id.et_value_0_manual)).setText("130");
        ((EditText) manual.findViewById(R.id.et_value_1_manual)).setText("85");
        ((EditText) manual.findViewById(R.id.et_value_2_manual)).setText("75");
        manual.findViewById(R.id.bt_save).performClick();
        // The test waits for the two successful readings and for the network-error toast caused by
        // the failed one.
        TestSupport.waitFor(() -> server.readings.readings.size() == 2 && "请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
        // The sleep and the looper run give any late success callback time to run. The assertions
        // below then show the error toast was not replaced and the screen did not close.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请检查网络设置！", ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
    }

    @Test
    public void theFamilyBarChoosesWhoseReadingsAreSaved() throws Exception {
        BloodPressureActivity bp = connected();
        assertEquals("张三", text(bp, R.id.tv_name_bottom));
        // Moving to the next member also changes SystemConst.idCard, and that global is what the
        // saved readings carry.
        bp.findViewById(R.id.ll_next_bottom).performClick();
        assertEquals("李四", text(bp, R.id.tv_name_bottom));
        assertEquals("110101201001011234", SystemConst.idCard);
        measure(bp);
        bp.findViewById(R.id.ll_save_bluetooth).performClick();
        TestSupport.waitFor(() -> server.readings.readings.size() == 3);
        for (Map<String, String> reading : server.readings.readings) {
            // Every reading saved after the switch carries the second member's id card.
            assertEquals("110101201001011234", reading.get("idCard"));
        }
        bp.findViewById(R.id.ll_previous_bottom).performClick();
        assertEquals("张三", text(bp, R.id.tv_name_bottom));
        // Going back to the first member stores its id (70) in the MeasureProjectChecked
        // preferences. The default of 0 keeps an unset value from passing.
        assertEquals(70L, bp.getSharedPreferences("MeasureProjectChecked", 0).getLong("被选中的家庭成员ID", 0));
    }
}
