/*
 * Starts the MedicalServer, launches WelcomeActivity under Robolectric and walks the chain of
 * screens that each one starts. It saves a PNG of every screen it reaches, and stops after five
 * screens or when no further screen starts before TestSupport.waitFor times out.
 */
package com.fentalia.meikangpatient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fentalia.meikangpatient.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MedicalServer;

/**
 * The app's start (the host's part only): runs the launcher screen under Robolectric against the
 * stand-in server, follows each screen it opens, and saves a PNG of each under target/screens/.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MedicalServer.start();
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int n = 1; screen != null && n <= 5; n++) {
            final Activity current = screen;
            save(current, n);
            final Intent[] next = new Intent[1];
            try {
                // waitFor throws AssertionError on timeout; here that marks the end of the chain
                // instead of failing the test.
                TestSupport.waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            } catch (AssertionError noMoreScreens) {
                next[0] = null;
            }
            // The next screen is built from the class named in the intent's component, and the
            // intent is passed along so the screen receives it as its own.
            screen = next[0] == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    private static void save(Activity screen, int n) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the decor view, the window's full view tree, into an ARGB_8888 bitmap of the
        // same size.
        decor.draw(new Canvas(bitmap));
        // Named by step and screen, e.g. 1-WelcomeActivity.png for the first.
        File out = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + out);
    }
}
