/*
 * Sends the command that config08 stored under CMD. onCreate starts MQTTService and binds to it,
 * and inicio runs only once the binding connects, because it publishes through the service. inicio
 * splits CMD into its seven fields and rewrites the matching "X" record with them. It then
 * publishes "Z" plus the stored CMD to cvONOFF/<devID>/<id>/cmd, unbinds and opens mBase.
 */
package com.quavobex.ss01;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class config09 extends AppCompatActivity {

    /**
     * Back does nothing, so this screen is left only through inicio.
     */
    @Override
    public void onBackPressed() {

    }

    private ServiceConnection mSConnection;

    private MQTTService mBService;

    private Intent intent;
    /**
     * True between connecting and disconnecting, and checked before unbindService.
     */
    boolean mSBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config09);
        mSConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mSBound = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MQTTService.MQTTBinder binder = (MQTTService.MQTTBinder) service;
                mBService = binder.getService();
                mSBound = true;
                // inicio needs mBService, so it is called here rather than from onCreate.
                inicio();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavobex.ss01.MESSAGE");
        filter.addAction("com.quavobex.ss01.ACTION_CONN_LOST");
        intent = new Intent(this, MQTTService.class);
        intent.setAction("com.quavobex.ss01.ACTION_START");
        // startService keeps the service running after this activity unbinds; bindService gives
        // the binder used in onServiceConnected.
        startService(intent);
        bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);

    }

    private void inicio() {
        String cmd = leeini.retrieveset("CMD", getApplicationContext());
        String sw, onl, boton, iw, txt, element, out = "";
        Integer ple;
        // Fields are taken in the order config08 writes them: element (type code), sw, onl
        // (seconds), boton, iw (icon), txt (password) and out (id, the rest). Example:
        // "6|:-3|:1.5|:1|:7|:pw|:7" gives element "6", sw "-3", onl "1.5", boton "1", iw "7", txt
        // "pw" and out "7". With fewer than five separators the method ends with nothing done.
        ple = cmd.indexOf("|:");
        if (ple > -1) {
            element = cmd.substring(0, ple);
            cmd = cmd.substring(ple + 2);
            ple = cmd.indexOf("|:");
            if (ple > -1) {
                sw = cmd.substring(0, ple);
                cmd = cmd.substring(ple + 2);
                ple = cmd.indexOf("|:");
                if (ple > -1) {
                    onl = cmd.substring(0, ple);
                    cmd = cmd.substring(ple + 2);
                    ple = cmd.indexOf("|:");
                    if (ple > -1) {
                        boton = cmd.substring(0, ple);
                        cmd = cmd.substring(ple + 2);
                        ple = cmd.indexOf("|:");
                        if (ple > -1) {
                            iw = cmd.substring(0, ple);
                            cmd = cmd.substring(ple + 2);
                            ple = cmd.indexOf("|:");
                            if (ple > -1) {
                                txt = cmd.substring(0, ple);
                                cmd = cmd.substring(ple + 2);
                                out = cmd;
                                String strDevID = leeini.retrieveset("devID", getApplicationContext());
                                    int i;
                                    // The first record starting with "X" whose id (the first
                                    // field, after the two-character prefix) is out is
                                    // rewritten. Empty values become "L" so substring(0,1)
                                    // cannot throw.
                                    for (i = 0; i < 100; i++) {
                                        String clave = "dev" + String.format("%02d", i);
                                        String item = leeini.retrieveset(clave, this.getApplicationContext());
                                        if (item == null || item.length() == 0) item = "L";
                                        if (item.substring(0, 1).equals("X")) {
                                            if (item.indexOf(out + "|@") == 2) {
                                                // The new value keeps the two-character prefix and
                                                // lays out the fields in the order config08 parses:
                                                // id, icon, text, two empty fields, "3", type code,
                                                // sw, seconds and button.
                                                leeini.saveset(clave, item.substring(0, 2) + out + "|@" + iw + "|@" + txt + "|@" +
                                                            "|@" + "|@" + "3" + "|@" + element + "|@" + sw + "|@" + onl + "|@" + boton, this.getApplicationContext());
                                                break;
                                            }
                                        }
                                    }
                                // CMD is read again because cmd was cut down while parsing. The
                                // message is sent whether or not a record matched.
                                String msg = "Z" + leeini.retrieveset("CMD", getApplicationContext());
                                mBService.send("cvONOFF/" + strDevID + "/" + out + "/cmd", msg);
                                if (mSBound) unbindService(mSConnection);
                                startActivity(new Intent(this.getApplicationContext(), mBase.class));
                                finish();
                            }
                            else {
                                // Reached only when CMD has exactly five separators.
                                Toast.makeText(getApplicationContext(), "Cliente desconectado", Toast.LENGTH_LONG).show();
                                if (mSBound) unbindService(mSConnection);
                                startActivity(new Intent(this.getApplicationContext(), noInternet.class));
                                finish();
                            }
                        }
                    }
                }
            }
        }
    }
}
