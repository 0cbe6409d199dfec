/*
 * Starts the splash screen as the launcher would and follows where it leads. On first use it goes
 * to the guide, whose last page leads on to login. On a later start it goes straight to login. All
 * three tests read the "config" preferences, through config(), to check what the splash and guide
 * recorded there.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.ImageUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen as the launcher starts it, and the guide it opens on first use. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void firstUseRecordsVersionCreatesDatabaseAndOpensGuide() throws Exception {
        // setup() runs the activity through create, start and resume, so all of its start-up work
        // has run by the next line.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.nextStarted(welcome, GuideActivity.class);
        // "versoncode" is the key as the app spells it; a corrected spelling would read the
        // default "" and fail.
        assertEquals("2.0.1", config().getString("versoncode", ""));
        assertTrue(new File(ImageUtil.PATH_file).isDirectory());
        // openOrCreateDatabase would also create a missing file, so the table count, not the open,
        // shows the splash built the schema.
        SQLiteDatabase db = welcome.openOrCreateDatabase("medical.db", Context.MODE_PRIVATE, null);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                new String[]{"familyMembers", "testreferencevalue"});
        assertEquals(2, tables.getCount());
        tables.close();
    }

    @Test
    public void guideLastPageMarksFirstUseDoneAndOpensLogin() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        GuideActivity guide = TestSupport.follow(welcome, GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // Jumps to the last page with no smooth scroll, so the button on that page can appear
        // without drawing.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        TestSupport.waitFor(() -> guide.findViewById(R.id.tvInNew) != null && guide.findViewById(R.id.tvInNew).isShown());
        guide.findViewById(R.id.tvInNew).performClick();
        // Clicking the last page's button records first use as done, which the third test presets
        // to skip the guide.
        assertEquals("no", config().getString("isFirstUse20160601", ""));
        LoginActivity login = TestSupport.follow(guide, LoginActivity.class);
        assertTrue(guide.isFinishing());
        assertNotNull(login.findViewById(R.id.login_btn));
    }

    @Test
    public void laterStartWithoutSavedLoginInitialisesImAndOpensLogin() throws Exception {
        // commit() writes synchronously, so the flag is stored before the splash screen reads it.
        config().edit().putString("isFirstUse20160601", "no").commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestSupport.follow(welcome, LoginActivity.class);
        assertEquals("2.0.1", config().getString("versoncode", ""));
        assertTrue(welcome.getDatabasePath("medical.db").exists());
    }
}
