package com.elnovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start launcher (README): boots ElnoVikApplication and MainActivity on the host under Robolectric,
 * against the server stand-in, and prints what the main screen shows. Not a test: run it with
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Starts the stub server directly, without TestSupport.
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles for about 5 s (100 × 50 ms) with no condition, so background loads can reach the
        // screen.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StringBuilder screen = new StringBuilder("=== ElnoVik main screen ===\n");
        print(activity.getWindow().getDecorView(), screen, "");
        System.out.println(screen);
    }

    private static void print(View view, StringBuilder out, String indent) {
        // A hidden view skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation deepens only below views that have an id; id-less wrappers add none.
                print(group.getChildAt(i), out, indent + (view.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
