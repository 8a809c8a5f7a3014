/*
 * Stand-in for the vendor's web service (accounts, sign-in and sharing), which can't be had here.
 * Users are kept in memory. It answers on this machine for the names the app dials
 * (stubs/hosts points them here): https://app.example, https://www.app-vendor.example and
 * https://www.share-service.example, with the certificate in stubs/tls.jks.
 * - POST /utils/ssAddUser.aspx, body email=E&clave=C   "OK" and a new user with a new devID; "NO" when E is empty or taken
 * - POST /utils/ssLoguin.aspx, body email=E&clave=C    the user's devID, or "NO"
 * - /utils/ssAddShare.aspx?datos=D          "SI" when D's email is a user, else "NO"; on SI it
 *   publishes, retained, on cvONOFF/<recipient devID>/sh<n>/est the frame T<n>|@ + D without its
 *   email + |@, and a payload n on cvONOFF/srvLOGUIN/del clears that frame.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorService {
    private static final char[] CLAVE_TLS = "stubpass".toCharArray();
    private static final Map<String, String[]> usuarios = new HashMap<>(); // email -> {clave, devID}
    private static final Map<String, String> compartidos = new HashMap<>(); // n -> topic
    private static final SecureRandom azar = new SecureRandom();
    private static MqttAsyncClient mqtt;
    private static int cuenta;

    public static void start() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/tls.jks")) { ks.load(in, CLAVE_TLS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE_TLS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/utils/", VendorService::atender);
        https.start();
        // asynchronous: it publishes from its own message callback, where a blocking client would wait on itself
        mqtt = new MqttAsyncClient("tcp://127.0.0.1:1883", "srvLOGUIN", new MemoryPersistence());
        mqtt.connect().waitForCompletion();
        mqtt.subscribe("cvONOFF/srvLOGUIN/del", 0, (t, m) -> {
            String topic;
            synchronized (compartidos) { topic = compartidos.remove(new String(m.getPayload()).trim()); }
            if (topic != null) mqtt.publish(topic, new byte[0], 0, true);
        }).waitForCompletion();
    }

    private static void atender(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        // an account's email and password come in a POST's body, never in the URL
        boolean post = "POST".equals(ex.getRequestMethod());
        String q = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) : ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String par : q.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        String respuesta;
        try {
            synchronized (usuarios) {
                if (post && path.endsWith("/ssAddUser.aspx")) respuesta = alta(p.getOrDefault("email", ""), p.getOrDefault("clave", ""));
                else if (post && path.endsWith("/ssLoguin.aspx")) respuesta = ingreso(p.getOrDefault("email", ""), p.getOrDefault("clave", ""));
                else if (path.endsWith("/ssAddShare.aspx")) respuesta = compartir(p.getOrDefault("datos", ""));
                else respuesta = "NO";
            }
        } catch (Exception e) {
            respuesta = "NO";
        }
        byte[] cuerpo = (respuesta + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
    }

    private static String alta(String email, String clave) {
        if (email.isEmpty() || usuarios.containsKey(email)) return "NO";
        StringBuilder id = new StringBuilder();
        String letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 10; i++) id.append(letras.charAt(azar.nextInt(letras.length())));
        usuarios.put(email, new String[] {clave, id.toString()});
        return "OK";
    }

    private static String ingreso(String email, String clave) {
        String[] u = usuarios.get(email);
        return u != null && u[0].equals(clave) ? u[1] : "NO";
    }

    private static String compartir(String datos) throws Exception {
        int i = datos.indexOf("|@");
        String[] u = i < 0 ? null : usuarios.get(datos.substring(0, i));
        if (u == null) return "NO";
        String n;
        synchronized (compartidos) {
            n = Integer.toString(++cuenta);
            compartidos.put(n, "cvONOFF/" + u[1] + "/sh" + n + "/est");
        }
        String trama = "T" + n + "|@" + datos.substring(i + 2) + "|@";
        mqtt.publish("cvONOFF/" + u[1] + "/sh" + n + "/est", trama.getBytes(StandardCharsets.ISO_8859_1), 0, true);
        return "SI";
    }
}
