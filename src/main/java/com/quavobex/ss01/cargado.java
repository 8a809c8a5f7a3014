/*
 * Splash screen that shows the cargado layout, then after 1000 ms posted on a main-thread Handler
 * opens mBase and finishes itself, so back does not return here.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class cargado extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cargado);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Intent intent = new Intent(cargado.this, mBase.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }
}
