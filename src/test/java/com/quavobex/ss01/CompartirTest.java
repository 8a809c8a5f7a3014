/*
 * Drives the sharing flows end to end under Robolectric. It covers editing a device from config08
 * and checking the frame config09 sends to the stub device. It also covers sharing a device with
 * another account through basecompa and comparte, and receiving a share on other accounts. Each
 * test creates accounts through Usuario, walks the screens in order with Host.next, and checks the
 * outcome in the keys leeini stores. The helpers chain together: cuenta registers the recipient,
 * comparte walks from the owner's mBase to the comparte screen, and compartir fills that screen
 * and saves. Receiving goes through a public MQTT broker and an HTTPS call to the share service,
 * so that test needs network access.
 */
package com.quavobex.ss01;

import static com.quavobex.ss01.DispositivoTest.clave;
import static com.quavobex.ss01.DispositivoTest.conectada;
import static com.quavobex.ss01.DispositivoTest.fila;
import static com.quavobex.ss01.DispositivoTest.imagen;
import static com.quavobex.ss01.DispositivoTest.responder;
import static com.quavobex.ss01.DispositivoTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.SwitchDevice;

/** Configure a device, share it, receive a shared one. */
@RunWith(RobolectricTestRunner.class)
public class CompartirTest {
    /**
     * Runs before every test, so each one starts from the state that Host.stubs and Host.reset
     * leave rather than from what an earlier test stored.
     */
    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    /**
     * Reads the text of the view with this id on the activity; it throws ClassCastException if
     * that view is not a TextView.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void configurarCambiaNombreEIconoYLoEnviaAlDispositivo() {
        // a scene with Lampara stored ahead of it (Lampara removed and added again): its record is the one edited
        String noche = "X3|@Noche|@cv-0002|@1|@";
        // Stored order is dev00 Velador, dev01 the scene, dev02 Lampara, so the edited record sits
        // in dev02 even though the scene names cv-0002 first.
        Activity base = Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR, noche, DispositivoTest.LAMPARA);
        // conectada waits until Lampara's row shows its state before the config button is touched.
        tocar(conectada(base, "Lampara", R.drawable.b0), R.id.configBtn);
        Activity c08 = Host.next();
        assertEquals(config08.class, c08.getClass());
        assertEquals("Lampara", texto(c08, R.id.pss1));
        assertEquals("1.0", texto(c08, R.id.txtSeg));
        // The time starts at 1.0. It reads 30.0 after 300 presses of btnMas, then 0.2 after 300
        // presses of btnMenos.
        for (int i = 0; i < 300; i++) Host.click(c08, R.id.btnMas);
        assertEquals("30.0", texto(c08, R.id.txtSeg));
        for (int i = 0; i < 300; i++) Host.click(c08, R.id.btnMenos);
        assertEquals("0.2", texto(c08, R.id.txtSeg));

        // Renames the device to Sala, picks icon i1, and saves; saving must lead to config09
        // before the device can receive anything.
        Usuario.escribir(c08, R.id.pss1, "Sala");
        Host.click(c08, R.id.i1);
        Host.click(c08, R.id.btnGrabar);
        assertEquals(config09.class, Host.next().getClass());
        // config09 sends "Z" + CMD to the device as it opens mBase
        SwitchDevice.Dispositivo d = SwitchDevice.dispositivo(clave("cv-0002"));
        // Polls for up to 5 s because the frame reaches the stub device asynchronously; the new
        // name and the device id end it.
        assertTrue(Host.waitFor(() -> d.config.equals("0|:-3|:0|:0|:1|:Sala|:cv-0002"), 5000));
        Activity base2 = Host.next();
        assertEquals(mBase.class, base2.getClass());
        // Only dev02 changes: dev00 and the scene in dev01 come back exactly as stored.
        assertEquals(DispositivoTest.VELADOR, leeini.retrieveset("dev00", Host.app()));
        assertEquals(noche, leeini.retrieveset("dev01", Host.app()));
        assertEquals("X0cv-0002|@1|@Sala|@|@|@3|@0|@-3|@0|@0", leeini.retrieveset("dev02", Host.app()));
        // The rebuilt mBase lists the row under its new name, with the chosen icon in IMG1.
        assertEquals(R.drawable.i1, imagen(conectada(base2, "Sala", R.drawable.b0), R.id.IMG1));
    }

    /** An account that has not logged in yet (ccuenta, alta). */
    static String cuenta() {
        // Registers a fresh address with matching passwords and stops at alta, so it has an
        // account but has never logged in.
        String email = Usuario.email();
        Usuario.crear(Usuario.ingreso(), email, "clave1", "clave1");
        assertEquals(alta.class, Host.next().getClass());
        return email;
    }

    /** From the owner's mBase: the row's config button, config08's btnShare, basecompa's btnAdd: comparte. */
    static Activity comparte(Activity base) {
        // Velador's row must be connected before its config button is touched; config08's btnShare
        // then opens basecompa.
        tocar(conectada(base, "Velador", R.drawable.b0), R.id.configBtn);
        Host.click(Host.next(), R.id.btnShare);
        Activity bc = Host.next();
        assertEquals(basecompa.class, bc.getClass());
        Host.click(bc, R.id.btnAdd);
        Activity c = Host.next();
        assertEquals(comparte.class, c.getClass());
        return c;
    }

    /** comparte: the email, timers ticked or not, Grabar. */
    static void compartir(Activity c, String email, boolean timers) {
        // The timers box is set directly instead of clicked, so its state is exactly the one asked
        // for whatever it was before.
        Usuario.escribir(c, R.id.editText, email);
        ((CheckBox) c.findViewById(R.id.chkTimer)).setChecked(timers);
        Host.click(c, R.id.btnGrabar);
    }

    static ListView lista(Activity a) {
        // Returns null if the activity has no lstV1.
        return a.findViewById(R.id.lstV1);
    }

    @Test
    public void compartirListaALaPersonaYBorrarLaQuita() {
        String otro = cuenta();
        // The owner shares Velador with the account created just above, timers ticked; saving goes
        // back to basecompa.
        compartir(comparte(Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR)), otro, true);
        Activity bc = Host.next();
        assertEquals(basecompa.class, bc.getClass());
        // c00 holds the share as the device id followed by the recipient's email twice, joined by
        // "|@".
        assertEquals("cv-0001|@" + otro + "|@" + otro, leeini.retrieveset("c00", Host.app()));
        assertEquals(1, lista(bc).getAdapter().getCount());
        // getView is passed no view to reuse, so the row is drawn fresh from the adapter's data.
        View v = lista(bc).getAdapter().getView(0, null, lista(bc));
        assertEquals(otro, ((TextView) v.findViewById(R.id.textDEV)).getText().toString());

        // Erasing asks for confirmation; the positive button empties c00 and reopens basecompa
        // with an empty list.
        tocar(v, R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", leeini.retrieveset("c00", Host.app()));
        Activity bc2 = Host.next();
        assertEquals(basecompa.class, bc2.getClass());
        assertEquals(0, lista(bc2).getAdapter().getCount());
    }

    @Test
    public void compartirErrores() {
        Activity c = comparte(Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR));
        // An address never registered through cuenta is refused with the generic error toast.
        compartir(c, Usuario.email(), false);
        assertTrue(Host.toast("Error al intentar compartir."));
        // A text with no "@" fails the email check before anything is sent.
        compartir(c, "sin-arroba", false);
        assertTrue(Host.toast("Email inválido."));
        // the share service can't be reached (through a proxy that isn't there): the same toast
        String otro = cuenta();
        // These JVM-wide proxy settings are cleared in finally, so the tests that run after this
        // one still reach the share service.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            compartir(c, otro, false);
            assertTrue(Host.toast("Error al intentar compartir."));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // None of the three failures left a share stored, so c00 was never written.
        assertNull(leeini.retrieveset("c00", Host.app()));
    }

    /** The owner's other phone shares the device as comparte does (NOTES §6). */
    static String compartirDesdeOtroTelefono(String email, String duenio) throws Exception {
        // The data is built in the same "|@" layout as a stored record and URL-encoded so its
        // separators and "@" survive the query string.
        String datos = URLEncoder.encode(email + "|@X0cv-0001|@2|@Velador|@|@" + duenio + "|@0", "UTF-8");
        try (InputStream in = new URL("https://www.share-service.example/utils/ssAddShare.aspx?datos=" + datos).openStream()) {
            // The reply is decoded as ISO-8859-1 and trimmed, so a trailing newline does not stop
            // the "SI" comparison.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).trim();
        }
    }

    @Test
    public void recibirEnNodispYEnMBaseYUsarElDispositivoDelDuenio() throws Exception {
        String sinDispo = cuenta();
        String conDispo = cuenta();
        Activity c = comparte(Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR));
        // The owner's devID is read while the owner is still logged in; it becomes the owner field
        // of the shared record.
        String duenio = leeini.retrieveset("devID", Host.app());
        compartir(c, conDispo, true);
        assertEquals(basecompa.class, Host.next().getClass());

        // one with no device waits in nodisp when a share comes; Cancelar stores nothing
        leeini.saveset("dev00", "", Host.app());
        Usuario.ingresar(Usuario.ingreso(), sinDispo, "clave1", false);
        Host.next();
        assertEquals(nodisp.class, Host.next().getClass());
        // a "T" frame with no fields is no share: nodisp stays for the one that follows
        String sinCampos = "cvONOFF/" + leeini.retrieveset("devID", Host.app()) + "/sh0/est";
        DispositivoTest.publicar(sinCampos, "T5", true);
        assertEquals("SI", compartirDesdeOtroTelefono(sinDispo, duenio));
        Activity ac = Host.next();
        assertEquals(aceptar.class, ac.getClass());
        // An empty retained publish removes the retained "T5" from the broker, so it is not
        // delivered again to the next account.
        DispositivoTest.publicar(sinCampos, "", true);
        Host.click(ac, R.id.btnCancelar);
        assertEquals("", leeini.retrieveset("dev00", Host.app()));
        Host.next();
        Activity nd = Host.next();
        assertEquals(nodisp.class, nd.getClass());
        Host.click(nd, R.id.btnSalir);
        Host.next();

        // one with a device gets the frame kept for it as mBase starts; Aceptar stores it after that device
        leeini.saveset("dev00", DispositivoTest.LAMPARA, Host.app());
        Usuario.ingresar(Host.next(), conDispo, "clave1", false);
        assertEquals(mBase.class, Host.next().getClass());
        Activity ac2 = Host.next();
        assertEquals(aceptar.class, ac2.getClass());
        Host.click(ac2, R.id.btnAceptar);
        // Aceptar stores the shared Velador in dev01, right after Lampara, with the owner's devID
        // in its owner field.
        assertEquals("X0cv-0001|@2|@Velador|@|@" + duenio + "|@2|@", leeini.retrieveset("dev01", Host.app()));
        Activity base = Host.next();
        assertEquals(mBase.class, base.getClass());
        View v = conectada(base, "Velador", R.drawable.b0);
        // A non-retained "T5" on the recipient's own topic is published before the switch is
        // touched.
        DispositivoTest.publicar("cvONOFF/" + leeini.retrieveset("devID", Host.app()) + "/sh0/est", "T5", false);
        // The shared row switches the owner's device, so the stub is looked up under the owner's
        // devID and not the recipient's.
        tocar(v, R.id.myButton);
        conectada(base, "Velador", R.drawable.b1);
        assertEquals("1", SwitchDevice.dispositivo(duenio + "/cv-0001").estado);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity()); // "del" cleared the frame: no second aceptar
        tocar(fila(base, "Velador"), R.id.tmrBtn);
        // Opening timers for a shared row stores the owner's key in xTmr before baseTimer starts.
        assertEquals(duenio + "/cv-0001", leeini.retrieveset("xTmr", Host.app()));
        assertEquals(baseTimer.class, Host.next().getClass());
    }
}
