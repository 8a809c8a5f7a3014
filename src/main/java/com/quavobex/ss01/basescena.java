/*
 * Screen for composing a new scene. It lists stored device entries, lets the user tick some of
 * them and set each one's switch, and saves the name plus the ticked rows as one delimited line in
 * a "devNN" slot through leeini. Loading and saving both walk the same 100 keys, dev00 to dev99.
 * When a "dispID" extra is passed, the screen only copies the value stored under that key into the
 * name field and registers no save handler. The back key, the arrow icon, cancel and a finished
 * save all start mBase and finish this activity.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class basescena extends AppCompatActivity{
    PersInfo tmpPersInfo;
    /**
     * Rows for the cusesce adapter, filled in slot order during onCreate.
     */
    List<PersInfo> _perInfoList = new ArrayList<>();
    cusesce xAdapter;

    /**
     * Back starts mBase and finishes this activity instead of doing the default back navigation.
     */
    @Override
    public void onBackPressed()
    {
        Intent myIntent = new Intent(basescena.this.getApplicationContext(), mBase.class);
        startActivity(myIntent);
        finish();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basescena);
        Bundle extras = getIntent().getExtras();
        // Stays empty when no extras arrive, which selects the new-scene path below.
        String dispID="";
        if (extras != null) {
            dispID = extras.getString("dispID");
        }
        Button btn = findViewById(R.id.btnGrabar);
        Button btn2 = findViewById(R.id.btnCancelar);
        final ImageView iconl = findViewById(R.id.aLeft);
        final TextView namet = findViewById(R.id.pss1);
        final ListView listViewObj = findViewById(R.id.lstV1);

        iconl.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent(basescena.this.getApplicationContext(), mBase.class);
                startActivity(myIntent);
                finish();
                return;
            }
        });


        btn2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent myIntent = new Intent(basescena.this.getApplicationContext(), mBase.class);
                startActivity(myIntent);
                finish();
                return;
            }
        });

        if (dispID.length()==0) {
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // A blank name stops the save with a long toast and keeps the screen open.
                    if (namet.getText().length()==0) {
                        Toast.makeText(basescena.this.getBaseContext(), "Tenes que ingresar un nombre.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The line is "X3|@" plus the name, then "|@" tag "|@" flag for each ticked
                    // row: name "Noche" with ticked rows tagged A (switch on) and B (switch off)
                    // gives "X3|@Noche|@A|@1|@B|@0".
                    String clustAll = "X3|@" + namet.getText();
                    // The checkbox, switch and tag are read from the ListView's current child row
                    // views, not from _perInfoList.
                    int cantidad = listViewObj.getChildCount();
                    boolean encontrados = false;
                    for (int i=0; i<cantidad; i++) {
                        ViewGroup vg = (ViewGroup) listViewObj.getChildAt(i);
                        CheckBox ck =  vg.findViewById(R.id.checkBox);
                        if (ck.isChecked()) {
                            Switch sw =  vg.findViewById(R.id.swON);
                            ImageView img =  vg.findViewById(R.id.IMG1);
                            // Every ticked row's IMG1 needs a tag, because toString is called on
                            // it directly.
                            clustAll = clustAll + "|@" + img.getTag().toString();
                            if (sw.isChecked()) {
                                clustAll = clustAll + "|@1";
                            } else {
                                clustAll = clustAll + "|@0";
                            }
                            encontrados = true;
                        }
                    }
                    if (!encontrados) {
                        Toast.makeText(basescena.this.getBaseContext(), "Tenes que seleccionar al menos un dispositivo.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The scene goes into the first of dev00 to dev99 whose value does not start
                    // with "X". A missing or empty value is turned into "L", so it counts as free.
                    // If all 100 start with "X", nothing is written and the screen still returns
                    // to mBase.
                    for (int it = 0; it < 100; it++) {
                        String dKeyDel = "dev" + String.format("%02d", it);
                        String linkLine = leeini.retrieveset(dKeyDel, basescena.this.getApplicationContext());
                        if (linkLine == null) {
                            linkLine = "";
                        }
                        if (linkLine.length() == 0) {
                            linkLine = "L";
                        }
                        String linkType = linkLine.substring(0, 1);
                        if (!linkType.equals("X")) {
                            leeini.saveset(dKeyDel, clustAll, basescena.this.getApplicationContext());
                            break;
                        }
                    }
                    Intent myIntent = new Intent(basescena.this.getApplicationContext(), mBase.class);
                    startActivity(myIntent);
                    finish();
                    return;
                }
            });
            // Reads upward from dev00 and stops at the first empty or missing slot, so entries
            // stored after a gap are not listed.
            for (int it = 0; it<100; it++) {
                String dKey = "dev"+String.format("%02d", it);
                String linkLine = leeini.retrieveset(dKey, getApplicationContext());
                if (linkLine == null) {
                    linkLine = "";
                }
                if (linkLine.length() == 0) {
                    break;
                }
                String linkType = linkLine.substring(0,1);
                if (!linkType.equals("X")) {
                    continue;
                }
                // Only entries with a subtype below "3" are listed
                if (linkLine.substring(1, 2).compareTo("3")>=0) {
                    continue;
                }
                // Fields are separated by "|@"
                String linkInfo = linkLine.substring(2);
                // After the two leading characters the line needs at least six "|@" separators,
                // one ending each of prefix, subtype, title, id, subtitle and position. A missing
                // separator makes indexOf return -1 and substring throw. For
                // "X1ab|@2|@Lamp|@k|@s|@5|@..." this yields prefix "ab", type 2, title "Lamp", id
                // "k", subtitle "s" and position 5. Subtype and position must be decimal integers,
                // or parseInt throws.
                String linkPrefix = linkInfo.substring(0, linkInfo.indexOf("|@"));
                linkInfo = linkInfo.substring(linkInfo.indexOf("|@")+2);
                String subtype = linkInfo.substring(0, linkInfo.indexOf("|@"));

                int iType = Integer.parseInt(subtype);

                linkInfo = linkInfo.substring(linkInfo.indexOf("|@")+2);
                String linkTitle = linkInfo.substring(0, linkInfo.indexOf("|@"));
                linkInfo = linkInfo.substring(linkInfo.indexOf("|@")+2);
                String linkID = linkInfo.substring(0, linkInfo.indexOf("|@"));
                linkInfo = linkInfo.substring(linkInfo.indexOf("|@")+2);
                String linkSubt = linkInfo.substring(0, linkInfo.indexOf("|@"));
                linkInfo = linkInfo.substring(linkInfo.indexOf("|@")+2);
                String linkPos = linkInfo.substring(0, linkInfo.indexOf("|@"));
                // Only an id of exactly 14 characters reaches the row; any other id is replaced by
                // "". Every row starts with GlobalVariables.imgOff, white colour and its own dKey.
                if (linkID != null && linkID.length() == 14) {
                    tmpPersInfo = new PersInfo(linkTitle, linkSubt, Integer.parseInt(linkPos), linkID, iType, GlobalVariables.imgOff, true, true, linkPrefix, "#FFFFFF", dKey,2);
                } else {
                    tmpPersInfo = new PersInfo(linkTitle, linkSubt, Integer.parseInt(linkPos), "", iType, GlobalVariables.imgOff, true, true, linkPrefix, "#FFFFFF", dKey,2);
                }
                _perInfoList.add(tmpPersInfo);
            }

            xAdapter = new cusesce(this, _perInfoList);

            listViewObj.setAdapter(xAdapter);
        } else {
            // The stored line for that key is shown in the name field unchanged.
            namet.setText(leeini.retrieveset(dispID,getApplicationContext()));
        }

   }
}
