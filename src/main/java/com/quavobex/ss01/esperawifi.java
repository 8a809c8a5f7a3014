/*
 * Shows an animated waiting screen while listening for Wi-Fi state-change broadcasts, and moves on
 * to config07 once the phone reports a connection to a network whose name does not contain the
 * prefix stored under "DISP". The receiver is registered in onCreate and is unregistered on both
 * exit paths: onBackPressed returns to mBase, and onReceive moves to config07.
 */
package com.quavobex.ss01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class esperawifi extends AppCompatActivity {

    int netId = 0;
    int count = 0;

    private static final String TAG = "esperawifi";
    /**
     * Created along with the activity, so the same instance reaches registerReceiver and
     * unregisterReceiver; a different instance would not match the registration.
     */
    BroadcastReceiver wfreceiverZ = new WiFiReceiverZ();

    @Override
    public void onBackPressed() {
        // Unregistering before finish keeps the receiver from outliving the activity;
        // unregisterReceiver throws if the receiver is no longer registered.
        unregisterReceiver(wfreceiverZ);
        startActivity(new Intent(getApplicationContext(), mBase.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // permitAll lifts every StrictMode thread check for the main thread of this process.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);


        count=0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.esperawifi);

        ImageView imageView0 = findViewById(R.id.mCenter6);
        // The cast requires the layout's image to hold an AnimationDrawable; start runs its
        // frames.
        AnimationDrawable frameAnimation5 = (AnimationDrawable) imageView0.getDrawable();
        frameAnimation5.start();

        IntentFilter filterZ = new IntentFilter();
        // Same action string as WifiManager.NETWORK_STATE_CHANGED_ACTION, whose intents carry the
        // EXTRA_NETWORK_INFO that onReceive reads.
        filterZ.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(wfreceiverZ, filterZ);
    }


    public class WiFiReceiverZ extends BroadcastReceiver {
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params) {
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

        public void onReceive(Context c, Intent intent) {


            NetworkInfo networkInfo =
                    intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Read on each broadcast, so a changed prefix takes effect at the next event.
            String prefijo=leeini.retrieveset("DISP", getApplicationContext());

            if (networkInfo.isConnected()) {
                // desde Android 10 la difusión no trae el nombre de la red: lo da la conexión Wi-Fi
                String red = networkInfo.getExtraInfo();
                if (red == null) red = ((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();

                // A substring test rather than a prefix test: with prefix "ABC", both "ABC12" and
                // the quoted form that getSSID returns contain it and keep the screen waiting.
                if (!red.contains(prefijo)) {

                    unregisterReceiver(wfreceiverZ);
                    Intent intentZ = new Intent(getApplicationContext(), config07.class);
                    startActivity(intentZ);
                    finish();



                }

            }
        }
    }
}
