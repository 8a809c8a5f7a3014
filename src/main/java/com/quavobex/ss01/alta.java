/*
 * Acts as a pass-through screen: the continue button, the aLeft image and the back key all start
 * inicio and finish this activity, so it is not left on the back stack behind inicio.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class alta extends AppCompatActivity {
    /**
     * Replaces the default back behaviour, which would only finish this activity, with the same
     * jump to inicio that the two views make.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent( getApplicationContext(), inicio.class );
        startActivity( i );
        finish();
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.alta );

        Button btnC = findViewById (R.id.btnContinuar);
        ImageView aLeft = findViewById (R.id.aLeft);

        btnC.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                Intent i = new Intent( getApplicationContext(), inicio.class );

                startActivity( i );
                finish();

            }
        });

        aLeft.setOnClickListener( new View.OnClickListener() {
            public void onClick ( View v ) {

                Intent i = new Intent( getApplicationContext(), inicio.class );

                startActivity( i );
                finish();

            }
        });



    } // onCreate

} // Alta
