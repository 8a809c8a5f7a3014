/*
 * Intermediate configuration step that shows its layout, offers help and routes onward to
 * config03, back to config01 or home to mBase. On creation it asks for fine location permission if
 * that is not already granted. Continuar is never disabled, so moving on does not depend on the
 * user's answer.
 */
package com.quavobex.ss01;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

public class config02 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config02);

        Button btnCont = findViewById(R.id.btnContinuar);
        ImageView aLeft = findViewById(R.id.aLeft);
        final ImageView btnAyuda = findViewById(R.id.btnAyuda);
        final ImageView btnHome = findViewById(R.id.btnHome);


        // Continuing opens config03 and closes this screen without checking whether location
        // permission was granted.
        btnCont.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), config03.class);
                startActivity(intent);
                finish();

            }
        });

        // The back arrow returns to config01, the previous step, and closes this screen.
        aLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), config01.class);
                startActivity(intent);
                finish();

            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the same help page and anchor as the other configuration screens, in a
                // title-less dialog that can be cancelled.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);

                Button btnsal = dialog.findViewById(R.id.btnHSal);

                btnsal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                WebView txt = dialog.findViewById(R.id.wvText);
                txt.getSettings().setBuiltInZoomControls(false);
                txt.getSettings().setLoadWithOverviewMode(false);
                txt.getSettings().setUseWideViewPort(false);

                txt.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                txt.loadUrl("file:///android_asset/help.htm#configuracion");

                dialog.setCancelable(true);
                dialog.show();
            }
        });


        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();

            }
        });


        // The request dialog appears only when permission is missing. Request code 1 identifies
        // this request to any result callback.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( this,
                                               new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                             1);
        }


    }

    /**
     * The empty body swallows the system back key, so navigation happens only through this
     * screen's own controls.
     */
    @Override
    public void onBackPressed() {

    }

}
