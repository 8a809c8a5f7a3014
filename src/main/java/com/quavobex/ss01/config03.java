/*
 * Shows a waiting animation while a Wi-Fi scan runs, then picks the next setup screen from what
 * the scan found. onCreate asks for fine location permission if it is missing. It then registers
 * the WifiMonitor receiver for scan-result broadcasts and starts the scan. On the first broadcast
 * the receiver unregisters itself and looks for a network whose SSID starts with "cv-" or "ESP_".
 * If one is found it is stored under DISP and cfgNombre opens; otherwise config05 opens. The arrow
 * and home icons unregister the receiver before leaving for config02 or mBase.
 */
package com.quavobex.ss01;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

public class config03 extends AppCompatActivity {
    /**
     * A single receiver instance is shared by registerReceiver and every unregisterReceiver call
     * here, because unregistering needs the same object that was registered.
     */
    BroadcastReceiver receiver = new WifiMonitor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config03);
        // requestPermissions returns at once, so the scan below starts before the user answers;
        // request code 1 identifies this request in any result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        ImageView thinking =   findViewById(R.id.mCenter);
        // The cast needs the mCenter image's drawable to be an AnimationDrawable (an animation
        // list); any other drawable type throws ClassCastException here.
        final AnimationDrawable animation = (AnimationDrawable) thinking.getDrawable();
        animation.start();

        // The receiver is registered before startScan so the results broadcast cannot arrive
        // before anyone is listening.
        this.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // wifi scaner
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();

        ImageView mbtn = findViewById(R.id.aLeft);
        ImageView btnA = findViewById(R.id.btnAyuda);
        ImageView btnH = findViewById(R.id.btnHome);

        mbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver was registered on this activity, so it is removed before the
                // activity is finished.
                unregisterReceiver(receiver);
                Intent navIntent = new Intent(v.getContext(), config02.class);
                startActivity(navIntent);
                finish();
            }
        });

        btnH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unregisterReceiver(receiver);
                Intent navIntent = new Intent(v.getContext(), mBase.class);
                startActivity(navIntent);
                finish();
            }
        });

        btnA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Help is a title-less dialog that loads the bundled help page at its
                // configuracion anchor; its close button cancels it, and setCancelable lets the
                // back key close it too.
                final Dialog d = new Dialog(v.getContext());
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.help);
                Button btnHSal = d.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.cancel();
                    }
                });
                WebView wv = d.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#configuracion");

                d.setCancelable(true);
                d.show();
            }
        });
    }

    /**
     * Back is swallowed, so this screen is left only through its icons or the scan outcome.
     */
    @Override
    public void onBackPressed() {
        //no es posible volver atras
    }

    /**
     * Handles the scan-results broadcast and turns the scan into a navigation decision; because
     * onReceive unregisters the receiver first, only the first broadcast is acted on.
     */
    private class WifiMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            unregisterReceiver(receiver);
            String disp = "";

            try {
                // Waits 1.5 s on the thread delivering the broadcast before reading the results.
                Thread.sleep(1500);
            } catch (Exception e) {
            }
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo getWifiInfo = wifi.getConnectionInfo();
                // The return value is discarded, so this call has no effect on disp.
                getWifiInfo.getSSID();

                // Any exception in this block, such as iterating a null result list, leaves disp
                // empty and leads to config05.
                List<ScanResult> results = wifi.getScanResults();
                // The first result in list order whose SSID starts with either prefix wins. For
                // example, results [Home, ESP_A1, cv-B2] give disp = ESP_A1.
                for (ScanResult result : results) {
                    if (result.SSID.startsWith("cv-")) {
                        disp = result.SSID;
                        break;
                    }
                    if (result.SSID.startsWith("ESP_")) {
                        disp = result.SSID;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            // An empty disp means no matching network was found.
            if (disp != "") {
                // remove other disp...
                for(int ix=0;ix < 100; ix++){
                    // %02d zero-pads the index; for example, ix 7 gives key dev07.
                    String id=String.format("%02d", ix);
                    String txt = leeini.retrieveset("dev"+id,getApplicationContext());
                    if(txt == null || txt.length()==0)
                        break;
                    if(txt.contains(disp))
                        leeini.borrardispo(context, disp);
                }
                // guarda el disp para las sig.
                leeini.saveset("DISP", disp, context);
                Intent navIntent = new Intent(getApplicationContext(), cfgNombre.class);
                startActivity(navIntent);
                finish();
            } else {
                // config05 is the screen shown when no device network was found.
                Intent navIntent = new Intent(getApplicationContext(), config05.class);
                startActivity(navIntent);
                finish();
            }
        }
    }

}
