/*
 * Fetches up to 100 timer records from a device over MQTT and lists them. onCreate blanks keys
 * tmr00 to tmr99, registers MSGReciver, and starts and binds MQTTService. Once the service is
 * bound, inicio attaches a custTimer adapter and sends "W00" to topic cvONOFF/<xTmr>/cmd. Each "W"
 * reply carries a two-digit slot and a record; the record is padded or cut to 45 characters, saved
 * under tmrNN and inserted into _perTmrList as a timerObj, and then the next slot is requested.
 * The chain ends at slot 99 or at an empty record, when the adapter is refreshed.
 */
package com.quavobex.ss01;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class baseTimer extends AppCompatActivity {
    private final List<timerObj> _perTmrList = new ArrayList<>();
    private custTimer xAdapter;

    // hex byte to two-digit decimal string
    private String hextostr( String s) {
        // Parses s as base 16 and pads to two digits only when the value is below 10: "05" gives
        // "05", "1F" gives "31", and "FF" gives "255". Non-hex text throws NumberFormatException.
        Integer ih=Integer.parseInt(s,16);

        if (ih.intValue()<  10)  return ("0" + Integer.toString(ih.intValue())); else  return (Integer.toString(ih.intValue()));
    }

    private MQTTService mBService;
    /**
     * True only between onServiceConnected and onServiceDisconnected. Every exit path checks it,
     * so unbindService is not called for a connection that never came up.
     */
    boolean mSBound = false;
    private Intent intent;

    /**
     * rcv is registered once in onCreate and unregistered here and in both click handlers. Each of
     * these paths also leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if(mSBound)
            unbindService(mSConnection);
        unregisterReceiver(rcv);
        Intent i = new Intent( getApplicationContext(), mBase.class );
        startActivity( i );
        finish();
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.basetimer );

        String ll;
        int x;
        // Blanks all hundred tmrNN keys first, so any slot this fetch does not refill holds an
        // empty string.
        for (x=0;x<100;x++) {
            ll="tmr"+String.format("%02d", x);
            leeini.saveset(  ll,"",getApplicationContext());
        }
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction("com.quavobex.ss01.MESSAGE");
        itFilter.addAction("com.quavobex.ss01.ACTION_CONN_LOST");

        // The receiver is registered before the service is started and bound, so it is already
        // listening when inicio sends the first request from onServiceConnected.
        rcv=new MSGReciver();
        registerReceiver(rcv, itFilter);

        intent=new Intent(this,MQTTService.class);
        intent.setAction("com.quavobex.ss01.ACTION_START");
        startService(intent);
        // The service is both started and bound. A started service keeps running after
        // unbindService until it is stopped, so leaving this screen does not end it.
        bindService(intent,mSConnection, Context.BIND_AUTO_CREATE);

        ImageButton btnm = findViewById (R.id.btnAdd);
        btnm.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                if(mSBound)
                    unbindService(mSConnection);
                unregisterReceiver(rcv);
                Intent i = new Intent( getApplicationContext(), cargaUnico.class );
                startActivity( i );
                finish();

            } // onClick
        });

        ImageView aLeft = findViewById (R.id.aLeft);
        aLeft.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                if(mSBound)
                    unbindService(mSConnection);
                unregisterReceiver(rcv);

                Intent  i = new Intent( getApplicationContext(), mBase.class );

                startActivity( i );
                finish();

            }
        });


        }//onCreate

       /**
        * Called only from onServiceConnected, because it uses mBService, which is null until then.
        * The adapter gets the _perTmrList object itself. The topic is built from the xTmr value,
        * the same one the follow-up requests in onReceive use.
        */
       private void inicio(){
        String ll;

        ListView listView1 = findViewById( R.id.lstV1 );
        xAdapter = new custTimer( this, _perTmrList,mBService);
        listView1.setAdapter( xAdapter );

           String devID = leeini.retrieveset( "xTmr", getApplicationContext() );
           ll = leeini.retrieveset( "devID", getApplicationContext() );
           // request the first timer entry; the rest are requested one by one in onReceive
           mBService.send( "cvONOFF/" + devID +"/cmd" , "W" + "00");

       }

    private ServiceConnection mSConnection = new ServiceConnection() {


        // The binder is cast to MQTTService.MQTTBinder to reach the service instance. mSBound is
        // set before inicio runs, so the exit paths can unbind even while the fetch is still
        // going.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MQTTService.MQTTBinder mbinder = (MQTTService.MQTTBinder) binder;
            mBService=mbinder.getService();
            mSBound=true;
            inicio();
        }
        public void onServiceDisconnected(ComponentName arg0) {
            mSBound=false;
        }
    };

    /**
     * mBService is set only once the connection is made, so calling this earlier throws
     * NullPointerException.
     */
    public void enviar(String mqttTopic, String mqttMessage){

        mBService.send(mqttTopic,mqttMessage);
    }



    private MSGReciver rcv;
    public class MSGReciver extends BroadcastReceiver {
        /**
         * Only the MESSAGE action is handled; any other action, including ACTION_CONN_LOST, has no
         * effect. requireNonNull throws if the intent carries no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.requireNonNull(intent.getAction()).equals("com.quavobex.ss01.MESSAGE")) {
                final String mensaje=intent.getStringExtra("mensaje");
                // Payload layout is "W", a two-digit slot, then the record. "W05..." gives xP "05"
                // and key tmr05. Messages that do not start with W are ignored.
                if (mensaje.indexOf("W")==0){
                    final String cuerpo=mensaje.substring(1);
                    String xP=cuerpo.substring(0, 2);
                    // The label lets the branch that requests the next slot jump past the refresh
                    // below, so the refresh runs only when no further slot is requested.
                    silo: {
                        ;

                        final String xll = cuerpo.substring(2);
                        final String xtmr = "tmr" + xP;
                        if (xll.length() > 0) {
                            {
                                // Padding example: a 30-character record gets 15 spaces, made from
                                // a char array of '\0' with each replaced by a blank; a
                                // 50-character record is cut to its first 45. The fixed length
                                // keeps every substring below, up to index 45, in range.
                                String xll1 = xll;
                                // normalize the record to exactly 45 characters
                                if (xll1.length() < 45)
                                    xll1 = xll + new String(new char[45 - xll.length()]).replace("\0", " ");
                                else xll1 = xll1.substring(0, 45);
                                String tempC = xll1.substring(20, 45);
                                tempC = tempC.trim();
                                leeini.saveset(xtmr, xll1, getApplicationContext());
                                // Layout by position: 0–1 type; 2–7 three hex fields shown as
                                // 20xx/xx/xx; 8–11 two hex fields shown as xx:xx, so "0A05" gives
                                // "10:05"; 12–13 passed unchanged. Types 01, 02 and 03 pass false
                                // as the last argument, and 11, 12 and 13 pass true. Types 03 and
                                // 13 also drop the first five characters of the text field. Any
                                // other type adds nothing, but the next slot is still requested.
                                String xtype = xll1.substring(0, 2);
                                switch (xtype) {
                                    case "01":
                                        // Inserts at the index given by the slot number, so when
                                        // slots arrive in order 00, 01, 02 each entry lands at its
                                        // own position.
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC, "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                false));
                                        break;
                                    case "02":
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC, "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                false));
                                        break;
                                    case "03":
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC.substring(5), "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                false));
                                        break;
                                    case "11":
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC, "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                true));
                                        break;
                                    case "12":
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC, "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                true));
                                        break;
                                    case "13":
                                        _perTmrList.add(Integer.parseInt(xP), new timerObj(xll1.substring(0, 2), xll1.substring(12, 14), tempC.substring(5), "",
                                                "20" + hextostr(xll1.substring(2, 4)) + "/" + hextostr(xll1.substring(4, 6)) + "/" + hextostr(xll1.substring(6, 8)),
                                                hextostr(xll1.substring(8, 10)) + ":" + hextostr(xll1.substring(10, 12)),
                                                true));
                                        break;
                                }

                                // ask for the next timer entry
                                if (Integer.parseInt(xP) < 99) {
                                    // The next slot is zero-padded to two digits: after "04" the
                                    // command is "W05", and after "09" it is "W10". It goes to the
                                    // same xTmr topic inicio used.
                                    final String devID = leeini.retrieveset("xTmr", getApplicationContext());
                                    String comando = leeini.retrieveset("devID", getApplicationContext());
                                    if (Integer.parseInt(xP) + 1 < 10)
                                        comando = "W0" + Integer.toString(Integer.parseInt(xP) + 1);
                                    else comando = "W" + Integer.toString(Integer.parseInt(xP) + 1);
                                    mBService.send("cvONOFF/" + devID + "/cmd", comando);
                                    break silo;

                                }
                                // slot 99 is the last one: the list is complete
                                xAdapter.updateResults(_perTmrList);
                            }
                        } else {
                            // empty entry: list is complete
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reached when the record after the slot digits is empty, as
                                    // in "W07": nothing is saved for that slot, and the refresh is
                                    // run through runOnUiThread.
                                    xAdapter.updateResults(_perTmrList);
                                }
                            });
                        }
                    }

                }

            }

        }

    }


} // basetimer
