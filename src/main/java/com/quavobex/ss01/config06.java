/*
 * Joins the phone to the device's own Wi-Fi network and sends it the stored network and device
 * settings over HTTP. onCreate resets the tP flag to 0 and starts procesarAsync. That task stops
 * MQTTService, adds a network with a pre-shared key for the SSID kept under DISP, switches to it
 * and registers WiFiReceiver for network-state broadcasts. When a connected broadcast names that
 * SSID, the receiver builds a p1 to p7 form body, and a worker thread posts it to /cfh at the DHCP
 * gateway, retrying on empty replies. An OK reply sets tP to 1, records the device in a devNN slot
 * and opens esperawifi; any other reply opens config05. A connection to any other network ends the
 * flow at config05 or config07, chosen by tP.
 */
package com.quavobex.ss01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class config06 extends AppCompatActivity {
    private static final String TAG = "config06";
    /**
     * netId holds the id that addNetwork returned, which is also saved under key netId. count is
     * the posting thread's retry counter and is zeroed only in onCreate.
     */
    int netId = 0, count = 0;
    BroadcastReceiver wfreceiver = new WiFiReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // tP starts at 0 and becomes 1 only after the device answers OK. The receiver's
        // non-matching branch reads it to choose between config05 and config07.
        leeini.saveset("tP", "0", this.getApplicationContext());
        // permitAll turns off StrictMode's thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        count = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config06);
        ImageView thinking = findViewById(R.id.mCenter6);
        final AnimationDrawable animation = (AnimationDrawable) thinking.getDrawable();
        animation.start();
        // Network setup, including its 1.5 s sleep, runs off the main thread.
        new procesarAsync().execute();
    }

    @Override
    public void onBackPressed() {
        //no es posible volver atras
    }
    //Asynctask para procesamiento...

    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Switches the phone onto the device network in a fixed order: stop MQTT, build the
         * configuration, add it, switch to it, then listen for the result.
         */
        @Override
        protected Void doInBackground(Void... meh) {
            // detiene el servicio del mqtt
            Intent mqttService = new Intent(getApplicationContext(), MQTTService.class);
            // MQTTService is stopped before the phone leaves its current network.
            stopService(mqttService);

            String disp = leeini.retrieveset("DISP",getApplicationContext());
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
            }
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and key wrapped in double quotes; for example,
            // disp ESP_A1 becomes "ESP_A1". The key literal is quoted the same way.
            wifiConfig.SSID = String.format("\"%s\"", disp);
            wifiConfig.preSharedKey = String.format("\"%s\"", "DEVICE_AP_PASSWORD");
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            //remember id
            netId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 on failure, and that value is stored too; the receiver later
            // parses it back from key netId.
            leeini.saveset("netId", Integer.toString(netId), getApplicationContext());
            wifiManager.disconnect();
            // Passing true to enableNetwork disables the other configured networks, so the
            // reconnect that follows goes to this one.
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The receiver is registered only after the switch has been requested.
            registerReceiver(wfreceiver, intentFilter);
            return null;
        }
    }

    /**
     * Reacts to network-state broadcasts. On a connection to the device network it sends the
     * stored settings and routes by the reply; on any other connection it ends the flow.
     */
    public class WiFiReceiver extends BroadcastReceiver {

        /**
         * Joins the pairs as name=value with & between them, each part URL-encoded as UTF-8. For
         * example, (a,1),(b,x y) gives a=1&b=x+y, and an empty list gives an empty string.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String disp = leeini.retrieveset("DISP",getApplicationContext());
            // Broadcasts for states that are not yet connected are ignored and leave the receiver
            // registered.
            if (info.isConnected()) {
                // desde Android 10 la difusión no trae el nombre de la red: lo da la conexión Wi-Fi
                String red = info.getExtraInfo();
                if (red == null) red = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                // getSSID returns the name wrapped in double quotes, which is why contains is used
                // against the unquoted disp instead of equals.
                if (red.contains(disp)) {
                    // Unregistering first means later state changes, including the disconnect
                    // after an OK reply, do not re-enter this method.
                    unregisterReceiver(wfreceiver);
                    // esta conectado al SSID esperado...
                    // preparo los argumentos para la salida e inicio configuración
                    // SSID
                    String aSSID = leeini.retrieveset("SSID", context);
                    // Password red
                    String aPASS = leeini.retrieveset("PSSW", context);
                    // Extensor de red
                    String aEXTR = leeini.retrieveset("EXTE", context);
                    // device init: 0, 1, cualquier otro valor pasa a 2
                    String aINIC = leeini.retrieveset("INIC", context);
                    // Usos
                    String aHOSE = leeini.retrieveset("USOH", context);
                    // SSID servidor
                    String aDISP = leeini.retrieveset("DISP", context);
                    // Nombre devices:
                    String aNOMB = leeini.retrieveset("NOMB", context);
                    // Icono
                    String aICON = leeini.retrieveset("ICON", context);
                    // Firmware
                    leeini.retrieveset("SWEX", context);
                    // DeviceID
                    String aDEVI = leeini.retrieveset("devID", context);
                    // parseInt throws NumberFormatException if the stored netId is missing or not
                    // numeric.
                    int aNetId=Integer.parseInt( leeini.retrieveset("netId", getApplicationContext()));

                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    DhcpInfo dhcp = wifi.getDhcpInfo();
                    // The gateway int holds the address in little-endian order, with the low byte
                    // as the first octet. For example, 0x0104A8C0 gives 192.168.4.1.
                    int ip = dhcp.gateway;
                    String ipa = String.format("%d.%d.%d.%d",
                            (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    // DevClass fills the sixth field of the record saved after an OK reply.
                    String DevClass = "3";

                    // For example, INIC "5" or "" becomes "2"; a null aINIC throws
                    // NullPointerException in the switch.
                    switch (aINIC) {
                        case "0":
                        case "1":
                            break;
                        default:
                            aINIC = "2";
                            break;
                    }
                    // Double quotes are stripped from the stored SSID, so "Casa" is sent as Casa.
                    aSSID = aSSID.replace("\"", "");
                    try {
                        String data = "";
                        // The body order is fixed: p1 NOMB, p2 SSID, p3 PSSW, p4 EXTE, p5 INIC, p6
                        // USOH, p7 devID. Each value is URL-encoded as UTF-8; for example, NOMB
                        // Sala 1 gives p1=Sala+1.
                        data = "p1=" + URLEncoder.encode(aNOMB, "UTF-8");
                        data += "&p2=" + URLEncoder.encode(aSSID, "UTF-8");
                        data += "&p3=" + URLEncoder.encode(aPASS, "UTF-8");
                        data += "&p4=" + URLEncoder.encode(aEXTR, "UTF-8");
                        data += "&p5=" + URLEncoder.encode(aINIC, "UTF-8");
                        data += "&p6=" + URLEncoder.encode( aHOSE, "UTF-8");
                        data += "&p7=" + URLEncoder.encode(  aDEVI, "UTF-8");

                        // cada intento espera la respuesta del dispositivo hasta 100 s: fuera del hilo principal
                        final String datos = data;
                        new Thread(new Runnable() {
                            public void run() {
                                String resp = "NO";
                                String response = "";
                                // A non-empty reply ends the loop. An empty reply sleeps 1 s and
                                // retries while count is below 3, so with count starting at 0 at
                                // most four posts are made before resp stays NO.
                                while (true) {
                                    response = excutePost("http://" + ipa + "/cfh", datos);
                                    // si se obtiene la respuesta del esp sigo, sino vuelvo a intentar...
                                    if (response != null && response.length() != 0) {
                                        resp = response;
                                        break;
                                    } else {
                                        if (count < 3) {
                                            count++;
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            resp = "NO";
                                            break;
                                        }
                                    }
                                }
                                // Any reply containing OK takes the success branch; every other
                                // reply, including NO after the retries run out, takes the failure
                                // branch.
                                if (resp.contains("OK")) {
                                    leeini.saveset("tP", "1", getApplicationContext());
                                    // The temporary device network is dropped by its saved id, and
                                    // saveConfiguration persists the removal.
                                    wifi.disconnect();
                                    wifi.removeNetwork(aNetId);
                                    wifi.saveConfiguration();

                                    // ESP_ is replaced by cv- in the stored name; for example,
                                    // ESP_A1 becomes cv-A1, while a cv- name is unchanged.
                                    String subs = aDISP.replace("ESP_", "cv-");
                                    leeini.saveset("DISP", subs, getApplicationContext());

                                    // The record has ten fields joined by |@: X0 plus the name,
                                    // ICON, NOMB, two empty fields, DevClass, 0, USOH, 1.0 and 0.
                                    // Its leading X marks the slot as used for the loop below.
                                    String fname = "X0" + subs + "|@" + aICON + "|@" + aNOMB + "|@|@|@" + DevClass + "|@" + "0" + "|@" + aHOSE + "|@" + "1.0" + "|@" + "0";
                                    /* guardo según número dentro de la lista*/
                                    for (int ix = 0; ix < 100; ix++) {
                                        String id = String.format("%02d", ix);
                                        String txt = leeini.retrieveset("dev" + id, getApplicationContext());
                                        // Missing or empty slots count as L, which is not X, so
                                        // the record goes into the first slot not starting with X.
                                        // For example, if dev00 holds X... and dev01 is empty, it
                                        // goes into dev01. If all 100 slots start with X, nothing
                                        // is saved.
                                        if (txt == null || txt.length() == 0)
                                            txt = "L";
                                        if (!txt.substring(0, 1).equals("X")) {
                                            // si no es X lo sobreescribo...
                                            leeini.saveset("dev" + id, fname, getApplicationContext());
                                            break;
                                        }
                                    }

                                    // esperawifi follows a successful configuration.
                                    Intent navIntent = new Intent(getApplicationContext(), esperawifi.class);
                                    startActivity(navIntent);
                                    finish();
                                } else {
                                    wifi.removeNetwork(aNetId);
                                    wifi.saveConfiguration();
                                    //no pudo conectarse con parametros debe recomenzar
                                    final String error = "Error:" + resp;
                                    // A toast must be shown on the UI thread. Its text is Error:
                                    // followed by the reply, for example Error:NO after the
                                    // retries are used up.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Intent navIntent = new Intent(getApplicationContext(), config05.class);
                                    startActivity(navIntent);
                                    finish();
                                }
                            }
                        }).start();
                    } catch (IOException e) {
                        // Reached only when URL-encoding throws UnsupportedEncodingException;
                        // failures inside the worker thread never reach this handler.
                        wifi.removeNetwork(aNetId);
                        wifi.saveConfiguration();
                        //no tuvo respuesta, debe recomenzar
                        Intent navIntent = new Intent(getApplicationContext(), noInternet.class);
                        startActivity(navIntent);
                        finish();
                    }
                } else {
                    // The phone connected to a different network. The flow ends at config07 if the
                    // device already accepted the settings (tP 1), and at config05 otherwise.
                    unregisterReceiver(wfreceiver);
                    // llego still contains 0 when tP keeps the value set in onCreate.
                    String llego = leeini.retrieveset("tP", getApplicationContext());
                    if (llego.contains("0")) {
                        Intent navIntent = new Intent(getApplicationContext(), config05.class);
                        startActivity(navIntent);
                    } else {
                        Intent navIntent = new Intent(getApplicationContext(), config07.class);
                        startActivity(navIntent);
                    }
                    finish();
                }

            }
        }

        /**
         * Reads the stream line by line and joins the lines with no separators, so OK followed by
         * a newline gives OK. The stream is closed in the finally block whatever the outcome.
         */
        String ConvertStreamToString(InputStream stream) {
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder response = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (Exception e) {
                // una respuesta a medias no vale: vacía se vuelve a intentar
                return "";
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            return response.toString();
        }

        /**
         * Posts urlParameters as a form body and returns the response body on HTTP 200. Any other
         * status, or any exception, returns an empty string, which the caller treats as no reply.
         * Connect and read timeouts are 100000 ms each.
         */
        public String excutePost(String targetURL, String urlParameters) {
            HttpURLConnection connection = null;

            try {
                //Create connection
                URL url = new URL(targetURL);
                connection = (HttpURLConnection)url.openConnection();

                int timeoutConnection = 100000;
                connection.setReadTimeout(timeoutConnection);
                int timeoutSocket = 100000;
                connection.setConnectTimeout(timeoutSocket);

                connection.setRequestMethod("POST");

                // Content-Length comes from the default-charset byte count, and writeBytes sends
                // the low byte of each char. The two agree because a URL-encoded body is plain
                // ASCII.
                connection.setFixedLengthStreamingMode(urlParameters.getBytes().length);

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                //Get Response
                if (connection.getResponseCode() == 200){
                    // Read errors inside ConvertStreamToString also yield an empty string, so a
                    // partial body counts as no reply.
                    InputStream istream = connection.getInputStream();
                    String result = ConvertStreamToString(istream);
                    if(connection != null) {
                        connection.disconnect();
                    }
                    return result;
                }
                else{
                    if(connection != null) {
                        connection.disconnect();
                    }
                    return "";
                }
            } catch (Exception e) {
                // The connection is released on this path as well, before the empty reply triggers
                // a retry.
                e.printStackTrace();
                if(connection != null) {
                    connection.disconnect();
                }
                return "";
            }
        }

    }

}
