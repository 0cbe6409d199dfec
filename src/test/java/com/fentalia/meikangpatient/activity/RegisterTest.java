/*
 * Tests registration in two steps against MedicalServer. RegisterPhoneActivity checks phone, code,
 * password and the terms box and creates the account. RegisterCardIDActivity then stores the id
 * number and name and returns to login. Screens are reached through LoginActivity's register
 * button or built directly with the userID extra the phone step passes on. Checks made on the
 * device show their toast at once and are asserted directly, while server answers are polled with
 * toast.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.EncryptUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Registration from LoginActivity's register button: the phone, then the archive (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private static final String MOBILE = "13900000002";
    private MedicalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    private RegisterPhoneActivity registerScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_btn).performClick();
        return TestSupport.follow(login, RegisterPhoneActivity.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void toast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerPhoneWithCodeOpensArchiveScreen() throws Exception {
        RegisterPhoneActivity register = registerScreen();
        // Tapping the terms link opens the terms screen.
        register.findViewById(R.id.tv_agree_use_terms).performClick();
        TestSupport.nextStarted(register, CreditTermsActivity.class);
        type(register, R.id.phone_number_register_et, MOBILE);
        register.findViewById(R.id.get_verify_code_btn).performClick();
        toast("获取验证码成功");
        // The code button stays disabled after a code has been sent.
        assertFalse(register.findViewById(R.id.get_verify_code_btn).isEnabled());
        type(register, R.id.verify_code_register_et, server.accounts.codes.get(MOBILE));
        type(register, R.id.password_register_et, "abc123");
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(true);
        register.findViewById(R.id.register_phone_btn).performClick();
        Intent archive = TestSupport.nextStarted(register, RegisterCardIDActivity.class);
        AccountApi.User user = server.accounts.usersByMobile.get(MOBILE);
        // The new account's id is passed on as the userID extra; the account has user kind "1" and
        // the MD5 of the typed password.
        assertEquals(user.id, archive.getStringExtra("userID"));
        assertEquals("1", user.userKind);
        assertEquals(EncryptUtil.md5Encrypt("abc123"), user.password);
    }

    @Test
    public void archiveThenLoginWithTheNewAccountReachesMainTab() throws Exception {
        // Puts an account with id "8" on the server directly, so the archive step can run without
        // the phone step.
        AccountApi.User user = new AccountApi.User();
        user.id = "8";
        user.mobile = MOBILE;
        user.password = EncryptUtil.md5Encrypt("abc123");
        server.accounts.usersByMobile.put(MOBILE, user);
        RegisterCardIDActivity archive = Robolectric.buildActivity(RegisterCardIDActivity.class,
                new Intent().putExtra("userID", "8")).setup().get();
        type(archive, R.id.id_register_et, "110105198506124027");
        type(archive, R.id.name_register_et, "李四");
        archive.findViewById(R.id.register_confim_btn).performClick();
        LoginActivity login = TestSupport.follow(archive, LoginActivity.class);
        // Waits until the "ReferenceValue" preferences contain this key before checking the
        // server's patient.
        TestSupport.waitFor(() -> LoginActivityTest.prefs("ReferenceValue").contains("101005High"));
        assertEquals("李四", user.patient.realname);

        type(login, R.id.login_edit_account, MOBILE);
        type(login, R.id.login_edit_password, "abc123");
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.follow(login, MainTab.class);
        // Logging in sets SystemConst.idCard and patientId from the patient the archive step
        // created.
        assertEquals("110105198506124027", SystemConst.idCard);
        assertEquals(Long.valueOf(user.patient.id), SystemConst.patientId);
    }

    @Test
    public void skipOpensMainTab() throws Exception {
        // Built without a userID extra; skipping still opens MainTab.
        RegisterCardIDActivity archive = Robolectric.buildActivity(RegisterCardIDActivity.class).setup().get();
        archive.findViewById(R.id.register_skip_btn).performClick();
        TestSupport.nextStarted(archive, MainTab.class);
    }

    @Test
    public void refusesBrokenRulesTakenMobileWrongCodeAndBadIdNumber() throws Exception {
        RegisterPhoneActivity register = registerScreen();
        // A seven-digit phone is refused when a code is requested.
        type(register, R.id.phone_number_register_et, "1390000");
        register.findViewById(R.id.get_verify_code_btn).performClick();
        assertEquals("请输入正确的手机号!", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone_number_register_et, MOBILE);
        register.findViewById(R.id.register_phone_btn).performClick();
        assertEquals("请先查看使用条款并同意！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) register.findViewById(R.id.cb_agree)).setChecked(true);
        register.findViewById(R.id.register_phone_btn).performClick();
        assertEquals("验证码输入为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.verify_code_register_et, "000000");
        // 123456 is six characters but all digits, so the digit rule fires; ab12 below has letters
        // but only four characters, so the length rule fires.
        type(register, R.id.password_register_et, "123456");
        register.findViewById(R.id.register_phone_btn).performClick();
        assertEquals("密码不能为纯数字", ShadowToast.getTextOfLatestToast());
        type(register, R.id.password_register_et, "ab12");
        register.findViewById(R.id.register_phone_btn).performClick();
        assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());

        // Fixes the server's code at 123456, so the typed 000000 is wrong.
        server.accounts.codes.put(MOBILE, "123456");
        type(register, R.id.password_register_et, "abc123");
        register.findViewById(R.id.register_phone_btn).performClick();
        toast("验证码错误");

        // signedIn gives 13800000001 an account, so a code request for it is refused as taken.
        TestSupport.signedIn(server);
        type(register, R.id.phone_number_register_et, "13800000001");
        register.findViewById(R.id.get_verify_code_btn).performClick();
        toast("该手机号已注册");
        // Two seconds after that refusal the code button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(register.findViewById(R.id.get_verify_code_btn).isEnabled());

        RegisterCardIDActivity archive = Robolectric.buildActivity(RegisterCardIDActivity.class,
                new Intent().putExtra("userID", "7")).setup().get();
        // Differs from the valid 110105198506124027 only in its last digit, so the check-digit
        // test fails locally and the toast is read at once.
        type(archive, R.id.id_register_et, "110105198506124028");
        type(archive, R.id.name_register_et, "李四");
        archive.findViewById(R.id.register_confim_btn).performClick();
        assertEquals("身份证校验码错误", ShadowToast.getTextOfLatestToast());
    }
}
