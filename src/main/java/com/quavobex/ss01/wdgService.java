/*
 * Short-lived service. On an ACTION_SEND start it reads the stored devID, takes VALOR and DESTINO
 * from the intent and connects to the MQTT broker on a background thread. Once connected it
 * subscribes to the matching status topic and publishes the value. Incoming payloads are
 * rebroadcast as MESSAGE intents, and those starting with 0 or 1 are also pushed to the boton
 * widgets. It calls stopSelf when a delivery completes or the connection is lost. The fields
 * deviceId, mensaje and destino carry the request from onStartCommand to doConnect.
 */
package com.quavobex.ss01;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.nio.charset.Charset;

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
 * Servicio que conecta al broker MQTT, publica un mensaje y actualiza los widgets
 * con los mensajes recibidos.
 */
public class wdgService extends Service {


    private static final String TAG = "wdgService";
    private IBinder mMQTTBinder = new MQTTBinder();
    /**
     * Assigned on the worker thread that runs doConnect; volatile makes the new client visible to
     * any other thread that calls send.
     */
    private volatile IMqttAsyncClient  mqttClient;

    /**
     * Written in onStartCommand and read later by doConnect on another thread, so a second
     * ACTION_SEND arriving before the first thread reads them replaces the values.
     */
    String deviceId,mensaje,destino;
    /**
     * The context argument is not stored; both constructors only reset the three strings to empty.
     */
    public wdgService(Context applicationContext) {
        deviceId = "";
        mensaje = "";
        destino = "";
}

    public wdgService() {
        deviceId = "";
        mensaje = "";
        destino = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public class MQTTBinder extends Binder {

        public wdgService getService() {

            return wdgService.this;
        }
    }

    /**
     * Returns true only when a connected client accepts the publish, at QoS 0 and not retained. It
     * returns false when there is no client, when the client is disconnected, or on any exception.
     */
    public boolean send(String destino, String message) {

        boolean mqttSendMsgResult;

        try {

            if (mqttClient == null) {
                mqttSendMsgResult = false;
            } else {

                // ISO-8859-1 gives one byte per character below 256; String.getBytes replaces
                // characters outside that range with '?'.
                final MqttMessage msg = new MqttMessage(message.getBytes(Charset.forName("ISO-8859-1")));


                if(mqttClient.isConnected()) {
                    mqttClient.publish(destino, msg.getPayload(), 0, false);
                    mqttSendMsgResult = true;
                }else{
                    if(mqttClient.isConnected()){
                        mqttClient.publish(destino, msg.getPayload(), 0, false);
                        mqttSendMsgResult = true;
                    }else{
                        mqttSendMsgResult = false;
                    }
                }

            }
        } catch (Exception e) {
            mqttSendMsgResult = false;
        }

        return mqttSendMsgResult;
    }

    private void doConnect() {
        // Connection options
        MqttConnectOptions conOpt = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, so the
        // subscribe below is needed on every connect.
        conOpt.setCleanSession(true);

        try {
            // An id apart from MQTTService's (deviceId): the broker drops the older connection of an id
            mqttClient = new MqttAsyncClient(
                    "tcp://" + "broker.hivemq.com" + ":" + "1883",
                    deviceId + "wdg",
                    new MemoryPersistence());


            IMqttToken tok = mqttClient.connect();

            // Blocks the worker thread for up to 3.5 s. If the connect has not finished by then,
            // Paho throws an MqttException with the client-timeout code, which reaches the
            // reason-code switch below.
            tok.waitForCompletion(3500);

            // The callback is set before subscribing so a status message arriving right after the
            // subscription still reaches messageArrived.
            mqttClient.setCallback(new MqttEventCallback());
            // The device answers on the topic it is sent to, ending in est instead of cmd
            mqttClient.subscribe(destino.substring(0, destino.length() - 3) + "est", 0);
            // For destino "a/b/cmd" the line above subscribes to "a/b/est". A destino shorter than
            // three characters throws StringIndexOutOfBoundsException, which only the worker
            // thread's catch handles. Publishing after subscribing lets the reply on the est topic
            // arrive.
            send(destino, mensaje);
        } catch (MqttSecurityException e) {

            e.printStackTrace();
        } catch (MqttException e) {

            // Broker-unavailable, timeout, connection-lost and server-connect errors are only
            // printed.
            switch (e.getReasonCode()) {
                case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
                case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                case MqttException.REASON_CODE_CONNECTION_LOST:
                case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                    e.printStackTrace();
                    break;
                case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
                    Intent i = new Intent("RAISEALLARM");
                    i.putExtra("ALLARM", e);
                    break;
                default:

            }

        }
    }
/**
 * Static so it can run without a service instance. It gathers every boton widget id, notifies
 * their list data on API 11 and above, and broadcasts BTN_CAMBIO to boton with the ids, the
 * message as EXTRA_COMANDO and devID as EXTRA_DEV_ID. messageArrived passes the MQTT topic as
 * devID.
 */
public static void updateWidgets(Context context, String devID, String mensaje) {
    Intent intent1 = new Intent(context.getApplicationContext(), boton.class);
    intent1.setAction(boton.BTN_CAMBIO);
    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, boton.class));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
    }
    intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    intent1.putExtra(boton.EXTRA_COMANDO, mensaje);
    intent1.putExtra(boton.EXTRA_DEV_ID, devID);
    context.sendBroadcast(intent1);
}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Concatenating with "" turns a null action into the string "null", which matches no
            // case and falls to default instead of throwing.
            switch ("" + intent.getAction()) {
                case ACTION_SEND:
                        deviceId = leeini.retrieveset("devID", getApplicationContext());
                        mensaje = intent.getStringExtra("VALOR");
                        destino = intent.getStringExtra("DESTINO");

                        // doConnect blocks on network I/O for up to the connect timeout, so it
                        // runs off the main thread that calls onStartCommand.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    doConnect();
                                } catch (Exception e) {
                                }
                            }
                        }).start();

                    break;
                default:
                    break;
            }
        }catch (Exception e){
        }

        // START_NOT_STICKY: if the process is killed the service is not recreated, so only an
        // explicit ACTION_SEND starts a new connection.
        return Service.START_NOT_STICKY;
    }


    private static final String ACTION_SEND = "com.quavobex.ss01.ACTION_SEND";

    private class MqttEventCallback implements MqttCallback {

        public MqttEventCallback() {

        }

        @Override
        public void connectionLost(Throwable throwable) {

            Intent connectionLostIntent = new Intent();
            connectionLostIntent.setAction("com.quavobex.ss01.ACTION_CONN_LOST");

            // nodisp's receiver listens for this action and tears its screen down on it.
            sendBroadcast(connectionLostIntent);
            stopSelf();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {

            String mensaje = "" ;
            Intent send = new Intent();

            send.setAction("com.quavobex.ss01.MESSAGE");
            send.putExtra("topic",topic);
            if(message.getPayload() != null ) {
                // The payload is decoded with the platform default charset, while send encodes
                // with ISO-8859-1. Only payloads starting with "1" or "0" refresh the widgets;
                // every payload is still rebroadcast below.
                mensaje  = new String(message.getPayload());
                switch (mensaje.substring(0, 1)){
                    case "1":
                    case "0":
                        updateWidgets(getApplicationContext(), topic, mensaje);
                        break;
                }


            }
            send.putExtra("mensaje",mensaje );           // Mensaje


            sendBroadcast(send);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
            // Stopping here ends the service once the publish made by send has been delivered.
            stopSelf();
        }
    }

}
