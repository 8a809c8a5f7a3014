/*
 * Runs the MQTT connection as an Android service: it connects to a fixed broker, subscribes to a
 * stored list of topics, and turns incoming messages into broadcasts, widget updates and
 * status-bar notifications. A receiver registered in onCreate reacts to connectivity changes by
 * calling reconectar, which decides whether to connect or disconnect; screen-off, a lost
 * connection or a failed connect stop the service. ACTION_START must deliver the client id before
 * a connect, and ACTION_SEND publishes a value through send. Bound clients get the service itself
 * through MQTTBinder and can call send directly.
 */
package com.quavobex.ss01;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 *
 * Servicio principal
 * Mantiene el menu unido a los servicios MQTT
 * Desde aca se ejecutan los ordenes y se pasan al broadcast, de modo de que las actividades de menu las muestren en pantalla.

 */
public class MQTTService extends Service  {

    // Actions
    static final String ACTION_START = "com.quavobex.ss01.ACTION_START";
    /**
     * Intent action handled in onStartCommand; it carries the payload in the VALOR extra and the
     * topic in the DESTINO extra.
     */
    public static final String ACTION_SEND = "com.quavobex.ss01.ACTION_SEND";
    /**
     * Broadcast action for each incoming message, with the topic in the "topic" extra and the
     * decoded text in "mensaje".
     */
    public static final String ACTION_MESSAGE = "com.quavobex.ss01.MESSAGE";
    /**
     * Broadcast action sent from connectionLost just before the service stops itself.
     */
    public static final String ACTION_CONN_LOST="com.quavobex.ss01.ACTION_CONN_LOST";
    // Constants
    private static final String TAG = "MQTTService";

    /**
     * Topics to subscribe, read in doConnect from the stored ESC setting and separated by "|".
     */
    private String defaultSubs;
    // Member variables
    private IBinder mMQTTBinder = new MQTTBinder();
    /**
     * Volatile because doConnect replaces the client from receiver callbacks while send and
     * onDestroy read it.
     */
    private volatile IMqttAsyncClient mqttClient;
    private MQTTBroadcastReceiver rcv;
    private ConnectivityManager mConnMan;
    /**
     * Static, so the last seen network state outlives a single service instance and reconectar
     * compares each new scan against it.
     */
    private static boolean hasMmobile = false;
    private static boolean hasWifi = false;

    private Thread thread;

    /**
     * Used as the MQTT client id in doConnect; it is set only by ACTION_START, so that intent has
     * to arrive before the first connect.
     */
    private String deviceId;

    /**
     * Nuevos mensajes
     */
    private class MqttEventCallback implements MqttCallback {
        /**
         * Tells listeners that the broker link dropped and then stops the service; no reconnect is
         * attempted here.
         */
        public void connectionLost(Throwable cause) {
            Intent intent = new Intent();
            intent.setAction(ACTION_CONN_LOST);
            sendBroadcast(intent);
            stopSelf();
        }

        public void messageArrived(String topic, MqttMessage message)
                throws Exception {
            try {
                String val = "";
                String sta= "";
                String mensajeStatus = "";

                Intent intent = new Intent();
                intent.setAction(ACTION_MESSAGE);
                intent.putExtra("topic", topic);
                // Topics containing "est" get a reply topic made by swapping their last three
                // characters for "cmd", so "sw/ab12est" becomes "sw/ab12cmd"; other topics leave
                // val empty and get no reply.
                if (message.getPayload() != null) {

                    if (topic.contains("est")) {
                        val = topic.substring(0, topic.length() - 3) + "cmd";
                    }
                    // The payload is decoded as ISO-8859-1, the same charset send uses, and its
                    // first character selects the case; an empty payload makes substring throw,
                    // and the outer catch drops the message silently.
                    mensajeStatus = new String(message.getPayload(), Charset.forName("ISO-8859-1"));
                    sta=mensajeStatus.substring(0,1);
                    // For "0" and "1" the widgets are updated, the message is broadcast and "Y" is
                    // published to the reply topic; for "Y" the rest of the text is decoded into a
                    // notification unless the whole payload is exactly "Y00"; any other first
                    // character is only broadcast.
                    switch (sta) {
                        case "0":
                            // Update de los iniciales, se procesa como prioridad.
                            updateWidgets(getApplicationContext(), topic, mensajeStatus);
                            intent.putExtra("mensaje", mensajeStatus);
                            sendBroadcast(intent);
                            if (val.length() > 0)
                                send( val,"Y");
                            break;
                        case "1":
                            // Update
                            updateWidgets(getApplicationContext(), topic, mensajeStatus);
                            intent.putExtra("mensaje", mensajeStatus);
                            sendBroadcast(intent);
                            if (val.length() > 0)
                                send( val,"Y");
                            break;
                        case "Y":
                            if (mensajeStatus.equals("Y00")) {
                                //En principio, no lo proceso
                            } else {
                                notififyBar(topic, mensajeStatus.substring(1));
                                if (val.length() > 0)
                                    send( val,"Y");
                            }

                            break;
                        default:
                            intent.putExtra("mensaje", mensajeStatus);
                            sendBroadcast(intent);
                            break;
                    }

                }
            } catch (Exception ere) {
            };
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    class MQTTBroadcastReceiver extends BroadcastReceiver {
        private boolean screenOff;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen off stops the service, and onDestroy then unregisters this
            // receiver and disconnects.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stopSelf();
                return;
            }
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A plain "CONNECTIVITY_ACTION" broadcast is forwarded for listeners before
                // reconectar decides whether the client must connect or disconnect.
                sendBroadcast(new Intent("CONNECTIVITY_ACTION"));
                MQTTService.this.reconectar();
            }
        }

    }

    public MQTTService() {
    }

    public MQTTService(Context ctx) {
        if (mqttClient != null) {
            reconectar();
        }
    }

    /**
     * Every network reported by ConnectivityManager is scanned, the static mobile and Wi-Fi flags
     * are updated, and cambio records whether either changed. A missing client always triggers a
     * connect; an existing one reconnects only when a network is up, a flag changed and the client
     * is not connected; with no network, a connected client is disconnected and given up to one
     * second to finish. mConnMan is set in onCreate, so this must not run before it.
     */
    private void reconectar() {
        NetworkInfo[] netInfo = mConnMan.getAllNetworkInfo();

        boolean cambio = false;
        for (int i=0; i<netInfo.length; i++) {
            if (netInfo[i].getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo[i].isConnected()!=hasMmobile) {
                    hasMmobile = netInfo[i].isConnected();
                    cambio=true;
                }
            } else if (netInfo[i].getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo[i].isConnected()!=hasWifi) {
                    hasWifi = netInfo[i].isConnected();
                    cambio=true;
                }
            }
        }

        boolean reconectarServerMQTT = (hasMmobile || hasWifi);

        if (mqttClient==null) {
            doConnect();
        } else if (reconectarServerMQTT && cambio && (mqttClient==null || !mqttClient.isConnected())) {
            doConnect();
        } else if (!reconectarServerMQTT && mqttClient!=null && mqttClient.isConnected()) {
            try {
                IMqttToken token = mqttClient.disconnect();
                token.waitForCompletion(1000);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes at QoS 0 without the retained flag, using ISO-8859-1 bytes. It returns false when
     * there is no client, when the client is not connected or when anything throws, so callers
     * only learn whether the publish was handed to the client.
     */
    public boolean send( String topic, String data ) {
        try {
            if (mqttClient == null) return false;
            byte[] payload = data.getBytes(Charset.forName("ISO-8859-1"));
            if (mqttClient.isConnected()) {
                mqttClient.publish(topic, payload, 0, false);
                return true;
            } else {
                return false;
            }
        } catch( Exception ex ) {
            return false;
        }
    }

    /**
     * Both actions go to one receiver: CONNECTIVITY_ACTION drives reconectar and ACTION_SCREEN_OFF
     * stops the service.
     */
    public void onCreate() {
        IntentFilter intentF = new IntentFilter();
        intentF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentF.addAction(Intent.ACTION_SCREEN_OFF);
        rcv=new MQTTBroadcastReceiver();
        this.registerReceiver(rcv, intentF);
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //MQTTClient

    private void doConnect() {

        // A clean session with in-memory persistence keeps nothing between connections, which is
        // why the topics are subscribed again on every connect.
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);

        try {
            // A new client replaces any previous one on each call; the connect waits up to 3.5
            // seconds, and a timeout surfaces as an MqttException handled below.
            mqttClient = new MqttAsyncClient(  "tcp://broker.hivemq.com:1883", deviceId, new MemoryPersistence());
            IMqttToken token = mqttClient.connect();
            token.waitForCompletion(3500);
            // The callback is registered only after the connect has completed.
            mqttClient.setCallback(new MqttEventCallback());

            defaultSubs = leeini.retrieveset("ESC",getApplicationContext());
            if (defaultSubs==null || defaultSubs.length()==0) {
                defaultSubs= "";
            }

            // Los topicos a suscribir vienen separados por "|"
            if (defaultSubs.length()>0) {
                String programables = defaultSubs;
                // Each pass subscribes to the text before the next "|" at QoS 0 and waits up to
                // five seconds; "a/est|b/est" subscribes "a/est" and then "b/est". A "|" at
                // position 0 is not treated as a separator, so the whole remainder is subscribed
                // as one topic.
                do {
                    if (programables.indexOf("|")>0) {
                        token = mqttClient.subscribe(programables.substring(0, programables.indexOf("|")), 0);
                        programables = programables.substring(programables.indexOf("|") + 1);
                    } else {
                        token = mqttClient.subscribe(programables, 0);
                        programables = "";
                    }
                    token.waitForCompletion(5000);
                } while (programables.length()>0);
            }

        } catch( MqttSecurityException ex ) {
            ex.printStackTrace();
            this.stopSelf();
        } catch( MqttException ex ) {

            // The four network reason codes only print a stack trace; every MqttException ends the
            // service at stopSelf below.
            switch(ex.getReasonCode()) {
                case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                case MqttException.REASON_CODE_CONNECTION_LOST:
                case MqttException.REASON_CODE_BROKER_UNAVAILABLE:

                    /* These are logged but not handled */
                    ex.printStackTrace();
                    break;
                case MqttException.REASON_CODE_FAILED_AUTHENTICATION:

                    new Intent("RAISEALLARM").putExtra("ALLARM", ex);
                    break;

                default:
                    break;
            }

            this.stopSelf();
        }

    }


    @Override
    public void onDestroy() {
        try {
            // Both steps share one catch, so if unregistering fails the disconnect is skipped, and
            // a missing client is ignored the same way.
            unregisterReceiver(rcv );
            mqttClient.disconnect();
        } catch ( Exception ex ) {}
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A null intent makes getAction throw, which the catch turns into START_NOT_STICKY; every path
     * returns START_NOT_STICKY, so the system does not restart the service after it is killed.
     */
    public int onStartCommand(Intent I,int flag,int startID)
    {

        try {
            final String val;
            final String devX;
            final String action = I.getAction();
            if( action == null ) return START_NOT_STICKY;

            switch( action ) {
                case ACTION_SEND:
                    val = I.getStringExtra( "VALOR" );
                    devX = I.getStringExtra("DESTINO");
                    // Missing extras become empty strings, so send still runs with an empty topic
                    // or payload.
                    send( devX==null?"":devX,val==null?"":val );
                    break;
                case ACTION_START:
                    deviceId = I.getStringExtra("ID");
                    break;
            }

            return START_NOT_STICKY;
        } catch(Exception ex) {
            return START_NOT_STICKY;
        }
    }


    /**
     * status is the payload without its leading "Y": four hex digits, then the rest. In the first
     * part, bit 15 is on or off, bits 11 to 13 are the source code, bits 4 to 10 are the year
     * minus 2000 and bits 0 to 3 the month; in the second, bits 11 to 15 are the day, 6 to 10 the
     * hour and 0 to 5 the minute. A first part of 0x8985 gives estado 1, codEvento 1 ("App"), vy
     * 24 and vm 5; 0x639E gives day 12, 14:30, shown as "14:30 - Encendido por App". Any parse
     * error drops the whole notification silently.
     */
    private void notififyBar(String topic, String status) {
        try {
            int cifra1 = Integer.parseInt(status.substring(0, 4), 16);
            int cifra2 = Integer.parseInt(status.substring(4), 16);

            int vy = (cifra1 & 0x7F0) >> 4;
            int vm = (cifra1 & 0x0F);
            int vd = ((cifra2 & 0xF800)) >> 11;
            int vh = (cifra2 & 0x7C0) >> 6;
            int vmin = (cifra2 & 0x3F);

            int estado = (cifra1 & 0x8000) / 0x8000;

            String txtEvento = "";
            String txtEvento2 = "";
            String txtEvento3 = "";
            String txtEvento4 = "";

            int codEvento = (cifra1 & 0x3800) >> 11;

            if (estado == 1) txtEvento = "Encendido por ";
            else txtEvento = "Apagado por ";

            // Codes 4 to 7 match no case, so the text stays "Encendido por " or "Apagado por "
            // with no source.
            switch (codEvento) {
                case 0:
                    txtEvento = txtEvento + "bot\u00f3n";
                    break;
                case 1:
                    txtEvento = txtEvento + "App";
                    break;
                case 2:
                    txtEvento = txtEvento + "Timers";
                    break;
                case 3:
                    txtEvento = txtEvento + "bot\u00f3n ext.";
                    break;


            }

            boolean isFound = false;
            String titulo = "";
            String iconName = "";
            String dispo = "";
            int iconID = 0;
            String iconID_string = "";

            // Settings dev00 to dev99 are read in order and the scan stops at the first missing or
            // empty one. Only lines whose first character is "X" and whose second sorts below "3"
            // count; the rest is split on "|@" into device, icon number, title and up to three
            // extra texts. For "X1ab12|@5|@Lamp|@..." the device is "ab12", the icon is the
            // drawable "i5" and the title "Lamp", and the first device whose text appears in the
            // topic wins.
            for (int i = 0; i < 100; i++) {
                String linea = leeini.retrieveset("dev" + String.format("%02d", i),getApplicationContext());
                if (linea == null || linea.length() == 0) {
                    break;
                }
                if (!linea.substring(0, 1).equals("X") || linea.substring(1, 2).compareTo("3") >= 0)
                    continue;
                linea = linea.substring(2);
                dispo = linea.substring(0, linea.indexOf("|@"));
                if (topic.contains(dispo)) {
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    iconID = Integer.parseInt(linea.substring(0, linea.indexOf("|@")));
                    iconID_string = linea.substring(0, linea.indexOf("|@"));
                    iconName = "i" + iconID_string;
                    iconID = getApplicationContext().getResources().getIdentifier(iconName, "drawable", getApplicationContext().getPackageName());
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    titulo = linea.substring(0, linea.indexOf("|@"));
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    if (linea.contains("|@")) {
                        txtEvento2 = linea.substring(0, linea.indexOf("|@"));
                        linea = linea.substring(linea.indexOf("|@") + 2);
                        if (linea.contains("|@")) {
                            txtEvento3 = linea.substring(0, linea.indexOf("|@"));
                            linea = linea.substring(linea.indexOf("|@") + 2);
                            txtEvento4 = linea.substring(0, linea.indexOf("|@"));
                        }
                    }
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                isFound = true;
                String conf = leeini.retrieveset("ntf",getApplicationContext());
                // Only eight-character statuses are stored. The per-device history is a run of
                // 8-character entries capped at 100: at 800 characters the oldest entry is dropped
                // before appending, and a stored length that is not a multiple of 8 resets the
                // history to empty without keeping the new entry.
                if (status.length() == 8) {
                    //Historial
                    String hist = leeini.retrieveset("H"+dispo,getApplicationContext());
                    if (hist == null) hist = "";
                    if (hist.length() % 8 == 0) {
                        if (hist.length() > 99 * 8) {
                            hist = hist.substring(8) + status;
                        } else {
                            hist += status;
                        }
                    } else
                        hist = "";
                    leeini.saveset("H"+dispo, hist,getApplicationContext());

                }
                // A notification is posted only when the stored ntf setting is "1"; if that
                // setting is absent, equals throws and the outer catch drops the notification.
                if (isFound && conf.equals("1")) {


                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, 2000 + vy);
                    // Calendar months are zero-based, so the decoded month 1 to 12 is shifted down
                    // by one; setWhen then shows the device's event time instead of the arrival
                    // time.
                    cal.set(Calendar.MONTH, vm - 1);
                    cal.set(Calendar.DAY_OF_MONTH, vd);
                    cal.set(Calendar.HOUR_OF_DAY, vh);
                    cal.set(Calendar.MINUTE, vmin);
                    cal.set(Calendar.SECOND, 0);

                    Intent resultIntent = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        resultIntent = new Intent();
                    } else {
                        resultIntent = new Intent();
                    }

                    PendingIntent pIntent;
                    pIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The id is the current time in seconds, so events in different seconds get
                    // separate notifications while two in the same second replace each other.
                    int ntfId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(iconID)
                                .setContentTitle(titulo)
                                .setContentText(String.format("%02d:%02d - ", vh, vmin) + txtEvento)
                                .setContentIntent(pIntent)
                                .setGroup("com.quavobex.ss01.SSWITCH")
                                .setWhen(cal.getTimeInMillis())
                                .setShowWhen(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(ntfId, builder.build());
                    } else {

                        // Before API 26 the bundled i2 drawable is the small icon and the device's
                        // own icon is decoded as the large icon; from API 26 the device icon is
                        // used as the small icon directly.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.i2)
                                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), iconID))
                                .setContentTitle(titulo)
                                .setContentText(String.format("%02d:%02d - ", vh, vmin) + txtEvento)
                                .setContentIntent(pIntent)
                                .setGroup("com.quavobex.ss01.SSWITCH")
                                .setWhen(cal.getTimeInMillis())
                                .setShowWhen(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(ntfId, builder.build());

                    }
                }
            }
        } catch (Exception ere) {};
    }

    /**
     * Static, so callers outside the service can use it. It asks every boton widget to reload its
     * list view on API 11 and later, then sends an explicit broadcast to boton with action
     * BTN_CAMBIO carrying the widget ids, the raw status and the topic.
     */
    public static void updateWidgets(Context ctx, String topic, String status) {
        ComponentName cno = new ComponentName(ctx, boton.class);
        final AppWidgetManager appWidgetManager;
        appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(cno);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, android.R.id.list);
        }

        Intent bton = new Intent(ctx.getApplicationContext(), boton.class);

        bton.setAction(boton.BTN_CAMBIO);
        bton.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,	allWidgetIds);
        bton.putExtra(boton.EXTRA_COMANDO,status);
        bton.putExtra(boton.EXTRA_DEV_ID,topic);
        ctx.sendBroadcast(bton);
    }


    /**
     * Hands bound clients the running service so they can call send without going through
     * onStartCommand.
     */
    public class MQTTBinder extends Binder {
        public MQTTService getService() {
            return MQTTService.this;
        }
    }

    public String getThread(){return Long.valueOf(thread.getId()).toString();}


    @Override
    public IBinder onBind(Intent intent) {
        return mMQTTBinder;
    }

    private void addHist(String hist) {
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }


}
