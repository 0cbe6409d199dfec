/*
 * Exercises the family screens against MedicalServer: the list reached from the me tab, adding a
 * member and editing a member's details. setUp registers one member, id 71, in the server's
 * patient map and in the signed-in user's family list, giving it an 8x8 PNG avatar in Base64. It
 * also creates medical.db and the face-image folder. openFamily starts MyFamilyActivity from the
 * intent MainTab actually sent and waits until the grid shows the expected number of cells. With
 * one member that is three cells: the user's own patient, member 71 and the add cell. Tests then
 * check the familyMembers table, the saved avatar file and which screen each grid gesture starts.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.GridView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.ImageUtil;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Issue 6, jobs 2-4: my family from the me tab, adding a member, and a member's details. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyActivityTest {
    private MedicalServer server;
    /**
     * Kept so a test can read back edits the server applied to this member.
     */
    private AccountApi.Patient member;

    /** A signed-in user who added one member with an avatar; the splash has made the database and folders. */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        AccountApi.User user = TestSupport.signedIn(server);
        member = new AccountApi.Patient();
        member.id = 71;
        member.idCard = "110101196505051234";
        member.realname = "张父";
        member.relation = "父亲";
        member.height = "168";
        // A real PNG, Base64-encoded as the server sends it, so the screen has an image it can
        // decode and save.
        Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.PNG, 100, png);
        member.userImage = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        server.accounts.patients.put(member.id, member);
        // Links the member to the user's family, creating the list if the user has none yet.
        server.archives.families.computeIfAbsent(user.id, id -> new ArrayList<>()).add(member.id);
        Context app = RuntimeEnvironment.getApplication();
        SqliteDBGetter.newInstance().createDatabase(app, "medical.db", null);
        // Avatars are written under this folder; the tests look for members-71.png in it.
        new File(ImageUtil.PATH_face_image).mkdirs();
    }

    /** Opens My family from the me tab and waits for the server's list (own patient, member, add cell). */
    private ActivityController<MyFamilyActivity> openFamily(int cells) throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_family).performClick();
        // Built from the intent MainTab started, so the family screen gets the same extras as in
        // the app.
        ActivityController<MyFamilyActivity> family = Robolectric.buildActivity(MyFamilyActivity.class,
                TestSupport.nextStarted(main, MyFamilyActivity.class)).setup();
        GridView grid = (GridView) family.get().findViewById(R.id.gv_user_toggle);
        // The list arrives asynchronously; waitFor polls until the grid holds the expected count.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == cells);
        return family;
    }

    @Test
    public void listFillsTableAndAvatarsTapSelectsLongPressOpensDetails() throws Exception {
        MyFamilyActivity family = openFamily(3).get();
        SQLiteDatabase db = family.openOrCreateDatabase("medical.db", Context.MODE_PRIVATE, null);
        Cursor rows = db.rawQuery("SELECT patientId, realName, relation, idcard FROM familyMembers ORDER BY id", null);
        // Two rows, one per person in the list, and ordering by id puts member 71 last.
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals(71, rows.getLong(0));
        assertEquals("父亲", rows.getString(2));
        rows.close();
        assertTrue(new File(ImageUtil.PATH_face_image + "members-71.png").isFile());

        GridView grid = (GridView) family.findViewById(R.id.gv_user_toggle);
        // Position 1 is member 71; tapping it stores the member's id in the
        // "MeasureProjectChecked" preferences and sets SystemConst.idCard to the member's id
        // number.
        shadowOf(grid).performItemClick(1);
        assertEquals(71, family.getSharedPreferences("MeasureProjectChecked", Context.MODE_PRIVATE).getLong("被选中的家庭成员ID", 0));
        assertEquals("110101196505051234", SystemConst.idCard);

        // A long press on position 1 opens the details screen with patientId 71, while a tap on
        // position 2, the add cell, opens the add screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        Intent details = TestSupport.nextStarted(family, PersonalInfoActivity.class);
        assertEquals(71, details.getLongExtra("patientId", 0));
        shadowOf(grid).performItemClick(2);
        TestSupport.nextStarted(family, AddFamilyMembersActivity.class);
    }

    @Test
    public void membersWithoutIdCardOrAvatarFieldAreAllKept() throws Exception {
        // Keeps the normal route so the replacement can call it and then alter its reply.
        final MedicalServer.Route list = server.route(MedicalServer.APP + "getFamilyList");
        server.route(MedicalServer.APP + "getFamilyList", form -> {
            // Takes the normal list reply, removes userImage from its first entry and idCard from
            // its second, and returns it.
            JsonObject reply = (JsonObject) list.handle(form);
            reply.getAsJsonArray("data").get(0).getAsJsonObject().remove("userImage");
            reply.getAsJsonArray("data").get(1).getAsJsonObject().remove("idCard");
            return reply;
        });
        MyFamilyActivity family = openFamily(3).get();
        Cursor rows = family.openOrCreateDatabase("medical.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT patientId, idcard FROM familyMembers ORDER BY id", null);
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals(71, rows.getLong(0));
        // The member whose id number was removed is still stored, with an empty string as its id
        // number.
        assertEquals("", rows.getString(1));
        rows.close();
        // The avatar file for member 71 is still written.
        assertTrue(new File(ImageUtil.PATH_face_image + "members-71.png").isFile());
    }

    @Test
    public void addMemberShowsInFamily() throws Exception {
        ActivityController<MyFamilyActivity> family = openFamily(3);
        shadowOf((GridView) family.get().findViewById(R.id.gv_user_toggle)).performItemClick(2);
        // Pausing here and resuming after the add screen finishes stands for returning to the
        // list; the grid then grows from three to four cells.
        family.pause();
        AddFamilyMembersActivity add = TestSupport.follow(family.get(), AddFamilyMembersActivity.class);
        ((TextView) add.findViewById(R.id.et_name_addfamily)).setText("张母");
        ((TextView) add.findViewById(R.id.et_relation_addfamily)).setText("母亲");
        ((TextView) add.findViewById(R.id.et_idcard_addfamily)).setText("110101196707071226");
        ((TextView) add.findViewById(R.id.et_height_addfamily)).setText("160");
        add.findViewById(R.id.btn_save_addfamily).performClick();
        TestSupport.waitFor(add::isFinishing);
        family.resume();
        GridView grid = (GridView) family.get().findViewById(R.id.gv_user_toggle);
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 4);
        // populateItems creates the child views so getChildAt can be used; the new member is at
        // position 2, in front of the add cell.
        shadowOf(grid).populateItems();
        assertEquals("张母", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void memberDetailsEditNameReachesServerAndTable() throws Exception {
        MyFamilyActivity family = openFamily(3).get();
        GridView grid = (GridView) family.findViewById(R.id.gv_user_toggle);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        ActivityController<PersonalInfoActivity> details = Robolectric.buildActivity(PersonalInfoActivity.class,
                TestSupport.nextStarted(family, PersonalInfoActivity.class)).setup();
        TextView name = (TextView) details.get().findViewById(R.id.tv_name_member);
        assertEquals("张父", name.getText().toString());
        assertEquals("父亲", ((TextView) details.get().findViewById(R.id.tv_relation_member)).getText().toString());

        // Tapping the name opens the single-field editor; saving there updates the member on the
        // server.
        name.performClick();
        details.pause();
        PersonalInfoChangeSingleActivity single = TestSupport.follow(details.get(), PersonalInfoChangeSingleActivity.class);
        ((TextView) single.findViewById(R.id.et_change_value)).setText("张老");
        single.findViewById(R.id.title_right_text).performClick();
        TestSupport.waitFor(single::isFinishing);
        assertEquals("张老", member.realname);
        // After resume the details screen shows the name that was saved.
        details.resume();
        assertEquals("张老", name.getText().toString());
    }
}
