/*
 * Waiting screen that listens for two app broadcasts while it is open. A MESSAGE starting with "T"
 * is stored, its numeric id is sent through MQTTService to a delete topic, and the app moves to
 * aceptar. A connection-lost broadcast stops MQTTService and opens noInternet. The buttons exit to
 * inicio after clearing the stored login and device id, continue to config01 after stopping
 * MQTTService, or show a help toast. Every path that finishes the activity unregisters the
 * receiver first.
 */
package com.quavobex.ss01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class nodisp extends AppCompatActivity {

    /**
     * Assigned in onCreate just before registration; the button handlers test it for null before
     * unregistering it.
     */
    MSGReciver rcv;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nodisp);

        Button btnContinuar = findViewById(R.id.btnContinuar5);
        ImageView btnAyuda = findViewById(R.id.btnAyuda5);
        ImageView btnSalir = findViewById(R.id.btnSalir);

        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rcv != null)
                    unregisterReceiver(rcv);
                // Both keys are overwritten with an empty string rather than removed, so later
                // reads through leeini.retrieveset return "" instead of the old ids.
                leeini.saveset("ingGuarda","" ,getApplicationContext());
                leeini.saveset("devID", "", getApplicationContext());
                Intent intent = new Intent(view.getContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(rcv != null)
                    unregisterReceiver(rcv);

                // MQTTService is stopped only on this path; the exit button leaves it running.
                Intent intent3 = new Intent(getApplicationContext(), MQTTService.class);
                stopService(intent3);

                Intent intent = new Intent(nodisp.this, config01.class);
                startActivity(intent);
                finish();
            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "Ayuda", Toast.LENGTH_LONG).show();
            }
        });

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quavobex.ss01.MESSAGE");
            filter.addAction("com.quavobex.ss01.ACTION_CONN_LOST");
            rcv = new MSGReciver();
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away
            // from this receiver; the app's own (MQTTService) still reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(rcv, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(rcv, filter);
            }

            // Null if devID was never saved, since leeini.retrieveset defaults to null.
            String id = leeini.retrieveset("devID",getApplicationContext());

            // intent de arranque preparado pero no enviado
            Intent startIntent = new Intent(getApplicationContext(), MQTTService.class);
            startIntent.setAction("com.quavobex.ss01.ACTION_START");
            startIntent.putExtra("ID", id);

        } catch (Exception e) {
        }
    }

    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.quavobex.ss01.MESSAGE")) {

                String mensctrl,msgRes;
                intent.getStringExtra("topic");
                mensctrl = intent.getStringExtra("mensaje");
                switch (mensctrl.substring(0, 1)) {
                    case "T":
                        // The whole raw message, leading "T" included, is saved under tmpADis
                        // before any parsing.
                        leeini.saveset("tmpADis", mensctrl, getApplicationContext());
                        mensctrl = mensctrl.substring(1);
                        // For mensaje "T42|@x", the "T" is dropped, "|@" is found at index 2 and
                        // msgRes becomes "42".
                        int aux1 = mensctrl.indexOf("|@");
                        if (aux1 < 0) break; // sin campos no es un dispositivo compartido
                        msgRes = mensctrl.substring(0,aux1);
                        try {
                            // A non-numeric id throws NumberFormatException, which is caught, so
                            // no delete is sent but the screen still moves on to aceptar; a
                            // negative id also skips the send.
                            if (Integer.parseInt(msgRes) > -1) {
                                Intent mqttService = new Intent(context, MQTTService.class);

                                mqttService.setAction("com.quavobex.ss01.ACTION_SEND");
                                mqttService.putExtra("VALOR", msgRes);
                                // VALOR and DESTINO are the extra names that wdgService also reads
                                // for ACTION_SEND.
                                mqttService.putExtra("DESTINO", "cvONOFF/srvLOGUIN/del");
                                context.startService(mqttService);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // The receiver is removed before aceptar starts, so no further
                            // broadcast reaches this finishing activity.
                            nodisp.this.unregisterReceiver(rcv);
                            Intent i=new Intent(nodisp.this,aceptar.class);

                            startActivity(i);
                            finish();
                        }catch (Exception e) {
                        }
                        break;
                }

            }else if (intent.getAction().equals("com.quavobex.ss01.ACTION_CONN_LOST")) {
                // Same teardown order as the "T" case: the receiver is removed first, then the
                // service is stopped and noInternet is shown.
                nodisp.this.unregisterReceiver(rcv);

                Intent stopIntent = new Intent(getApplicationContext(), MQTTService.class);
                stopService(stopIntent);

                Intent in=new Intent(nodisp.this,noInternet.class);

                startActivity(in);
                finish();


            }
        }
    }


    @Override
    public void onBackPressed(){
        //sin back
    }

    private static final String TAG = "nodisp";
}
