package com.quavobex.ss01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out, for the start and for the tests alike:
 * it starts the activities and services that the app asks for, keeps the running-service list,
 * hands the bound service's binder, gives a new MQTTService the connectivity broadcast, prints
 * each screen and (in NATIVE graphics) writes a PNG of it under target/screens. No app logic.
 */
public final class Host {
    private static final List<ActivityController<? extends Activity>> abiertas = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> servicios = new LinkedHashMap<>();
    private static final List<String> parados = new ArrayList<>();
    private static final List<Service> terminados = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> muertos = new ArrayList<>();
    private static ServiceController<MQTTService> enlazable;
    private static int arranques;
    private static int pantallas;
    /** Whether the network state broadcast names the network; from Android 10 on only the Wi-Fi connection does. */
    public static boolean nombreEnDifusion = true;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The broker runs outside (mosquitto); the vendor's service and the device start once per JVM. */
    public static void stubs() throws Exception {
        synchronized (System.class) {
            if (System.getProperties().containsKey("ss01.stubs")) return;
            stubs.VendorService.start();
            stubs.SwitchDevice.start();
            System.getProperties().put("ss01.stubs", "1");
        }
    }

    /** A fresh sandbox: forget what the previous test left; normal permissions are granted at install. */
    public static void reset() {
        abiertas.clear();
        servicios.clear();
        parados.clear();
        terminados.clear();
        muertos.clear();
        arranques = 0;
        nombreEnDifusion = true;
        enlazable();
        allow(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        red(false, true);
    }

    /** The phone's networks, named as Android names them. */
    public static void red(boolean wifi, boolean movil) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        NetworkInfo w = red(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
        NetworkInfo m = red(ConnectivityManager.TYPE_MOBILE, "MOBILE", movil);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        shadowOf(cm).setActiveNetworkInfo(wifi ? w : movil ? m : null);
    }

    private static NetworkInfo red(int tipo, String nombre, boolean conectada) {
        NetworkInfo ni = ShadowNetworkInfo.newInstance(conectada ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                tipo, 0, true, conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(ni, "mTypeName", nombre);
        return ni;
    }

    /** The user allows the permissions the app asks for. */
    public static void allow(String... permisos) {
        shadowOf(app()).grantPermissions(permisos);
    }

    /** The launcher starts the app's MAIN/LAUNCHER activity from the manifest. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo ri = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return open(main.setComponent(new ComponentName(app(), ri.activityInfo.name)));
    }

    /** Starts an activity as Android would, runs the services it asks for, and shows it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        abiertas.add(c);
        c.create();
        servicios();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        settle();
        pantalla(c.get());
        return c.get();
    }

    /** Waits for the app to start its next activity, and opens it. */
    public static Activity next() {
        ShadowApplication sa = shadowOf(app());
        // the system's permission dialog (an intent with no component, answered through allow) is no screen of the app
        waitFor(() -> sa.peekNextStartedActivity() != null && sa.peekNextStartedActivity().getComponent() != null, 15000);
        Intent i = sa.getNextStartedActivity();
        if (i == null) throw new AssertionError("no activity was started");
        return open(i);
    }

    /** A user's click on a view, then what follows on the main thread. */
    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
        settle();
    }

    /** Runs what is pending on the main looper, the services asked for, and closes finished screens. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        servicios();
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> c : new ArrayList<>(abiertas)) {
            if (c.get().isFinishing()) {
                abiertas.remove(c);
                c.pause().stop().destroy();
                desenlazar(c.get());
            }
        }
    }

    /** Waits (letting the main looper and the services run) until the condition holds. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            // the app's clock goes on as the real one does
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            settle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fin) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for a toast with this text. */
    public static boolean toast(String texto) {
        return waitFor(() -> texto.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = servicios.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Starts, stops and binds services as Android would. */
    @SuppressWarnings("unchecked")
    public static void servicios() {
        ShadowApplication sa = shadowOf(app());
        parar();
        // onDestroy before a new instance's onCreate; the controller's destroy() would run the main looper first
        for (ServiceController<? extends Service> c : muertos) c.get().onDestroy();
        muertos.clear();
        for (String cls : new ArrayList<>(parados)) {
            if (!enlazado(cls)) {
                parados.remove(cls);
                detener(cls);
            }
        }
        Intent i;
        while ((i = sa.getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            parados.remove(cls);
            ServiceController<? extends Service> c = servicios.get(cls);
            if (c == null) {
                if (cls.equals(MQTTService.class.getName())) {
                    c = enlazable;
                } else {
                    try {
                        c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                servicios.put(cls, c);
                List<ShadowApplication.Wrapper> antes = new ArrayList<>(sa.getRegisteredReceivers());
                // Android creates and starts the service before a pending bind connects; the
                // controller's create() and startCommand() would run the main looper first.
                c.get().onCreate();
                c.get().onStartCommand(i, 0, ++arranques);
                // Android hands a new receiver of CONNECTIVITY_ACTION the current (sticky) state.
                Intent red = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                for (ShadowApplication.Wrapper w : sa.getRegisteredReceivers()) {
                    if (!antes.contains(w) && w.intentFilter.hasAction(red.getAction())) w.broadcastReceiver.onReceive(w.context, red);
                }
            } else {
                c.withIntent(i).startCommand(0, ++arranques);
            }
        }
    }

    /** stopService and stopSelf take the service off the running list at once; it ends when no bind holds it. */
    private static void parar() {
        Intent i;
        while ((i = shadowOf(app()).getNextStoppedService()) != null) {
            String cls = i.getComponent().getClassName();
            // with no bind holding it, it ends at once: a start and a bind that follow get a new instance
            if (!enlazado(cls) && servicios.containsKey(cls)) {
                ServiceController<? extends Service> c = servicios.remove(cls);
                muertos.add(c);
                if (c == enlazable) enlazable();
            } else {
                parados.add(cls);
            }
        }
        for (String cls : servicios.keySet()) {
            if (shadowOf(servicios.get(cls).get()).isStoppedBySelf() && !terminados.contains(servicios.get(cls).get())) {
                terminados.add(servicios.get(cls).get());
                parados.add(cls);
            }
        }
    }

    private static boolean enlazado(String cls) {
        return cls.equals(MQTTService.class.getName()) && !shadowOf(app()).getBoundServiceConnections().isEmpty();
    }

    /** ActivityManager.getRunningServices, as HostActivityManager hands it to the app. */
    static List<ActivityManager.RunningServiceInfo> corriendo() {
        parar();
        List<ActivityManager.RunningServiceInfo> lista = new ArrayList<>();
        for (String cls : servicios.keySet()) {
            if (parados.contains(cls) && !enlazado(cls)) continue;
            ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
            r.service = new ComponentName(app().getPackageName(), cls);
            r.started = !parados.contains(cls);
            lista.add(r);
        }
        return lista;
    }

    /** Android unbinds what a destroyed activity left bound, and unregisters the receivers it left. */
    private static void desenlazar(Activity a) {
        for (ServiceConnection sc : new ArrayList<>(shadowOf(app()).getBoundServiceConnections())) {
            if (de(sc, a)) app().unbindService(sc);
        }
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app()).getRegisteredReceivers())) {
            if (de(w.broadcastReceiver, a)) app().unregisterReceiver(w.broadcastReceiver);
        }
    }

    /** Whether o belongs to the activity (an inner class of it): Robolectric keeps one context for all. */
    private static boolean de(Object o, Activity a) {
        for (Field f : o.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                if (f.getName().startsWith("this$") && f.get(o) == a) return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private static void detener(String cls) {
        ServiceController<? extends Service> c = servicios.remove(cls);
        if (c == null) return;
        c.destroy();
        if (c == enlazable) enlazable();
    }

    /**
     * The app binds only MQTTService, right after starting it. Android hands a bind the binder of
     * the instance that runs; Robolectric takes it when bindService is called, so the next
     * instance is made (not created) ahead and its binder registered.
     */
    private static void enlazable() {
        enlazable = Robolectric.buildService(MQTTService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MQTTService.class), enlazable.get().onBind(null));
    }

    /** Prints the screen's name and texts, and writes its picture in NATIVE graphics. */
    public static void pantalla(Activity a) {
        if (a.isFinishing()) return;
        StringBuilder sb = new StringBuilder();
        textos(a.getWindow().getDecorView(), sb);
        System.out.println("[pantalla] " + a.getClass().getSimpleName() + ":" + sb);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        View v = a.getWindow().getDecorView();
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/screens/" + String.format("%02d", ++pantallas) + "_" + a.getClass().getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    // ---- Wi-Fi: the phone's network, its scans and the DHCP gateway, as Android gives them ----

    /** The phone is on this Wi-Fi network (null: on none), with this DHCP gateway, and says so. */
    public static void wifi(String ssid, String gateway) {
        android.net.wifi.WifiManager wm = app().getSystemService(android.net.wifi.WifiManager.class);
        android.net.wifi.WifiInfo wi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(wi).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(wi);
        android.net.DhcpInfo d = new android.net.DhcpInfo();
        if (gateway != null) {
            byte[] b = new java.net.InetSocketAddress(gateway, 0).getAddress().getAddress();
            d.gateway = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        }
        shadowOf(wm).setDhcpInfo(d);
        red(ssid != null, true);
        if (ssid != null) {
            NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            if (nombreEnDifusion) shadowOf(ni).setExtraInfo("\"" + ssid + "\"");
            app().sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO, ni));
        }
        settle();
    }

    /**
     * The scan the app started finds these networks. They are then cleared, or Robolectric's own
     * startScan would hand them again to the next scan.
     */
    public static void escaneo(String... ssids) {
        List<android.net.wifi.ScanResult> l = new ArrayList<>();
        for (String s : ssids) l.add(org.robolectric.shadows.ShadowScanResult.newInstance(s, "02:00:00:00:00:0" + l.size(), "[WPA2-PSK]", -50, 2412));
        org.robolectric.shadows.ShadowWifiManager w = shadowOf(app().getSystemService(android.net.wifi.WifiManager.class));
        w.setScanResults(l);
        app().sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
        w.setScanResults(new ArrayList<>());
    }

    /**
     * Once the app has asked to join a network and listens for the network's state, the phone joins
     * it (ssid null) or ends up on another one; returns the SSID the app asked for.
     */
    public static String unirse(String ssid, String gateway) {
        android.net.wifi.WifiManager wm = app().getSystemService(android.net.wifi.WifiManager.class);
        Intent estado = new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (!waitFor(() -> shadowOf(wm).getLastEnabledNetwork() != null && shadowOf(app()).hasReceiverForIntent(estado), 15000)) {
            throw new AssertionError("the app joins no network");
        }
        String pedida = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first).SSID.replace("\"", "");
        wifi(ssid == null ? pedida : ssid, gateway);
        return pedida;
    }

    // --- Widgets: the launcher's part ---

    private static int widgetIds;

    /** The launcher adds a widget of this provider: a new id bound to it, and the configure activity its info names, with that id. */
    public static Activity widget(Class<? extends AppWidgetProvider> cls) {
        ComponentName prov = new ComponentName(app(), cls);
        int id = ++widgetIds;
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, prov);
        String conf;
        try {
            ActivityInfo ri = app().getPackageManager().getReceiverInfo(prov, PackageManager.GET_META_DATA);
            XmlResourceParser x = app().getResources().getXml(ri.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (x.next() != XmlResourceParser.START_TAG) { }
            conf = x.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(new ComponentName(app().getPackageName(), conf))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** The launcher reads the closed configure activity's result: RESULT_OK keeps and updates the widget, else it is removed. */
    public static boolean widgetConfigurado(Activity configura, Class<? extends AppWidgetProvider> cls) {
        int id = configura.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        boolean ok = shadowOf(configura).getResultCode() == Activity.RESULT_OK;
        if (ok) widgetEnvia(cls, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        else widgetBorrar(cls, id);
        return ok;
    }

    /** What the launcher shows for the widget (the last RemoteViews applied). */
    public static View widgetVista(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** The user removes the widget: its id is deleted, the provider gets APPWIDGET_DELETED (and DISABLED after the last one). */
    public static void widgetBorrar(Class<? extends AppWidgetProvider> cls, int id) {
        Map<Integer, ?> infos = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        infos.remove(id);
        widgetEnvia(cls, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        if (AppWidgetManager.getInstance(app()).getAppWidgetIds(new ComponentName(app(), cls)).length == 0) {
            widgetEnvia(cls, AppWidgetManager.ACTION_APPWIDGET_DISABLED, -1);
        }
    }

    private static void widgetEnvia(Class<? extends AppWidgetProvider> cls, String accion, int id) {
        Intent i = new Intent(accion).setComponent(new ComponentName(app(), cls));
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(accion)) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        else if (id >= 0) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        app().sendBroadcast(i);
        settle();
    }

    /** The user touches a view of the widget: the launcher sends its click PendingIntent. */
    public static void widgetToque(int id, int vista) {
        widgetVista(id).findViewById(vista).performClick();
        settle();
    }
}
