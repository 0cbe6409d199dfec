/*
 * Drives the weighing screen against a simulated scale named VScale. Each test opens the screen
 * from its tile, lets the scale be found, and pushes hex frames into the notify characteristic. It
 * then checks what the screen shows, what it writes back and which readings reach the test server.
 * setUp signs in, adds two family members (ids 70 and 71) and registers the scale's write and
 * notify characteristics before any screen opens. expectedProfile rebuilds, from today's date, the
 * bytes the screen should write for member 70. That one helper checks both the first write and a
 * later resend.
 */
package com.fentalia.meikangpatient.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.fentalia.meikangpatient.activity.BloodPressureActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.fentalia.meikangpatient.BleDevice;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The scale screen from MainTab's tile, with a "VScale" on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class WeightSmallActivityTest {
    /**
     * A complete 19-byte frame; the screen turns it into the seven values asserted when showing
     * and saving. Cutting it to 17 bytes gets it ignored.
     */
    static final String FULL = "AC 02 1E 00 02 BC 00 C8 02 26 00 1E 01 90 00 07 D0 00 E1";
    MedicalServer server;
    BleDevice scale;
    /**
     * profile is the write characteristic that receives the user's profile bytes; frames is the
     * notify characteristic the tests push measurements through.
     */
    BluetoothGattCharacteristic profile, frames;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The returned database is used only to insert the two family members below; 70 is the
        // member the screen starts on.
        SQLiteDatabase db = BloodPressureActivityTest.signedInWithDatabase(server);
        BloodPressureActivityTest.member(db, 70, "张三", "110101199003071233");
        BloodPressureActivityTest.member(db, 71, "李四", "110101201001011234");
        scale = new BleDevice("00:11:22:33:44:77", "VScale");
        profile = scale.characteristic("29f11080-75b9-11e2-8bf6-0002a5d5c51b", PROPERTY_WRITE);
        frames = scale.characteristic("1a2ea400-75b9-11e2-be05-0002a5d5c51b", PROPERTY_NOTIFY);
    }

    /**
     * Opens the screen first and only then makes the scale discoverable. Tests that must stay
     * unconnected call openTile without beFound.
     */
    private WeightSmallActivity connected() throws Exception {
        WeightSmallActivity wt = BleDevice.openTile(R.string.device_weight, WeightSmallActivity.class);
        scale.beFound();
        return wt;
    }

    /** Male (17th digit odd), born 1990-03-07, 170 cm: "10 01 00 <age> AA". */
    private static String expectedProfile() {
        Calendar today = Calendar.getInstance();
        // Age in whole years: the year difference, minus one while this year's birthday (encoded
        // as month*100+day = 307) has not come. For example, the day before gives 306 < 307, so
        // one is subtracted.
        int age = today.get(Calendar.YEAR) - 1990 - ((today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH) < 307 ? 1 : 0);
        // The age goes in as two upper-case hex digits, so an age of 36 becomes "24".
        return String.format("10 01 00 %02X AA", age);
    }

    @Test
    public void connectingWritesTheUsersProfileToTheScale() throws Exception {
        WeightSmallActivity wt = connected();
        // The title icon switching to the connected resource is the screen's visible sign that the
        // scale connected.
        assertEquals(R.mipmap.icon_bluetooth_connected,
                shadowOf(((android.widget.ImageView) wt.findViewById(R.id.title_image_right)).getDrawable()).getCreatedFromResId());
        // The screen remembers the connected device's name in the "bluetoothlist" preferences
        // under key "1003".
        assertEquals("VScale", wt.getSharedPreferences("bluetoothlist", 0).getString("1003", ""));
        StringBuilder written = new StringBuilder();
        for (byte b : profile.getValue()) {
            // b & 0xFF lifts negative bytes into 0..255, so -86 prints as AA. Bytes are joined
            // with single spaces, the same form expectedProfile produces.
            written.append(written.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        assertEquals(expectedProfile(), written.toString());
        scale.assertWritten("01 00");
    }

    @Test
    public void withoutAHeightTheScreenAsksForItAndOpensThePersonalInfo() throws Exception {
        // The screen checks the height on opening, since the dialog is looked up straight after
        // openTile, so the height must be cleared beforehand.
        SystemConst.HEIGHT = "0.0";
        WeightSmallActivity wt = BleDevice.openTile(R.string.device_weight, WeightSmallActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先完善个人信息（身高）", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.nextStarted(wt, PersonalInfoChangeActivity.class);
        // The personal info screen opens for member 70, the member the screen starts on.
        assertEquals(70L, next.getLongExtra("patientId", 0));
    }

    @Test
    public void framesShowTheBodyCompositionTheWeightOnlyOrResendTheProfile() throws Exception {
        WeightSmallActivity wt = connected();
        scale.send(frames, FULL);
        String shown = "";
        for (int id : new int[]{R.id.tv_weight, R.id.tv_fat, R.id.tv_water, R.id.tv_bone, R.id.tv_muscle, R.id.tv_calorie, R.id.tv_bmi}) {
            shown += text(wt, id) + " ";
        }
        // The loop adds a space after every value, hence the trailing space in the expected text.
        assertEquals("70.0 20.0 55.0 3.0 40.0 2000 22.5 ", shown);
        // Only the shape of the timestamp is checked, since it carries the current time.
        assertTrue(text(wt, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        scale.send(frames, "AC 02 1E 00 02 A8 FF FF FF FF 00 00 00 00 00 00 00 00 DE");
        // Water and calorie are joined with no space between them. The three spaces therefore pass
        // only when fat, water and calorie are all empty after a weight-only frame.
        assertEquals("68.0   22.2", text(wt, R.id.tv_weight) + " " + text(wt, R.id.tv_fat) + " "
                + text(wt, R.id.tv_water) + text(wt, R.id.tv_calorie) + " " + text(wt, R.id.tv_bmi));
        scale.send(frames, "AC 02 1E 00 02 BC 00 C8 02 26 00 1E 01 90 00 07 D0");   // 17 bytes: dropped
        // The weight still reads 68.0 from the previous frame, showing the short frame changed
        // nothing.
        assertEquals("68.0", text(wt, R.id.tv_weight));

        // Asserted again just before the next frame, so the profile expected after it is tied to
        // that frame.
        scale.assertWritten("01 00");
        // The weight-only frame with its first four bytes zeroed; the screen answers it by writing
        // the profile again.
        scale.send(frames, "00 00 00 00 02 A8 FF FF FF FF 00 00 00 00 00 00 00 00 DE");
        // The resend runs on the main looper after a delay, so the test advances the clock before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        scale.assertWritten(expectedProfile());
    }

    @Test
    public void saveStoresEachValueWithTestresultSet() throws Exception {
        WeightSmallActivity wt = connected();
        wt.findViewById(R.id.tv_save_bluetooth).performClick();
        // Saving before any frame has arrived only shows this toast.
        assertEquals("请先测量！", ShadowToast.getTextOfLatestToast());
        scale.send(frames, FULL);
        wt.findViewById(R.id.tv_save_bluetooth).performClick();
        // Readings reach the server off the main thread, so the test polls until all seven, one
        // per shown value, have arrived.
        TestSupport.waitFor(() -> server.readings.readings.size() == 7);
        String saved = "";
        for (Map<String, String> reading : server.readings.readings) {
            saved += reading.get("testKindCode") + "/" + reading.get("testItemCode") + "=" + reading.get("testValue") + " ";
        }
        // The server may receive readings in any order, so each expected item is looked for in the
        // joined text.
        for (String item : new String[]{"101/101007=70.0 ", "102/102001=20.0 ", "102/102002=3.0 ", "102/102003=40.0 ",
                "102/102004=55.0 ", "102/102005=2000 ", "102/102006=22.5 "}) {
            assertTrue(saved, saved.contains(item));
        }

        // a weight-only frame saves the weight and the BMI, no fat rate
        scale.send(frames, "AC 02 1E 00 02 A8 FF FF FF FF 00 00 00 00 00 00 00 00 DE");
        wt.findViewById(R.id.tv_save_bluetooth).performClick();
        TestSupport.waitFor(() -> server.readings.readings.size() >= 9);
        // After at least nine appear, the short pause lets any late extra reading arrive, so the
        // exact count of nine (seven plus weight and BMI) can fail.
        Thread.sleep(300);
        assertEquals(9, server.readings.readings.size());
    }

    @Test
    public void aFailedDeviceListClosesTheSearchingDialogWithTheNetworkMessage() throws Exception {
        // Asserts nothing of its own; it passes unless openTileOffline throws.
        BleDevice.openTileOffline(R.string.device_weight, WeightSmallActivity.class);
    }

    @Test
    public void manualEntryIsSavedForTheMemberChosenOnTheFamilyBar() throws Exception {
        WeightSmallActivity wt = BleDevice.openTile(R.string.device_weight, WeightSmallActivity.class);
        // Moves the family bar from member 70 to member 71, whose name the next line checks.
        wt.findViewById(R.id.ll_next_bottom).performClick();
        assertEquals("李四", text(wt, R.id.tv_name_bottom));
        wt.findViewById(R.id.tv_manual_bluetooth).performClick();
        ManualDataNormalActivity manual = TestSupport.follow(wt, ManualDataNormalActivity.class);
        ((EditText) manual.findViewById(R.id.et_value_0_manual)).setText("31.5");
        manual.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor(() -> server.readings.readings.size() == 1);
        Map<String, String> reading = server.readings.readings.get(0);
        // The manual reading carries the id card of member 71, the member chosen on the bar, not
        // of member 70.
        assertEquals("110101201001011234", reading.get("idCard"));
        assertEquals("101007", reading.get("testItemCode"));
        assertEquals("kg", reading.get("valueUnit"));
    }
}
