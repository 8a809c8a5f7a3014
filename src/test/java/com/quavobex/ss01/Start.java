package com.quavobex.ss01;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): the launcher opens inicio, which leads on as the app
 * goes, each screen printed and drawn under target/screens, until the app waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.stubs();
        Host.reset();
        Activity a = Host.launch();
        while (Host.waitFor(() -> org.robolectric.Shadows.shadowOf(Host.app()).peekNextStartedActivity() != null, 2000)) {
            a = Host.next();
        }
        System.out.println("[espera al usuario] " + a.getClass().getSimpleName());
    }
}
