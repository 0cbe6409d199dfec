/*
 * Tests the elder-watch screen, opened from the main tab's me row, against the stub watch routes.
 * Each test signs in first. open() builds the main tab and follows its watch row, and
 * boundEarlier() registers the watch with the stub service and stores its number in the config
 * preferences, so a test can start already bound. The tests cover binding by scanning, unbinding,
 * refusing an unknown watch, setting the family number, finding and locating the watch, the help
 * page, and showing network errors without RxJava errors escaping.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.retrofit.WatchRetrofitUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MedicalServer;

/** The elder's watch from MainTab's me row, against the stand-in watch service. */
@RunWith(RobolectricTestRunner.class)
public class ElderWatchActivityTest {
    /**
     * The watch number the stub service knows. Other tests use "123" and a number one higher to
     * get the not-found and failing cases.
     */
    private static final String IMEI = "868120300000017";
    private MedicalServer server;

    @Before
    public void signIn() throws Exception {
        // Assigns the server and signs in with it in a single statement.
        TestSupport.signedIn(server = TestSupport.server());
    }

    /**
     * The config preferences hold the bound watch number under isBindingElderWatch, and the screen
     * reads its bound state from there.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** The watch was bound to the user's phone on an earlier visit. */
    private static void boundEarlier() {
        Map<String, String> params = new HashMap<>();
        params.put("imei", IMEI);
        params.put("token", "1");
        params.put("phone", SystemConst.PHONENUM);
        // blockingFirst waits for the service's reply, so the phone is set on the server before
        // the local binding is stored on the next line.
        WatchRetrofitUtil.getService().setphone(params).blockingFirst();
        config().edit().putString("isBindingElderWatch", IMEI).commit();
    }

    private static ElderWatchActivity open() throws Exception {
        // A new main tab is built on each call, so every test reaches the watch screen through the
        // real me row.
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_elder_watch).performClick();
        return TestSupport.follow(main, ElderWatchActivity.class);
    }

    private static void waitForToast(String text) throws Exception {
        // Polls because the toasts come from asynchronous request callbacks.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindByScanningTheWatchThenUnbind() throws Exception {
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.title_image_right).performClick();
        // While unbound, the right title icon starts the code scanner.
        Intent scan = TestSupport.nextStarted(watch, CaptureActivity.class);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals("扫描手表内部二维码", ((TextView) capture.findViewById(R.id.title_tv)).getText().toString());
        // Feeds the number to the scanner as a scanned code; the scanner must then finish with
        // RESULT_OK.
        InstrumentBindingTest.showCode(capture, IMEI);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The scanner's result intent is handed back to the watch screen, which binds the scanned
        // number.
        shadowOf(watch).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        waitForToast("绑定成功！");
        assertEquals(IMEI, config().getString("isBindingElderWatch", ""));

        // While bound, the same icon unbinds.
        watch.findViewById(R.id.title_image_right).performClick();
        assertEquals("解除绑定成功！", ShadowToast.getTextOfLatestToast());
        // Unbinding stores an empty string rather than removing the key; the null default would
        // show up if the key were removed.
        assertEquals("", config().getString("isBindingElderWatch", null));
        watch.findViewById(R.id.title_image_left).performClick();
        assertTrue(watch.isFinishing());
    }

    @Test
    public void unknownWatchIsNotBound() throws Exception {
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.ll_binding_watch_elder).performClick();
        Intent scan = TestSupport.nextStarted(watch, CaptureActivity.class);
        // The scanner's result is passed in the resultString extra; "123" is a number the service
        // does not know.
        shadowOf(watch).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("resultString", "123"));
        waitForToast("未找到该手表");
        assertEquals("", config().getString("isBindingElderWatch", ""));
    }

    @Test
    public void familyNumberIsSetThroughTheDialog() throws Exception {
        boundEarlier();
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.ll_binding_phone_elder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText phone = (EditText) dialog.findViewById(R.id.phone_dialog_et);
        // A seven-digit number fails the format check, and the dialog stays open for a correction.
        phone.setText("1390000");
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        waitForToast("手机号码格式不正确");
        assertTrue(dialog.isShowing());
        phone.setText("13900000002");
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        waitForToast("绑定成功！");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void findTheWatch() throws Exception {
        boundEarlier();
        open().findViewById(R.id.ll_find_phone_elder).performClick();
        waitForToast("寻找成功！");
    }

    @Test
    public void aFailedRequestShowsTheNetworkErrorWithoutCrashing() throws Exception {
        boundEarlier();
        List<Throwable> crashes = new ArrayList<>();
        // Records RxJava errors that reach the global handler. The empty list at the end shows
        // each request failure was handled by its subscriber, and the finally block restores the
        // default handler for other tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            // One throwing route serves both endpoints, so finding the watch and setting the phone
            // both fail.
            MedicalServer.Route down = form -> {
                throw new IllegalStateException("watch service down");
            };
            server.route(MedicalServer.WATCH + "setphone", down);
            server.route(MedicalServer.WATCH + "finddevice", down);
            ElderWatchActivity watch = open();
            watch.findViewById(R.id.ll_find_phone_elder).performClick();
            waitForToast("请检查网络设置！");
            // Clearing the last toast keeps the next wait from matching the error toast already
            // shown.
            ShadowToast.reset();
            watch.findViewById(R.id.ll_binding_phone_elder).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.phone_dialog_et)).setText("13900000002");
            dialog.findViewById(R.id.btn_ok_dialog).performClick();
            waitForToast("请检查网络设置！");
            // A failed family-number request leaves the dialog open.
            assertTrue(dialog.isShowing());
            ShadowToast.reset();
            watch.findViewById(R.id.ll_binding_watch_elder).performClick();
            Intent scan = TestSupport.nextStarted(watch, CaptureActivity.class);
            // Binding a different watch also fails, and the earlier binding stays stored
            // unchanged.
            shadowOf(watch).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("resultString", "868120300000018"));
            waitForToast("请检查网络设置！");
            assertEquals(IMEI, config().getString("isBindingElderWatch", ""));
            assertEquals(0, crashes.size());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void locateTheWatchShowsItsLastPosition() throws Exception {
        boundEarlier();
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.ll_loc_elder).performClick();
        BaiduLocationActivity location = TestSupport.follow(watch, BaiduLocationActivity.class);
        TextView text = (TextView) location.findViewById(R.id.tv_location);
        // The location screen loads the watch's last position asynchronously; it shows the address
        // text together with the coordinates.
        TestSupport.waitFor(() -> text.getText().toString().contains("北京市东城区东长安街"));
        assertTrue(text.getText().toString().contains("116.403963"));
    }

    @Test
    public void watchRowsAskForBindingFirst() throws Exception {
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.ll_find_phone_elder).performClick();
        // When no watch is bound, a watch row opens an alert asking for binding and starts no
        // other screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(watch).getNextStartedActivity());
    }

    @Test
    public void helpPage() throws Exception {
        ElderWatchActivity watch = open();
        watch.findViewById(R.id.ll_help_watch_elder).performClick();
        // The help row opens the help page, and its title names the elder's watch.
        WatchHelpActivity help = TestSupport.follow(watch, WatchHelpActivity.class);
        assertEquals("老年版智能手表说明", ((TextView) help.findViewById(R.id.title_tv)).getText().toString());
    }
}
