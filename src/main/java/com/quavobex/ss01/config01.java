/*
 * First configuration step: shows which Wi-Fi network the phone is on, takes that network's
 * password and moves on to config02. testWifi runs at creation and on every Refrescar tap, saves
 * the current SSID under SSID, and enables Continuar only when the SSID is known. Continuar saves
 * the typed password under PSSW. The eye button toggles the password field between hidden and
 * visible text, the back arrow and home both lead to mBase, and the system back key is ignored.
 */
package com.quavobex.ss01;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class config01 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config01);

        Button btnCont = findViewById(R.id.btnContinuar);
        Button btnRefre = findViewById(R.id.btnRefre);
        ImageView aLeft = findViewById(R.id.aLeft);
        final ImageView btnAyuda = findViewById(R.id.btnAyuda);
        final ImageView btnHome = findViewById(R.id.btnHome);
        final ImageButton pS1 = findViewById(R.id.pS1);
        final EditText pss1 = findViewById(R.id.pss1) ;

        // Alterna entre mostrar y ocultar la clave
        pS1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Compares the full input type, so any value other than hidden text, including the
                // visible one, switches the field back to hidden. The shph background marks the
                // visible state and shps the hidden state.
                if (pss1.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT) ) {
                    pss1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                    pS1.setBackgroundResource(R.drawable.shph);
                } else {
                    pss1.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                    pS1.setBackgroundResource(R.drawable.shps);
                }

            }
        });

        btnCont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The password is saved exactly as typed, and an empty value is allowed for open
                // networks.
                leeini.saveset("PSSW", pss1.getText().toString(), getBaseContext());
                Intent intent = new Intent(v.getContext(), config02.class);
                startActivity(intent);
                finish();

            }
        });


        btnAyuda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
        aLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();

            }
        });

        btnRefre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refresh re-reads the connection so the user can switch networks and try again
                // without leaving the screen.
                testWifi(getBaseContext());

            }
        });

        // The first call sets the button state and message to match the connection before any tap.
        testWifi(getBaseContext());


    }

    /**
     * The argument is used only for saveset; the WifiManager itself is obtained from the
     * application context.
     */
    public void testWifi(Context applicationContext){
        final TextView txt1 = findViewById(R.id.txtWIFI);
        Button btnContinuar = findViewById(R.id.btnContinuar);

        String ssid="Desconocido";

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if(null != wifiInfo) {
            // getSSID normally returns the name in double quotes, and the platform reports
            // "<unknown ssid>" when it cannot tell. In that string "unknow" starts at index 1, so
            // the test is true and the name falls back to "Desconocido".
            ssid = wifiInfo.getSSID();
            if (ssid.indexOf("unknow")>0) ssid="Desconocido";
        }

        // Saved on every call, even as "Desconocido", so the stored SSID always reflects the
        // latest check.
        leeini.saveset("SSID", ssid,applicationContext );

        // With no known network, Continuar is disabled and greyed out, so the password cannot be
        // saved until a refresh finds a network.
        if (ssid.equals("Desconocido")) {
            btnContinuar.setEnabled(false);
            btnContinuar.setBackgroundResource(R.drawable.btntr1);
            btnContinuar.setTextColor(Color.parseColor("#C0C0C0"));
            txt1.setText("No estas esta conectado a ninguna red WIFI.\nConectá tu celular a la red que vas a usar y presiona REFRESCAR.");

        }
        else
        {
            btnContinuar.setEnabled(true);
            btnContinuar.setBackgroundResource(R.drawable.btntr);
            btnContinuar.setTextColor(Color.parseColor("#000000"));
            // Html.fromHtml treats "\n" as plain whitespace, so the text flows as one paragraph
            // with the quoted SSID in bold.
            txt1.setText(Html.fromHtml("La red a la que estas conectado es :\n <b>"+ssid+"</b>. \n Si queres usarla ingresa la clave (o dejala en blanco si no usa clave) y presiona Continuar, sino conectá a otra Wifi el celular y presiona Refrescar."));
        }

    }

    /**
     * The empty body ignores the system back key, leaving the back arrow and home as the ways out.
     */
    @Override
    public void onBackPressed() {

    }

}
