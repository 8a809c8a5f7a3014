/*
 * Loads one stored record, splits it into fields and fills an edit form; on save it builds a
 * command for config09. onCreate finds the record, parses its "|@"-separated fields and wires
 * every control. When no record is found, or the record does not start with "X", it opens
 * noInternet instead. The icon choice lives in the ICON preference, not in a field: the type
 * spinner listener and onClick1 write it, and the save handler reads it back, so the save sees
 * whichever of the two wrote last. getRes1 turns the view names i0 to i9 into ids by reflection,
 * and a result of 0 means no such view.
 */
package com.quavobex.ss01;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Edits one stored record, the first value under dev00 to dev99 whose id is the dispID extra. On
 * save it hands the settings to config09 as a "|:"-separated command under the preference key CMD.
 */
public class config08 extends AppCompatActivity {
    /**
     * Back does not return to the previous screen: it always opens mBase and finishes this
     * activity, like the home and left-arrow buttons.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        intent = new Intent(this.getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config08);
        // Stays empty when the activity was started with no extras.
        String dispID = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dispID = extras.getString("dispID");
        }
        // Final copies, here and for linea and xr below, let the anonymous listeners capture the
        // values onCreate found.
        final String dispIDF=dispID;
        String sic = "";
        Integer xrPoint = -1;
        String Item2 = "";
        // At most 100 keys are scanned, dev00 to dev99, stopping at the first match. xrPoint stays
        // -1 when nothing matches, which leads to noInternet below. The id is the first field, after
        // the two-character prefix, so a scene or a name holding the dispID does not match.
        for (int i = 0; i < 100; i++) {
            final String clave = "dev" + String.format("%02d", i);
            final String Item = leeini.retrieveset(clave, this.getApplicationContext());
            if (Item.indexOf(dispID + "|@") == 2) {
                sic = Item;
                xrPoint = i;
                Item2 = clave;
                break;
            }
        }
        final String linea = sic;
        final Integer xr = xrPoint;

        ImageView aLeft = findViewById(R.id.aLeft);
        ImageView btnAyuda = findViewById(R.id.btnAyuda);
        ImageView btnHome = findViewById(R.id.btnHome);
        ImageView btnShare = findViewById(R.id.btnShare);

        // Sharing needs a found record: it passes the id and the whole stored line to basecompa
        // and closes this screen. With xr still -1 it only shows a toast.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                Intent intent;
                if (xr > -1) {
                    extras.putString("dispID", dispIDF);
                    extras.putString("linea", linea);
                    intent = new Intent(v.getContext(), basecompa.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Error al compartir", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help popup is built on each tap: a title-less dialog whose WebView loads the
                // bundled help page at its configuracion anchor, with zoom and wide view turned
                // off. Its close button cancels it, and setCancelable lets back close it too.
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Button btnHSal = dialog.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                WebView wv = dialog.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                wv.loadUrl("file:///android_asset/help.htm#configuracion");
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });

        aLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(v.getContext(), mBase.class);
                startActivity(intent);
                finish();
            }
        });
        String resto;
        if (xr > -1) {
            // The record is read again by the key the search found. An empty or null value becomes
            // "111", whose first character is not "X", so it ends at noInternet rather than
            // failing in the parsing below.
            resto = leeini.retrieveset(Item2, this.getApplicationContext());
            if (resto == null || resto.length() == 0) resto = "111";
            // Only records beginning with "X" are parsed. The fields after the two-character
            // prefix are read in the order config09 writes them: id, icon index, password text,
            // two fields skipped, one field read and dropped, type code, one field dropped,
            // seconds text, and the button position, which takes the rest. Every field but the
            // last needs its "|@"; if one is missing, indexOf gives -1 and substring throws.
            // Example: "XA7|@2|@pw|@|@|@3|@6|@-3|@1.5|@1" gives n "7", iw 2, xpss1 "pw", tipo "6",
            // seg "1.5" and tb "1".
            if (resto.substring(0,1).equals("X")) {
                resto = resto.substring(2);
                final String n = resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                // A non-numeric icon field makes parseInt throw NumberFormatException here.
                final Integer iw = Integer.parseInt(resto.substring(0, resto.indexOf("|@")));
                resto = resto.substring(resto.indexOf("|@") + 2);
                final String xpss1 = resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                // unused fields; reading them still requires their separators
                resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                resto = resto.substring(resto.indexOf("|@") + 2);
                resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                final String tipo = resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                resto.substring(0, resto.indexOf("|@"));
                resto = resto.substring(resto.indexOf("|@") + 2);
                final String seg = resto.substring(0, resto.indexOf("|@"));
                final String tb = resto.substring(resto.indexOf("|@") + 2);
                // Cancel leaves for mBase without writing CMD; any ICON value already saved by the
                // icon handlers stays saved.
                Button btnCancelar = findViewById(R.id.btnCancelar);
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(v.getContext(), mBase.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // txtSeg holds a value with one decimal, and the plus and minus buttons work on it
                // as whole tenths.
                final TextView txtSeg = findViewById(R.id.txtSeg);
                Button btnMas = findViewById(R.id.btnMas);
                Button btnMenos = findViewById(R.id.btnMenos);
                btnMas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dropping the point turns the text into tenths, e.g. "1.5" becomes 15;
                        // parseInt throws if anything but digits and a point is left. Plus stops
                        // at 300, shown as "30.0".
                        Integer s = Integer.parseInt(txtSeg.getText().toString().replace(".", ""));
                        if (s < 300) s++;
                        String valor = Integer.toString(s);
                        // The count is put back with one decimal: length 1 gives "0.x", length 2
                        // gives "x.y", length 3 gives "xy.z". Example: "9.9" is 99, plus makes
                        // 100, shown as "10.0".
                        switch (valor.length()) {
                            case 1:
                                valor = "0." + valor;
                                break;
                            case 2:
                                valor = valor.substring(0, 1) + "." + valor.substring(1, 2);
                                break;
                            case 3:
                                valor = valor.substring(0, 2) + "." + valor.substring(2, 3);
                                break;
                        }
                        txtSeg.setText(valor);
                    }
                });
                btnMenos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer s = Integer.parseInt(txtSeg.getText().toString().replace(".", ""));
                        // Minus stops at 2, shown as "0.2". A value already below it is not
                        // lowered; a stored "0" stays 0 and is shown as "0.0".
                        if (s > 2) s--;
                        String valor = Integer.toString(s);
                        switch (valor.length()) {
                            case 1:
                                valor = "0." + valor;
                                break;
                            case 2:
                                valor = valor.substring(0, 1) + "." + valor.substring(1, 2);
                                break;
                            case 3:
                                valor = valor.substring(0, 2) + "." + valor.substring(2, 3);
                                break;
                        }
                        txtSeg.setText(valor);
                    }
                });
                // Spinner positions are the stored codes: spTipo 0 or 1 picks which of the two
                // layouts shows, the spInicio position is stored as type code 0 to 2, the spTipoF
                // position plus 5 gives code 5 or 6, and the spBoton position is the button field.
                final Spinner spTipo = findViewById(R.id.spTipo);
                String[] items = new String[]{"Interruptor", "Pulsador"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
                spTipo.setAdapter(adapter);
                final Spinner spInicio = findViewById(R.id.spInicio);
                items = new String[]{"Apagado", "Encendido", "Último estado"};
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
                spInicio.setAdapter(adapter);
                final Spinner spTipoF = findViewById(R.id.spTipoF);
                items = new String[]{"Normal Abierto", "Normal Cerrado"};
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
                spTipoF.setAdapter(adapter);
                final Spinner spBoton = findViewById(R.id.spBoton);
                items = new String[]{"Sin Uso", "Pulsador", "Interruptor", "Termómetro"};
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
                spBoton.setAdapter(adapter);
                final EditText pss1 = findViewById(R.id.pss1);
                // The stored password text is shown for editing and saved back as typed.
                pss1.setText(xpss1);
                Button btnGrabar = findViewById(R.id.btnGrabar);
                btnGrabar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon comes from the ICON preference, not from the form, so it is
                        // whatever the type listener or an icon tap saved last.
                        String icon = leeini.retrieveset("ICON", getApplicationContext());
                        String cmd;
                        // Both branches build seven "|:"-separated fields that config09 reads in
                        // order: type code, the constant -3, seconds, button position, icon,
                        // password text and id. For spTipo 0 the code is the spInicio position and
                        // seconds is "0"; otherwise the code is the spTipoF position plus 5 and
                        // seconds is the txtSeg text. Example: spTipoF 1, txtSeg "1.5", spBoton 1,
                        // ICON "7", password "pw", id "7" give "6|:-3|:1.5|:1|:7|:pw|:7".
                        if ( spTipo.getSelectedItemPosition() == 0) {
                            cmd = Integer.toString(spInicio.getSelectedItemPosition()) + "|:" + "-3";
                            cmd = cmd + "|:" + "0";
                            cmd = cmd + "|:" + Integer.toString(spBoton.getSelectedItemPosition());
                            cmd = cmd + "|:" + icon;
                            cmd = cmd + "|:" + pss1.getText();
                            cmd = cmd + "|:" + n;
                        } else {
                            cmd = Integer.toString(spTipoF.getSelectedItemPosition() + 5) + "|:" + "-3";
                            cmd = cmd + "|:" + txtSeg.getText();
                            cmd = cmd + "|:" + Integer.toString(spBoton.getSelectedItemPosition());
                            cmd = cmd + "|:" + icon;
                            cmd = cmd + "|:" + pss1.getText();
                            cmd = cmd + "|:" + n;
                        }
                        // CMD has to be stored before config09 starts, because config09 reads it
                        // once it binds to its service.
                        leeini.saveset("CMD", cmd, getApplicationContext());
                        Intent intent;
                        intent = new Intent(v.getContext(), config09.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // Runs on every type change, including the first selection and the one set from
                // the stored type below. It clears the border on i0 to i9, shows ll1 or ll2, then
                // marks and saves an icon in that type's range: 0 to 5 for position 0, 6 and up
                // for position 1. A stored iw outside the range is replaced: iw 7 with position 0
                // gives ICON "0", and iw 3 with position 1 gives ICON "6". The stored iw is used,
                // not the last icon tapped, so changing type drops an earlier tap.
                spTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final LinearLayout ll1 = findViewById(R.id.ll1);
                        final LinearLayout ll2 = findViewById(R.id.ll2);
                        for (int i = 0; i <= 9; i++) {
                            int imgResID = -1;
                            final String imgName = "i" + Integer.toString(i);
                            imgResID = getRes1(imgName, R.id.class);
                            if (imgResID > 0) {
                                final ImageView img = findViewById(imgResID);
                                img.setBackgroundResource(R.drawable.imgbrdr0);
                            }
                        }
                        if (position == 0) {
                            ll1.setVisibility(View.VISIBLE);
                            ll2.setVisibility(View.GONE);
                            if (iw < 6) {
                                int imgResID = -1;
                                final String imgName = "i" + Integer.toString(iw);
                                imgResID = getRes1(imgName, R.id.class);
                                if (imgResID > 0) {
                                    final ImageView img = findViewById(imgResID);
                                    img.setBackgroundResource(R.drawable.imgbrdr);
                                    leeini.saveset("ICON", Integer.toString(iw), getApplicationContext());
                                }
                            } else {
                                int imgResID = -1;
                                final String imgName = "i" + Integer.toString(0);
                                imgResID = getRes1(imgName, R.id.class);
                                final ImageView img = findViewById(imgResID);
                                img.setBackgroundResource(R.drawable.imgbrdr);
                                leeini.saveset("ICON", "0", getApplicationContext());
                            }
                        } else {
                            ll1.setVisibility(View.GONE);
                            ll2.setVisibility(View.VISIBLE);
                            if (iw > 5) {
                                int imgResID = -1;
                                final String imgName = "i" + Integer.toString(iw);
                                imgResID = getRes1(imgName, R.id.class);
                                if (imgResID > 0) {
                                    final ImageView img = findViewById(imgResID);
                                    img.setBackgroundResource(R.drawable.imgbrdr);
                                    leeini.saveset("ICON", Integer.toString(iw), getApplicationContext());
                                }
                            } else {
                                int imgResID = -1;
                                final String imgName = "i" + Integer.toString(6);
                                imgResID = getRes1(imgName, R.id.class);
                                final ImageView img = findViewById(imgResID);
                                img.setBackgroundResource(R.drawable.imgbrdr);
                                leeini.saveset("ICON", "6", getApplicationContext());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Icons i0 to i5, and i5 to i9 in the next loop, each get their index as tag and a
                // click handler that passes it to onClick1. i5 falls in both loops, and the second
                // handler replaces the first. A name with no id field is skipped.
                for (int i = 0; i <= 5; i++) {
                    int imgResID = -1;
                    final String imgName = "i" + Integer.toString(i);
                    imgResID = getRes1(imgName, R.id.class);
                    if (imgResID > 0) {
                        final ImageView img = findViewById(imgResID);
                        img.setTag(Integer.valueOf(i));
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The index is read back from the tag at click time.
                                Integer pos = (Integer) img.getTag();
                                onClick1(pos.intValue(), img);
                            }
                        });
                    }
                }
                for (int i = 5; i <= 9; i++) {
                    int imgResID = -1;
                    final String imgName = "i" + Integer.toString(i);
                    imgResID = getRes1(imgName, R.id.class);
                    if (imgResID > 0) {
                        final ImageView img = findViewById(imgResID);
                        img.setTag(Integer.valueOf(i));
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer pos = (Integer) img.getTag();
                                onClick1(pos.intValue(), img);
                            }
                        });
                    }
                }
                final LinearLayout ll1 = findViewById(R.id.ll1);
                final LinearLayout ll2 = findViewById(R.id.ll2);
                // The stored type code chooses the mode. Below 5 it is the spInicio position; at 5
                // or more, the code minus 5 is the spTipoF position. Example: "6" selects spTipo 1
                // and spTipoF 1, and "2" selects spTipo 0 and spInicio 2.
                if (Integer.parseInt(tipo) < 5) {
                    spTipo.setSelection(0);
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.GONE);
                    spInicio.setSelection(Integer.parseInt(tipo));
                } else {
                    spTipo.setSelection(1);
                    ll1.setVisibility(View.GONE);
                    ll2.setVisibility(View.VISIBLE);
                    spTipoF.setSelection(Integer.parseInt(tipo) - 5);
                }
                // The stored seconds text is shown as is, and the plus and minus buttons start
                // from it. tb must be a number, or parseInt throws.
                txtSeg.setText(seg);
                spBoton.setSelection(Integer.parseInt(tb));
            } else {
                // A record that does not start with "X" goes to noInternet.
                startActivity(new Intent(this.getApplicationContext(), noInternet.class));
                finish();
            }
        } else {
            // No record matched dispID.
            startActivity(new Intent(this.getApplicationContext(), noInternet.class));
            finish();
        }
    }

    /**
     * Compares each spinner item, ignoring case, with myString and returns the first matching
     * position. With no match it returns 0, the first item.
     */
    private int getIndex(Spinner spinner, String myString) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles a tap on icon i: hides the soft keyboard, clears the border on each of i0 to i9,
     * then marks icon i and saves i as ICON. If icon i has no view id, only the clearing happens
     * and ICON keeps its old value.
     */
    void onClick1(int i, ImageView img) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(img.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        for (int j = 0; j <= 9; j++) {
            int imgResID = -1;
            final String imgName = "i" + Integer.toString(j);
            imgResID = getRes1(imgName, R.id.class);
            if (imgResID > 0) {
                final ImageView imgSel = findViewById(imgResID);
                imgSel.setBackgroundResource(R.drawable.imgbrdr0);
            }
        }
        int imgResID = -1;
        final String imgName = "i" + Integer.toString(i);
        imgResID = getRes1(imgName, R.id.class);
        if (imgResID > 0) {
            final ImageView img2 = findViewById(imgResID);
            img2.setBackgroundResource(R.drawable.imgbrdr);
            leeini.saveset("ICON", Integer.toString(i), getApplicationContext());
        }
    }

    /**
     * Reads the public static int field with the given name from the class, e.g. getRes1("i3",
     * R.id.class) gives the id of view i3. The field is static, so the object passed to getInt is
     * ignored. Any failure, such as no field of that name, returns 0, which the callers check
     * before using the id.
     */
    public static int getRes1(String pVariableName, Class<?> pResourceType)
    {
        try {
            final Field idField = pResourceType.getField(pVariableName);
            return idField.getInt(idField);
        } catch(Exception e) {
            return 0;
        }
    }
}
