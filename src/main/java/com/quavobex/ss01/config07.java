/*
 * Final screen, reached from config06 after the device accepted its settings and the phone joined
 * another network. One button restarts setup at config01 for another device, while the Volver
 * button and the home icon both open mBase. The help icon shows the configuracion section of the
 * bundled help page in a title-less dialog. The system back key does nothing.
 */
package com.quavobex.ss01;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

public class config07 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config07);
        Button btnOtro = findViewById(R.id.btnOtro7);
        Button btnVolver = findViewById(R.id.btnVolver7);
        ImageView btnAyuda = findViewById(R.id.btnAyuda7);
        ImageView btnHome = findViewById(R.id.btnHome7);

        btnOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting at config01 begins setup again for another device; finish keeps this
                // screen off the back stack.
                Intent navIntent = new Intent(getApplicationContext(), config01.class);
                startActivity(navIntent);
                finish();
            }
        });

        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Volver and the home icon do the same thing: open mBase and finish this screen.
                Intent navIntent = new Intent(getApplicationContext(), mBase.class);
                startActivity(navIntent);
                finish();
            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The help dialog loads the local page at its configuracion anchor with zoom
                // controls and wide viewport off; its close button or the back key dismisses it.
                final Dialog d = new Dialog(v.getContext());
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.help);
                Button btnHSal = d.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.cancel();
                    }
                });
                WebView wv = d.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#configuracion");

                d.setCancelable(true);
                d.show();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent navIntent = new Intent(getApplicationContext(), mBase.class);
                startActivity(navIntent);
                finish();
            }
        });
    }

    /**
     * Back is swallowed, so the user must pick one of the on-screen options.
     */
    @Override
    public void onBackPressed() {
        //no es posible volver atras
    }
}
