/*
 * Checks WelcomeActivity's start-up login from saved credentials. Matching credentials reach
 * MainTab and restore the patient id. A wrong saved password or a failing login request leads to
 * LoginActivity.
 */
package com.fentalia.meikangpatient.activity;

import static org.junit.Assert.assertEquals;

import com.fentalia.meikangpatient.TestSupport;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.EncryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.MedicalServer;

/** WelcomeActivity on a later start with a saved login (issue 3 job 2). */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    private MedicalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signedIn(server);
        // Cleared after signedIn set it, so a 70 afterwards can only come from the login
        // WelcomeActivity performs.
        SystemConst.patientId = null;
        // The saved phone and md5 password match the user the server knows, with the first-use and
        // version entries already filled in.
        LoginActivityTest.prefs("config").edit().putString("isFirstUse20160601", "no").putString("versoncode", "2.0.1")
                .putString("PHONELOGIN", "13800000001").putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt("abc123")).commit();
    }

    @Test
    public void savedLoginLogsInAndOpensMainTab() throws Exception {
        TestSupport.follow(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainTab.class);
        assertEquals(Long.valueOf(70), SystemConst.patientId);
    }

    @Test
    public void failedOrUnansweredLoginOpensLogin() throws Exception {
        LoginActivityTest.prefs("config").edit().putString("PASSWORDLOGIN", EncryptUtil.md5Encrypt("old")).commit();
        TestSupport.nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);

        // The login route now throws, so the request gets no normal answer and WelcomeActivity
        // must still fall back to LoginActivity.
        server.route(MedicalServer.APP + "login", form -> {
            throw new IllegalStateException("server down");
        });
        TestSupport.nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);
    }
}
