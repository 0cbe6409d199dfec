/*
 * Tests finding hospitals by region or by name, listing a hospital's doctors, and signing with a
 * doctor, against the stub MedicalServer with a patient signed in before each test. The region
 * tests pick areas from popup lists, check that a choice cascades to the first lower areas, and
 * check the placeholder and empty view when a level has nothing. The MyDoctor tests cover
 * applying, calling, cancelling, the block on a second application, and screens opened from the
 * "doctor" preferences cache. Server state lives in server.hospitals.signings, which tests seed
 * beforehand and read afterwards. The row and text helpers force a layout so list rows exist
 * before they are read or clicked.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.bean.provinceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.HospitalApi;
import stubserver.MedicalServer;

/** Finding a hospital by region or name, a hospital's doctors, signing with a doctor. */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {
    /**
     * A fresh stub server per test. Its routes can be swapped to simulate failures or empty
     * answers.
     */
    private MedicalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signedIn(server);
    }

    private static View row(ListView list, int position) {
        // Robolectric does not lay out views by itself. Measuring and laying out at 480 by 2000
        // makes the ListView create its child rows, which are indexed from the first visible
        // position. A row not laid out comes back null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(android.app.Activity screen, int id) {
        // Reads a TextView from the screen's whole decor view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the area popup of that tab and picks the named area once the list holds it. */
    private static void pick(NearbyHospital screen, int tab, final String name) throws Exception {
        // Clicking the tab opens the area popup, and the list is taken from the latest popup
        // window.
        screen.findViewById(tab).performClick();
        final ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_popup);
        // A one-element array lets the polling lambda record the index. -1 means the name has not
        // arrived yet, because the list fills asynchronously.
        final int[] at = {-1};
        TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((provinceInfo) list.getAdapter().getItem(i)).getName().equals(name)) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // Clicks the last row whose name matched.
        list.performItemClick(null, at[0], at[0]);
    }

    @Test
    public void findByRegionListsDistrictHospitalsAndOpensOne() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.main_grid_device);
        // The grid's last item opens the hospital search screen.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        final NearbyHospital screen = TestSupport.follow(main, NearbyHospital.class);
        final ListView hospitals = (ListView) screen.findViewById(R.id.listview);

        // Picking a province also selects its first city and that city's first district, and loads
        // that district's hospitals.
        pick(screen, R.id.ll_province, "广东省");
        // the first city and its first district are chosen, and that district's hospitals load
        TestSupport.waitFor(() -> hospitals.getAdapter().getCount() == 1);
        assertEquals("广州市", text(screen, R.id.tv_city));
        assertEquals("越秀区", text(screen, R.id.tv_area));
        pick(screen, R.id.ll_area, "天河区");
        // The row can be null until the new district's hospitals are laid out, so the check guards
        // against null before reading the name.
        TestSupport.waitFor(() -> row(hospitals, 0) != null && "广州市天河区人民医院".equals(text(row(hospitals, 0), R.id.tv_hosp_name)));
        assertEquals("020-38000004", text(row(hospitals, 0), R.id.tv_hosp_phone));
        assertEquals("2级医院", text(row(hospitals, 0), R.id.tv_hosp_level));

        // Opening a hospital passes its id and name as the hospId and name extras.
        hospitals.performItemClick(row(hospitals, 0), 0, 0);
        Intent hospital = TestSupport.nextStarted(screen, Hospital.class);
        assertEquals(4, hospital.getIntExtra("hospId", 0));
        assertEquals("广州市天河区人民医院", hospital.getStringExtra("name"));

        // a region with no lower areas empties the list, and the empty view shows
        pick(screen, R.id.ll_province, "台湾省");
        assertEquals(0, hospitals.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_empty).getVisibility());
        assertEquals("暂无", text(screen, R.id.tv_city));
    }

    @Test
    public void cityWithoutDistrictsOrProvinceWithoutCitiesShowsNone() throws Exception {
        // Keeps the original area route and wraps it. Two area codes now return an empty JSON
        // array, and every other code goes to the saved route, so the test can produce a city with
        // no districts and a province with no cities.
        final MedicalServer.Route areas = server.route(MedicalServer.APP + "getLowerAreaList");
        server.route(MedicalServer.APP + "getLowerAreaList",
                form -> "440300".equals(form.get("code")) || "110000".equals(form.get("code")) ? "[]" : areas.handle(form));
        final NearbyHospital screen = Robolectric.buildActivity(NearbyHospital.class).setup().get();
        final ListView hospitals = (ListView) screen.findViewById(R.id.listview);
        pick(screen, R.id.ll_province, "广东省");
        TestSupport.waitFor(() -> hospitals.getAdapter().getCount() == 1);
        // A city with no districts puts the placeholder in the district label and leaves no
        // hospitals.
        pick(screen, R.id.ll_city, "深圳市");
        TestSupport.waitFor(() -> "暂无".equals(text(screen, R.id.tv_area)));
        assertEquals(0, hospitals.getAdapter().getCount());

        // A province with no cities puts the placeholder in both labels.
        pick(screen, R.id.ll_province, "北京市");
        TestSupport.waitFor(() -> "暂无".equals(text(screen, R.id.tv_city)));
        assertEquals("暂无", text(screen, R.id.tv_area));
        assertEquals(0, hospitals.getAdapter().getCount());
    }

    @Test
    public void searchByNameListsMatchesAndOpensOne() throws Exception {
        NearbyHospital nearby = Robolectric.buildActivity(NearbyHospital.class).setup().get();
        nearby.findViewById(R.id.id_iv_right).performClick();
        SearchHospitalActivity search = TestSupport.follow(nearby, SearchHospitalActivity.class);
        final ListView hospitals = (ListView) search.findViewById(R.id.lv_search);
        ((EditText) search.findViewById(R.id.et_search)).setText("东城");
        search.findViewById(R.id.bt_search).performClick();
        // The name search returns two matches. The second one has hospId 2.
        TestSupport.waitFor(() -> hospitals.getAdapter().getCount() == 2);
        assertEquals("东城区和平里社区卫生服务中心", text(row(hospitals, 1), R.id.tv_hosp_name));
        hospitals.performItemClick(row(hospitals, 1), 1, 1);
        Intent hospital = TestSupport.nextStarted(search, Hospital.class);
        assertEquals(2, hospital.getIntExtra("hospId", 0));
    }

    /**
     * Builds the Hospital screen directly with the extras a list click would pass.
     */
    private Hospital hospital(int id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Hospital.class);
        intent.putExtra("hospId", id);
        intent.putExtra("name", name);
        return Robolectric.buildActivity(Hospital.class, intent).setup().get();
    }

    @Test
    public void hospitalListsItsDoctorsWithSignedCount() throws Exception {
        // A signing in state 1 by another patient with doctor 1 is seeded, so the first doctor's
        // signed count shows 1 and the second's shows 0.
        HospitalApi.Signing signed = new HospitalApi.Signing();
        signed.doctorId = 1;
        signed.patientIdCard = "110101199001010011";
        signed.state = "1";
        server.hospitals.signings.add(signed);
        Hospital screen = hospital(1, "北京市东城区第一人民医院");
        final ListView doctors = (ListView) screen.findViewById(R.id.lv_doctor);
        // Doctors load asynchronously. The adapter is null until they arrive.
        TestSupport.waitFor(() -> doctors.getAdapter() != null);
        assertEquals(2, doctors.getAdapter().getCount());
        View first = row(doctors, 0);
        assertEquals("刘明", text(first, R.id.doctor_name));
        assertEquals("主任医师", text(first, R.id.doctor_position));
        assertEquals("全科", text(first, R.id.doctor_Department));
        assertEquals("1", text(first, R.id.doctor_number));
        assertEquals("0", text(row(doctors, 1), R.id.doctor_number));
    }

    @Test
    public void signWithDoctorThenCancelAndPhone() throws Exception {
        Hospital screen = hospital(1, "北京市东城区第一人民医院");
        final ListView doctors = (ListView) screen.findViewById(R.id.lv_doctor);
        TestSupport.waitFor(() -> doctors.getAdapter() != null);
        // Signing from a doctor's row opens MyDoctor for that doctor.
        row(doctors, 0).findViewById(R.id.doctor_sign).performClick();
        MyDoctor doctor = TestSupport.follow(screen, MyDoctor.class);
        assertEquals("刘明", text(doctor, R.id.doctor_name));

        // The phone button asks for confirmation. Confirming starts an ACTION_CALL intent to the
        // doctor's number.
        doctor.findViewById(R.id.bt_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        Intent call = shadowOf(doctor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());

        // Signing shows an agreement dialog, and only the positive button sends the application.
        doctor.findViewById(R.id.bt_sign).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("签约协议", text(confirm.getWindow().getDecorView(), R.id.custom_dialog_title));
        confirm.findViewById(R.id.custom_dialog_positive).performClick();
        final SharedPreferences prefs = doctor.getSharedPreferences("doctor", Context.MODE_PRIVATE);
        // The application must reach the server in state 0 and also be cached as state 0 in the
        // doctor preferences.
        TestSupport.waitFor(() -> server.hospitals.signings.size() == 1 && "0".equals(prefs.getString("state", "")));
        HospitalApi.Signing signing = server.hospitals.signings.get(0);
        assertEquals(1, signing.doctorId);
        assertEquals("110101199003071233", signing.patientIdCard);
        assertEquals("0", signing.state);
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.ll_sign).getVisibility());
        assertEquals("取消签约", text(doctor, R.id.tv_sign));

        // while the application is pending, another doctor cannot be signed
        row(doctors, 1).findViewById(R.id.doctor_sign).performClick();
        assertEquals("签约正在申请中", ShadowToast.getTextOfLatestToast());

        doctor.findViewById(R.id.tv_sign).performClick();
        // The test waits on the same Signing object it took from the list, so cancelling must
        // update that record to state 2 rather than add a new one. The cache changes as well, and
        // the screen then finishes.
        TestSupport.waitFor(() -> "2".equals(signing.state) && "2".equals(prefs.getString("state", "")));
        TestSupport.waitFor(doctor::isFinishing);
    }

    /** The cache an application leaves (isfirst false), with that doctor's ids and mobile; then 我 → 我的医生. */
    private static MyDoctor openCachedDoctor(String state, String id, String name) throws Exception {
        // Writes the cache keys MyDoctor reads at startup. doctorId is always "1" here, and only
        // id varies between callers.
        RuntimeEnvironment.getApplication().getSharedPreferences("doctor", Context.MODE_PRIVATE).edit().putBoolean("isfirst", false)
                .putString("state", state).putString("id", id).putString("doctorId", "1").putString("drName", name).commit();
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_me)).setChecked(true);
        main.findViewById(R.id.me_my_doctor).performClick();
        return TestSupport.follow(main, MyDoctor.class);
    }

    private HospitalApi.Signing signing(int doctorId, String state) {
        HospitalApi.Signing signing = new HospitalApi.Signing();
        // Ids count up from 1 with the list size. They stay unique because the tests only add
        // signings.
        signing.id = server.hospitals.signings.size() + 1;
        signing.doctorId = doctorId;
        signing.patientIdCard = "110101199003071233";
        signing.state = state;
        server.hospitals.signings.add(signing);
        return signing;
    }

    @Test
    public void cachedDoctorCancelsOnlyWhenTheServerAnswers() throws Exception {
        // The server record is in state 1 while the cache still says 0.
        HospitalApi.Signing signed = signing(1, "1");
        final MyDoctor doctor = openCachedDoctor("0", "1", "刘明");
        // The screen shows its cancel label only after checking with the server.
        TestSupport.waitFor(() -> "取消签约".equals(text(doctor, R.id.bt_signing)));
        // The real route is saved, then replaced with one that throws, so the cancel request
        // fails.
        MedicalServer.Route apply = server.route(MedicalServer.APP + "sign/apply");
        server.route(MedicalServer.APP + "sign/apply", form -> {
            throw new IllegalStateException("server down");
        });
        doctor.findViewById(R.id.bt_signing).performClick();
        // When the request fails, a network toast appears, the cached state stays 0 and the screen
        // stays open.
        TestSupport.waitFor(() -> "请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences prefs = doctor.getSharedPreferences("doctor", Context.MODE_PRIVATE);
        assertEquals("0", prefs.getString("state", ""));
        assertFalse(doctor.isFinishing());

        // With the original route back, the same click cancels: server and cache both go to state
        // 2 and the screen finishes.
        server.route(MedicalServer.APP + "sign/apply", apply);
        doctor.findViewById(R.id.bt_signing).performClick();
        TestSupport.waitFor(doctor::isFinishing);
        assertEquals("2", signed.state);
        assertEquals("2", prefs.getString("state", ""));
    }

    @Test
    public void cachedDoctorAfterCancelledSigningAppliesAgainFromTheAgreement() throws Exception {
        // The server record is cancelled (state 2) while the cache still says 0. The screen then
        // shows its first-sign layout.
        signing(1, "2");
        final MyDoctor doctor = openCachedDoctor("0", "1", "刘明");
        TestSupport.waitFor(() -> doctor.findViewById(R.id.ll_frist).getVisibility() == View.VISIBLE);
        doctor.findViewById(R.id.bt_sign).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // Applying again adds a second record for doctor 1 in state 0 instead of reviving the
        // cancelled one.
        TestSupport.waitFor(() -> server.hospitals.signings.size() == 2);
        assertEquals(1, server.hospitals.signings.get(1).doctorId);
        assertEquals("0", server.hospitals.signings.get(1).state);
    }

    @Test
    public void resigningFromTheCacheAppliesToTheCachedDoctor() throws Exception {
        // The cache is in state 3 with id "2". The screen offers to sign again, and no signing is
        // seeded on the server.
        final MyDoctor doctor = openCachedDoctor("3", "2", "周静");
        assertEquals("重新签约", text(doctor, R.id.tv_sign));
        doctor.findViewById(R.id.tv_sign).performClick();
        TestSupport.waitFor(doctor::isFinishing);
        assertEquals(1, server.hospitals.signings.size());
        // The cache's doctorId is always "1", so a record for doctor 2 shows the new application
        // takes the doctor from the id key.
        assertEquals(2, server.hospitals.signings.get(0).doctorId);
    }
}
