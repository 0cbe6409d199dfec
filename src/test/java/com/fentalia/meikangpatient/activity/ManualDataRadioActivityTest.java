/*
 * Opens the blood-sugar entry screen from MainTab's grid, picks a type in its list dialog and
 * checks what a save sends to the test server. open finds the tile by its label, not by a fixed
 * position, because the tiles shown depend on saved device choices. The server records each saved
 * reading's form fields, which the assertions read back.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** Blood sugar typed in, from MainTab's blood-sugar tile. */
@RunWith(RobolectricTestRunner.class)
public class ManualDataRadioActivityTest {

    private static ManualDataRadioActivity open() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.main_grid_device);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("血糖".equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        return TestSupport.follow(main, ManualDataRadioActivity.class);
    }

    @Test
    public void chosenTypeAndValueAreSavedAndTheScreenCloses() throws Exception {
        MedicalServer server = TestSupport.server();
        TestSupport.signedIn(server);
        ManualDataRadioActivity manual = open();
        TextView type = (TextView) manual.findViewById(R.id.tv_type_manual);
        assertEquals("空腹血糖", type.getText().toString());
        // Tapping the type text opens a list dialog; picking position 1 must close the dialog and
        // change the type.
        type.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("血糖类型", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ((ListView) dialog.findViewById(R.id.lv_dialog_list)).performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("餐后2小时血糖", type.getText().toString());

        ((EditText) manual.findViewById(R.id.et_value_0_manual)).setText("7.8");
        manual.findViewById(R.id.bt_save).performClick();
        TestSupport.waitFor(manual::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The server keeps each saved reading as a map of its form fields, and the first entry is
        // this save.
        Map<String, String> saved = server.readings.readings.get(0);
        // The second type maps to item code 105002 under kind 105.
        assertEquals("105002", saved.get("testItemCode"));
        assertEquals("105", saved.get("testKindCode"));
        assertEquals("7.8", saved.get("testValue"));
        assertEquals("110101199003071233", saved.get("idCard"));
    }

    @Test
    public void emptyValueIsRefused() throws Exception {
        MedicalServer server = TestSupport.server();
        TestSupport.signedIn(server);
        ManualDataRadioActivity manual = open();
        manual.findViewById(R.id.bt_save).performClick();
        // The refusal toast names the current type, the screen stays open and no reading reaches
        // the server.
        assertEquals("空腹血糖输入为空", ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
        assertTrue(server.readings.readings.isEmpty());
    }
}
