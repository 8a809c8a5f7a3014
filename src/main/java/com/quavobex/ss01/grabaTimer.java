/*
 * Sends a stored timer frame to a device through MQTTService, then returns to mBase. onCreate
 * starts and binds the service. inicio only runs from onServiceConnected, because mBService stays
 * null until the binder arrives. inicio publishes "X" plus the frame to the topic
 * cvONOFF/<id>/cmd, unbinds and finishes.
 */
package com.quavobex.ss01;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

public class grabaTimer extends AppCompatActivity {



    boolean mSBound = false;
    MQTTService mBService;
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);


            setContentView(R.layout.config05);

            try {


                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavobex.ss01.MESSAGE");
                filter.addAction("com.quavobex.ss01.ACTION_CONN_LOST");
                intent = new Intent(this, MQTTService.class);
                intent.setAction("com.quavobex.ss01.ACTION_START");
                // Starting the service before binding keeps it running after inicio calls
                // unbindService.
                startService(intent);


                bindService(intent, mSConnection, BIND_AUTO_CREATE);
            }catch (Exception e) {}

    }

    /**
     * Empty, so back presses are ignored while the send is pending.
     */
    @Override
    public void onBackPressed() {}

    private ServiceConnection mSConnection = new ServiceConnection() {


        public void onServiceConnected(ComponentName className, IBinder binder) {
            MQTTService.MQTTBinder mLocalBinder = (MQTTService.MQTTBinder) binder;
            mBService = mLocalBinder.getService();

            mSBound = true;
            inicio();
        }

        public void onServiceDisconnected(ComponentName className) {

            mSBound = false;
        }
    };

    private void inicio() {
        String trama,devID;

        trama=leeini.retrieveset("ttTimer", getApplicationContext());
        // The topic id comes from key "xTmr", not "devID"; e.g. ttTimer "0102" and xTmr "D7" give
        // topic "cvONOFF/D7/cmd" and payload "X0102".
        devID=leeini.retrieveset("xTmr", getApplicationContext());
        leeini.retrieveset("devID", getApplicationContext());
        leeini.retrieveset("tmrTemp", getApplicationContext());


        String xsend="X"+trama;
        mBService.send("cvONOFF/"+devID+"/cmd", xsend);
        // Unbinds right after send returns, then leaves for mBase.
        unbindService(mSConnection);

        Intent intentZ = new Intent(getApplicationContext(), mBase.class);
        startActivity(intentZ);
        finish();



    }
}
