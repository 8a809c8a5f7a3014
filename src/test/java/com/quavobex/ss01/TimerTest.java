/*
 * Drives the timer screens end to end against the SwitchDevice stub. A user is created on mBase, a
 * device row's timer button opens baseTimer, and its rows are read back as name|time|date|action
 * strings. The cargaUnico, cargaUtimer and cargaciclo forms save through grabaTimer and come back
 * to mBase. Tests seed timers in, and watch for changes to, the stub's live list for a device key,
 * polling it with waitFor because the write lands after the click returns.
 */
package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** Timers: list, add (event, countdown, cycle), delete, enable and disable, a shared row, toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TimerTest {
    static final String DISPO = CuentaTest.DISPO;
    /**
     * A year ahead of the clock, so dates picked with it pass the form's not-in-the-past checks;
     * avisos uses AÑO - 2 to fail them.
     */
    static final int AÑO = Calendar.getInstance().get(Calendar.YEAR) + 1;
    // records as cargaUnico writes them: on at 2027/03/15 06:30; on at 07:05 on Monday, Friday and Saturday
    static final String UNICO = "111B030F061E01000000" + String.format("%-25s", "Luz jardin");
    static final String REPITE = "111B030F0705C5000000" + String.format("%-25s", "Persiana");

    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    @Test
    public void listaLosTimersDelDispositivo() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        // The stub keeps a device's timers under devID plus "/cv-0001", and the test then checks
        // that the app stored the same key in xTmr.
        String clave = leeini.retrieveset("devID", Host.app()) + "/cv-0001";
        // set before from another phone: an event, a repeating event, a countdown and a cycle
        timersDe(clave).addAll(List.of(UNICO, REPITE, "121B0401173B00000000" + String.format("%-25s", "Riego"),
                "131B05021400810A0005" + "00000" + String.format("%-20s", "Bomba")));
        Activity bt = timers(base, "Velador", 4);
        assertEquals(clave, leeini.retrieveset("xTmr", Host.app()));
        assertEquals("Luz jardin|06:30|2027/03/15|Encender al cumplir", fila(bt, 0));
        assertEquals("Persiana|07:05| L   VS|Encender al cumplir", fila(bt, 1));
        assertEquals("Riego|23:59|2027/04/01|Timer para Apagar", fila(bt, 2));
        assertEquals("Bomba|20:00||", fila(bt, 3));
    }

    @Test
    public void agregarEventoYEventoRepetido() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        Activity cu = agregar(timers(base, "Velador", 0));
        escribir(cu, "Mañana");
        fecha(cu, AÑO, 3, 15);
        // From the form's default 06:00, two hour steps give 08:00 and one minute step down wraps
        // the minutes to 59 without touching the hour, hence 08:59.
        clicks(cu, R.id.imgUpH, 2);
        clicks(cu, R.id.imgDwM, 1);
        Host.click(cu, R.id.rdApagado);
        Activity bt = timers(grabar(cu), "Velador", 1);
        assertEquals("Mañana|08:59|" + AÑO + "/03/15|Apagar al cumplir", fila(bt, 0));

        cu = agregar(bt);
        escribir(cu, "Persiana");
        Host.click(cu, R.id.chkRepetir);
        for (int dia : new int[] {R.id.btnLun, R.id.btnVie, R.id.btnSab}) Host.click(cu, dia);
        assertEquals("Persiana|06:00| L   VS|Encender al cumplir", fila(timers(grabar(cu), "Velador", 2), 1));
    }

    @Test
    public void agregarCuentaRegresiva() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        Host.click(agregar(timers(base, "Velador", 0)), R.id.tabTimer);
        Activity ut = Host.next();
        assertEquals(cargaUtimer.class, ut.getClass());
        escribir(ut, "Horno");
        clicks(ut, R.id.imgUpD, 1);
        clicks(ut, R.id.imgUpH, 2);
        clicks(ut, R.id.imgUpM, 3);
        Host.click(ut, R.id.rdApagado);
        // vence is taken both before and after the save, and either row is accepted, in case the
        // minute rolls over while grabar runs.
        String antes = vence();
        base = grabar(ut);
        String fila = fila(timers(base, "Velador", 1), 0);
        assertTrue(fila, fila.equals("Horno|" + antes + "|Timer para Apagar") || fila.equals("Horno|" + vence() + "|Timer para Apagar"));
    }

    /** The row of a countdown of 01 02:03 saved now: time|date. */
    private static String vence() {
        Calendar c = Calendar.getInstance();
        // 1563 minutes, that is 1 day, 2 hours and 3 minutes, matching the one day, two hour and
        // three minute clicks.
        c.add(Calendar.MINUTE, 24 * 60 + 2 * 60 + 3);
        return new SimpleDateFormat("HH:mm|yyyy/MM/dd").format(c.getTime());
    }

    @Test
    public void agregarCiclico() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        Host.click(agregar(timers(base, "Velador", 0)), R.id.tabCiclo);
        Activity cc = Host.next();
        assertEquals(cargaciclo.class, cc.getClass());
        escribir(cc, "Bomba");
        fecha(cc, AÑO, 3, 15);
        clicks(cc, R.id.imgUpHc, 1);
        Host.click(cc, R.id.chkDopo);
        // after switching on it switches off, and the other way round
        assertEquals("Apagar", texto(cc, R.id.txtFechda));
        Host.click(cc, R.id.notification_main_column_container);
        assertEquals("Encender", texto(cc, R.id.txtFechda));
        Host.click(cc, R.id.rdEncendio);
        assertEquals("Apagar", texto(cc, R.id.txtFechda));
        // The minute step down wraps from 00 to 59, giving the 00:59 delay.
        clicks(cc, R.id.imgDwMd, 1);
        base = grabar(cc);
        // start AÑO/03/15 06:00, every 01:00 switching on (bit 7), after 00:59
        String año = String.format("%02X", AÑO % 100);
        assertEquals("13" + año + "030F0600" + "8100" + "003B" + "00000" + String.format("%-20s", "Bomba"), timersDe(leeini.retrieveset("xTmr", Host.app())).get(0));
        assertEquals("Bomba|06:00||", fila(timers(base, "Velador", 1), 0));
    }

    @Test
    public void borrarQuitaLaFilaYElTimer() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        List<String> slots = timersDe(leeini.retrieveset("devID", Host.app()) + "/cv-0001");
        slots.addAll(List.of(UNICO, REPITE));
        Activity bt = timers(base, "Velador", 2);
        ((ViewGroup) bt.findViewById(R.id.lstV1)).getChildAt(0).findViewById(R.id.eraseBtn).performClick();
        Host.settle();
        // After row 0 (UNICO) is erased, only REPITE may remain in the device's list.
        assertTrue(Host.waitFor(() -> slots.equals(List.of(REPITE)), 10000));
        assertEquals(1, ((ViewGroup) bt.findViewById(R.id.lstV1)).getChildCount());
        assertTrue(fila(bt, 0).startsWith("Persiana|"));
    }

    @Test
    public void deshabilitarYHabilitar() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        List<String> slots = timersDe(leeini.retrieveset("devID", Host.app()) + "/cv-0001");
        slots.addAll(List.of(UNICO, "02" + REPITE.substring(2)));
        Activity bt = timers(base, "Velador", 2);
        assertTrue(interruptor(bt, 0).isChecked());
        assertTrue(!interruptor(bt, 1).isChecked());
        cambiar(bt, 0);
        // The record's first two characters change with the switch: UNICO's 11 becomes 01 when row
        // 0 is switched off, and the disabled 02 row becomes 12 when switched on.
        assertTrue(Host.waitFor(() -> slots.get(0).startsWith("01"), 10000));
        cambiar(bt, 1);
        assertTrue(Host.waitFor(() -> slots.get(1).startsWith("12"), 10000));
        cambiar(bt, 0);
        assertTrue(Host.waitFor(() -> slots.get(0).startsWith("11"), 10000));
    }

    @Test
    public void filaCompartidaUsaElDispositivoDelDueno() {
        // A fresh owner key per run. The stubs live for the whole JVM, so a reused key could still
        // hold another test's timers.
        String dueno = "D" + System.nanoTime();
        Activity base = Usuario.nuevo(Usuario.email(), "X0cv-0002|@1|@Lampara|@|@" + dueno + "|@2|@",
                "X0cv-0003|@1|@Estufa|@|@" + dueno + "|@0|@");
        List<String> slots = timersDe(dueno + "/cv-0002");
        slots.add(UNICO);
        ViewGroup lista = base.findViewById(R.id.lstV1);
        // Estufa's timer button must only toast a refusal. Lampara's list is read from the owner's
        // key dueno/cv-0002, not from the user's devID.
        assertTrue(Host.waitFor(() -> fila(lista, "Estufa") != null, 15000));
        fila(lista, "Estufa").findViewById(R.id.tmrBtn).performClick();
        assertTrue(Host.toast("No tiene permisos para configurar Timers."));

        Activity bt = timers(base, "Lampara", 1);
        assertEquals("Luz jardin|06:30|2027/03/15|Encender al cumplir", fila(bt, 0));
        cambiar(bt, 0);
        assertTrue(Host.waitFor(() -> slots.get(0).startsWith("01"), 10000));
    }

    @Test
    public void avisos() {
        Activity cu = Host.open(new Intent(Host.app(), cargaUnico.class));
        fecha(cu, AÑO - 2, 3, 15);
        Host.click(cu, R.id.btnGrabar);
        assertTrue(Host.toast("No puede ser menor a la hora actual"));
        Host.click(cu, R.id.chkRepetir);
        Host.click(cu, R.id.btnGrabar);
        assertTrue(Host.toast("Debe seleccionar al menos un día"));

        Activity cc = Host.open(new Intent(Host.app(), cargaciclo.class));
        fecha(cc, AÑO - 2, 3, 15);
        Host.click(cc, R.id.btnGrabar);
        assertTrue(Host.toast("La fecha y hora de inicio no puede ser menor a la actual"));
        fecha(cc, AÑO, 3, 15);
        Host.click(cc, R.id.btnGrabar);
        assertTrue(Host.toast("El valor mínimo de 'Cada' es de 1 minuto"));
        clicks(cc, R.id.imgUpMc, 1);
        Host.click(cc, R.id.chkDopo);
        Host.click(cc, R.id.btnGrabar);
        assertTrue(Host.toast("El valor mínimo de 'Despues' es de 1 minuto"));
    }

    /**
     * The live list the stub keeps, not a copy, so additions here are what the app reads, and the
     * app's writes show up here.
     */
    static List<String> timersDe(String clave) {
        return stubs.SwitchDevice.dispositivo(clave).timers;
    }

    /** The device row named nombre in mBase, once its state has arrived: its timer button, then baseTimer with n rows. */
    static Activity timers(Activity base, String nombre, int n) {
        assertEquals(mBase.class, base.getClass());
        ViewGroup lista = base.findViewById(R.id.lstV1);
        // The row appears only once the device's state has arrived, so the test polls before
        // clicking.
        assertTrue(Host.waitFor(() -> fila(lista, nombre) != null, 15000));
        fila(lista, nombre).findViewById(R.id.tmrBtn).performClick();
        Host.settle();
        Activity bt = Host.next();
        assertEquals(baseTimer.class, bt.getClass());
        ViewGroup l = bt.findViewById(R.id.lstV1);
        // baseTimer fills its list after it opens, so the test waits for exactly n rows rather
        // than reading at once.
        assertTrue(Host.waitFor(() -> l.getChildCount() == n, 15000));
        return bt;
    }

    /**
     * Returns null when no row matches. Only rows holding a tmrBtn are taken as device rows.
     */
    private static View fila(ViewGroup lista, String nombre) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            TextView t = v.findViewById(R.id.textName);
            if (v.findViewById(R.id.tmrBtn) != null && t != null && nombre.equals(t.getText().toString())) return v;
        }
        return null;
    }

    /** A timer row as the user reads it: name|time|date or days|action. */
    static String fila(Activity bt, int i) {
        View v = ((ViewGroup) bt.findViewById(R.id.lstV1)).getChildAt(i);
        StringBuilder sb = new StringBuilder();
        // An empty TextView leaves an empty field, as in the cycle row Bomba|20:00||.
        for (int id : new int[] {R.id.textName, R.id.hora, R.id.txtFecha, R.id.textDEV}) {
            if (sb.length() > 0) sb.append('|');
            sb.append(((TextView) v.findViewById(id)).getText());
        }
        return sb.toString();
    }

    static Switch interruptor(Activity bt, int i) {
        return ((ViewGroup) bt.findViewById(R.id.lstV1)).getChildAt(i).findViewById(R.id.swON);
    }

    static void cambiar(Activity bt, int i) {
        interruptor(bt, i).performClick();
        Host.settle();
    }

    /**
     * btnAdd always opens cargaUnico. The countdown and cycle forms are reached from its tabs.
     */
    static Activity agregar(Activity bt) {
        Host.click(bt, R.id.btnAdd);
        Activity cu = Host.next();
        assertEquals(cargaUnico.class, cu.getClass());
        return cu;
    }

    /** Grabar: grabaTimer sends the record and returns to mBase. */
    static Activity grabar(Activity carga) {
        // Two screens follow: grabaTimer, then whatever it starts, which callers pass to timers as
        // mBase.
        Host.click(carga, R.id.btnGrabar);
        assertEquals(grabaTimer.class, Host.next().getClass());
        return Host.next();
    }

    /**
     * Text is set directly, with no click or settle, because typing starts nothing.
     */
    static void escribir(Activity a, String nombre) {
        ((TextView) a.findViewById(R.id.txtNombre)).setText(nombre);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clicks(Activity a, int id, int n) {
        for (int i = 0; i < n; i++) Host.click(a, id);
    }

    /** The calendar: the app's date dialog, a date picked, OK. */
    static void fecha(Activity a, int año, int mes, int dia) {
        Host.click(a, R.id.btnCalendar);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so mes 3 (March) becomes 2.
        d.updateDate(año, mes - 1, dia);
        // The OK button runs the app's date listener; settle lets what it posts run before the
        // next step.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }
}
