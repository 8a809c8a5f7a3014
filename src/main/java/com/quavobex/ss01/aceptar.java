/*
 * Offers two buttons, and both finish this activity after starting mBase. Cancel does nothing
 * else. Accept takes the tmpADis value, strips its first character and its first |@-separated
 * part, and saves the rest under a devNN key, reusing the slot that already holds the same id.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class aceptar extends AppCompatActivity {
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.aceptar );

        mBase mb = new mBase();
        Button btncan = findViewById (R.id.btnCancelar);
        btncan.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                Intent i = new Intent( v.getContext(), mBase.class );
                startActivity( i );
                finish();
            }
        });

        Button btnm = findViewById (R.id.btnAceptar);

        btnm.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                String tmpADis=leeini.retrieveset("tmpADis",getApplicationContext());

                // Example: "Xabc|@01D7|@r" becomes "abc|@01D7|@r". lin is then "abc", tmpADis
                // becomes "01D7|@r", and _did is "D7", the text between the first two characters
                // and the next |@. A value with fewer than two |@ separators makes indexOf return
                // -1 and substring throw.
                tmpADis=tmpADis.substring(1);

                String lin = tmpADis.substring(0,tmpADis.indexOf("|@"));
                tmpADis = tmpADis.substring(tmpADis.indexOf("|@") +2);
                String _did = tmpADis.substring(2,tmpADis.indexOf("|@"));
                String ll="";
                int i=0;
                String vdev;

                // store in the first free slot, or overwrite the slot already holding this device
                for (i = 0; i < 100; i++) {
                    vdev = "dev" + String.format("%02d", i);
                    ll=leeini.retrieveset(vdev,getBaseContext());

                    if (ll == null || ll.length() == 0) {
                        // The saved value keeps the two characters that come before the id, which
                        // is why a match is tested at index 2.
                        leeini.saveset(vdev, tmpADis, getBaseContext());
                        break;
                    } else {
                        // The entry whose id, right after its prefix, is _did is the same device.
                        // If all 100 slots are taken and none match, nothing is saved.
                        if (ll.indexOf(_did + "|@") == 2) {
                            leeini.saveset(vdev, tmpADis, getBaseContext());
                            break;
                        }
                    }

                }

                Intent intent = new Intent( v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });


    } // onCreate

} // aceptar
