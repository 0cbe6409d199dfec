/*
 * Logs in through LoginActivity against the test server and checks what a login leaves behind: the
 * static session in SystemConst, the "config" preferences, the IM login user and the stored
 * reference values. The login helper builds the screen, fills the fields and taps the button.
 * follow and nextStarted then show which screen the login opened. prefs and latestDialogMessage
 * are also used by other tests in the package. setUp clears the static patientId and idCard so the
 * values checked later are ones the login itself wrote.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.model.UserInfo;
import com.fentalia.meikangpatient.utils.EncryptUtil;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** Logging in from LoginActivity (issue 3 jobs 1 and 4). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MedicalServer server;
    /**
     * The server's account for the signed-in user, changed in place to steer the server's answers:
     * mobile, userKind and patient.
     */
    private AccountApi.User user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        user = TestSupport.signedIn(server);
        SystemConst.patientId = null;
        SystemConst.idCard = "";
    }

    static SharedPreferences prefs(String name) {
        // Opens the app's private preferences file of that name; these tests use "config",
        // "ReferenceValue" and "DeviceChecked".
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The message of the latest alert dialog shown (progress dialogs included). */
    static CharSequence latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    /** Opens the login screen, types the account (and password unless null) and taps 登录. */
    static LoginActivity login(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edit_account)).setText(mobile);
        // A null password leaves the field as the screen set it up, which is how the
        // empty-password refusal is reached.
        if (password != null) {
            ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        }
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void loginSetsSessionSavesLoginSignsInImAndOpensMainTab() throws Exception {
        // a mobile no other test signs in with, as the IM stand-in keeps its user between tests
        user.mobile = "13800000011";
        // The account is also registered under the new mobile so the server finds it at login.
        server.accounts.usersByMobile.put(user.mobile, user);
        MainTab main = TestSupport.follow(login("13800000011", "abc123"), MainTab.class);
        assertEquals(Long.valueOf(70), SystemConst.patientId);
        assertEquals("110101199003071233", SystemConst.idCard);
        assertEquals("13800000011", prefs("config").getString("PHONELOGIN", ""));
        // The password is saved as its MD5 digest, not as typed.
        assertEquals(EncryptUtil.md5Encrypt("abc123"), prefs("config").getString("PASSWORDLOGIN", ""));
        assertEquals("no", prefs("config").getString("quitLogin", ""));
        assertEquals("13800000011", TIMManager.getInstance().getLoginUser());
        assertEquals("13800000011", UserInfo.getInstance().getId());
        assertFalse(UserInfo.getInstance().getUserSig().isEmpty());
        // signed in, each new message is posted as a notification
        MessageEvent.getInstance().onNewMessage(new TIMMessage());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // One new message must give exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void savedLoginSendsSavedDigestAndStoresReferenceValues() throws Exception {
        // a start after logging out: the splash builds the database and opens the login screen
        prefs("config").edit().putString("isFirstUse20160601", "no").putString("quitLogin", "yes")
                .putString("PHONELOGIN", "13800000001").putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt("abc123")).commit();
        // With first use done and quitLogin "yes", the splash screen opens the login screen
        // instead of logging in.
        LoginActivity login = TestSupport.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);
        // The password field shows a fixed placeholder, not the saved digest; tapping login then
        // sends the saved digest.
        assertEquals("$password12345678$", ((EditText) login.findViewById(R.id.login_edit_password)).getText().toString());
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.follow(login, MainTab.class);
        // Reference values arrive after MainTab has opened, so the test waits for one key before
        // reading the rest.
        TestSupport.waitFor(() -> prefs("ReferenceValue").contains("101005High"));
        assertEquals("36.0", prefs("ReferenceValue").getString("101005Low", ""));
        Cursor rows = login.openOrCreateDatabase("medical.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT testItemCode FROM testreferencevalue", null);
        // The table must hold one row per reference value the server sent.
        assertEquals(server.data.getAsJsonArray("referenceValues").size(), rows.getCount());
        rows.close();
    }

    @Test
    public void refusesEmptyFieldWrongPasswordAndDoctorAndSendsUserWithoutArchiveToArchive() throws Exception {
        login("13800000001", null);
        // The empty password is refused before any request is made, so the toast is there without
        // waiting.
        assertEquals("密码输入为空", ShadowToast.getTextOfLatestToast());

        login("13800000001", "wrong1");
        TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // userKind "2" is the doctor case: the login shows a dialog and starts no screen.
        user.userKind = "2";
        LoginActivity doctor = login("13800000001", "abc123");
        TestSupport.waitFor(() -> "医生账号不能登录个人端，请输入个人账号".equals(latestDialogMessage()));
        assertNull(shadowOf(doctor).getNextStartedActivity());

        user.userKind = "1";
        // With no patient record, the login starts RegisterCardIDActivity with the account's id as
        // "userID".
        user.patient = null;
        Intent archive = TestSupport.nextStarted(login("13800000001", "abc123"), RegisterCardIDActivity.class);
        assertEquals("7", archive.getStringExtra("userID"));
    }

    @Test
    public void backWithAFieldFocusedFirstLeavesTheFieldThenTheScreen() throws Exception {
        // the user has tapped a field, as on a phone's touch screen
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = (EditText) login.findViewById(R.id.login_edit_account);
        account.requestFocus();
        // The first back only clears the field's focus and shows the register and
        // forgotten-password row again; the second back closes the screen.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(account.hasFocus());
        assertEquals(View.VISIBLE, login.findViewById(R.id.reg_and_forget_password_layout).getVisibility());
        assertFalse(login.isFinishing());
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }
}
