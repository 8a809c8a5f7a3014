package com.quavobex.ss01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.SwitchDevice;

/** The home-screen widget: add, press (through MQTTService or wdgService), state from MQTT, remove. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final String DISPO2 = "X0cv-0002|@1|@Lampara|@|@|@3|@0|@-3.0|@1.0|@0";
    static final String DISPO3 = "X0cv-0003|@0|@Ventilador|@|@|@3|@0|@-3.0|@1.0|@0";

    @Before
    public void setUp() throws Exception {
        Host.stubs();
        Host.reset();
    }

    /** A logged-in user with these devices. */
    static String usuario(String... registros) {
        assertEquals(mBase.class, Usuario.nuevo(Usuario.email(), registros).getClass());
        return leeini.retrieveset("devID", Host.app());
    }

    /** The names the configure screen offers. */
    static List<String> ofrecidos(Activity cfg) {
        ListView l = cfg.findViewById(R.id.lstV1);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            nombres.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txtFecha)).getText().toString());
        }
        return nombres;
    }

    /** Adds a widget and picks the device at this row: the widget's id. */
    static int agregar(int fila) {
        Activity cfg = Host.widget(boton.class);
        ListView l = cfg.findViewById(R.id.lstV1);
        String nombre = ofrecidos(cfg).get(fila);
        l.performItemClick(l.getAdapter().getView(fila, null, l), fila, fila);
        Host.settle();
        int id = cfg.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // the picker itself shows the device on the widget, before the launcher takes its result
        assertEquals(nombre, texto(id));
        assertTrue(Host.widgetConfigurado(cfg, boton.class));
        return id;
    }

    static String texto(int id) {
        return ((TextView) Host.widgetVista(id).findViewById(R.id.txtDesc)).getText().toString();
    }

    static int imagen(int id) {
        return shadowOf(((ImageView) Host.widgetVista(id).findViewById(R.id.wBoton)).getDrawable()).getCreatedFromResId();
    }

    static void assertLibre(String devW) {
        String v = leeini.retrieveset(devW, Host.app());
        assertTrue(devW + ": " + v, v == null || v.isEmpty());
    }

    static String pref(String clave) {
        return Host.app().getSharedPreferences("com.quavobex.ss01.boton", 0).getString(clave, null);
    }

    /** Presses the widget and waits for the device and the widget to be in this state. */
    static void pulsar(int id, String dev, String estado) {
        Host.widgetToque(id, R.id.wBoton);
        assertTrue(Host.waitFor(() -> estado.equals(SwitchDevice.dispositivo(dev).estado), 10000));
        assertEquals(estado, botonConfigureActivity.loadSTATE(Host.app(), id));
        assertEquals(estado.equals("1") ? R.drawable.b1 : R.drawable.b0, imagen(id));
    }

    /** Another phone switches the device: the widget follows its state message. */
    static void otroTelefono(String devID, int id, String estado) throws Exception {
        MqttClient otro = new MqttClient("tcp://broker.hivemq.com:1883", "otroTelefono", new MemoryPersistence());
        otro.connect();
        otro.publish("cvONOFF/" + devID + "/cv-0001/cmd", (estado + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).getBytes(), 0, false);
        otro.disconnect();
        assertTrue(Host.waitFor(() -> estado.equals(botonConfigureActivity.loadSTATE(Host.app(), id)), 10000));
        assertEquals(estado.equals("1") ? R.drawable.b1 : R.drawable.b0, imagen(id));
    }

    @Test
    public void agregarMuestraElDispositivoYCancelarNoAgrega() {
        String devID = usuario(CuentaTest.DISPO);
        Activity cfg = Host.widget(boton.class);
        assertEquals(List.of("Velador"), ofrecidos(cfg));
        Host.click(cfg, R.id.btnCancelar);
        assertFalse(Host.widgetConfigurado(cfg, boton.class));
        assertLibre("devW00");
        assertEquals(0, AppWidgetManager.getInstance(Host.app()).getAppWidgetIds(new ComponentName(Host.app(), boton.class)).length);

        int id = agregar(0);
        String topic = "cvONOFF/" + devID + "/cv-0001/cmd";
        assertEquals(topic, leeini.retrieveset("devW00", Host.app()));
        assertEquals(topic, botonConfigureActivity.loadDevId(Host.app(), id));
        assertEquals("0", botonConfigureActivity.loadSTATE(Host.app(), id));
        assertEquals("Velador", texto(id));
        assertTrue(Host.widgetVista(id).findViewById(R.id.wBoton).hasOnClickListeners());

        // a device already on a widget is not offered again; cancelling that picker frees nothing
        Activity vacio = Host.widget(boton.class);
        assertEquals(List.of(), ofrecidos(vacio));
        Host.click(vacio, R.id.btnCancelar);
        assertFalse(Host.widgetConfigurado(vacio, boton.class));
        assertEquals(topic, leeini.retrieveset("devW00", Host.app()));
    }

    @Test
    public void pulsarSinMQTTServiceUsaWdgService() throws Exception {
        String email = Usuario.email();
        Activity base = Usuario.nuevo(email, CuentaTest.DISPO);
        String devID = leeini.retrieveset("devID", Host.app());
        int id = agregar(0);
        // the user leaves the list (it unbinds), and Android stops the app's background service
        Host.click(base, R.id.btnEsce);
        Host.next();
        Host.app().stopService(new Intent(Host.app(), MQTTService.class));
        Host.settle();
        assertNull(Host.service(MQTTService.class));

        pulsar(id, devID + "/cv-0001", "1");
        assertTrue(Host.waitFor(() -> Host.service(wdgService.class) == null, 5000));
        pulsar(id, devID + "/cv-0001", "0");
        // the device's state messages reach the widget through wdgService too
        otroTelefono(devID, id, "1");

        // the user opens the app and logs in: MQTTService's connection leaves wdgService's alone, and the list stays
        Usuario.ingresar(Usuario.ingreso(), email, "clave1", false);
        Activity lista = Host.next();
        assertEquals(mBase.class, lista.getClass());
        assertFalse(Host.waitFor(lista::isFinishing, 3000));
        DispositivoTest.conectada(lista, "Velador", R.drawable.b1);
    }

    @Test
    public void pulsarConMQTTServiceYEstadoDesdeMQTT() throws Exception {
        // the launcher builds the widget anew from the views of each update, as after a rotation
        shadowOf(AppWidgetManager.getInstance(Host.app())).setAlwaysRecreateViewsDuringUpdate(true);
        String devID = usuario(CuentaTest.DISPO);
        int id = agregar(0);
        assertNotNull(Host.service(MQTTService.class));
        pulsar(id, devID + "/cv-0001", "1");
        assertNull(Host.service(wdgService.class));
        pulsar(id, devID + "/cv-0001", "0");

        // another phone switches the device on: its state message reaches the widget
        otroTelefono(devID, id, "1");

        // an update from the system (after a restart) keeps the device's state on the widget
        Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(Host.app(), boton.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        Host.settle();
        assertEquals(R.drawable.b1, imagen(id));
    }

    @Test
    public void borrarLiberaSuLugar() {
        // a scene stored beside the devices is not offered
        String devID = usuario(CuentaTest.DISPO, DISPO2, "X3|@Noche|@cv-0001|@1|@cv-0002|@0");
        int id1 = agregar(0);
        int id2 = agregar(0);
        assertEquals("Lampara", texto(id2));

        Host.widgetBorrar(boton.class, id1);
        assertEquals("cvONOFF/" + devID + "/cv-0002/cmd", leeini.retrieveset("devW00", Host.app()));
        assertLibre("devW01");
        for (String clave : new String[] {"sswdgt_", "sswdID_", "sswdSTATE_"}) {
            assertNull(pref(clave + id1));
            assertNotNull(pref(clave + id2));
        }
        assertEquals(List.of("Velador"), ofrecidos(Host.widget(boton.class)));
    }

    @Test
    public void borrarVariosALaVezLiberaSusLugares() {
        String devID = usuario(CuentaTest.DISPO, DISPO2, DISPO3);
        int id1 = agregar(0);
        int id2 = agregar(0);
        agregar(0);
        // the provider is told of two removed widgets at once: both slots are freed and closed up
        new boton().onDeleted(Host.app(), new int[] {id1, id2});
        assertEquals("cvONOFF/" + devID + "/cv-0003/cmd", leeini.retrieveset("devW00", Host.app()));
        assertLibre("devW01");
        assertLibre("devW02");
    }
}
