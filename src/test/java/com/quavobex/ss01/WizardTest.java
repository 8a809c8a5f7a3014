package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a device: the Wi-Fi wizard config01 .. config07. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    @Test
    public void agregarDispositivoPorWifi() {
        Host.wifi("Casa", null);
        Activity base = Usuario.nuevo(Usuario.email(), CuentaTest.DISPO);
        assertEquals(mBase.class, base.getClass());
        Activity c01 = dispositivo(base);
        assertTrue(texto(c01, R.id.txtWIFI).contains("Casa"));
        Usuario.escribir(c01, R.id.pss1, "claveCasa");
        Host.click(c01, R.id.btnContinuar);
        Activity c02 = Host.next();
        assertEquals(config02.class, c02.getClass());
        Host.allow(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.click(c02, R.id.btnContinuar);
        assertEquals(config03.class, Host.next().getClass());
        Host.escaneo("Casa", "ESP_1234");
        Activity nom = Host.next();
        assertEquals(cfgNombre.class, nom.getClass());
        Usuario.escribir(nom, R.id.pss1, "Lampara");
        Host.click(nom, R.id.i3);
        Host.click(nom, R.id.btnContinuar);
        assertEquals(config06.class, Host.next().getClass());
        // as from Android 10 on, the network state broadcasts do not name the network (config06, esperawifi)
        Host.nombreEnDifusion = false;
        assertEquals("ESP_1234", Host.unirse(null, stubs.SwitchDevice.DIRECCION));
        assertEquals(esperawifi.class, Host.next().getClass());
        String tz = leeini.retrieveset("USOH", Host.app());
        assertEquals("p1=Lampara&p2=Casa&p3=claveCasa&p4=0&p5=0&p6=" + tz + "&p7=" + leeini.retrieveset("devID", Host.app()),
                System.getProperties().get("ss01.cfh"));
        assertEquals(CuentaTest.DISPO, leeini.retrieveset("dev00", Host.app()));
        assertEquals("X0cv-1234|@3|@Lampara|@|@|@3|@0|@" + tz + "|@1.0|@0", leeini.retrieveset("dev01", Host.app()));

        Host.wifi("Casa", null);
        Activity c07 = Host.next();
        assertEquals(config07.class, c07.getClass());
        Host.click(c07, R.id.btnVolver7);
        Activity base2 = Host.next();
        assertEquals(mBase.class, base2.getClass());
        // once the device's state reply came, its row switches it through the device
        assertTrue(Host.waitFor(() -> boton(base2, "Lampara") == R.drawable.b0, 10000));
        fila(base2, "Lampara").findViewById(R.id.myButton).performClick();
        assertTrue(Host.waitFor(() -> boton(base2, "Lampara") == R.drawable.b1, 10000));
    }

    @Test
    public void wizardSinWifiSinDispositivoYFallas() {
        Host.wifi(null, null);
        Activity c01 = dispositivo(Usuario.nuevo(Usuario.email(), CuentaTest.DISPO));
        assertFalse(c01.findViewById(R.id.btnContinuar).isEnabled());
        assertTrue(texto(c01, R.id.txtWIFI).startsWith("No estas esta conectado a ninguna red WIFI."));
        Host.wifi("Casa", null);
        Host.click(c01, R.id.btnRefre);
        assertTrue(c01.findViewById(R.id.btnContinuar).isEnabled());
        Host.allow(Manifest.permission.ACCESS_FINE_LOCATION);

        // no cv- or ESP_ network: config05, whose Continuar goes back to config01
        c01 = config05(hasta03(c01, "Casa"));

        // the device answers NO (no name): "Error:NO" and config05
        config06(c01, "");
        Host.unirse(null, stubs.SwitchDevice.DIRECCION);
        assertTrue(Host.toast("Error:NO"));
        c01 = config05(Host.next());

        // the device does not answer: excutePost gives "" (it catches every exception), so after
        // its retries it is the same "Error:NO" and config05; the IOException branch (noInternet)
        // is never reached. The retries run off the main thread, which the broadcast leaves at once.
        ShadowToast.reset();
        config06(c01, "Lampara");
        Host.unirse(null, "127.0.0.3");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Host.toast("Error:NO"));
        c01 = config05(Host.next());

        // the phone ends up on another network than the device's: config05
        config06(c01, "Lampara");
        assertEquals("ESP_1234", Host.unirse("Casa", null));
        c01 = config05(Host.next());

        // Otro in config07 starts the wizard again
        Activity c07 = Host.open(new android.content.Intent(Host.app(), config07.class));
        Host.click(c07, R.id.btnOtro7);
        assertEquals(config01.class, Host.next().getClass());
    }

    /** From config01 (Wi-Fi known) to config03, whose scan finds these networks; the next screen. */
    static Activity hasta03(Activity c01, String... red) {
        Host.click(c01, R.id.btnContinuar);
        Host.click(Host.next(), R.id.btnContinuar);
        assertEquals(config03.class, Host.next().getClass());
        Host.escaneo(red);
        return Host.next();
    }

    /** From config01 to config06 for the device ESP_1234, given this name. */
    static void config06(Activity c01, String nombre) {
        Activity nom = hasta03(c01, "Casa", "ESP_1234");
        Usuario.escribir(nom, R.id.pss1, nombre);
        Host.click(nom, R.id.btnContinuar);
        assertEquals(config06.class, Host.next().getClass());
    }

    /** config05's Continuar, the phone back on Casa: config01. */
    static Activity config05(Activity c05) {
        assertEquals(config05.class, c05.getClass());
        Host.wifi("Casa", null);
        Host.click(c05, R.id.btnContinuar5);
        Activity c01 = Host.next();
        assertEquals(config01.class, c01.getClass());
        return c01;
    }

    /** mBase btnConfig, then "Dispositivo" in its dialog: config01. */
    static Activity dispositivo(Activity base) {
        Host.click(base, R.id.btnConfig);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDispo).performClick();
        Host.settle();
        Activity c01 = Host.next();
        assertEquals(config01.class, c01.getClass());
        return c01;
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawable of the switch button on a device row that got the device's state, else 0. */
    static int boton(Activity base, String nombre) {
        View f = fila(base, nombre);
        if (f == null || f.findViewById(R.id.histBtn) == null) return 0;
        return shadowOf(((android.widget.ImageButton) f.findViewById(R.id.myButton)).getDrawable()).getCreatedFromResId();
    }

    /** The row of mBase's list named so, or null. */
    static View fila(Activity base, String nombre) {
        ViewGroup l = base.findViewById(R.id.lstV1);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.textName);
            if (t != null && nombre.equals(t.getText().toString())) return l.getChildAt(i);
        }
        return null;
    }
}
