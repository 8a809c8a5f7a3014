/*
 * Screen reached when no device network was found or a configuration attempt failed. The continue
 * button restarts the flow at config01, and the home icon goes to mBase. The help icon shows the
 * configuracion section of the bundled help page in a dialog. Back is disabled, so these icons and
 * the button are the only way out.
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

public class config05 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config05);

        Button myBtn = findViewById(R.id.btnContinuar5);
        myBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes this screen so the restarted flow does not stack on top of it.
                Intent navIntent = new Intent(v.getContext(), config01.class);
                startActivity(navIntent);
                finish();
            }
        });

        ImageView btnAyuda = findViewById(R.id.btnAyuda5);
        btnAyuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A title-less dialog holds a WebView with zoom and wide viewport turned off; the
                // dialog's own button cancels it, and the back key can close it as well.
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

        ImageView btnHome = findViewById(R.id.btnHome5);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going home also finishes this screen, so it is not left behind mBase.
                Intent navIntent = new Intent(v.getContext(), mBase.class);
                startActivity(navIntent);
                finish();
            }
        });
    }

    /**
     * Back is swallowed, leaving the on-screen controls as the only exits.
     */
    @Override
    public void onBackPressed() {
        //no es posible volver atras
    }
}
