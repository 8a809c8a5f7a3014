/*
 * Lists a device's on/off history and lets the user export it. onCreate reads the string stored
 * under "H" plus dispID and decodes it from the end in records of 8 hex digits. It then scans the
 * stored "devNN" entries for the device's name and icon, and returns to mBase if none matches. The
 * filled listAdapter is shared with the export button, which passes it and the heading to
 * ExportDatabaseCSVTask after a storage-permission check.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class history extends AppCompatActivity {
    /**
     * Holds the formatted history lines; filled in onCreate and handed to exportData.
     */
    private ArrayAdapter<String> listAdapter;
    private String xAdapter;
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), mBase.class);
        startActivity(i);
        finish();}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String xD = "";
        String xHex,xPid,devID,nomDisp;
        String xDatos="";
        String auxS,xTipo,xHis;

        boolean foundZ;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Missing extras leave devID empty, so the history key becomes "H" and the later
            // contains test matches any entry.
            devID = bundle.getString("dispID");
        } else {

            devID = "";

        }

        listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow);
        xHis=leeini.retrieveset("H" + devID, getApplicationContext());
        if (xHis==null) {xHis="";}
        int iii=0;
        // Records are cut from the end, so the last-appended record is listed first, with at most
        // 110 rows. The string length should be a multiple of 8; a shorter remainder makes
        // substring throw.
        while ((iii<110) && (xHis.length()>0) )  {
            xHex=xHis.substring(xHis.length() - 8);
            xHis=xHis.substring(0,xHis.length() - 8);
            xPid= xHex.substring(0,4);
            xTipo=xHex.substring(4);
            // The first four hex digits form j and the last four form k, each 16 bits.
            int j=Integer.parseInt(xPid,16);
            int k=Integer.parseInt(xTipo,16);
            // j holds bit 15 as on/off, bits 11-13 as the source, bits 4-10 as dd and bits 0-3 as
            // mm; e.g. j=0x9125 gives on=1, tc=2 ("Timers"), dd=18, mm=5.
            int dd=(j & 2032)>>4;
            int mm=j & 15;
            // k holds bits 11-15 as yy, bits 6-10 as hh and bits 0-5 as mi; e.g. k=0x3A45 gives
            // yy=7, hh=9, mi=5.
            int yy=(k & 63488)>>11;
            int hh=(k & 1984)>>6;
            int mi=k & 63;
            int on=(j & 32768)/32768;
            int tc=(j & 14336)>>11;
            String auxC="";
            if (on==1) {auxC="Encendido por ";} else {auxC="Apagado por ";}
            // Sources 4 to 7 have no case, so the text ends after "por ".
            switch (tc) {
                case 0: auxC+="botón"; break;
                case 1: auxC+="App"; break;
                case 2: auxC+="Timers"; break;
                case 3: auxC+="botón ext."; break;

            }

           listAdapter.add(String.format("%02d/%02d/%02d %02d:%02d %s",dd,mm,yy,hh,mi,auxC));

            iii++;}

        ListView listView1=findViewById(R.id.lstV1);
        listView1.setAdapter(listAdapter);
        TextView heading_text = findViewById(R.id.heading_text);
        ImageView imageView = findViewById(R.id.IMG1);
        int i=0;
        foundZ=false;
        // Walks dev00 to dev99 and stops at the first null or empty entry. An entry matches when
        // it starts with "X", its second character sorts before "3", and it contains devID.
        while (!foundZ && i <100) {
            xDatos="dev"+String.format("%02d",i);
            xD = leeini.retrieveset(xDatos, getApplicationContext());
            if (xD != null) {

                if (xD.length() == 0) {
                    foundZ = false;
                    break;
                } else {
                    String auxNext=xD.substring(0, 1);
                    if (auxNext.equals("X")){
                        // compareTo on one-character strings accepts "0", "1", "2" and any
                        // character ordered below '3'.
                        if (xD.substring(1,2).compareTo("3")<0) {
                            if (xD.contains(devID)) {
                                foundZ=true;


                             }else{i++;}
                        }else{i++;}


                    }else{i++;}









            } }else {foundZ=false; break;}


        }

        if (foundZ) {
           // After the first "|@", the first field names drawable "i<field>" and the second
           // becomes the heading; e.g. "X1ab|@4|@Sala|@x" gives image i4 and heading "Sala".
           // parseInt throws if that first field is not a number.
           nomDisp=xD.substring(xD.indexOf("|@") + 2);
           auxS = nomDisp.substring(0, nomDisp.indexOf("|@"));
           int qq = Integer.parseInt(auxS);

           String imgName = "i" + nomDisp.substring(0, nomDisp.indexOf("|@"));
           nomDisp = nomDisp.substring(nomDisp.indexOf("|@") + 2);
           heading_text.setText(nomDisp.substring(0, nomDisp.indexOf("|@")));


           imageView.setImageResource(getApplicationContext().getResources().getIdentifier(imgName, "drawable", getApplicationContext().getPackageName()));
       }else{

            // No matching device: opens mBase and finishes, while the listeners below are still
            // attached to this finishing activity.
            Intent intentZ = new Intent(getApplicationContext(), mBase.class);
            startActivity(intentZ);
            finish();
        }






        ImageView imgLeft = findViewById(R.id.aLeft);
        ImageView btnHelp = findViewById(R.id.btnAyuda);

        ImageView btnExcel = findViewById(R.id.btnExcel);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(v.getContext());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Button btnHelpSal = dialog.findViewById(R.id.btnHSal);

                btnHelpSal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // cancel the dialog.
                        dialog.cancel();
                    }
                });
                WebView browser = dialog.findViewById(R.id.wvText);
                browser.getSettings().setBuiltInZoomControls(false);
                browser.getSettings().setLoadWithOverviewMode(false);
                browser.getSettings().setUseWideViewPort(false);

                browser.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                browser.loadUrl("file:///android_asset/help.htm#configuracion");

                dialog.setCancelable(true);
                dialog.show();
            }
        });
        imgLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), mBase.class);
                startActivity(i);
                finish();
            }
        });

        btnExcel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read at click time, so it is the device name when one was found.
                String heading = heading_text.getText().toString();
                exportData(heading, listAdapter);
            }
        });





    }





    /**
     * requestPermissions does not wait for the user's answer, so the check right after it still
     * sees the old state. A tap that triggers the prompt ends in the toast, and export runs on a
     * later tap once permission is granted.
     */
    private void exportData(String heading,ArrayAdapter<String> listAdapter) {

        try {

            //ask for permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "No tiene persmisos para guardar archivos.", Toast.LENGTH_SHORT).show();
                return;
            }

            //save
            new ExportDatabaseCSVTask(this,heading,listAdapter).execute();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "No tiene persmisos para guardar archivos.", Toast.LENGTH_SHORT).show();

        }


    }
}
