/*
 * Same flow as the no-connection screen and on the same nointernet layout: the continue button or
 * a restart after the screen left the foreground starts inicio and finishes this activity. Back is
 * ignored, so this screen can only be left through inicio or by leaving the app.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class nopermission extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nointernet);

        Button btnContinuar = findViewById(R.id.btnContinuar);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent1);

                // Finishing keeps this screen off the back stack once inicio is shown.
                finish();
            }
        });

    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        Intent intent = new Intent(getApplicationContext(), inicio.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed(){
        //sin back
    }

    private static final String TAG = "noInternet";

}
