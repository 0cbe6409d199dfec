/*
 * Checks which device tiles MainTab's home grid shows, and that logging out makes the next start
 * open the login screen. tiles joins the grid adapter's items with spaces so a whole grid can be
 * compared as one string.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;

import android.widget.Adapter;
import android.widget.GridView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.EncryptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainTab's home tiles and logout (issue 3 job 3). */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    private static String tiles(MainTab main) {
        Adapter adapter = ((GridView) main.findViewById(R.id.main_grid_device)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void homeShowsTheCheckedDevicesOrAllWhileNoneSaved() {
        assertEquals("血压 体重 心电 血糖 耳温 尿液 潜血 十二导心电 健康记录 找医院",
                tiles(Robolectric.buildActivity(MainTab.class).setup().get()));
        // With only CHECK0 and CHECK3 true, the first and fourth device tiles stay, while the last
        // three tiles show in both cases.
        LoginActivityTest.prefs("DeviceChecked").edit().putBoolean("CHECK0", true).putBoolean("CHECK3", true)
                .putBoolean("CHECK1", false).commit();
        assertEquals("血压 血糖 十二导心电 健康记录 找医院", tiles(Robolectric.buildActivity(MainTab.class).setup().get()));
    }

    @Test
    public void logoutOpensLoginAndTheNextStartDoesNotLogIn() throws Exception {
        TestSupport.signedIn(TestSupport.server());
        LoginActivityTest.prefs("config").edit().putString("isFirstUse20160601", "no").putString("versoncode", "2.0.1")
                .putString("PHONELOGIN", "13800000001").putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt("abc123")).commit();
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.main_tab_me).performClick();
        main.findViewById(R.id.me_logout).performClick();
        TestSupport.nextStarted(main, LoginActivity.class);
        // Logout saves quitLogin "yes", so the next WelcomeActivity opens the login screen even
        // though a mobile and a password digest are saved.
        assertEquals("yes", LoginActivityTest.prefs("config").getString("quitLogin", ""));
        TestSupport.nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);
    }
}
