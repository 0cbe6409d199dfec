/*
 * Drives AboutUsActivity, reached from MainTab's me_about row, against the MedicalServer. The
 * first test checks the shown version text, that each row opens its screen, and that those screens
 * close or record their state as asserted. The second follows the version check through the
 * download offer and installer intent, then repeats the check once the installed version matches.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** Issue 21: About from the me tab, its rows, and the version check against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {
    /**
     * Each call builds a fresh MainTab and follows the screen its me_about click starts.
     */
    private AboutUsActivity openAbout() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_about).performClick();
        return TestSupport.follow(main, AboutUsActivity.class);
    }

    @Test
    public void aboutShowsVersionAndRowsOpenGuideInstructionsAndTerms() throws Exception {
        TestSupport.server();
        // Sets the first-use flag in the config preferences to no before the screens open. The
        // guide's last page is then expected to finish without starting another screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("isFirstUse20160601", "no").commit();
        AboutUsActivity about = openAbout();
        assertEquals("美康2.0.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        about.findViewById(R.id.ll_welcome_aboutus).performClick();
        GuideActivity guide = TestSupport.follow(about, GuideActivity.class);
        ViewPager guidePager = (ViewPager) guide.findViewById(R.id.viewpager);
        // Jumps straight to the last page without animation, then waits for its tvInNew button to
        // be visible before clicking it.
        guidePager.setCurrentItem(guidePager.getAdapter().getCount() - 1, false);
        TestSupport.waitFor(() -> guide.findViewById(R.id.tvInNew) != null && guide.findViewById(R.id.tvInNew).isShown());
        guide.findViewById(R.id.tvInNew).performClick();
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        about.findViewById(R.id.ll_function_introduction_aboutus).performClick();
        InstructionsActivity instructions = TestSupport.follow(about, InstructionsActivity.class);
        ViewPager pager = (ViewPager) instructions.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4, false);
        // Pages become child views only after the pager lays them out. The last child is tapped
        // and the screen must then be finishing.
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        pager.getChildAt(pager.getChildCount() - 1).performClick();
        assertTrue(instructions.isFinishing());

        about.findViewById(R.id.ll_report_terms_aboutus).performClick();
        CreditTermsReportActivity report = TestSupport.follow(about, CreditTermsReportActivity.class);
        report.findViewById(R.id.btn_read).performClick();
        // Tapping the read button must store isShowTerms as no in the config preferences.
        assertEquals("no", report.getSharedPreferences("config", Context.MODE_PRIVATE).getString("isShowTerms", ""));

        about.findViewById(R.id.tv_use_terms).performClick();
        TestSupport.nextStarted(about, CreditTermsActivity.class);
    }

    @Test
    public void versionCheckOffersNewerVersionAndInstallsItOrSaysUpToDate() throws Exception {
        MedicalServer server = TestSupport.server();
        AboutUsActivity about = openAbout();
        about.findViewById(R.id.ll_version_update_aboutus).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The MedicalServer reports 2.1.0, newer than the installed 2.0.1, so the offer dialog
        // appears.
        assertEquals("发现新版本2.1.0，是否下载更新？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        TestSupport.waitFor(() -> (install[0] = shadowOf(about).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The downloaded file must hold exactly the server's appFile text, showing the installer
        // intent points at the file the download wrote.
        assertEquals(server.data.getAsJsonObject("appVersion").get("appFile").getAsString(),
                new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), StandardCharsets.UTF_8));

        // Raising the installed version name to 2.1.0 makes the versions compare equal, so the
        // check must toast instead of offering. The unchanged dialog count shows no new dialog
        // appeared.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionName = "2.1.0";
        int dialogs = ShadowDialog.getShownDialogs().size();
        about.findViewById(R.id.ll_version_update_aboutus).performClick();
        TestSupport.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
