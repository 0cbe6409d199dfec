/*
 * Robolectric tests that walk from MainTab's 健康记录 tile, through the record grid, to
 * MeasureDataActivity20160330 against an in-process MedicalServer stub. setUp signs a patient in
 * and creates the local medical.db. Each test seeds readings on the stub and opens the history
 * through the static helpers, then checks the expandable list, the filter popup, the text/chart
 * pager or the teardown. Readings are placed a number of days before today, so the assertions
 * compare against day() rather than fixed dates. The list loads off the main thread, so tests read
 * rows only after listOf has seen the expected group count.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataChart;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataText;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.utils.Util;
import com.fentalia.meikangpatient.widget.PopMeasureDataSelect;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Measurement history from MainTab's 健康记录 tile: the record grid, the text list, its filter, text/chart. */
@RunWith(RobolectricTestRunner.class)
public class MeasureDataHistoryTest {
    /**
     * Positions in the record grid gv_measure_data, passed as both position and id to
     * performItemClick; position 1 (BLOOD_PRESSURE) opens a history whose DeviceId extra is 8.
     */
    static final int BLOOD_PRESSURE = 1, URINE = 2, SMART = 5;
    MedicalServer server;
    String me;

    @Before
    public void setUp() throws Exception {
        // A fresh stub per test; the signed-in patient's idCard becomes me, the owner whose
        // readings the history shows by default.
        server = TestSupport.server();
        me = TestSupport.signedIn(server).patient.idCard;
        // Creates medical.db up front because later steps insert into familyMembers or poll
        // testProjectItem in it.
        SqliteDBGetter.newInstance().createDatabase(RuntimeEnvironment.getApplication(), "medical.db", null);
    }

    /**
     * Today minus daysAgo as yyyy-MM-dd; Calendar.add rolls month and year, so day(40) lands
     * correctly across a month boundary.
     */
    static String day(int daysAgo) {
        Calendar ca = Calendar.getInstance();
        ca.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(ca.getTime());
    }

    /** A reading the server holds, as a measuring screen saves it with testresult/set. */
    static void reading(MedicalServer server, String idCard, String item, String name, String value, int daysAgo, String time) {
        Map<String, String> r = new HashMap<>();
        r.put("idCard", idCard);
        r.put("testItemCode", item);
        r.put("testItemName", name);
        // The kind code is the first three characters of the item code, e.g. 104001 gives 104, so
        // item codes must be at least three characters.
        r.put("testKindCode", item.substring(0, 3));
        r.put("testKindName", "");
        // Every seeded reading gets unit mmHg, which is what the text list shows in tv_child_unit.
        r.put("valueUnit", "mmHg");
        r.put("testDate", day(daysAgo));
        r.put("testTime", time);
        r.put("testValue", value);
        // Added to the stub's list, so it must be seeded before the history is opened and queries
        // the server.
        server.readings.readings.add(r);
    }

    /** MainTab's 健康记录 tile, then the record grid's tile at that position. */
    static MeasureDataListActivity openGrid() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        GridView tiles = (GridView) main.findViewById(R.id.main_grid_device);
        // Finds the tile by its label rather than a fixed position, because which home tiles
        // appear depends on the DeviceChecked preferences.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if ("健康记录".equals(tiles.getAdapter().getItem(i))) {
                tiles.performItemClick(null, i, i);
            }
        }
        return TestSupport.follow(main, MeasureDataListActivity.class);
    }

    /** Logs in as the app does; fetching the reference values also stores the items (table testProjectItem). */
    static void logInStoringItems(MedicalServer server) throws Exception {
        AccountApi.User user = server.accounts.usersByMobile.get("13800000001");
        // Re-files the seeded user under a second mobile number in the stub's map so the login
        // below goes through under that key.
        user.mobile = "13800000021";
        server.accounts.usersByMobile.put(user.mobile, user);
        // Following to MainTab shows the login succeeded before the database is checked.
        TestSupport.follow(LoginActivityTest.login(user.mobile, "abc123"), MainTab.class);
        SQLiteDatabase db = SqliteDBGetter.newInstance().openDatabase(RuntimeEnvironment.getApplication(), "medical.db");
        // Waits until exactly one item of kind 210 is stored, a sign that the reference-value
        // fetch has written testProjectItem; the smart-analyser tests need these rows before
        // opening the SMART history.
        TestSupport.waitFor(() -> db.rawQuery("SELECT testItemCode FROM testProjectItem WHERE testKindCode = '210'", null).getCount() == 1);
    }

    /**
     * Takes a grid position such as BLOOD_PRESSURE and returns the history activity started from
     * that tile.
     */
    static MeasureDataActivity20160330 openHistory(int tile) throws Exception {
        MeasureDataListActivity grid = openGrid();
        ((GridView) grid.findViewById(R.id.gv_measure_data)).performItemClick(null, tile, tile);
        return TestSupport.follow(grid, MeasureDataActivity20160330.class);
    }

    static ExpandableListAdapter listOf(MeasureDataActivity20160330 history, int groups) throws Exception {
        // Polls until the list view exists and holds exactly groups groups, so no caller gets an
        // adapter that is still partly loaded; passing 0 waits for an empty but bound list.
        TestSupport.waitFor(() -> {
            ExpandableListView list = (ExpandableListView) history.findViewById(R.id.els_measure_data);
            return list != null && list.getExpandableListAdapter().getGroupCount() == groups;
        });
        return ((ExpandableListView) history.findViewById(R.id.els_measure_data)).getExpandableListAdapter();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void gridTileOpensTheDevicesHistory() throws Exception {
        MeasureDataListActivity grid = openGrid();
        ((GridView) grid.findViewById(R.id.gv_measure_data)).performItemClick(null, BLOOD_PRESSURE, BLOOD_PRESSURE);
        Intent history = TestSupport.nextStarted(grid, MeasureDataActivity20160330.class);
        // The launch intent carries the device id and Util's device-name array for blood pressure.
        assertEquals(8, history.getIntExtra("DeviceId", 0));
        assertArrayEquals(Util.testDeviceArray_bloodPressure, history.getStringArrayExtra("TestDevice"));
    }

    @Test
    public void textListGroupsTheRangesReadingsByTimeWithMarks() throws Exception {
        // A 90–140 range for item 104001 decides the warning icon: 150 is above 140 and gets
        // icon_warn_high, while 120.456 lies inside, so its warn image has no bitmap.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReferenceValue", Context.MODE_PRIVATE).edit()
                .putString("104001Low", "90").putString("104001High", "140").commit();
        // The two readings one day ago share a time and form one group with two children, and the
        // one two days ago forms another. The one 250 days ago falls outside the default date
        // range and the last belongs to another idCard, so the list has 2 groups.
        reading(server, me, "104001", "收缩压", "150", 1, "08:00:00");
        reading(server, me, "104002", "舒张压", "95", 1, "08:00:00");
        reading(server, me, "104001", "收缩压", "120.456", 2, "09:30:00");
        reading(server, me, "104001", "收缩压", "130", 250, "09:30:00");
        reading(server, "110101199001010011", "104001", "收缩压", "110", 1, "10:00:00");
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        ExpandableListAdapter list = listOf(history, 2);
        // The day-2 reading is group 0, ahead of day 1, so with these readings the groups run
        // oldest first.
        assertEquals(day(2) + " 09:30:00", list.getGroup(0));
        assertEquals(2, list.getChildrenCount(1));
        View row = list.getChildView(0, 0, false, null, null);
        assertEquals("09:30:00", text(row, R.id.tv_child_time));
        // 120.456 is shown rounded to two decimals, as 120.46.
        assertEquals("120.46", text(row, R.id.tv_child_value));
        assertEquals(null, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_child_warn)).getDrawable()).getBitmap());
        row = list.getChildView(1, 0, false, null, null);
        assertEquals("收缩压", text(row, R.id.tv_child_name));
        assertEquals("mmHg", text(row, R.id.tv_child_unit));
        // Row (1,0) is the 150 systolic reading, above the stored high of 140.
        assertEquals(R.mipmap.icon_warn_high, shadowOf(((ImageView) row.findViewById(R.id.iv_child_warn)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.icon_systolic50, shadowOf(((ImageView) row.findViewById(R.id.iv_child_type)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void urineRowsShowTheirGrade() throws Exception {
        reading(server, me, "107001", "白细胞", "2", 1, "08:00:00");
        View row = listOf(openHistory(URINE), 1).getChildView(0, 0, false, null, null);
        // A white-cell value of 2 is shown as the grade +1, not as the raw number.
        assertEquals("+1", text(row, R.id.tv_child_value));
    }

    @Test
    public void filterChoosesFamilyMemberAndDates() throws Exception {
        AccountApi.Patient member = new AccountApi.Patient();
        // Patient 71 on the server, plus familyMembers rows linking ids 70 and 71 to their
        // idcards, give the filter popup's member grid two entries.
        member.id = 71;
        member.idCard = "110101199001010011";
        server.accounts.patients.put(member.id, member);
        SQLiteDatabase db = SqliteDBGetter.newInstance().openDatabase(RuntimeEnvironment.getApplication(), "medical.db");
        for (Object[] row : new Object[][]{{70L, "张三", "本人", me}, {71L, "李四", "父亲", member.idCard}}) {
            ContentValues values = new ContentValues();
            values.put("patientId", (Long) row[0]);
            values.put("realName", (String) row[1]);
            values.put("relation", (String) row[2]);
            values.put("idcard", (String) row[3]);
            values.put("imageName", "");
            db.insert("familyMembers", null, values);
        }
        // The owner's reading is 5 days ago, inside the default range; the member's are 10 and 40
        // days ago, so picking the member and a start 20 days ago leaves only the 10-day one.
        reading(server, me, "104001", "收缩压", "120", 5, "08:00:00");
        reading(server, member.idCard, "104001", "收缩压", "135", 10, "08:00:00");
        reading(server, member.idCard, "104001", "收缩压", "125", 40, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        // Before filtering there is one group: the owner's 5-day reading.
        listOf(history, 1);

        history.findViewById(R.id.title_image_right).performClick();
        // Reaches the popup's views through the static TextView on PopMeasureDataSelect and its
        // root view.
        View pop = PopMeasureDataSelect.tv_show_item_smart.getRootView();
        ((GridView) pop.findViewById(R.id.gv_user_toggle)).performItemClick(null, 1, 1);
        pop.findViewById(R.id.tv_date_start).performClick();
        // MeasureDataChartTest.pick sets the latest date dialog to day(20).
        MeasureDataChartTest.pick((DatePickerDialog) ShadowDialog.getLatestDialog(), day(20));
        assertEquals(day(20), text(pop, R.id.tv_date_start));
        pop.findViewById(R.id.bt_save_pop_mds).performClick();

        ExpandableListAdapter list = listOf(history, 1);
        // The reload after saving is asynchronous, so this waits until the single group becomes
        // the member's 10-day reading.
        TestSupport.waitFor(() -> list.getGroup(0).equals(day(10) + " 08:00:00"));
        // A whole value is shown with one decimal, 135.0, while 120.456 above kept two.
        assertEquals("135.0", text(list.getChildView(0, 0, false, null, null), R.id.tv_child_value));
        // Saving the filter stores the chosen member's id, 71, in MeasureProjectChecked.
        assertEquals(71, history.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE).getLong("被选中的家庭成员ID", 0));
    }

    @Test
    public void smartAnalyserListNarrowsToThePickedItem() throws Exception {
        logInStoringItems(server);
        reading(server, me, "202001", "糖化血红蛋白", "6.5", 3, "08:00:00");
        reading(server, me, "202003", "葡萄糖", "5.2", 2, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(SMART);
        // Two groups, one per day, before the item filter narrows them.
        listOf(history, 2);

        history.findViewById(R.id.title_image_right).performClick();
        View pop = PopMeasureDataSelect.tv_show_item_smart.getRootView();
        // Waits until the item label reads 全部 before tapping it.
        TestSupport.waitFor(() -> "全部".equals(text(pop, R.id.tv_show_item_smart2)));
        pop.findViewById(R.id.tv_show_item_smart2).performClick();
        // Tapping the item label opens Smartitemlistandgridview; row 1 of its kind list is 糖尿病,
        // and grid position 2 inside it is the item whose checkbox is set here.
        Smartitemlistandgridview picker = TestSupport.follow(history, Smartitemlistandgridview.class);
        ListView kinds = (ListView) picker.findViewById(R.id.listViewtestsmartitem);
        TestSupport.waitFor(() -> kinds.getAdapter() != null);
        View diabetes = kinds.getAdapter().getView(1, null, kinds);
        assertEquals("糖尿病", text(diabetes, R.id.textView1));
        GridView items = (GridView) diabetes.findViewById(R.id.gv_measure_project);
        ((CheckBox) items.getAdapter().getView(2, null, items).findViewById(R.id.cb_measure_project_name)).setChecked(true);
        // The picker's right title button finishes it and writes the checked item's name back into
        // the popup's label.
        picker.findViewById(R.id.title_image_right).performClick();
        assertTrue(picker.isFinishing());
        assertEquals("葡萄糖", text(pop, R.id.tv_show_item_smart2));
        pop.findViewById(R.id.bt_save_pop_mds).performClick();

        // After saving, only the 葡萄糖 reading from two days ago is left, in one group.
        ExpandableListAdapter list = listOf(history, 1);
        View row = list.getChildView(0, 0, false, null, null);
        assertEquals("葡萄糖", text(row, R.id.tv_child_name));
        // The short English name comes from the stored item; with no range available the reference
        // column reads 无.
        assertEquals("(GLU)", text(row, R.id.tv_child_enname));
        assertEquals("无", text(row, R.id.tv_child_reference));
    }

    @Test
    public void titleButtonsAndSwipeSwitchTextAndChart() throws Exception {
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager_guide);
        // The radio buttons and the pager stay in step both ways: rbt_chart moves to page 1 and
        // hides the filter button, and swiping back to page 0 checks rbt_text and shows the button
        // again.
        history.findViewById(R.id.rbt_chart).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.title_image_right).getVisibility());
        pager.setCurrentItem(0);
        assertTrue(((RadioButton) history.findViewById(R.id.rbt_text)).isChecked());
        assertEquals(View.VISIBLE, history.findViewById(R.id.title_image_right).getVisibility());
    }

    @Test
    public void smartRowWithOnlyAnUpperBoundShowsIt() throws Exception {
        logInStoringItems(server);
        reading(server, me, "202003", "葡萄糖", "5.2", 2, "08:00:00");
        // Wraps the stored route: the original handler still builds the reply, then every data row
        // gets consultHigh 6.1 and no low bound, so the row shows the upper bound alone as <6.1.
        MedicalServer.Route stored = server.route(MedicalServer.APP + "testresult/getListByDay");
        server.route(MedicalServer.APP + "testresult/getListByDay", form -> {
            JsonObject reply = (JsonObject) stored.handle(form);
            for (JsonElement row : reply.getAsJsonArray("data")) {
                row.getAsJsonObject().addProperty("consultHigh", "6.1");
            }
            return reply;
        });
        View row = listOf(openHistory(SMART), 1).getChildView(0, 0, false, null, null);
        assertEquals("<6.1", text(row, R.id.tv_child_reference));
    }

    @Test
    public void leavingTheHistoryEndsItsLoaderThreadAndLetsGoOfTheChartViews() throws Exception {
        MeasureDataListActivity grid = openGrid();
        ((GridView) grid.findViewById(R.id.gv_measure_data)).performItemClick(null, BLOOD_PRESSURE, BLOOD_PRESSURE);
        // Uses an ActivityController instead of follow, so the test itself can drive pause, stop
        // and destroy.
        ActivityController<MeasureDataActivity20160330> history = Robolectric.buildActivity(MeasureDataActivity20160330.class,
                TestSupport.nextStarted(grid, MeasureDataActivity20160330.class)).setup();
        listOf(history.get(), 0);
        // Captures the thread behind the text fragment's static sub-handler while the history is
        // alive.
        Thread loader = FragmentMeasureDataText.mSubHandler.getLooper().getThread();
        // Waits until the chart fragment has bound its static tv_name.
        TestSupport.waitFor(() -> FragmentMeasureDataChart.tv_name != null);
        // After destroy the loader thread has to end and the static view field has to be cleared,
        // so neither keeps the finished activity reachable.
        history.pause().stop().destroy();
        TestSupport.waitFor(() -> !loader.isAlive());
        assertNull(FragmentMeasureDataChart.tv_name);
    }
}
