/*
 * Lets the user bind a new home-screen widget to one device. onCreate reads the widget id from the
 * launching intent and sets a canceled result first. It then scans the stored device lines "dev00"
 * to "dev99", builds each device's command topic, and lists only devices whose topic isn't already
 * in a "devW" slot. Picking a list item writes the topic into the first empty slot, saves the
 * title, topic and state "0" for this widget id, updates the widget and returns RESULT_OK. The
 * static helpers read, write and remove those per-widget values in one private SharedPreferences
 * file.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class botonConfigureActivity extends Activity {
    /**
     * Every per-widget key is a prefix plus the widget id, so widget 42 uses "sswdgt_42",
     * "sswdID_42" and "sswdSTATE_42".
     */
    private static final String PREFS_NAME = "com.quavobex.ss01.boton";
    private static final String PREF_PREFIX_KEY = "sswdgt_";
    private static final String PREF_PREFIX_ID = "sswdID_";
    private static final String PREF_PREFIX_STATE = "sswdSTATE_";
    /**
     * Set for each scanned device: true when its topic already sits at the start of some "devW"
     * slot.
     */
    boolean encontro = false;
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText mAppWidgetText;
    private cusboton xAdapter;
    private final List<botonObj> _perBotonList = new ArrayList<>();

    public void agregar(Intent resultValue){
        setResult(RESULT_OK, resultValue);
        finish();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * apply() writes in the background, so the save and delete helpers return before the value
     * reaches disk.
     */
    static void saveSTATE(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_STATE + appWidgetId, text);
        prefs.apply();
    }

    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.apply();
    }

    static void saveDevID(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_ID + appWidgetId, text);
        prefs.apply();
    }

    /**
     * The load helpers return "" rather than null when the key was never saved or has been
     * removed.
     */
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }
    static String loadDevId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_ID + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    static String loadSTATE(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String titleValue = prefs.getString(PREF_PREFIX_STATE + appWidgetId, null);
        if (titleValue != null) {
            return titleValue;
        } else {
            return "";
        }
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    static void deleteDevId(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_ID + appWidgetId);
        prefs.apply();
    }

    static void deleteState(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_STATE + appWidgetId);
        prefs.apply();
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.boton_configure);
        findViewById(R.id.btnCancelar).setOnClickListener(mOnClickListener);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid widget id there is nothing to configure, so the activity closes at once.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host treats a canceled result as abandoning the widget, so this result stays in
        // force if the user leaves by the cancel button or back without picking a device.
        setResult(RESULT_CANCELED, resultValue);
        // Setting i to 100 ends the scan at the first missing or empty "devNN" line, so lines
        // after a gap are never read.
        for (int i=0; i<100; i++) {
            String linea = leeini.retrieveset("dev" + String.format("%02d", i), getApplicationContext());
            if (linea == null || linea.length() == 0) {i=100;}
            else {
                // Only lines starting with "X" whose second character sorts below "3" qualify,
                // e.g. "X0" and "X2" but not "X3".
                if (linea.substring(0, 1).equals("X") && linea.substring(1, 2).compareTo("3") < 0) {
                    // Fields are separated by "|@": param, picture, title, then optionally an own device id
                    String xmyID = "";
                    // Worked example: after the two-character header, "p1|@5|@Lamp|@a|@myid|@"
                    // gives param "p1", picture 5 and title "Lamp"; the fourth field "a" is
                    // skipped and "myid" becomes the own id. A line lacking any of the first three
                    // separators makes substring throw, and a non-numeric picture makes parseInt
                    // throw.
                    linea = linea.substring(2);
                    String param = linea.substring(0,linea.indexOf("|@"));
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    int xpic = Integer.parseInt(linea.substring(0,linea.indexOf("|@")));
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    String xtitle = linea.substring(0,linea.indexOf("|@"));
                    linea = linea.substring(linea.indexOf("|@") + 2);
                    if (linea.indexOf("|@") > -1) {
                        linea = linea.substring(linea.indexOf("|@") + 2);
                        if (linea.indexOf("|@") > -1) {xmyID = linea.substring(0,linea.indexOf("|@"));}
                    }
                    String xdevID = leeini.retrieveset("devID", getApplicationContext());
                    // The topic uses the line's own id when one was found, else the global "devID"
                    // setting, e.g. "cvONOFF/myid/p1/cmd".
                    if (xmyID.length()>0) {xmyID = "cvONOFF/" + xmyID + "/" + param + "/cmd";}
                    else {xmyID = "cvONOFF/" + xdevID + "/" + param + "/cmd";}
                    // Skip devices already bound to a widget slot
                    encontro = false;
                    // A slot matches only when it starts with the topic; setting xt to 200 ends
                    // the loop at the first match.
                    for (int xt=0; xt < 100; xt++) {
                        String linkLine = leeini.retrieveset("devW" + String.format("%02d", xt), getApplicationContext());
                        if (linkLine != null && linkLine.length() != 0 && linkLine.indexOf(xmyID) == 0) {xt = 200; encontro = true;}
                    }

                    if (!encontro) {
                        // Only the first empty slot matters here, and any slot holding "TEMP" on
                        // the way is cleared, saved back as empty and counts as free. If all 100
                        // slots hold other values, the device is not listed.
                        for (int xt=0; xt<100; xt++) {
                            String linkLine = leeini.retrieveset("devW" + String.format("%02d", xt), getApplicationContext());
                            if (linkLine == null || linkLine.length() == 0) {linkLine = "";}
                            if (linkLine.indexOf("TEMP")>-1) {linkLine = "";leeini.saveset( "devW" + String.format("%02d", xt), linkLine, getApplicationContext());}
                            if (linkLine == null || linkLine.length() == 0) {
                                botonObj xbo = new botonObj(xtitle, xmyID, xpic);
                                _perBotonList.add(xbo);
                                // Stores "TEMP" as this widget's device id until a pick in the
                                // click handler overwrites it.
                                saveDevID(getApplicationContext(), mAppWidgetId, "TEMP");
                                xt=200;
                            }
                        }
                    }
                }
            }
        }
        ListView lstF = findViewById(R.id.lstV1);
        // The click handler indexes _perBotonList by the clicked position.
        xAdapter = new cusboton(this, _perBotonList, mAppWidgetId);
        lstF.setAdapter(xAdapter);
        lstF.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppWidgetManager appWidgetManager;
                botonObj perBoton = _perBotonList.get(position);
                Context context = botonConfigureActivity.this;
                String selectedItem;
                selectedItem = perBoton.getname();
                boolean xhay = false;
                // Store the device in the first free widget slot
                for (int xt=0; xt<100; xt++) {
                    String linkLine = leeini.retrieveset("devW" + String.format("%02d", xt), getApplicationContext());
                    if (linkLine == null || linkLine.length() == 0) {
                        leeini.saveset("devW" + String.format("%02d", xt), perBoton.getid(), getApplicationContext());
                        xt = 200;
                        xhay = true;
                    }
                }
                if (xhay) {
                    String widgetText = selectedItem;
                    // This widget's title, topic and state "0" are saved before
                    // boton.updateAppWidget runs for this widget id.
                    saveTitlePref(context, mAppWidgetId, widgetText);
                    saveDevID(context, mAppWidgetId, perBoton.getid());
                    saveSTATE(context, mAppWidgetId, "0");
                    appWidgetManager = AppWidgetManager.getInstance(context);
                    boton.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                    Intent ix = new Intent();
                    ix.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, ix);
                }
                finish();
            }
        });
    }
}
