/*
 * Covers the forgotten-password, change-password and security-menu flows against MedicalServer.
 * The signed-in user's saved login in "config" holds phone 13800000001 and the MD5 of abc123.
 * forgetScreen and changeScreen each start from a fresh LoginActivity or MainTab, follow the
 * started intents to the target screen, fill its fields and press its button. Results are read
 * from toasts, dialog messages and the server's stored user. Server replies come back
 * asynchronously, so outcomes are polled with waitFor.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.utils.EncryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Forgotten, reset and changed passwords, and the security menu (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private MedicalServer server;
    private AccountApi.User user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        user = TestSupport.signedIn(server);
        // The saved password is the MD5 digest, the same form the server keeps in user.password.
        LoginActivityTest.prefs("config").edit().putString("PHONELOGIN", "13800000001")
                .putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt("abc123")).commit();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Polls until the latest toast matches, since it appears only after the server answers.
     */
    private static void toast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ForgetPasswordActivity forgetScreen(String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password_btn).performClick();
        ForgetPasswordActivity forget = TestSupport.follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.phone_number_forget_et, phone);
        // Requesting a code makes the server store it in accounts.codes under the phone, where
        // tests read it back.
        forget.findViewById(R.id.get_verify_code_btn).performClick();
        return forget;
    }

    private PasswordChangeActivity changeScreen(String oldPassword, String newPassword, String confirm) throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_safety).performClick();
        SavetySetActivity safety = TestSupport.follow(main, SavetySetActivity.class);
        safety.findViewById(R.id.ll_change_pass_safety).performClick();
        PasswordChangeActivity change = TestSupport.follow(safety, PasswordChangeActivity.class);
        type(change, R.id.pass_old_et, oldPassword);
        type(change, R.id.pass_new_et, newPassword);
        type(change, R.id.pass_new_confirm_et, confirm);
        change.findViewById(R.id.pass_change_btn).performClick();
        return change;
    }

    @Test
    public void forgottenPasswordIsResetAndOnlyTheNewOneLogsIn() throws Exception {
        ForgetPasswordActivity forget = forgetScreen("13800000001");
        toast("获取验证码成功");
        type(forget, R.id.verify_code_forget_et, server.accounts.codes.get("13800000001"));
        type(forget, R.id.password_forget_et, "newpass1");
        forget.findViewById(R.id.set_new_passwprd_btn).performClick();
        TestSupport.waitFor(forget::isFinishing);
        // The server now holds the MD5 of the new password.
        assertEquals(EncryptUtil.md5Encrypt("newpass1"), user.password);

        // The old password is refused once the reset is done.
        LoginActivityTest.login("13800000001", "abc123");
        toast("用户名或密码错误");
        // the saved login now holds the new password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.follow(login, MainTab.class);
    }

    @Test
    public void securityMenuOpensChangeAndReset() throws Exception {
        MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
        main.findViewById(R.id.me_safety).performClick();
        SavetySetActivity safety = TestSupport.follow(main, SavetySetActivity.class);
        safety.findViewById(R.id.ll_change_pass_safety).performClick();
        TestSupport.nextStarted(safety, PasswordChangeActivity.class);
        safety.findViewById(R.id.ll_reset_pass_safety).performClick();
        Intent reset = TestSupport.nextStarted(safety, ForgetPasswordActivity.class);
        // The reset entry marks its request with ForgetOrSet set to "set".
        assertEquals("set", reset.getStringExtra("ForgetOrSet"));
    }

    @Test
    public void changedPasswordLogsInAfterwards() throws Exception {
        PasswordChangeActivity change = changeScreen("abc123", "newpass1", "newpass1");
        toast("密码修改成功");
        assertEquals(EncryptUtil.md5Encrypt("newpass1"), user.password);
        // With these two preference values set, WelcomeActivity goes on to MainTab using the
        // stored login, which now carries the changed password.
        LoginActivityTest.prefs("config").edit().putString("isFirstUse20160601", "no").putString("versoncode", "2.0.1").commit();
        TestSupport.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainTab.class);
    }

    @Test
    public void refusesWrongCodeUnknownPhoneWrongOldPasswordAndMismatch() throws Exception {
        ForgetPasswordActivity forget = forgetScreen("13800000001");
        toast("获取验证码成功");
        // Picks a code that cannot match the server's: 999999, or 000000 if 999999 happens to be
        // the real code.
        type(forget, R.id.verify_code_forget_et, "999999".equals(server.accounts.codes.get("13800000001")) ? "000000" : "999999");
        type(forget, R.id.password_forget_et, "newpass1");
        forget.findViewById(R.id.set_new_passwprd_btn).performClick();
        // A wrong code is reported in a dialog rather than a toast.
        TestSupport.waitFor(() -> "设置新密码失败".equals(LoginActivityTest.latestDialogMessage()));
        // A phone with no account is refused as soon as a code is requested.
        forgetScreen("13900000009");
        toast("该手机号未注册");

        changeScreen("wrong1", "newpass1", "newpass1");
        toast("原密码错误");
        changeScreen("abc123", "newpass1", "newpass2");
        TestSupport.waitFor(() -> "两次新密码不一致".equals(LoginActivityTest.latestDialogMessage()));
        // After the wrong code, wrong old password and mismatched confirmation, the stored
        // password is still the digest of abc123.
        assertEquals(EncryptUtil.md5Encrypt("abc123"), user.password);
    }
}
