/*
 * Covers scenes: creating one from mBase's btnConfig dialog, saving it into the first free dev
 * slot, and reopening one from its row under Escenas to edit it. The helper escena walks from a
 * connected mBase to basescena2, and dispositivo returns the n-th laid-out row of that screen's
 * list. The checks read the stored scene record in leeini: the prefix X3, or X4 for a favourite,
 * then the name, then a device id and a digit for each chosen device.
 */
package com.quavobex.ss01;

import static com.quavobex.ss01.DispositivoTest.conectada;
import static com.quavobex.ss01.DispositivoTest.fila;
import static com.quavobex.ss01.DispositivoTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Scenes: create one from mBase, edit it from its row. */
@RunWith(RobolectricTestRunner.class)
public class EscenaTest {
    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    /** mBase's btnConfig, then "Escena" in its dialog: the scene screen. */
    static Activity escena(Activity base) {
        // Velador's row must be connected before btnConfig is clicked; the dialog's btnEscena
        // opens basescena2.
        conectada(base, "Velador", R.drawable.b0);
        Host.click(base, R.id.btnConfig);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEscena).performClick();
        Host.settle();
        Activity esc = Host.next();
        assertEquals(basescena2.class, esc.getClass());
        return esc;
    }

    /** The scene screen's row for the n-th stored device, as the screen shows it. */
    static View dispositivo(Activity esc, int n) {
        // getChildAt counts only rows that are laid out, so it returns null for an n beyond the
        // rows on screen.
        return ((ListView) esc.findViewById(R.id.lstV1)).getChildAt(n);
    }

    @Test
    public void crearEscenaLaGuardaYLaListaEnEscenas() {
        Activity base = Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR, DispositivoTest.LAMPARA);
        Activity esc = escena(base);
        assertEquals(2, ((ListView) esc.findViewById(R.id.lstV1)).getChildCount());
        Usuario.escribir(esc, R.id.pss1, "Noche");
        // Both devices are ticked, but only the first gets swON, so the record holds cv-0001 with
        // 1 and cv-0002 with 0.
        tocar(dispositivo(esc, 0), R.id.checkBox);
        tocar(dispositivo(esc, 0), R.id.swON);
        tocar(dispositivo(esc, 1), R.id.checkBox);
        Host.click(esc, R.id.btnGrabar);
        // With dev00 and dev01 taken, the new scene goes to dev02, the first free slot.
        assertEquals("X3|@Noche|@cv-0001|@1|@cv-0002|@0", leeini.retrieveset("dev02", Host.app()));

        Activity base2 = Host.next();
        assertEquals(mBase.class, base2.getClass());
        conectada(base2, "Velador", R.drawable.b0);
        tocar(fila(base2, "Escenas"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base2, "Noche") != null, 5000));
    }

    @Test
    public void escenaConMasDispositivosQueLaPantalla() {
        String[] dispositivos = new String[20];
        for (int i = 0; i < dispositivos.length; i++) {
            dispositivos[i] = String.format("X0cv-%04d|@2|@Equipo %d|@|@|@3|@0|@-3.0|@1.0|@0", i + 1, i + 1);
        }
        dispositivos[0] = DispositivoTest.VELADOR;
        Activity esc = escena(Usuario.nuevo(Usuario.email(), dispositivos));
        ListView lista = esc.findViewById(R.id.lstV1);
        // Only some of the 20 devices are laid out as rows, yet ticking the first one still saves.
        assertTrue(lista.getChildCount() < dispositivos.length);
        Usuario.escribir(esc, R.id.pss1, "Todo");
        tocar(dispositivo(esc, 0), R.id.checkBox);
        Host.click(esc, R.id.btnGrabar);
        // dev00 to dev19 hold the 20 devices, so the scene is stored in dev20, and the next one in
        // dev21.
        assertEquals("X3|@Todo|@cv-0001|@0", leeini.retrieveset("dev20", Host.app()));

        // the first scene screen, started with no scene to edit
        esc = Host.open(new Intent(Host.app(), basescena.class));
        Usuario.escribir(esc, R.id.pss1, "Otra");
        tocar(dispositivo(esc, 1), R.id.checkBox);
        Host.click(esc, R.id.btnGrabar);
        assertEquals("X3|@Otra|@cv-0002|@0", leeini.retrieveset("dev21", Host.app()));
    }

    @Test
    public void escenaSinNombreOSinDispositivos() {
        Activity esc = escena(Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR));
        Host.click(esc, R.id.btnGrabar);
        assertTrue(Host.toast("Tenes que ingresar un nombre."));
        Usuario.escribir(esc, R.id.pss1, "Noche");
        Host.click(esc, R.id.btnGrabar);
        assertTrue(Host.toast("Tenes que seleccionar al menos un dispositivo."));
        // Neither refusal stored anything, so dev01 is still unset.
        assertNull(leeini.retrieveset("dev01", Host.app()));
    }

    @Test
    public void editarEscenaAbreLaPantallaConSuRanura() {
        Activity base = Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR, "X3|@Noche|@cv-0001|@1");
        conectada(base, "Velador", R.drawable.b0);
        tocar(fila(base, "Escenas"), R.id.cusSep1);
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        tocar(fila(base, "Noche"), R.id.configBtn);
        Activity esc = Host.next();
        assertEquals(basescena2.class, esc.getClass());
        // The row's config button opens basescena2 with the scene's slot key as its dispID extra.
        assertEquals("dev01", esc.getIntent().getStringExtra("dispID"));
        assertEquals(1, ((ListView) esc.findViewById(R.id.lstV1)).getChildCount());
    }

    @Test
    public void editarEscenaFavoritaLaReescribeEnSuRanura() {
        Activity base = Usuario.nuevo(Usuario.email(), DispositivoTest.VELADOR, "X4|@Noche|@cv-0001|@1");
        assertTrue(Host.waitFor(() -> fila(base, "Noche") != null, 5000));
        tocar(fila(base, "Noche"), R.id.configBtn);
        Activity esc = Host.next();
        assertEquals("Noche", ((TextView) esc.findViewById(R.id.pss1)).getText().toString());
        tocar(dispositivo(esc, 0), R.id.checkBox);
        Host.click(esc, R.id.btnGrabar);
        // The favourite scene is rewritten in dev01 and keeps its X4 prefix; no new slot is used,
        // so dev02 stays unset.
        assertEquals("X4|@Noche|@cv-0001|@0", leeini.retrieveset("dev01", Host.app()));
        assertNull(leeini.retrieveset("dev02", Host.app()));
    }
}
