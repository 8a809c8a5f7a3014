/*
 * Exercises mBase's device list and the screens reached from it, against stub devices and a public
 * MQTT broker. Static helpers shared with the other tests find a row by name (fila), wait until a
 * row shows a given state (conectada), read a drawable's resource id (imagen), touch a view or
 * answer the latest dialog, and build the device key the stubs use (clave). Device records are
 * stored in the keys dev00, dev01, and so on; the tests check how favourites rewrite a record's
 * prefix from X0 to X1 or from X3 to X4, and how erasing shifts later records while leaving other
 * entries in place. Other tests cover sections, settings, stored events with their notification,
 * history export to CSV, and the toasts shown on rows the user does not own.
 */
package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import stubs.SwitchDevice;

/** Device list, switching, sections, favourites, delete, settings, events and history. */
@RunWith(RobolectricTestRunner.class)
public class DispositivoTest {
    /**
     * Device records shared by the tests; only the id, the digit after it and the name differ
     * between them.
     */
    static final String VELADOR = "X0cv-0001|@2|@Velador|@|@|@3|@0|@-3.0|@1.0|@0";
    static final String LAMPARA = "X0cv-0002|@4|@Lampara|@|@|@3|@0|@-3.0|@1.0|@0";

    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    /** The row whose name is this, as the list's adapter draws it; null when there is none. */
    static View fila(Activity a, String nombre) {
        ListView lv = a.findViewById(R.id.lstV1);
        // The adapter is checked for null on every pass, so a list that has no adapter yet yields
        // null instead of failing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // Each row is drawn fresh from the adapter. Matching uses contains, so the first row
            // whose name includes the text wins.
            View v = lv.getAdapter().getView(i, null, lv);
            TextView t = v.findViewById(R.id.textName);
            if (t != null && t.getText().toString().contains(nombre)) return v;
        }
        return null;
    }

    /** Waits until the row shows the device's state: a connected row (with its time) drawn b0 or b1. */
    static View conectada(Activity a, String nombre, int imagen) {
        // Polls for up to 10 s until the row exists, has textAge (which a connected row shows),
        // and draws myButton with the given image; the name is the failure message.
        assertTrue(nombre, Host.waitFor(() -> fila(a, nombre) != null && fila(a, nombre).findViewById(R.id.textAge) != null
                && imagen(fila(a, nombre), R.id.myButton) == imagen, 10000));
        return fila(a, nombre);
    }

    static int imagen(View fila, int id) {
        ImageView v = fila.findViewById(id);
        // Returns 0 when the view or its drawable is missing, so comparisons with a resource id
        // simply fail rather than throw.
        return v == null || v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Throws NullPointerException if the row has no view with this id; Host.settle runs after the
     * click.
     */
    static void tocar(View fila, int id) {
        fila.findViewById(id).performClick();
        Host.settle();
    }

    static void responder(int boton) {
        // Always answers the most recent AlertDialog, so it must be called right after the touch
        // that opened it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(boton).performClick();
        Host.settle();
    }

    static String clave(String cvId) {
        // Key under which SwitchDevice keeps the logged-in account's devices, for example
        // "<devID>/cv-0001"; shared devices use the owner's id instead.
        return leeini.retrieveset("devID", Host.app()) + "/" + cvId;
    }

    /** Another client on the broker (a device, the share service) publishes this. */
    static void publicar(String topic, String mensaje, boolean retenido) throws Exception {
        // The client id carries System.nanoTime, so this client does not share an id with the
        // app's own connection; MQTT brokers drop an existing client when another connects with
        // the same id.
        MqttClient otro = new MqttClient("tcp://broker.hivemq.com:1883", "otro" + System.nanoTime(), new MemoryPersistence());
        otro.connect();
        // QoS 0; a retained message stays on the broker for later subscribers until an empty
        // retained message replaces it.
        otro.publish(topic, mensaje.getBytes(StandardCharsets.ISO_8859_1), 0, retenido);
        otro.disconnect();
    }

    static String edad(View fila) {
        return ((TextView) fila.findViewById(R.id.textAge)).getText().toString();
    }

    @Test
    public void listaPideElEstadoDeCadaDispositivo() throws Exception {
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, LAMPARA);
        View v = conectada(base, "Velador", R.drawable.b0);
        assertEquals("< 1 Minuto", ((TextView) v.findViewById(R.id.textAge)).getText().toString());
        conectada(base, "Lampara", R.drawable.b0);
        assertTrue(fila(base, "Favoritos") != null && fila(base, "Escenas") != null && fila(base, "Todos") != null);
        assertEquals("file:///android_asset/help.htm#operacion", InicioTest.ayuda(base, R.id.btnAyuda));

        // a reply of state and time alone, without the timers digit
        publicar("cvONOFF/" + clave("cv-0001") + "/est", "1" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), false);
        assertEquals(R.drawable.tmr1, imagen(conectada(base, "Velador", R.drawable.b1), R.id.tmrBtn));
    }

    @Test
    public void switchEnciendeYApagaYLaFilaSigueAlDispositivo() {
        // A fresh owner id on each run, so the stub device under that owner starts from no earlier
        // state.
        String duenio = "DUENIO" + System.nanoTime();
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, "X0cv-0003|@1|@Compartido|@|@" + duenio + "|@3|@");
        tocar(conectada(base, "Velador", R.drawable.b0), R.id.myButton);
        conectada(base, "Velador", R.drawable.b1);
        assertEquals("1", SwitchDevice.dispositivo(clave("cv-0001")).estado);
        tocar(fila(base, "Velador"), R.id.myButton);
        conectada(base, "Velador", R.drawable.b0);
        assertEquals("0", SwitchDevice.dispositivo(clave("cv-0001")).estado);

        // a shared row drives the owner's device; it sends its "0" only with chkLocal "1"
        tocar(conectada(base, "Compartido", R.drawable.b0), R.id.myButton);
        conectada(base, "Compartido", R.drawable.b1);
        assertEquals("1", SwitchDevice.dispositivo(duenio + "/cv-0003").estado);
        tocar(fila(base, "Compartido"), R.id.myButton);
        // Waits a full second with a condition that never holds, giving a stray message time to
        // arrive before the state is checked as unchanged.
        Host.waitFor(() -> false, 1000);
        assertEquals("1", SwitchDevice.dispositivo(duenio + "/cv-0003").estado);
        // With chkLocal stored as "1", the same touch now turns the owner's device off.
        leeini.saveset("chkLocal", "1", Host.app());
        tocar(fila(base, "Compartido"), R.id.myButton);
        conectada(base, "Compartido", R.drawable.b0);
        assertEquals("0", SwitchDevice.dispositivo(duenio + "/cv-0003").estado);
    }

    @Test
    public void seccionesSeAbrenYCierran() {
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR);
        conectada(base, "Velador", R.drawable.b0);
        // cusSep1 toggles a section: the first touch hides Velador, the second shows it again.
        tocar(fila(base, "Todos"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base, "Velador") == null, 5000));
        tocar(fila(base, "Todos"), R.id.cusSep1);
        conectada(base, "Velador", R.drawable.b0);
        tocar(fila(base, "Escenas"), R.id.cusSep1);
        assertTrue(Host.toast("No hay dispositivos en este grupo"));
    }

    @Test
    public void favoritoDeDispositivoYDeEscena() {
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, "X3|@Noche|@cv-0001|@1|@");
        View v = conectada(base, "Velador", R.drawable.b0);
        tocar(v, R.id.favoBtn);
        // The negative answer leaves dev00 as stored; the positive one swaps its "X0" prefix for
        // "X1".
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(VELADOR, leeini.retrieveset("dev00", Host.app()));
        tocar(fila(base, "Velador"), R.id.favoBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("X1" + VELADOR.substring(2), leeini.retrieveset("dev00", Host.app()));
        View fav = conectada(base, "Velador", R.drawable.b0);
        assertEquals(R.drawable.star1, imagen(fav, R.id.favoBtn));

        tocar(fila(base, "Escenas"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        tocar(fila(base, "Noche"), R.id.favoBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // A scene marked as favourite keeps its slot, and its prefix goes from X3 to X4.
        assertEquals("X4|@Noche|@cv-0001|@1|@", leeini.retrieveset("dev01", Host.app()));
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null && imagen(fila(base, "Noche"), R.id.favoBtn) == R.drawable.star1, 5000));
    }

    @Test
    public void favoritosConSoloUnaEscena() {
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, "X4|@Noche|@cv-0001|@1|@");
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        // For each section that is toggled, the Favoritos header shows "+" in its age column, and
        // toggling it lists Noche again.
        for (String seccion : new String[] {"Escenas", "Todos"}) {
            tocar(fila(base, seccion), R.id.cusSep1);
            assertEquals("+", edad(fila(base, "Favoritos")));
            tocar(fila(base, "Favoritos"), R.id.cusSep1);
            assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        }
    }

    @Test
    public void favoritoYBorrarConUnaEscenaAntes() {
        // the scene holding the device is stored before it, as when the device was added again
        Activity base = Usuario.nuevo(Usuario.email(), "X3|@Noche|@cv-0002|@1|@", LAMPARA);
        tocar(conectada(base, "Lampara", R.drawable.b0), R.id.favoBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // Lampara's record in dev01 is rewritten, not the scene stored before it in dev00.
        assertEquals(List.of("X3|@Noche|@cv-0002|@1|@", "X1" + LAMPARA.substring(2)), registros(2));
        tocar(conectada(base, "Lampara", R.drawable.b0), R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // Erasing Lampara empties its slot and leaves the scene alone.
        assertEquals(List.of("X3|@Noche|@cv-0002|@1|@", ""), registros(2));
    }

    @Test
    public void favoritoConUnaRanuraVaciaAntes() {
        // With an empty dev01 between them, the favourite lands in dev02, Lampara's own slot.
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, "", LAMPARA);
        tocar(conectada(base, "Lampara", R.drawable.b0), R.id.favoBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("X1" + LAMPARA.substring(2), leeini.retrieveset("dev02", Host.app()));
    }

    @Test
    public void borrarDispositivoYEscena() {
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, LAMPARA, "X3|@Noche|@cv-0002|@1|@");
        // A history entry stored for Velador, so the test can check that erasing the device clears
        // it to "".
        leeini.saveset("Hcv-0001", "C9A36B4F", Host.app());
        tocar(conectada(base, "Velador", R.drawable.b0), R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // Erasing Velador moves each later record up one slot and empties the last one: dev00
        // becomes Lampara and dev01 the scene.
        assertEquals(LAMPARA, leeini.retrieveset("dev00", Host.app()));
        assertEquals("X3|@Noche|@cv-0002|@1|@", leeini.retrieveset("dev01", Host.app()));
        assertEquals("", leeini.retrieveset("dev02", Host.app()));
        assertEquals("", leeini.retrieveset("Hcv-0001", Host.app()));
        Activity base2 = Host.next();
        conectada(base2, "Lampara", R.drawable.b0);
        assertNull(fila(base2, "Velador"));

        tocar(fila(base2, "Escenas"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base2, "Noche") != null, 5000));
        tocar(fila(base2, "Noche"), R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LAMPARA, leeini.retrieveset("dev00", Host.app()));
        assertEquals("", leeini.retrieveset("dev01", Host.app()));
    }

    @Test
    public void borrarDejaEnSuLugarLoQueNoEsRegistro() {
        // Before the first erase the slots hold Velador, "LL", Noche, "LL", Lampara. "LL" is not a
        // record and stays in place while records move into record slots.
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR, "LL", "X3|@Noche|@cv-0001|@1|@", "LL", LAMPARA);
        conectada(base, "Velador", R.drawable.b0);
        tocar(fila(base, "Escenas"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        tocar(fila(base, "Noche"), R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // Removing Noche moves Lampara from dev04 into dev02 and empties dev04, while both "LL"
        // entries stay put.
        assertEquals(List.of(VELADOR, "LL", LAMPARA, "LL", ""), registros(5));
        Activity base2 = Host.next();
        tocar(conectada(base2, "Velador", R.drawable.b0), R.id.eraseBtn);
        responder(DialogInterface.BUTTON_POSITIVE);
        // Then removing Velador moves Lampara into dev00 and empties dev02.
        assertEquals(List.of(LAMPARA, "LL", "", "LL", ""), registros(5));
        conectada(Host.next(), "Lampara", R.drawable.b0);
    }

    static List<String> registros(int n) {
        List<String> l = new java.util.ArrayList<>();
        // Keys are zero-padded to two digits, so n = 5 reads dev00 through dev04; a key that was
        // never set reads as null.
        for (int i = 0; i < n; i++) l.add(leeini.retrieveset("dev" + String.format("%02d", i), Host.app()));
        return l;
    }

    @Test
    public void configuracionGrabaYCancelarNo() {
        // the add dialog closed with back leaves as its Cancelar does, for a new mBase
        Host.click(Usuario.nuevo(Usuario.email(), VELADOR), R.id.btnConfig);
        // Backing out of the dialog has the same effect as its Cancelar: a new mBase opens.
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        Activity base = Host.next();
        assertEquals(mBase.class, base.getClass());
        Host.click(base, R.id.btnEsce);
        Activity cfg = Host.next();
        assertEquals(configd.class, cfg.getClass());
        ((CheckBox) cfg.findViewById(R.id.chkNoti)).setChecked(true);
        ((CheckBox) cfg.findViewById(R.id.chkLocal)).setChecked(true);
        Host.click(cfg, R.id.btnGrabar);
        assertEquals("1", leeini.retrieveset("ntf", Host.app()));
        assertEquals("1", leeini.retrieveset("chkLocal", Host.app()));
        assertEquals(mBase.class, Host.next().getClass());

        for (int salida : new int[] {R.id.btnCancelar, R.id.aLeft, R.id.btnGrabar}) {
            Activity c = Host.open(new Intent(Host.app(), configd.class));
            // The box is still ticked on the second and third opens, which shows that Cancelar and
            // aLeft stored nothing; only btnGrabar, the last exit, stores "0".
            assertTrue(((CheckBox) c.findViewById(R.id.chkNoti)).isChecked());
            ((CheckBox) c.findViewById(R.id.chkNoti)).setChecked(false);
            ((CheckBox) c.findViewById(R.id.chkLocal)).setChecked(false);
            Host.click(c, salida);
            Host.next();
        }
        assertEquals("0", leeini.retrieveset("ntf", Host.app()));
        assertEquals("0", leeini.retrieveset("chkLocal", Host.app()));
    }

    @Test
    public void eventosHistorialYExportar() throws Exception {
        leeini.saveset("ntf", "1", Host.app());
        Activity base = Usuario.nuevo(Usuario.email(), VELADOR);
        tocar(conectada(base, "Velador", R.drawable.b0), R.id.myButton);
        conectada(base, "Velador", R.drawable.b1);
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // the event is stored, then notified, on the MQTT thread
        assertTrue(Host.waitFor(() -> leeini.retrieveset("Hcv-0001", Host.app()) != null && !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        // The stored history for Velador is checked only for its length.
        String h = leeini.retrieveset("Hcv-0001", Host.app());
        assertEquals(8, h.length());
        List<Notification> n = shadowOf(nm).getAllNotifications();
        assertEquals("Velador", n.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.get(0).extras.getString(Notification.EXTRA_TEXT).endsWith("Encendido por App"));

        tocar(fila(base, "Velador"), R.id.histBtn);
        Activity hist = Host.next();
        assertEquals(history.class, hist.getClass());
        ListView lv = hist.findViewById(R.id.lstV1);
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(lv.getAdapter().getItem(0).toString().endsWith("Encendido por App"));

        Host.click(hist, R.id.btnExcel);
        // Export is refused until the write-storage permission is granted, then writes a CSV into
        // Downloads whose name starts with the device name.
        assertTrue(Host.toast("No tiene persmisos para guardar archivos."));
        Host.allow(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.click(hist, R.id.btnExcel);
        assertTrue(Host.toast("Exportacion exitosa"));
        File[] csv = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, f) -> f.startsWith("Velador_"));
        List<String> lineas = Files.readAllLines(csv[0].toPath());
        assertEquals("\"DISPO\",\"FECHA\",\"EVENTO\"", lineas.get(0));
        // Each data row starts with the device name, then a date whose year begins with "20".
        assertTrue(lineas.get(1).startsWith("\"Velador\",\"20"));
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(x -> "Descarga completa".equals(x.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void filasSinPermisoDanSuAviso() {
        // The owner field holds another account's id, so this user can switch the row but not open
        // timers, configuration or history.
        Activity base = Usuario.nuevo(Usuario.email(), "X0cv-0004|@1|@Ajeno|@|@OTRO" + System.nanoTime() + "|@0|@");
        View v = conectada(base, "Ajeno", R.drawable.b0);
        tocar(v, R.id.tmrBtn);
        assertTrue(Host.toast("No tiene permisos para configurar Timers."));
        tocar(v, R.id.configBtn);
        assertTrue(Host.toast("No tiene permisos para configurar el dispositivo."));
        tocar(v, R.id.histBtn);
        assertTrue(Host.toast("Solo el propietario puede acceder al historial."));
        // None of the three refusals closes mBase.
        assertFalse(base.isFinishing());
    }
}
