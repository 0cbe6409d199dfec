/*
 * Checks the chart view of the measurement history for a fixed item group, for a single item's
 * page and for the smart analyser. Readings are seeded on the test server a given number of days
 * back, and the test reads the values the charts end up drawing. values polls a page's container
 * for the shown LineChart and compares its first data set, formatted by Arrays.toString, with the
 * expected text; each expected string here starts with 0.0, the chart's first entry. Date ranges
 * reach the page either from the range screen's result, fed back by hand with receiveResult, or
 * from the end-date picker that pick fills. Several tests wrap a server route to record or change
 * the requests, keeping the stored handler and delegating to it.
 */
package com.fentalia.meikangpatient.activity;

import static com.fentalia.meikangpatient.activity.MeasureDataHistoryTest.BLOOD_PRESSURE;
import static com.fentalia.meikangpatient.activity.MeasureDataHistoryTest.SMART;
import static com.fentalia.meikangpatient.activity.MeasureDataHistoryTest.day;
import static com.fentalia.meikangpatient.activity.MeasureDataHistoryTest.openHistory;
import static com.fentalia.meikangpatient.activity.MeasureDataHistoryTest.reading;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The chart page of the measurement history: per-item tabs, the four ranges, the custom range, the smart analyser. */
@RunWith(RobolectricTestRunner.class)
public class MeasureDataChartTest {
    MedicalServer server;
    String me;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        me = TestSupport.signedIn(server).patient.idCard;
        // Creates the local medical.db before each test.
        SqliteDBGetter.newInstance().createDatabase(RuntimeEnvironment.getApplication(), "medical.db", null);
    }

    /** The chart inside a page's chart container once it holds data, as its values oldest first. */
    static String values(MeasureDataActivity20160330 history, int container, int chart, String expected) throws Exception {
        // Returns null while the container, the chart or its data is missing, so waitFor keeps
        // polling.
        Callable<String> shown = () -> {
            View box = history.findViewById(container);
            LineChart line = box == null ? null : chartIn(box, chart);
            if (line == null || line.getData() == null) {
                return null;
            }
            LineDataSet set = line.getData().getDataSetByIndex(0);
            float[] points = new float[set.getEntryCount()];
            for (int i = 0; i < points.length; i++) {
                points[i] = set.getEntryForIndex(i).getVal();
            }
            return Arrays.toString(points);
        };
        TestSupport.waitFor(() -> expected.equals(shown.call()));
        // Calls again once the text matches, returning the same string.
        return shown.call();
    }

    static LineChart chartIn(MeasureDataActivity20160330 history, int container, int chart) {
        return chartIn(history.findViewById(container), chart);
    }

    /** The shown chart of that id (the week and month tabs' charts share one). */
    static LineChart chartIn(View view, int chart) {
        // Only a shown view counts: the week and month tabs share one chart id, so the visible
        // chart is returned and a hidden match is passed over.
        if (view.getId() == chart && view.isShown()) {
            return (LineChart) view;
        }
        // Depth-first search; the loop condition ends at once for views that are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            LineChart found = chartIn(((ViewGroup) view).getChildAt(i), chart);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first item's chart page (FragmentTestData). */
    static View page(MeasureDataActivity20160330 history) {
        // content1 and the range controls (other_layout, tv_date_end) share this parent view.
        return (View) history.findViewById(R.id.content1).getParent();
    }

    static void pick(DatePickerDialog dialog, String date) {
        String[] ymd = date.split("-");
        // DatePicker months count from 0, so one is taken off the month field.
        dialog.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work so the chosen date is applied before the chart is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachItemHasATabAndWeekMonthYearCustomCharts() throws Exception {
        // Systolic readings from 100, 20 and 0 days back and one diastolic reading; the default
        // chart shows all three systolic values in time order.
        reading(server, me, "104001", "收缩压", "120", 100, "08:00:00");
        reading(server, me, "104001", "收缩压", "130", 20, "08:00:00");
        reading(server, me, "104001", "收缩压", "150", 0, "00:00:01");
        reading(server, me, "104002", "舒张压", "85", 20, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        history.findViewById(R.id.rbt_chart).performClick();

        values(history, R.id.content1, R.id.linechart_data_year, "[0.0, 120.0, 130.0, 150.0]");
        LineChart custom = chartIn(history, R.id.content1, R.id.linechart_data_year);
        // The chart has two limit lines, the second at 140.
        assertEquals(2, custom.getAxisLeft().getLimitLines().size());
        assertEquals(140f, custom.getAxisLeft().getLimitLines().get(1).getLimit(), 0f);
        assertEquals("mmHg", ((TextView) history.findViewById(R.id.content1).findViewById(R.id.textdanwei)).getText().toString());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) history.findViewById(R.id.category_strip)).getChildAt(0);
        // The strip holds three tabs, the second being the diastolic item.
        assertEquals(3, tabs.getChildCount());
        assertEquals("舒张压", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) history.findViewById(R.id.view_pager)).getCurrentItem());
        // The second page charts only its own reading.
        values(history, R.id.content2, R.id.linechart_data_year, "[0.0, 85.0]");
    }

    /** Turning the screen rebuilds the history with its pages instead of restoring them. */
    @Test
    public void historyIsRebuiltWhenTheScreenTurns() throws Exception {
        reading(server, me, "104001", "收缩压", "120", 20, "08:00:00");
        org.robolectric.android.controller.ActivityController<MeasureDataActivity20160330> screen =
                Robolectric.buildActivity(MeasureDataActivity20160330.class, openHistory(BLOOD_PRESSURE).getIntent()).setup();
        screen.get().findViewById(R.id.rbt_chart).performClick();
        values(screen.get(), R.id.content1, R.id.linechart_data_year, "[0.0, 120.0]");
        // recreate destroys and rebuilds the activity as a screen turn would, and the new instance
        // must chart the reading again.
        screen.recreate();
        screen.get().findViewById(R.id.rbt_chart).performClick();
        values(screen.get(), R.id.content1, R.id.linechart_data_year, "[0.0, 120.0]");
    }

    /** 周, 月 and 年 ask the server from 7 days, 30 days and one year back, to tomorrow. */
    @Test
    public void weekMonthAndYearTabsAskForTheirWindows() throws Exception {
        for (int daysAgo : new int[]{200, 20, 3, 0}) {
            // Each value is 100 plus its days back: 300, 120, 103 and 100.
            reading(server, me, "104001", "收缩压", String.valueOf(100 + daysAgo), daysAgo, "08:00:00");
        }
        List<String> asked = new CopyOnWriteArrayList<>();
        // route with only a path returns the current handler, which the wrapper calls so the
        // answers stay the stored ones.
        MedicalServer.Route stored = server.route(MedicalServer.APP + "testresult/get");
        server.route(MedicalServer.APP + "testresult/get", form -> {
            if ("104001".equals(form.get("testItemCode"))) {
                asked.add(form.get("testTimeFrom") + " " + form.get("testTimeTo"));
            }
            return stored.handle(form);
        });
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        history.findViewById(R.id.rbt_chart).performClick();
        // The default chart holds the readings from 20, 3 and 0 days back but not the one from 200
        // days back.
        values(history, R.id.content1, R.id.linechart_data_year, "[0.0, 120.0, 103.0, 100.0]");
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // Each row gives the tab, the expected testTimeFrom, the chart id and the values: the week
        // keeps 3 and 0 days back, the month adds 20, and the year adds 200.
        Object[][] tabs = {{R.id.course_layout1, day(7), R.id.linechart_data_week, "[0.0, 103.0, 100.0]"},
                {R.id.found_layout1, day(30), R.id.linechart_data_week, "[0.0, 120.0, 103.0, 100.0]"},
                {R.id.setting_layout1, new SimpleDateFormat("yyyy-MM-dd").format(yearAgo.getTime()), R.id.linechart_data_year, "[0.0, 300.0, 120.0, 103.0, 100.0]"}};
        for (Object[] tab : tabs) {
            asked.clear();
            history.findViewById((Integer) tab[0]).performClick();
            values(history, R.id.content1, (Integer) tab[2], (String) tab[3]);
            // Each tab makes exactly one request for the item, from its window's start to day(-1).
            assertEquals(Arrays.asList(tab[1] + " " + day(-1)), asked);
        }
    }

    @Test
    public void customRangeFromRangeScreenAndEndDateReloadsTheChart() throws Exception {
        reading(server, me, "104001", "收缩压", "120", 100, "08:00:00");
        reading(server, me, "104001", "收缩压", "130", 20, "08:00:00");
        reading(server, me, "104001", "收缩压", "150", 5, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(BLOOD_PRESSURE);
        history.findViewById(R.id.rbt_chart).performClick();
        values(history, R.id.content1, R.id.linechart_data_year, "[0.0, 120.0, 130.0, 150.0]");

        page(history).findViewById(R.id.other_layout).performClick();
        Intent rangeIntent = TestSupport.nextStarted(history, DatePickerView.class);
        DatePickerView range = Robolectric.buildActivity(DatePickerView.class, rangeIntent).setup().get();
        String[] from = day(30).split("-"), to = day(10).split("-");
        ((DatePicker) range.findViewById(R.id.dp_start)).updateDate(Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]));
        ((DatePicker) range.findViewById(R.id.dp_end)).updateDate(Integer.parseInt(to[0]), Integer.parseInt(to[1]) - 1, Integer.parseInt(to[2]));
        range.findViewById(R.id.bt_date_ok).performClick();
        // The range screen's result is handed back by hand, as the two activities were built
        // separately.
        shadowOf(history).receiveResult(rangeIntent, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());
        // The range from 30 to 10 days back holds only the reading from 20 days back.
        values(history, R.id.content1, R.id.linechart_data_year, "[0.0, 130.0]");
        assertEquals(2, chartIn(history, R.id.content1, R.id.linechart_data_year).getAxisLeft().getLimitLines().size());

        // Back from the range screen changes nothing
        page(history).findViewById(R.id.other_layout).performClick();
        rangeIntent = TestSupport.nextStarted(history, DatePickerView.class);
        range = Robolectric.buildActivity(DatePickerView.class, rangeIntent).setup().get();
        range.onBackPressed();
        // Back leaves the range screen without a result, and the end-date check below still starts
        // from the earlier range.
        shadowOf(history).receiveResult(rangeIntent, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());

        page(history).findViewById(R.id.tv_date_end).performClick();
        // Setting the end date to today keeps the start 30 days back, so 130 and 150 (20 and 5
        // days back) show.
        pick((DatePickerDialog) ShadowDialog.getLatestDialog(), day(0));
        values(history, R.id.content1, R.id.linechart_data_year, "[0.0, 130.0, 150.0]");
    }

    @Test
    public void smartAnalyserChartsTheItemChosenInTheDialogs() throws Exception {
        MeasureDataHistoryTest.logInStoringItems(server);
        reading(server, me, "201001", "同型半胱氨酸", "12", 3, "08:00:00");
        reading(server, me, "202003", "葡萄糖", "5.2", 40, "08:00:00");
        reading(server, me, "202003", "葡萄糖", "6.1", 3, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(SMART);
        history.findViewById(R.id.rbt_chart).performClick();
        // The smart page first charts its first item, whose only reading, from 3 days back, is 12.
        values(history, R.id.content, R.id.linechart_data_year, "[0.0, 12.0]");

        TextView label = (TextView) history.findViewById(R.id.tv_show_item_smart);
        TestSupport.waitFor(() -> "同型半胱氨酸".equals(label.getText().toString()));
        openKinds(label);
        // Kind position 1 and then item position 2 select the item whose readings from 40 and 3
        // days back are 5.2 and 6.1.
        chooseInLatestDialog("选择显示大类", 1);
        chooseInLatestDialog("选择显示项目", 2);
        assertEquals("葡萄糖", label.getText().toString());
        values(history, R.id.content, R.id.linechart_data_year, "[0.0, 5.2, 6.1]");
        ((View) history.findViewById(R.id.content).getParent()).findViewById(R.id.tv_date_end).performClick();
        // An end date 10 days back drops the reading from 3 days back.
        pick((DatePickerDialog) ShadowDialog.getLatestDialog(), day(10));
        values(history, R.id.content, R.id.linechart_data_year, "[0.0, 5.2]");
    }

    /** Clicks the smart item label until the kinds have come and it opens their dialog (before them a click opens nothing). */
    static void openKinds(TextView label) throws Exception {
        // Clicks again on every poll and passes once the latest dialog is showing with the kinds
        // title.
        TestSupport.waitFor(() -> {
            label.performClick();
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView title = latest == null ? null : (TextView) latest.findViewById(R.id.tv_dialog_title);
            return title != null && latest.isShowing() && "选择显示大类".equals(title.getText().toString());
        });
    }

    /** Picks a row of the list dialog on screen (DialogListSelect), checking its title. */
    static void chooseInLatestDialog(String title, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.lv_dialog_list);
        // The row view the adapter builds is passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void smartItemLabelWaitsForTheKindsAndAnEmptyKindOffersNoItems() throws Exception {
        MeasureDataHistoryTest.logInStoringItems(server);
        String kinds = MedicalServer.APP + "getAllTestProjectKind";
        MedicalServer.Route stored = server.route(kinds);
        // The kinds request now fails with a message, which must show as a toast.
        server.route(kinds, form -> "{\"success\":false,\"msg\":\"服务器忙\"}");
        MeasureDataActivity20160330 history = openHistory(SMART);
        history.findViewById(R.id.rbt_chart).performClick();
        TestSupport.waitFor(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));
        Dialog before = ShadowDialog.getLatestDialog();
        history.findViewById(R.id.tv_show_item_smart).performClick();
        // Without kinds, tapping the label opens nothing, so the latest dialog is unchanged.
        assertSame(before, ShadowDialog.getLatestDialog());

        server.route(kinds, form -> {
            // The stored reply is taken as a JsonObject and gets an extra kind with an empty item
            // array.
            JsonObject reply = (JsonObject) stored.handle(form), empty = new JsonObject();
            empty.addProperty("testKindCode", "299");
            empty.addProperty("testKindName", "空类");
            empty.add("items", new JsonArray());
            reply.getAsJsonArray("data").add(empty);
            return reply;
        });
        history = openHistory(SMART);
        history.findViewById(R.id.rbt_chart).performClick();
        TextView label = (TextView) history.findViewById(R.id.tv_show_item_smart);
        TestSupport.waitFor(() -> "同型半胱氨酸".equals(label.getText().toString()));
        openKinds(label);
        chooseInLatestDialog("选择显示大类", 1);
        chooseInLatestDialog("选择显示项目", 2);
        label.performClick();
        // Position 10 is expected to be the appended empty kind, so its item list holds nothing.
        chooseInLatestDialog("选择显示大类", 10);
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_list)).getAdapter().getCount());
    }

    /** 自定义 opens the range screen; the fragment then gets its result (data null when the screen is gone without one). */
    static void rangeResult(MeasureDataActivity20160330 history, View page, Intent data) throws Exception {
        page.findViewById(R.id.other_layout).performClick();
        // The result code is always RESULT_CANCELED; only whether data is null differs between the
        // calls.
        shadowOf(history).receiveResult(TestSupport.nextStarted(history, DatePickerView.class), android.app.Activity.RESULT_CANCELED, data);
    }

    static Intent range(int fromDaysAgo, int toDaysAgo) {
        // A range result whose "datestart" and "dateend" extras lie the given days back.
        return new Intent().putExtra("datestart", day(fromDaysAgo)).putExtra("dateend", day(toDaysAgo));
    }

    /** Item 9's page and the smart analyser: a cancelled range result without data changes nothing, 确定's range is charted. */
    @Test
    public void rangeResultWithoutDataKeepsTheChart() throws Exception {
        reading(server, me, "107009", "胆红素", "1", 20, "08:00:00");
        reading(server, me, "107009", "胆红素", "2", 5, "08:00:00");
        MeasureDataActivity20160330 history = openHistory(MeasureDataHistoryTest.URINE);
        history.findViewById(R.id.rbt_chart).performClick();
        TestSupport.waitFor(() -> ((ViewPager) history.findViewById(R.id.view_pager)).getAdapter() != null);
        ((ViewPager) history.findViewById(R.id.view_pager)).setCurrentItem(8);
        values(history, R.id.content9, R.id.linechart_data_year, "[0.0, 1.0, 2.0]");
        View page = (View) history.findViewById(R.id.content9).getParent();
        rangeResult(history, page, null);
        // The cancelled result without data keeps the chart. This result carries a range from 30
        // to 10 days back, so only the reading from 20 days back stays, even though its code is
        // also RESULT_CANCELED.
        rangeResult(history, page, range(30, 10));
        values(history, R.id.content9, R.id.linechart_data_year, "[0.0, 1.0]");

        MeasureDataHistoryTest.logInStoringItems(server);
        reading(server, me, "201001", "同型半胱氨酸", "12", 40, "08:00:00");
        reading(server, me, "201001", "同型半胱氨酸", "15", 3, "08:00:00");
        MeasureDataActivity20160330 smart = openHistory(SMART);
        smart.findViewById(R.id.rbt_chart).performClick();
        values(smart, R.id.content, R.id.linechart_data_year, "[0.0, 12.0, 15.0]");
        page = (View) smart.findViewById(R.id.content).getParent();
        rangeResult(smart, page, null);
        // A range from 60 to 10 days back keeps only the reading from 40 days back, 12.
        rangeResult(smart, page, range(60, 10));
        values(smart, R.id.content, R.id.linechart_data_year, "[0.0, 12.0]");
    }

    /** The all-items record (FragmentTestDataAll): its fetch closes the dialog; urine codes show as grades, a blank item stays blank, and showing the record again keeps them. */
    @Test
    public void allItemsRecordShowsUrineGradesOnce() throws Exception {
        // One urine record dated tomorrow, with item 107001 at "2", 107002 at "1" and 107006
        // blank.
        server.route(MedicalServer.APP + "testresult/get2", form -> "{\"success\":true,\"data\":[{\"testTime\":\"" + day(1)
                + " 08:00:00\",\"testKindCode\":\"107\",\"testKindName\":\"尿常规\",\"107001\":\"2\",\"107002\":\"1\",\"107006\":\"\"}]}");
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // The fragment gets eleven blank item names.
        String[] items = new String[11];
        Arrays.fill(items, "");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new com.fentalia.meikangpatient.fragment.FragmentTestDataAll(items, "107")).commit();
        Callable<String> shown = () -> ((TextView) host.findViewById(R.id.tv_testdata_all_value_item1)).getText() + " "
                + ((TextView) host.findViewById(R.id.tv_testdata_all_value_item2)).getText() + " "
                + ((TextView) host.findViewById(R.id.tv_testdata_all_value_item6)).getText() + ".";
        // Codes 2 and 1 show as "+1" and "+" and the blank item stays empty; the trailing "."
        // makes a blank last field visible in the string.
        TestSupport.waitFor(() -> host.findViewById(R.id.tv_testdata_all_value_item1) != null && "+1 + .".equals(shown.call()));
        // The dialog shown during the fetch must close once the fetch is done.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        host.findViewById(R.id.iamge_right_fragment_testdata).performClick();
        // Showing the record again leaves the grades as they were instead of converting "+1" a
        // second time.
        assertEquals("+1 + .", shown.call());
    }

    @Test
    public void smartItemPickerWithNoItemsConfirmsAll() throws Exception {
        MeasureDataHistoryTest.logInStoringItems(server);
        MeasureDataActivity20160330 history = openHistory(SMART);
        history.findViewById(R.id.title_image_right).performClick();
        // The label is read from a static field of PopMeasureDataSelect.
        TextView shown = com.fentalia.meikangpatient.widget.PopMeasureDataSelect.tv_show_item_smart;
        TestSupport.waitFor(() -> "全部".equals(shown.getText().toString()));
        // From here the kinds request returns an empty list.
        server.route(MedicalServer.APP + "getAllTestProjectKind", form -> "{\"success\":true,\"data\":[]}");
        shown.performClick();
        Smartitemlistandgridview picker = TestSupport.follow(history, Smartitemlistandgridview.class);
        ListView kinds = (ListView) picker.findViewById(R.id.listViewtestsmartitem);
        TestSupport.waitFor(() -> kinds.getAdapter() != null);
        picker.findViewById(R.id.title_image_right).performClick();
        org.junit.Assert.assertTrue(picker.isFinishing());
        // Confirming with no items closes the picker and leaves the label at "全部".
        assertEquals("全部", shown.getText().toString());
    }
}
