/*
 * Robolectric tests for the two settings screens opened from MainTab's rows.
 * SetDeviceChooseActivity saves its checked rows to the DeviceChecked preferences as CHECKn flags,
 * and these decide which tiles MainTab's grid shows. SetProjectChangeActivity saves per-item
 * reference ranges to ReferenceValue under keys such as 105001Low and 105001High. Most tests open
 * a screen by clicking its row on a freshly set-up MainTab, then check both the screen and the
 * stored preferences. One test drives SetDeviceAdapter on its own to show that checks stay with
 * their devices.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.adapter.SetDeviceAdapter;
import com.fentalia.meikangpatient.bean.DeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.fentalia.meikangpatient.TestSupport;

/** Measuring settings from MainTab's me rows: which devices show, and the reference ranges. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringSettingsTest {
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Measures and lays out the list at 480×1200 so getChildAt returns row views; it is called
     * again after rows are added.
     */
    private static ListView deviceList(SetDeviceChooseActivity host) {
        ListView lv = (ListView) host.findViewById(R.id.lvListView);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 1200);
        return lv;
    }

    private static List<String> tiles(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add((String) grid.getAdapter().getItem(i));
        }
        return names;
    }

    /**
     * Collects the indexes whose check-map entry is true, as a string such as [0, 2]; the get is
     * unboxed, so every row needs an entry.
     */
    private static String checked(SetDeviceAdapter adapter) {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getCheckMap().get(i)) {
                rows.add(i);
            }
        }
        return rows.toString();
    }

    @Test
    public void checkedDevicesAreSavedAndOnlyTheyShowOnHome() throws Exception {
        ActivityController<MainTab> main = Robolectric.buildActivity(MainTab.class).setup();
        main.get().findViewById(R.id.me_set_device).performClick();
        SetDeviceChooseActivity host = TestSupport.follow(main.get(), SetDeviceChooseActivity.class);
        ListView lv = deviceList(host);
        SetDeviceAdapter adapter = (SetDeviceAdapter) lv.getAdapter();
        // Seven device rows before any are added.
        assertEquals(7, adapter.getCount());

        Button all = (Button) host.findViewById(R.id.btnSelectAll_set_device);
        // Select-all toggles: the first press checks rows 0–6 and relabels the button 全不选, and the
        // second press unchecks them all.
        all.performClick();
        assertEquals("全不选", all.getText().toString());
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", checked(adapter));
        all.performClick();
        assertEquals("[]", checked(adapter));

        // btnAdd appends an eighth row titled POCT, so the list is laid out again before its child
        // views are used.
        host.findViewById(R.id.btnAdd).performClick();
        assertEquals("POCT", ((DeviceModel) adapter.getItem(7)).getTitle());
        lv = deviceList(host);
        // Row 3 is checked by an item click and row 5 by its tb_text toggle; both paths update the
        // check map that is saved.
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        lv.getChildAt(5).findViewById(R.id.tb_text).performClick();
        host.findViewById(R.id.btnSave_set_device).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        // Only the checked indexes are stored true; CHECK0 is read with a default of true, so
        // passing means it was written as false.
        assertTrue(prefs("DeviceChecked").getBoolean("CHECK3", false));
        assertTrue(prefs("DeviceChecked").getBoolean("CHECK5", false));
        assertFalse(prefs("DeviceChecked").getBoolean("CHECK0", true));

        // Restarting MainTab makes it reread DeviceChecked; the grid then holds exactly these five
        // labels in this order.
        main.pause().stop().restart().resume();
        List<String> tiles = tiles((GridView) main.get().findViewById(R.id.main_grid_device));
        assertEquals("[血糖, 尿液, 十二导心电, 健康记录, 找医院]", tiles.toString());
    }

    @Test
    public void checksFollowTheirDevicesWhenCopiedInOrARowIsRemoved() {
        List<DeviceModel> devices = new ArrayList<DeviceModel>();
        Map<Integer, Boolean> saved = new HashMap<Integer, Boolean>();
        for (int i = 0; i < 4; i++) {
            // Four devices, with only index 2 (D2) checked in the saved map.
            devices.add(new DeviceModel("D" + i, true));
            saved.put(i, i == 2);
        }
        SetDeviceAdapter adapter = new SetDeviceAdapter(RuntimeEnvironment.getApplication(), devices, new HashMap<Integer, Boolean>());
        // configCheckMap copies the saved checks by index into the adapter's own map.
        adapter.configCheckMap(saved);
        assertEquals("[2]", checked(adapter));
        // Removing row 1 shifts D2 to index 1, and its check moves with it instead of staying at
        // index 2.
        adapter.remove(1);
        assertEquals("[1]", checked(adapter));
    }

    @Test
    public void cancelClosesWithoutSaving() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_set_device).performClick();
        SetDeviceChooseActivity host = TestSupport.follow(main, SetDeviceChooseActivity.class);
        // Cancel after select-all finishes the screen and leaves DeviceChecked with no entries at
        // all.
        host.findViewById(R.id.btnSelectAll_set_device).performClick();
        host.findViewById(R.id.btnCancle).performClick();
        assertTrue(host.isFinishing());
        assertTrue(prefs("DeviceChecked").getAll().isEmpty());
    }

    private static SetProjectChangeActivity openRanges() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_set_project).performClick();
        return TestSupport.follow(main, SetProjectChangeActivity.class);
    }

    /** Taps a row, types the range into its dialog and presses save; returns the dialog. */
    private static Dialog enterRange(SetProjectChangeActivity host, int row, String low, String high) {
        // Idles the main looper after save so posted work, such as toasts and the dialog
        // dismissal, has run before the caller asserts; the dialog is returned so callers can
        // check whether it stayed open.
        host.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.low_value_dialog_et)).setText(low);
        ((EditText) dialog.findViewById(R.id.high_value_dialog_et)).setText(high);
        dialog.findViewById(R.id.btn_save_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(SetProjectChangeActivity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    @Test
    public void rangeSavedFromItsRowAndEachItemKeepsItsOwn() throws Exception {
        // A stored 105001 range appears in row KFXT_et as low--high.
        prefs("ReferenceValue").edit().putString("105001Low", "3.9").putString("105001High", "6.1").commit();
        SetProjectChangeActivity host = openRanges();
        assertEquals("3.9--6.1", text(host, R.id.KFXT_et));

        // A valid save closes the dialog, updates the row's text and writes both keys at once,
        // without the page's Save button.
        Dialog dialog = enterRange(host, R.id.KFXT_et, "4.0", "7.0");
        assertFalse(dialog.isShowing());
        assertEquals("4.0--7.0", text(host, R.id.KFXT_et));
        assertEquals("4.0", prefs("ReferenceValue").getString("105001Low", ""));
        assertEquals("7.0", prefs("ReferenceValue").getString("105001High", ""));

        // glycated haemoglobin and albumin have their own items, apart from triglycerides and cholesterol
        enterRange(host, R.id.HbA1c_et, "4.0", "6.0");
        enterRange(host, R.id.GA_et, "11", "16");
        // A row with no stored range shows 0.0--0.0.
        assertEquals("0.0--0.0", text(host, R.id.ganyou_et));
        assertEquals("0.0--0.0", text(host, R.id.danguchun_et));
        assertEquals("6.0", prefs("ReferenceValue").getString("202001High", ""));
        assertEquals("16", prefs("ReferenceValue").getString("202002High", ""));
        assertFalse(prefs("ReferenceValue").contains("109004High"));
    }

    @Test
    public void eachRangeRowSavesUnderItsOwnKeys() throws Exception {
        SetProjectChangeActivity host = openRanges();
        enterRange(host, R.id.GLU_et_niaoye, "0", "1");
        enterRange(host, R.id.GLU_et_tnb, "3.9", "6.1");
        enterRange(host, R.id.ALB_et, "35", "55");
        enterRange(host, R.id.gaomidu_et, "1.0", "2.0");
        // The urine glucose row saves under item 107010 and the diabetes glucose row under GLU, so
        // the two rows keep separate ranges.
        assertEquals("1", prefs("ReferenceValue").getString("107010High", ""));
        assertEquals("6.1", prefs("ReferenceValue").getString("GLUHigh", ""));

        // The page's Save button also writes a combined low--high string for each row under keys
        // such as GLU, ALB and 109002.
        host.findViewById(R.id.btn_Save_ReferenceValue).performClick();
        assertEquals("3.9--6.1", prefs("ReferenceValue").getString("GLU", ""));
        assertEquals("35--55", prefs("ReferenceValue").getString("ALB", ""));
        assertEquals("1.0--2.0", prefs("ReferenceValue").getString("109002", ""));

        // A freshly opened screen reads the stored values back into both glucose rows.
        host = openRanges();
        assertEquals("0--1", text(host, R.id.GLU_et_niaoye));
        assertEquals("3.9--6.1", text(host, R.id.GLU_et_tnb));
    }

    @Test
    public void rangeDialogRefusesEmptyValueAndHighBelowLow() throws Exception {
        SetProjectChangeActivity host = openRanges();
        // An empty high value keeps the dialog open and shows the empty-value toast.
        Dialog dialog = enterRange(host, R.id.CHXT_et, "4.4", "");
        assertEquals("数值输入不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A low above the high is refused: the dialog stays open, the row keeps 0.0--0.0 and
        // nothing is stored for 105002.
        dialog = enterRange(host, R.id.CHXT_et, "8.0", "5.0");
        assertEquals("保存失败，低值大于高值", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("0.0--0.0", text(host, R.id.CHXT_et));
        assertFalse(prefs("ReferenceValue").contains("105002Low"));

        // A lone "." fails number parsing and gets the format toast, not the empty-value toast.
        dialog = enterRange(host, R.id.CHXT_et, ".", "5.0");
        assertEquals("保存失败，数值格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
