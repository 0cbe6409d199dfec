package com.fentalia.meikangpatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.EncryptUtil;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubserver.AccountApi;
import stubserver.MedicalServer;

/** What the tests share: the stand-in server, waiting on the main looper, following started screens. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in server with nothing stored yet; the app is pointed at it. */
    public static MedicalServer server() throws Exception {
        MedicalServer server = MedicalServer.start();
        server.reset();
        return server;
    }

    /**
     * A patient whom the server knows (mobile 13800000001, password "abc123", ID card
     * 110101199003071233, height 170), with the session fields set as a login sets them.
     */
    public static AccountApi.User signedIn(MedicalServer server) throws Exception {
        AccountApi.User user = new AccountApi.User();
        user.id = "7";
        user.mobile = "13800000001";
        user.password = EncryptUtil.md5Encrypt("abc123");
        user.patient = new AccountApi.Patient();
        user.patient.id = 70;
        user.patient.idCard = "110101199003071233";
        user.patient.realname = "张三";
        user.patient.height = "170";
        server.accounts.usersByMobile.put(user.mobile, user);
        server.accounts.patients.put(user.patient.id, user.patient);
        SystemConst.userId = user.id;
        SystemConst.PHONENUM = user.mobile;
        SystemConst.patientId = user.patient.id;
        SystemConst.idCard = user.patient.idCard;
        SystemConst.realName = user.patient.realname;
        SystemConst.HEIGHT = user.patient.height;
        return user;
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done = condition.call();
            if (done != null && done) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    /** Waits for the screen that {@code from} starts next and checks which it is. */
    public static Intent nextStarted(final Activity from, Class<? extends Activity> expected) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Opens the screen that {@code from} starts next, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return Robolectric.buildActivity(expected, nextStarted(from, expected)).setup().get();
    }
}
