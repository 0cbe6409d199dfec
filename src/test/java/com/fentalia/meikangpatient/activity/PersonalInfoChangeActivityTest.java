/*
 * Walks one edit of the user's own archive: opening it from the me tab, loading the server's data,
 * choosing sex in a list dialog, changing height in the single-field screen, and saving. The
 * signed-in user's values (name 张三, height 170, a masked id number) are awaited first because the
 * screen loads them asynchronously. For height, the test itself hands the finished single screen's
 * request intent, result code and result intent to the archive screen with receiveResult. Saving
 * is then checked on the server's patient record and in SystemConst.HEIGHT.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Issue 6, job 1: my archive from the me tab (after the splash made the database): load, sex by the list dialog, height by the single-field screen, save. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoChangeActivityTest {
    @Test
    public void editMyArchive() throws Exception {
        MedicalServer server = TestSupport.server();
        AccountApi.User user = TestSupport.signedIn(server);
        SqliteDBGetter.newInstance().createDatabase(RuntimeEnvironment.getApplication(), "medical.db", null);
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_personal_info).performClick();
        PersonalInfoChangeActivity info = TestSupport.follow(main, PersonalInfoChangeActivity.class);
        TextView name = (TextView) info.findViewById(R.id.tv_name_personalinfo);
        TextView height = (TextView) info.findViewById(R.id.tv_height_personalinfo);
        TextView sex = (TextView) info.findViewById(R.id.tv_sex_personalinfo);
        TestSupport.waitFor(() -> name.getText().toString().equals("张三"));
        assertEquals("170", height.getText().toString());
        // The last four characters of the id number are shown masked with asterisks.
        assertEquals("11010119900307****", ((TextView) info.findViewById(R.id.tv_idcard_personalinfo)).getText().toString());

        sex.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("性别", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.lv_dialog_list);
        // The dialog opens with position 0 checked; picking position 2 closes it, shows 女 and is
        // later saved as gender "2".
        assertEquals(0, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(2);
        assertFalse(dialog.isShowing());
        assertEquals("女", sex.getText().toString());

        height.performClick();
        PersonalInfoChangeSingleActivity single = TestSupport.follow(info, PersonalInfoChangeSingleActivity.class);
        ((TextView) single.findViewById(R.id.et_change_value)).setText("175");
        single.findViewById(R.id.title_right_text).performClick();
        TestSupport.waitFor(single::isFinishing);
        // Returns the single screen's result to the archive screen, which updates the shown height
        // from it.
        shadowOf(info).receiveResult(single.getIntent(), shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        assertEquals("175", height.getText().toString());

        // The name is set straight on the text view, not through the single-field screen.
        name.setText("张三丰");
        // This button saves the archive and closes the screen.
        info.findViewById(R.id.btn_delete_personalinfo).performClick();
        TestSupport.waitFor(info::isFinishing);
        assertEquals("张三丰", user.patient.realname);
        assertEquals("175", user.patient.height);
        assertEquals("2", user.patient.gender);
        // Saving also updates the shared SystemConst.HEIGHT.
        assertEquals("175", SystemConst.HEIGHT);
    }
}
