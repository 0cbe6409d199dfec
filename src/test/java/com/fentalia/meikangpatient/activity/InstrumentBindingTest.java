/*
 * Drives the instrument-binding screens under Robolectric against the server from TestSupport,
 * with a patient signed in before each test. Bindings made through RetrofitUtil's service seed the
 * server. openList then walks from MainTab's me row to the list and waits for the expected row
 * count. Each later screen (add, details, replace, scan, help) is built from the intent the
 * previous screen started. The list's controller is kept in a field so a test can cycle it through
 * pause, stop, restart and resume, which is how a changed server state is made to show in the
 * list.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.bean.SNBEAN;
import com.fentalia.meikangpatient.retrofit.RetrofitUtil;
import com.fentalia.meikangpatient.widget.XCDropDownListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MedicalServer;

/** Bound instruments from MainTab's me row: list, bind, scan, view and unbind, replace, help. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentBindingTest {
    /**
     * Set by openList and reused by tests that cycle the list's lifecycle to make it reload, so
     * openList must run before any use of it.
     */
    private ActivityController<InstrumentBinding> list;
    private MedicalServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.server();
        TestSupport.signedIn(server);
    }

    /** Binds an instrument for idCard through the app's own service, as an earlier visit would. */
    private static void bind(String idCard, String type, String model, String sn) {
        Map<String, String> params = new HashMap<>();
        params.put("idCard", idCard);
        params.put("type", type);
        params.put("model", model);
        params.put("sn", sn);
        // blockingFirst waits for the server's reply, so the binding exists before any screen asks
        // for the list.
        RetrofitUtil.getService().patientSN_binding(params).blockingFirst();
    }

    /** MainTab's me row opens the list, which shows {@code rows} instruments. */
    private InstrumentBinding openList(int rows) throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_instrument).performClick();
        // The list is built from the intent MainTab actually started, so whatever MainTab put into
        // it reaches the list; setup then runs it through create, start and resume.
        list = Robolectric.buildActivity(InstrumentBinding.class, TestSupport.nextStarted(main, InstrumentBinding.class)).setup();
        ListView lv = (ListView) list.get().findViewById(R.id.lv_instrument);
        // The adapter can still be null right after setup because the rows come from the server,
        // so both the null check and the exact count are waited on.
        TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return list.get();
    }

    /** Taps a row of the list: the details screen is asked for with the row's instrument. */
    private static Intent openRow(InstrumentBinding binding, int row) throws Exception {
        ((ListView) binding.findViewById(R.id.lv_instrument)).performItemClick(null, row, row);
        // The tapped row's instrument travels as the serializable "SNBeans" extra, which bean
        // reads back.
        return TestSupport.nextStarted(binding, Instrumentinformation.class);
    }

    private static SNBEAN.DataBean bean(Intent info) {
        return (SNBEAN.DataBean) info.getSerializableExtra("SNBeans");
    }

    private static Instrumentinformation details(InstrumentBinding binding) throws Exception {
        return Robolectric.buildActivity(Instrumentinformation.class, openRow(binding, 0)).setup().get();
    }

    private static AddInstrument openAdd(InstrumentBinding binding) throws Exception {
        binding.findViewById(R.id.ll_ad_instrument).performClick();
        return TestSupport.follow(binding, AddInstrument.class);
    }

    private static XCDropDownListView drop(Activity activity, int id) {
        return (XCDropDownListView) activity.findViewById(id);
    }

    private static void type(XCDropDownListView code, String text) {
        ((EditText) code.findViewById(R.id.et_drop_down_code)).setText(text);
    }

    private static void clickDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting the dialog is showing first makes a click on an already dismissed dialog fail
        // the test instead of doing nothing.
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void listShowsOwnInstrumentsAndOpensDetailsAndAdd() throws Exception {
        // Two bindings use the signed-in patient's idCard and the third uses another, so the list
        // must show exactly 2 rows.
        bind("110101199003071233", "血压计", "BPM-188", "BP-001");
        bind("110101199003071233", "体重秤", "VScale", "WS-002");
        bind("220101199001011234", "耳温枪", "MKErWenJi001", "ET-003");
        InstrumentBinding binding = openList(2);
        ListView lv = (ListView) binding.findViewById(R.id.lv_instrument);
        // The adapter's items are the type names, and position 1 holds the second own binding.
        assertEquals("体重秤", lv.getAdapter().getItem(1));
        SNBEAN.DataBean bean = bean(openRow(binding, 1));
        assertEquals("VScale", bean.getModel());
        assertEquals("WS-002", bean.getSn());
        openAdd(binding);
    }

    @Test
    public void bindChosenTypeAndModelThenListShowsIt() throws Exception {
        InstrumentBinding binding = openList(0);
        AddInstrument add = openAdd(binding);
        // Opening the type drop-down shows an AlertDialog; picking item 1 sets the type and fills
        // the model field with no second choice.
        drop(add, R.id.drop_down_list_view).findViewById(R.id.tv_drop_down_selected).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(1);
        assertEquals("体重秤", drop(add, R.id.drop_down_list_view).getName());
        assertEquals("VScale", drop(add, R.id.drop_down_list_view1).getName());
        type(drop(add, R.id.drop_down_list_view2), "WS-100");
        add.findViewById(R.id.bt_binding).performClick();
        // The result dialog replaces the type dialog as the latest one, and that change is how the
        // test knows the server has replied.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != types);
        assertEquals("绑定成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        clickDialog(R.id.custom_dialog_positive);
        // Confirming the success dialog closes the add screen.
        assertTrue(add.isFinishing());

        // Cycling the kept controller makes the list ask the server again, which now holds one
        // binding.
        list.pause().stop().restart().resume();
        ListView lv = (ListView) binding.findViewById(R.id.lv_instrument);
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("WS-100", bean(openRow(binding, 0)).getSn());

        // the same serial again: the server's reason shows, no success dialog
        AddInstrument again = openAdd(binding);
        // Remembered so later checks can prove that no new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        type(drop(again, R.id.drop_down_list_view2), "WS-100");
        again.findViewById(R.id.bt_binding).performClick();
        TestSupport.waitFor(() -> "该仪器已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(again.isFinishing());

        // the server unreachable: the network message shows, no success dialog
        server.route(MedicalServer.APP + "patientSN/binding", form -> {
            throw new IllegalStateException("server down");
        });
        // The route replaced just above throws for every binding request, and a new serial is
        // typed so the toast can't come from the duplicate-serial reply.
        type(drop(again, R.id.drop_down_list_view2), "WS-101");
        again.findViewById(R.id.bt_binding).performClick();
        TestSupport.waitFor(() -> "请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void scannedSerialFromCameraFrameFillsTheCodeField() throws Exception {
        AddInstrument add = openAdd(openList(0));
        // The image inside the serial drop-down starts the scanner.
        drop(add, R.id.drop_down_list_view2).getImageView().performClick();
        Intent scan = TestSupport.nextStarted(add, MipcaActivityCapture.class);
        // The scanner learns which scan it serves from the "scanning" extra.
        assertEquals("绑定扫描", scan.getStringExtra("scanning"));
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        showCode(capture, "SN-20240001");

        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("SN-20240001", result.getExtras().getString("result"));
        // Results between separately built activities are not routed by Robolectric, so the
        // capture's result is handed to AddInstrument by hand; its serial field then holds the
        // decoded text.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("SN-20240001", drop(add, R.id.drop_down_list_view2).getETName());
    }

    /** The system creates the preview surface; then the camera's next frame shows a QR code of text. */
    static void showCode(MipcaActivityCapture capture, String text) throws Exception {
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // Calling every registered surfaceCreated plays the system's part; the isPreviewing
            // check below confirms the activity opened the camera and started preview in response.
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the activity's private "camera" field by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is encoded at exactly the preview's width and height, so code.get(x, y)
        // exists for every luma pixel of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame has width*height luma bytes followed by half as many chroma bytes; a
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is the neutral chroma value, which keeps the picture grey; the luma plane is
        // overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Each dark QR cell becomes luma 0 and each light cell 255, stored row by row at
                // index y*width+x.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the registered preview callback as the camera's next frame; decoding
        // it must finish the capture with its result.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void detailsShowInstrumentAndUnbindRemovesIt() throws Exception {
        bind("110101199003071233", "血压计", "BPM-188", "BP-001");
        InstrumentBinding binding = openList(1);
        Instrumentinformation info = details(binding);
        // Three drop-downs on the details screen show the instrument's type, model and serial.
        assertEquals("血压计", drop(info, R.id.drop_down_list_view3).getName());
        assertEquals("BPM-188", drop(info, R.id.drop_down_list_view4).getName());
        assertEquals("BP-001", drop(info, R.id.drop_down_list_view5).getETName());

        // Unbinding asks for confirmation first; the positive button sends the request, and the
        // screen closes once the request is done.
        info.findViewById(R.id.bt_Relieve).performClick();
        clickDialog(R.id.custom_dialog_positive);
        TestSupport.waitFor(info::isFinishing);
        // Reloading the list after the unbind must leave no rows.
        list.pause().stop().restart().resume();
        ListView lv = (ListView) binding.findViewById(R.id.lv_instrument);
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 0);
    }

    @Test
    public void replaceSerialThenListHoldsTheNewOne() throws Exception {
        bind("110101199003071233", "血压计", "BPM-188", "BP-001");
        InstrumentBinding binding = openList(1);
        Instrumentinformation info = details(binding);
        info.findViewById(R.id.bt_replace).performClick();
        ReplaceBinding replace = TestSupport.follow(info, ReplaceBinding.class);
        // The replace screen starts with the current serial filled in.
        assertEquals("BP-001", drop(replace, R.id.drop_down_list_view9).getETName());
        type(drop(replace, R.id.drop_down_list_view9), "BP-009");
        replace.findViewById(R.id.bt_replace_ok).performClick();
        Intent back = TestSupport.nextStarted(replace, InstrumentBinding.class);
        // Replacing returns by starting InstrumentBinding with FLAG_ACTIVITY_CLEAR_TOP; the test
        // resumes the kept list instead of building a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ListView lv = (ListView) binding.findViewById(R.id.lv_instrument);
        // The row count stays 1 after a replace, so a new adapter object, not the count, is the
        // sign that the list reloaded.
        Object before = lv.getAdapter();
        list.pause().stop().restart().resume();
        TestSupport.waitFor(() -> lv.getAdapter() != before);
        SNBEAN.DataBean bean = bean(openRow(binding, 0));
        assertEquals("BP-009", bean.getSn());
        // Only the serial changes; the type is kept.
        assertEquals("血压计", bean.getType());
    }

    @Test
    public void helpPageOpensFromAddAndCloses() throws Exception {
        AddInstrument add = openAdd(openList(0));
        add.findViewById(R.id.rv_help).performClick();
        HelpActivity help = TestSupport.follow(add, HelpActivity.class);
        assertEquals("仪器绑定帮助", ((TextView) help.findViewById(R.id.title_tv)).getText().toString());
        // The title bar's left image closes the help screen.
        help.findViewById(R.id.title_image_left).performClick();
        assertTrue(help.isFinishing());
    }
}
