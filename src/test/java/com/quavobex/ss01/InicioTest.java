/*
 * Tests the app's first screens. From the launcher, inicio passes to ingreso when a network is up,
 * and to noInternet when none is; noInternet's Continuar leads back to inicio. A help button opens
 * a dialog whose WebView loads help.htm at that screen's anchor. Each test moves from screen to
 * screen with Host: launch, then next for every activity the app starts.
 */
package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Launch and help. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Before
    public void setUp() throws Exception {
        // The stubs start only on the first call in the JVM. reset then drops the screens and
        // services the previous test left and puts the phone back on mobile data only.
        Host.stubs();
        Host.reset();
    }

    @Test
    public void conConexionAbreIngreso() {
        Host.launch();
        assertEquals(ingreso.class, Host.next().getClass());
    }

    @Test
    public void sinConexionNoInternetYContinuarVuelveAInicio() {
        // Neither Wi-Fi nor mobile is connected, so no network is active.
        Host.red(false, false);
        Host.launch();
        Activity sin = Host.next();
        assertEquals(noInternet.class, sin.getClass());
        Host.click(sin, R.id.btnContinuar);
        assertEquals(inicio.class, Host.next().getClass());
    }

    @Test
    public void ayudaAbreHelpEnSuAncla() throws Exception {
        Host.launch();
        Activity ing = Host.next();
        assertEquals("file:///android_asset/help.htm#ingreso", ayuda(ing, R.id.btnAyuda));

        Activity c01 = Host.open(new android.content.Intent(Host.app(), config01.class));
        assertEquals("file:///android_asset/help.htm#configuracion", ayuda(c01, R.id.btnAyuda));

        try (InputStream in = Host.app().getAssets().open("help.htm")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String ancla : new String[] {"ingreso", "operacion", "configuracion"}) {
                assertTrue(ancla, html.contains("id=\"" + ancla + "\""));
            }
        }
    }

    static String ayuda(Activity a, int id) {
        Host.click(a, id);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return shadowOf((WebView) d.findViewById(R.id.wvText)).getLastLoadedUrl();
    }
}
