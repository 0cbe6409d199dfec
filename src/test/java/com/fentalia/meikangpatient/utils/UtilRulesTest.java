/*
 * Checks three helpers from the utils package. The first is Util.IDCardValidate, which returns an
 * empty string for a valid id card and otherwise a message naming the fault. The second is
 * CountDownButtonHelper, where a new helper on the same button cancels the running one. The third
 * is Util.insertDataToDB, which copies reference ranges into a table and into the "ReferenceValue"
 * preferences. Time in the countdown test advances only when the main looper is idled.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void idCardValidate_acceptsValidAndNamesTheFault() {
        assertEquals("", Util.IDCardValidate("11010519491231002X"));
        // The check character may be an upper- or lower-case X.
        assertEquals("", Util.IDCardValidate("11010519491231002x"));
        // Only the last character differs from the valid card above, so the check-digit message is
        // expected.
        assertEquals("身份证校验码错误", Util.IDCardValidate("110105194912310021"));
        // The birth-date part names a day February lacks.
        assertEquals("身份证出生日期无效", Util.IDCardValidate("110105194902300023"));
        // A birth year far in the future is a separate fault from an impossible date.
        assertEquals("身份证出生日期不能晚于今天", Util.IDCardValidate("110105209912310021"));
        assertEquals("身份证地区编码错误", Util.IDCardValidate("99010519491231002X"));
        // A 16-character input must be rejected; the message is not pinned down.
        assertNotEquals("", Util.IDCardValidate("1101051949123100"));
    }

    @Test
    public void countDown_newHelperStopsOldAndRestoresLabel() {
        Context context = RuntimeEnvironment.getApplication();
        Button button = new Button(context);
        button.setText("获取验证码");
        final boolean[] firstFinished = {false};

        // A 60-second countdown ticking every second; after three seconds the button shows 60 - 3
        // = "57s".
        CountDownButtonHelper first = new CountDownButtonHelper(button, "", 60, 1);
        first.setOnFinishListener(new CountDownButtonHelper.OnFinishListener() {
            @Override
            public void finish() {
                firstFinished[0] = true;
            }
        });
        first.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(button.isEnabled());
        assertEquals("57s", button.getText().toString());

        // A second one-second countdown on the same button takes over from the first.
        new CountDownButtonHelper(button, "", 1, 1).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(button.isEnabled());
        // The label restored is the one from before the first countdown, not the "57s" showing
        // when the second helper was made.
        assertEquals("获取验证码", button.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", button.getText().toString());
        // Even after the first countdown's full minute, its finish listener never fires, so a
        // replaced helper is stopped, not just hidden.
        assertFalse(firstFinished[0]);
    }

    @Test
    public void insertDataToDB_fillsTableAndReferencePrefs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // create(null) gives an in-memory database, so nothing outlives the test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The columns must match the names insertDataToDB writes.
        db.execSQL("CREATE TABLE testreferencevalue (id INTEGER PRIMARY KEY AUTOINCREMENT, testItemCode VARCHAR, testMaxValue float,testMinValue float, testMaxValueGirl float,testMinValueGirl float, unit VARCHAR,maxAge int, minAge int,maxAgeGirl int, minAgeGirl int)");
        // The second entry has no girl or age fields and a null unit, yet it is still inserted and
        // its high value still stored.
        JSONArray data = new JSONArray("[{\"testItemCode\":\"104001\",\"testMinValue\":90,\"testMaxValue\":139,"
                + "\"testMinValueGirl\":90,\"testMaxValueGirl\":139,\"unit\":\"mmHg\",\"minAge\":0,\"maxAge\":150},"
                + "{\"testItemCode\":\"101005\",\"testMinValue\":36.1,\"testMaxValue\":37.2,\"unit\":null}]");

        Util.insertDataToDB(db, data, context);

        SharedPreferences prefs = context.getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE);
        // Limits are stored as strings, so they are parsed before comparing; a missing key would
        // read "0.0" and fail.
        assertEquals(90.0, Double.valueOf(prefs.getString("104001Low", "0.0")), 0);
        assertEquals(139.0, Double.valueOf(prefs.getString("104001High", "0.0")), 0);
        assertEquals("mmHg", prefs.getString("104001Unit", ""));
        // The high value is kept in its JSON text form, "37.2".
        assertEquals("37.2", prefs.getString("101005High", "0.0"));
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "testreferencevalue"));
    }
}
