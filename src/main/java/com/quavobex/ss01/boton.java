/*
 * Home-screen toggle widget. For each widget id, botonConfigureActivity keeps a device topic, a
 * title and a "0"/"1" state, and the widget face shows drawable "b0" or "b1" for that state. A tap
 * comes back here as BTN_PRESS, flips the stored state and starts MQTTService with action
 * ACTION_SEND and the new value and topic as extras; wdgService is started instead when
 * MQTTService is not running. A BTN_CAMBIO broadcast with a topic and payload sets the state of
 * every widget whose stored topic contains the topic's third segment. The devW00 to devW99 slots
 * in leeini hold widget topics; they are freed and packed on delete and all cleared on disable.
 */
package com.quavobex.ss01;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class boton extends AppWidgetProvider {
    /**
     * Intent for the service started on a tap, built again on each press.
     */
    Intent intentX;
    MQTTService mBService;
    boolean mSBound = false;
    /**
     * Action of each widget's own tap intent, matched in onReceive.
     */
    public static final String BTN_PRESS="com.quavobex.ss01.BOTON_PRESIONADO";
    /**
     * Action for pushed state changes, with EXTRA_COMANDO as payload and EXTRA_DEV_ID as topic.
     */
    public static final String BTN_CAMBIO="com.quavobex.ss01.BOTON_CAMBIO";
    /**
     * Carries one widget id as a decimal string, parsed back with Integer.valueOf on a tap.
     */
    public static final String EXTRA_APPWIDGET_IDS="com.claravocie.ss01.IDS";
    public static final String EXTRA_DEV_ID="com.quavobex.ss01.devId";
    private static final String TAG = "boton Widget";
    public static final String EXTRA_COMANDO = "com.quavobex.ss01.comando";

    /**
     * onServiceConnected casts the binder to MQTTService.MQTTBinder, so it fits only a binding to
     * that service; it stores the service and sets mSBound, and a disconnect clears the flag.
     */
    private ServiceConnection mSConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MQTTService.MQTTBinder binder = (MQTTService.MQTTBinder) service;
            mBService = binder.getService();
            mSBound = true;
        }
    };

    public void Run() {

    }

    /**
     * Builds an explicit broadcast back to this provider with the given action and the widget id
     * in EXTRA_APPWIDGET_IDS. Flags are 0.
     */
    private static PendingIntent getPendingSelfIntent(Context contextt, String action,int appWidgetId) {
        Intent intent = new Intent(contextt, boton.class);
        intent.setAction(action);
        String crs = Integer.toString(appWidgetId);
        intent.putExtra(EXTRA_APPWIDGET_IDS, crs );
        // A distinct request code per widget keeps each widget's id extra
        return PendingIntent.getBroadcast(contextt, appWidgetId, intent, 0);
    }


    /**
     * Redraws each requested widget. The tap intent is always attached, but the title and state
     * image are set only once a topic other than "TEMP" is stored; until then the layout defaults
     * show.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        AppWidgetHost MyHost = new AppWidgetHost(context, 0);
        for (int appWidgetId : appWidgetIds) {
            String celDev = botonConfigureActivity.loadDevId(context, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boton);
            views.setOnClickPendingIntent(R.id.wBoton, getPendingSelfIntent(context, BTN_PRESS, appWidgetId));
            if (celDev != null && celDev.length() != 0 && !(celDev.equals("TEMP"))) {
                views.setTextViewText(R.id.txtDesc, botonConfigureActivity.loadTitlePref(context, appWidgetId));
                // State "1" resolves to drawable "b1"; getIdentifier returns 0 when no drawable
                // has that name.
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b" + botonConfigureActivity.loadSTATE(context, appWidgetId), "drawable", context.getPackageName()));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * For each removed widget, frees its host id, clears the devW slot holding its topic and drops
     * its title, topic and state preferences. The slots are then packed so that used ones sit
     * together from devW00.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppWidgetHost MyHost = new AppWidgetHost(context, 0);
        for (int appWidgetId : appWidgetIds) {
            MyHost.deleteAppWidgetId(appWidgetId);
            for (int it = 0; it<100; it++) {
                String dKeyDel = "devW"+String.format("%02d", it);
                String linkLine = leeini.retrieveset(dKeyDel, context);
                if (linkLine == null) {
                    linkLine = "";
                }
                if (linkLine.length() == 0) {
                    continue;
                }
                // Only the slot holding this widget's topic: a widget left without one frees none
                int iStart = linkLine.equals(botonConfigureActivity.loadDevId(context, appWidgetId)) ? 0 : -1;
                if (iStart > -1) {
                    leeini.saveset(dKeyDel, "", context);
                }
            }
            // The preferences are deleted only after the slot scan, because the scan still reads
            // this widget's topic through loadDevId.
            botonConfigureActivity.deleteTitlePref(context, appWidgetId);
            botonConfigureActivity.deleteDevId(context, appWidgetId);
            botonConfigureActivity.deleteState(context, appWidgetId);
        }
        // Example: with devW00="a", devW01="", devW02="" and devW03="b", at i=1 j advances to 3,
        // devW01 becomes "b" and devW03 is cleared. When no later slot is used, j stops at 99 and
        // that slot's value is moved instead.
        for (int i=0; i<99; i++) {
            String DetKey = "devW" + String.format("%02d", i);
            String linkLine = leeini.retrieveset(DetKey, context);
            if (linkLine == null) {
                linkLine = "";
            }
            if (linkLine.length() < 1) {
                // The next slot in use, past a run of free ones, moves up into this one
                int j = i + 1;
                String nextLine = leeini.retrieveset("devW" + String.format("%02d", j), context);
                while (j < 99 && (nextLine == null || nextLine.length() < 1)) {
                    j++;
                    nextLine = leeini.retrieveset("devW" + String.format("%02d", j), context);
                }
                leeini.saveset(DetKey, nextLine, context);
                leeini.saveset("devW" + String.format("%02d", j), "", context);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        for (int appWidgetId : oldWidgetIds) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first, so the standard update, delete and disable broadcasts still
        // reach onUpdate, onDeleted and the rest; the custom actions are then matched by string.
        super.onReceive(context, intent);
        Bundle bundle=intent.getExtras();
        String action=intent.getAction();
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction())) {
        }
        // Sent when the last widget of this provider is removed; every devW slot is blanked.
        if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
            for (int it = 0; it<100; it++) {
                String dKeyDel = "devW"+String.format("%02d", it);
                leeini.saveset(dKeyDel,"",context);
            }
        }
        if (BTN_PRESS.equals(intent.getAction())) {
            bundle = intent.getExtras();
            if (bundle != null) {
                // An absent extra gives "", and Integer.valueOf then throws NumberFormatException.
                String WID = bundle.getString(EXTRA_APPWIDGET_IDS, "");
                String dev = botonConfigureActivity.loadDevId(context, Integer.valueOf(WID));
                if (isMyServiceRunning(MQTTService.class, context)) {
                    intentX = new Intent(context, MQTTService.class);
                    intentX.setAction("com.quavobex.ss01.ACTION_SEND");
                } else {
                    intentX = new Intent(context, wdgService.class);
                    intentX.setAction("com.quavobex.ss01.ACTION_SEND");
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // A stored "1" sends and stores "0"; any other value sends and stores "1". VALOR
                // is the new digit followed by the current time as 14 digits in yyyyMMddHHmmss
                // form.
                if (botonConfigureActivity.loadSTATE(context, Integer.valueOf(WID)).equals("1")) {
                    intentX.putExtra("VALOR", "0" + sdf.format(new Date()));
                    botonConfigureActivity.saveSTATE(context, Integer.valueOf(WID), "0");
                } else {
                    intentX.putExtra("VALOR", "1" + sdf.format(new Date()));
                    botonConfigureActivity.saveSTATE(context, Integer.valueOf(WID), "1");
                }
                intentX.putExtra("DESTINO", dev);
                context.startService(intentX);
                // Only the tapped widget is redrawn, from the state just saved.
                updateAppWidget(context, appWidgetManager, Integer.valueOf(WID));
            }
        }
        if (BTN_CAMBIO.equals(intent.getAction())) {
            bundle = intent.getExtras();
            if (bundle != null) {
                String mPayload = bundle.getString(EXTRA_COMANDO);
                String celDev = bundle.getString(EXTRA_DEV_ID);
                // The device id is the third segment of the topic
                int posi = celDev.indexOf("/");
                if (posi>-1) {
                    celDev = celDev.substring(posi + 1);
                    posi = celDev.indexOf("/");
                    if (posi>-1) {
                        celDev = celDev.substring(posi + 1);
                        posi = celDev.indexOf("/");
                        if (posi>-1) {
                            celDev = celDev.substring(0, posi);

                            for (int appWidgetId : appWidgetIds) {
                                String lineDev = botonConfigureActivity.loadDevId(context, appWidgetId);
                                // This is a substring test, so segment "c" matches any stored
                                // topic that contains "c".
                                if (lineDev.indexOf(celDev)>-1) {
                                    // Only a leading "0" or "1" in the payload changes the state;
                                    // any other first character leaves it unchanged.
                                    String valorLE = mPayload.substring(0, 1);
                                    switch (valorLE) {
                                        case "0":
                                            botonConfigureActivity.saveSTATE(context, appWidgetId, "0");
                                            break;
                                        case "1":
                                            botonConfigureActivity.saveSTATE(context, appWidgetId, "1");
                                            break;
                                    }
                                }
                                // Runs for every widget, matched or not, so every face is redrawn
                                // from its stored state.
                                updateAppWidget(context, appWidgetManager, appWidgetId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares fully qualified class names against the services that ActivityManager reports as
     * running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context cntx) {
        ActivityManager manager = (ActivityManager) cntx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike onUpdate, always sets the title, and sets the image only for states "0" and "1",
     * keeping the layout's image for any other value. It reads only stored preferences, so
     * onReceive can call it for any widget id.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.boton);
        views.setOnClickPendingIntent(R.id.wBoton, getPendingSelfIntent(context, BTN_PRESS, appWidgetId));
        views.setTextViewText(R.id.txtDesc, botonConfigureActivity.loadTitlePref(context, appWidgetId));
        switch (botonConfigureActivity.loadSTATE(context, appWidgetId)) {
            case "0":
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b0", "drawable", context.getPackageName()));
                break;
            case "1":
                views.setImageViewResource(R.id.wBoton, context.getResources().getIdentifier("b1", "drawable", context.getPackageName()));
                break;
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
