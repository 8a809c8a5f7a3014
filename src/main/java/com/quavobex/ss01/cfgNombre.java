/*
 * Lets the user type a name and pick one of up to six icons, then stores those choices, a few
 * fixed flags and the device's current UTC offset through leeini before moving on to config06.
 * Icons are found by building the names "i0" to "i5" and resolving them with getRes1 against R.id
 * and R.drawable, so a name with no matching resource gives 0 and is skipped. onClick1 is the only
 * place the selection changes: it clears every icon border, highlights the chosen icon, shows its
 * drawable in IMG1 and stores its index as IMG1's String tag, which the Continue handler later
 * saves as ICON.
 */
package com.quavobex.ss01;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.TimeZone;

public class cfgNombre extends AppCompatActivity {


    // Devuelve por reflexion el valor del recurso con ese nombre, o 0 si no existe
    public static int getRes1(String name, Class<?> c) {

        try {
            // getField only sees public fields, and getInt ignores its argument for a static
            // field. Example: "i3" against R.id.class returns the id of i3, while a name with no
            // such field throws and is mapped to 0 by the catch.
            Field idField = c.getField(name);
            return idField.getInt(idField);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfgnombre);




        // Icon 0 is tagged and selected before any listener is attached, so the screen opens with
        // it highlighted and IMG1 tagged "0". ICON therefore gets a value even if the user never
        // taps an icon.
        final ImageView icono0 = findViewById(getRes1("i0", R.id.class));
        icono0.setTag(0);

        onClick1(0,icono0);


 ( (EditText) findViewById(R.id.pss1)).addTextChangedListener(new TextWatcher()  {

     public void beforeTextChanged(CharSequence s, int start,
                                             int count, int after) {

     }

     // Copies the whole current text of pss1 into textName on every edit, as a live preview of the
     // name.
     public void onTextChanged(CharSequence s, int start,
                                         int before, int count) {
         TextView txt = findViewById(R.id.textName);
         txt.setText(s.toString() );

     }

     public void afterTextChanged(Editable s) {
     }

 });







        ( (Button) findViewById(R.id.btnContinuar)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText pss1 = findViewById(R.id.pss1);
                ImageView IMG1 = findViewById(R.id.IMG1);


                // All five keys are written on each confirmation: INIC, EXTE and SWEX are reset to
                // "0", and ICON is the String index that onClick1 last put on IMG1.
                leeini.saveset("NOMB", pss1.getText().toString(), getApplicationContext());
                leeini.saveset("INIC", "0", getApplicationContext());
                leeini.saveset("EXTE", "0",getApplicationContext());
                leeini.saveset("ICON", IMG1.getTag().toString(),getApplicationContext() );
                leeini.saveset("SWEX", "0", getApplicationContext());


                // getOffset for the current instant includes daylight saving and is in
                // milliseconds. Dividing by 3,600,000 gives hours as a double, so -10800000 ms
                // becomes -3.0 and 19800000 ms becomes 5.5, stored as the text "5.5" under USOH.
                TimeZone timezone = TimeZone.getDefault();
                int k1 = timezone.getOffset((new Date()).getTime());
                double k2 = ((double)k1)/(3600*1000);
                leeini.saveset("USOH",Double.toString(k2),getBaseContext());

                // finish() removes this screen, so config06 takes its place instead of stacking
                // above it.
                Intent intent = new Intent(v.getContext(), config06.class);
                startActivity(intent);
                finish();

            }
        });


        ImageView aLeft = findViewById(R.id.aLeft);
        final ImageView btnAyuda = findViewById(R.id.btnAyuda);
        final ImageView btnHome = findViewById(R.id.btnHome);


        aLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow returns to config02, the step before this one, and closes this
                // screen.
                Intent intent = new Intent(v.getContext(), config02.class);
                startActivity(intent);
                finish();

            }
        });


        btnAyuda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a title-less help dialog that loads the local help page at its
                // configuracion anchor, with zoom and wide viewport turned off; it can be closed
                // with btnHSal or by cancelling.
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

        // The bound 5 is inclusive, so i0 to i5 are tried. Each icon found keeps its index as an
        // Integer tag, and its listener reads that tag back to select the matching index.
        for (int jj=0;jj<=5;jj++) {
            int idIcono = getRes1("i" + Integer.toString(jj), R.id.class);
            if (idIcono > 0) {
                final ImageView icono = findViewById(idIcono);
                icono.setTag(jj);
                icono.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onClick1((Integer) icono.getTag(),icono);

                    }
                });
            }
        }


    }

    /**
     * Hides the keyboard first, so picking an icon also dismisses input from the name field. It
     * then resets all borders before highlighting one, which leaves exactly one icon marked when
     * thisone has a matching id.
     */
    void onClick1(int thisone,ImageView icono) {



        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(icono.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);



        for (int jj=0;jj<=5;jj++) {
            int idIcono = getRes1("i" + Integer.toString(jj), R.id.class);
            if (idIcono > 0) {
                ImageView cadaIcono = findViewById(idIcono);
                cadaIcono.setBackgroundResource(R.drawable.imgbrdr0);
            }
        }


        // If no i<thisone> id exists, nothing is highlighted, but IMG1 is still given whatever
        // getRes1 returns for the drawable, which is 0 when that drawable is missing too.
        int idElegido = getRes1("i"+Integer.toString(thisone),R.id.class);
        if (idElegido>0) {
            ImageView elegido = findViewById(idElegido);
            elegido.setBackgroundResource(R.drawable.imgbrdr);

        }

        ImageView IMG1 = findViewById(R.id.IMG1);
        int dibujo = getRes1("i"+Integer.toString(thisone),R.drawable.class);
        IMG1.setImageResource(dibujo);

        // The tag is stored as a String, unlike the Integer tags on the icons, and the Continue
        // handler saves it through toString().
        IMG1.setTag(Integer.toString(thisone));

        ImageButton myButton = findViewById(R.id.myButton);
        // myButton is set back to the b0 drawable on every selection, including the initial one.
        myButton.setImageResource(getRes1("b0",R.drawable.class));

    }


    /**
     * The empty body swallows the system back key, so it neither closes this screen nor returns to
     * the previous one.
     */
    @Override
    public void onBackPressed() {

    }
}
