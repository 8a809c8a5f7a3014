/*
 * Lists the entries under keys c00 onward whose id contains the dispID from the launching intent,
 * shown through a cuscompa adapter. The add button forwards dispID and linea to comparte. Without
 * extras the list stays empty and only an error toast is shown. The aLeft image and the back key
 * both return to mBase.
 */
package com.quavobex.ss01;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class basecompa extends AppCompatActivity {
    /**
     * Static field holding the application context, set at the start of onCreate; the read loop
     * passes it to leeini.retrieveset.
     */
    private static Context context;
    private final List<perCompa> _perCmpList = new ArrayList<>();
    private cuscompa xAdapter;
    private Intent intent;

    @Override
    public void onBackPressed() {

        Intent i = new Intent( getApplicationContext(), mBase.class );

        startActivity( i );
        finish();
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.basecompa );

        context = getApplicationContext();

        Bundle extras=getIntent().getExtras();
        final ListView listView1 = findViewById( R.id.lstV1 );


        ImageView aLeft = findViewById (R.id.aLeft);
        aLeft.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                Intent i = new Intent( getApplicationContext(), mBase.class );

                startActivity( i );
                finish();

            }
        });

        if (extras!=null) {
            final String dispID = extras.getString("dispID");
            final String linea = extras.getString("linea");
            String ll;

            // stored entries have the form id|@fck|@name
            for (int x = 0; x < 100; x++) {
                // The loop stops at the first null or empty key, so entries after a gap are not
                // read. Example: "D1X|@K|@Kitchen" gives cID "D1X", fck "K" and aName "Kitchen".
                // An entry with fewer than two |@ separators makes indexOf return -1 and substring
                // throw.
                ll="c"+String.format("%02d", x);
                ll = leeini.retrieveset(ll, context);
                if (ll == null || ll.length() == 0) break;

                String cID = ll.substring(0, ll.indexOf("|@"));
                ll = ll.substring(ll.indexOf("|@") + 2);
                String fck = ll.substring(0, ll.indexOf("|@"));
                String aName = ll.substring(ll.indexOf("|@") + 2);
                // contains, not equals: a dispID of "D1" also keeps entries whose id is "D1X" or
                // "AD12".
                if (cID.contains(dispID)) {
                    perCompa compa = new perCompa(cID, fck, aName);
                    _perCmpList.add(compa);
                }
            }
            xAdapter = new cuscompa(this, _perCmpList);
            listView1.setAdapter(xAdapter);
            final ImageButton btnm = findViewById(R.id.btnAdd);
            btnm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Writes dispID and linea back into the bundle taken from the launching
                    // intent, so comparte receives these values plus any other extras that bundle
                    // carried.
                    extras.putString("dispID", dispID);
                    extras.putString("linea", linea);
                    Intent i = new Intent(v.getContext(), comparte.class);
                    i.putExtras(extras);
                    startActivity(i);
                    finish();
                }
            });

        } else {

            Toast.makeText(getApplicationContext(), "Error al compartir", Toast.LENGTH_LONG).show();
        }

    }//onCreate


}
