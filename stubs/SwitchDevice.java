/*
 * Stand-in for the Wi-Fi switch devices, which can't be had here. It acts for any <owner>/<cvId>
 * on the broker: it reads cvONOFF/+/+/cmd and answers on the same topic ending in est, keeping
 * per device its state, the time of its last change, its configuration and 100 timer slots.
 * - 8<time>        state request: answers <state><yyyyMMddHHmmss of the last change><t>, t "1" with a timer
 * - 0<time>/1<time> switches, answers as above, then sends the event Y<8 hex>; a bare Y is an ack
 * - W<nn>          answers W<nn> + the record in slot nn, or W<nn> alone when it is empty
 * - X<nn><record>  stores the record in slot nn; A<nn> removes slot nn; N<nn><s><k> sets its first two characters
 * - Z<cmd>         keeps the configuration
 * Its HTTP side (POST /cfh with p1..p7, as the device's setup page) answers on its own address.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchDevice {
    /** The address of its HTTP side, given to the app as the Wi-Fi gateway. */
    public static final String DIRECCION = "127.0.0.2";

    public static class Dispositivo {
        public String estado = "0";
        public String cambio = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        public String config = "";
        public final List<String> timers = new ArrayList<>();
    }

    private static final Map<String, Dispositivo> dispositivos = new HashMap<>();
    private static MqttAsyncClient mqtt;

    public static void start() throws Exception {
        // asynchronous: it publishes from its own message callback, where a blocking client would wait on itself
        mqtt = new MqttAsyncClient("tcp://127.0.0.1:1883", "cvDevice", new MemoryPersistence());
        mqtt.connect().waitForCompletion();
        mqtt.subscribe("cvONOFF/+/+/cmd", 0, (t, m) -> atender(t, new String(m.getPayload(), StandardCharsets.ISO_8859_1))).waitForCompletion();
        HttpServer http = HttpServer.create(new InetSocketAddress(DIRECCION, 80), 0);
        http.createContext("/cfh", ex -> {
            Map<String, String> p = new HashMap<>();
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : cuerpo.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
            boolean ok = !p.getOrDefault("p1", "").isEmpty() && !p.getOrDefault("p7", "").isEmpty();
            byte[] r = (ok ? "OK" : "NO").getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, r.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r); }
        });
        http.start();
    }

    /** The device for <owner>/<cvId>, as the tests look at it. */
    public static synchronized Dispositivo dispositivo(String clave) {
        return dispositivos.computeIfAbsent(clave, k -> new Dispositivo());
    }

    private static void atender(String topic, String cmd) throws Exception {
        if (cmd.isEmpty()) return;
        String clave = topic.substring("cvONOFF/".length(), topic.length() - "/cmd".length());
        if (clave.contains("|@")) return; // a scene row asks under its whole record: no device has that id
        String est = topic.substring(0, topic.length() - 3) + "est";
        Dispositivo d = dispositivo(clave);
        String respuesta = null;
        String evento = null;
        synchronized (d) {
            switch (cmd.charAt(0)) {
                case '8':
                    respuesta = estado(d);
                    break;
                case '0':
                case '1':
                    d.estado = cmd.substring(0, 1);
                    Calendar c = Calendar.getInstance();
                    d.cambio = new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
                    respuesta = estado(d);
                    int alto = (d.estado.equals("1") ? 1 << 15 : 0) | 1 << 11 | (c.get(Calendar.YEAR) - 2000) << 4 | (c.get(Calendar.MONTH) + 1);
                    int bajo = c.get(Calendar.DAY_OF_MONTH) << 11 | c.get(Calendar.HOUR_OF_DAY) << 6 | c.get(Calendar.MINUTE);
                    evento = String.format("Y%04X%04X", alto, bajo);
                    break;
                case 'W': {
                    int n = Integer.parseInt(cmd.substring(1, 3));
                    respuesta = cmd.substring(0, 3) + (n < d.timers.size() ? d.timers.get(n) : "");
                    break;
                }
                case 'X': {
                    int n = Integer.parseInt(cmd.substring(1, 3));
                    if (n < d.timers.size()) d.timers.set(n, cmd.substring(3));
                    else d.timers.add(cmd.substring(3));
                    break;
                }
                case 'A': {
                    int n = Integer.parseInt(cmd.substring(1, 3));
                    if (n < d.timers.size()) d.timers.remove(n);
                    break;
                }
                case 'N': {
                    int n = Integer.parseInt(cmd.substring(1, 3));
                    if (n < d.timers.size()) d.timers.set(n, cmd.substring(3, 5) + d.timers.get(n).substring(2));
                    break;
                }
                case 'Z':
                    d.config = cmd.substring(1);
                    break;
                default:
                    break;
            }
        }
        if (respuesta != null) publicar(est, respuesta);
        if (evento != null) publicar(est, evento);
    }

    private static String estado(Dispositivo d) {
        return d.estado + d.cambio + (d.timers.isEmpty() ? "0" : "1");
    }

    private static void publicar(String topic, String payload) throws Exception {
        mqtt.publish(topic, payload.getBytes(StandardCharsets.ISO_8859_1), 0, false);
    }
}
