/*
 * Confirmation screen whose continue button and left arrow both open mBase and finish this
 * activity, so the two controls behave the same and this screen is not left under mBase. Unlike
 * the other screens here, back keeps its default behaviour.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class yahay extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yahay);

        Button btnContinuar = findViewById(R.id.btnContinuar);
        // aLeft is an ImageView rather than a Button, but it takes a click listener in the same
        // way.
        ImageView btnLeft = findViewById(R.id.aLeft);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent1);

                finish();
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(getApplicationContext(), mBase.class);
                startActivity(intent1);

                finish();
            }
        });
    }
}
