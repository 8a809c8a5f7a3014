/*
 * Covers creating an account, logging in and out, and the update job, each test starting from
 * Host.stubs and Host.reset. Account tests run through ingreso, ccuenta and alta, and check the
 * toasts, the next activity, and the devID and ingGuarda keys in leeini. The last test builds
 * UpdateJob directly and uses the started-service queue to check that the job starts MQTTService
 * only while it is not running.
 */
package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Create an account, log in, log out, the update job. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    /**
     * Same record as DispositivoTest.VELADOR, used so that a login has a device to list and
     * reaches mBase.
     */
    static final String DISPO = "X0cv-0001|@2|@Velador|@|@|@3|@0|@-3.0|@1.0|@0";

    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    @Test
    public void crearCuentaLlevaAAltaYAInicio() {
        // Matching passwords create the account and open alta; alta's btnContinuar leads to
        // inicio.
        Usuario.crear(Usuario.ingreso(), Usuario.email(), "clave1", "clave1");
        Activity alta = Host.next();
        assertEquals(alta.class, alta.getClass());
        Host.click(alta, R.id.btnContinuar);
        assertEquals(inicio.class, Host.next().getClass());
    }

    @Test
    public void crearCuentaErrores() {
        String email = Usuario.email();
        Activity ing = Usuario.ingreso();
        // Mismatched passwords are refused in ingreso before ccuenta is involved.
        Usuario.crear(ing, email, "clave1", "clave2");
        assertTrue(Host.toast("Las claves no coinciden."));
        Activity cc = Host.open(new android.content.Intent(Host.app(), ccuenta.class));
        // "a@b" fails ccuenta's email check, and the same screen then accepts the real address.
        Usuario.escribir(cc, R.id.txtEmail, "a@b");
        Host.click(cc, R.id.btnGrabar);
        assertTrue(Host.toast("Tenes que ingresar un email."));
        Usuario.escribir(cc, R.id.txtEmail, email);
        Host.click(cc, R.id.btnGrabar);
        assertEquals(alta.class, Host.next().getClass());
        // Registering an address that already has an account gives the generation error.
        Activity cc2 = Host.open(new android.content.Intent(Host.app(), ccuenta.class));
        Usuario.escribir(cc2, R.id.txtEmail, email);
        Host.click(cc2, R.id.btnGrabar);
        assertTrue(Host.toast("Error al generar el usuario"));
    }

    @Test
    public void ingresarGuardaDevIDYRecuerdaElIngreso() {
        String email = Usuario.email();
        Activity ing = Usuario.ingreso();
        Usuario.crear(ing, email, "clave1", "clave1");
        Host.next();
        Activity ing2 = Host.open(new android.content.Intent(Host.app(), ingreso.class));
        leeini.saveset("dev00", DISPO, Host.app());
        // Logging in with the remember flag set stores a devID made only of ASCII letters and
        // digits, and schedules at least one job.
        Usuario.ingresar(ing2, email, "clave1", true);
        Activity base = Host.next();
        assertEquals(mBase.class, base.getClass());
        String devID = leeini.retrieveset("devID", Host.app());
        assertTrue(devID.matches("[A-Za-z0-9]+"));
        assertFalse(Host.app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // the next launch goes through ingreso straight to mBase
        Host.reset();
        Usuario.ingreso();
        assertEquals(mBase.class, Host.next().getClass());
    }

    @Test
    public void ingresarErrores() {
        String email = Usuario.email();
        Activity ing = Usuario.ingreso();
        Usuario.crear(ing, email, "clave1", "clave1");
        Host.next();
        Activity ing2 = Host.open(new android.content.Intent(Host.app(), ingreso.class));
        // Each of these three failures shows its own toast: a wrong password, an email that fails
        // the check, and an empty password.
        Usuario.ingresar(ing2, email, "otra", false);
        assertTrue(Host.toast("Tu email o clave son incorrectas."));
        Usuario.ingresar(ing2, "a@b", "clave1", false);
        assertTrue(Host.toast("Debe ingresar una direccion de email"));
        Usuario.ingresar(ing2, email, "", false);
        assertTrue(Host.toast("Debe ingresar una clave"));
        // No failed attempt stored a devID.
        assertNull(leeini.retrieveset("devID", Host.app()));
    }

    @Test
    public void salirDesdeMBaseYDesdeNodisp() {
        Activity base = Usuario.nuevo(Usuario.email(), DISPO);
        assertEquals(mBase.class, base.getClass());
        // btnSalir in mBase sets both devID and ingGuarda to "", then passes through inicio to
        // ingreso.
        Host.click(base, R.id.btnSalir);
        assertEquals("", leeini.retrieveset("devID", Host.app()));
        assertEquals("", leeini.retrieveset("ingGuarda", Host.app()));
        assertEquals(inicio.class, Host.next().getClass());
        assertEquals(ingreso.class, Host.next().getClass());

        // With dev00 empty the login lands in nodisp, whose btnSalir also clears devID and returns
        // to inicio.
        leeini.saveset("dev00", "", Host.app());
        Usuario.nuevo(Usuario.email());
        Activity nodisp = Host.next();
        assertEquals(nodisp.class, nodisp.getClass());
        Host.click(nodisp, R.id.btnSalir);
        assertEquals("", leeini.retrieveset("devID", Host.app()));
        assertEquals(inicio.class, Host.next().getClass());
    }

    @Test
    public void updateJobArrancaMQTTServiceSiNoCorre() {
        leeini.saveset("devID", "ABC123", Host.app());
        // The service is built and created directly, without going through JobScheduler, so
        // onStartJob can be called with a null JobParameters.
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        assertTrue(job.onStartJob(null));
        // The first run starts MQTTService with the stored devID as its "ID" extra.
        android.content.Intent i = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(MQTTService.class.getName(), i.getComponent().getClassName());
        assertEquals("ABC123", i.getStringExtra("ID"));
        // Host.servicios brings the queued service up, so Host.service can return it.
        Host.servicios();
        assertNotNull(Host.service(MQTTService.class));

        // Once the service is running, a second run queues no further start.
        job.onStartJob(null);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
