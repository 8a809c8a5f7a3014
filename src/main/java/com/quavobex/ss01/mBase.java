/*
 * Builds the main device list screen from stored settings and keeps its rows in step with MQTT
 * state messages. inicio reads the dev00–dev99 records and the GR00–GR99 group names into one
 * shared list of PersInfo rows, then starts and binds MQTTService. onServiceConnected calls
 * actualiza, which attaches the adapter and asks for the state of each row whose gettipo() is not
 * 1, so actualiza needs mBService to be set first. rearmar rebuilds the list with every section
 * collapsed or with one section expanded, then sends the status requests again. MSGReciver updates
 * rows from incoming "0"/"1" messages; a "T" frame, a lost connection or a button unbinds,
 * unregisters the receiver and opens another screen.
 */
package com.quavobex.ss01;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class mBase extends AppCompatActivity {

    /**
     * Set only in onServiceConnected and kept after a disconnect, so it is null until the first
     * connection; actualiza and the "T" branch of MSGReciver both call send on it.
     */
    private MQTTService mBService;
    private static final String TAG = "mBase";
    /**
     * A single list instance shared by reference: inicio clears and refills it, the adapter made
     * in actualiza holds it, and MSGReciver changes its rows in place before asking the adapter to
     * refresh.
     */
    private final List<PersInfo> _perInfoList = new ArrayList<PersInfo>();
    /**
     * Registered once in onCreate. Each exit shown here unregisters it before finish, and a fresh
     * mBase instance registers a new one.
     */
    private MSGReciver rcv;
    /**
     * Created in actualiza, so it stays null until the service has connected; MSGReciver passes
     * the changed list to it.
     */
    private customListAdapter xAdapter;
    /**
     * While true, ACTION_CONN_LOST broadcasts are ignored; onCreate sets it before inicio runs and
     * inicio clears it as its last step.
     */
    private boolean forced=false;
    /**
     * True from onServiceConnected to onServiceDisconnected; the exit paths test it before
     * unbindService, which throws for a connection that is not bound.
     */
    private boolean mSBound = false;
    /**
     * This device's id from the devID setting, used as the middle topic segment for rows whose
     * remoto is empty.
     */
    private String devId;

    /**
     * Links the bind in inicio to the list: the binder is cast to MQTTService.MQTTBinder, which
     * works only for a service in this process, and actualiza runs once the service object is
     * held.
     */
    private final ServiceConnection mSConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName names) {
            // Only the flag is cleared; mBService keeps pointing at the last service object.
            mSBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName names, IBinder iBinder) {
            MQTTService.MQTTBinder binder = (MQTTService.MQTTBinder) iBinder;
            mBService = binder.getService();
            mSBound = true;
            actualiza();  //cargar la lista y pedir estados
        }
    };

    /**
     * Puts a new adapter over _perInfoList on lstV1, then sends one request per row whose
     * gettipo() is not 1 to cvONOFF/<id>/<cvId>/cmd. Here <id> is the row's remoto when non-empty
     * and devId otherwise.
     */
    private void actualiza(){
        ListView _lstv = findViewById(R.id.lstV1);
        xAdapter= new customListAdapter(mBase.this, _perInfoList, mBService,devId);
        _lstv.setAdapter(xAdapter);

        String mli="";
        for (int i=0;i<_perInfoList.size();i++){
            if (_perInfoList.get(i).gettipo()!=1) {
                // The payload is "8" followed by the local time as yyyyMMddHHmmss, 15 characters
                // in all; it is rebuilt for each row.
                mli="8"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                if (_perInfoList.get(i).remoto.length()>0) {
                    mBService.send("cvONOFF/" + _perInfoList.get(i).remoto + "/" + _perInfoList.get(i).getcvId() + "/cmd", mli);
                }else
                    mBService.send("cvONOFF/" + devId + "/" + _perInfoList.get(i).getcvId() + "/cmd", mli);
            }
        }
    }

    private void inicio(){
    boolean yFav=false;
    int xd=0;
    int xg;
    String labels; String remotes; String age; String pres;
    String GRD;
    String xgrp;

        _perInfoList.clear();
        final Context conte=getApplicationContext();
        // Any MQTTService already running is stopped before the records are read; the end of
        // inicio starts it with the ID extra if it is no longer reported running.
        if (isMyServiceRunning(MQTTService.class)) {stopService(new Intent(getApplicationContext(), MQTTService.class));}

        // Always row 0, which is why setage on index 0 further down reaches this row.
        PersInfo paFavoritos= new PersInfo("✰ Favoritos","", 0, "",0,0,false,false,"FAVORITOS","","",1);
        _perInfoList.add(paFavoritos);

        xg=0;
        // Reads dev00 to dev99 in order and stops at the first missing or empty key by setting xd
        // to 100. Records after such a gap are never read in this pass, and xg counts the records
        // that start with X.
        for (xd = 0; xd < 100; xd++) {
            try {
                String linea="";
                String xd01; String xdID;

                xd01 = "dev" + String.format("%02d", xd);

                linea = leeini.retrieveset(xd01, conte);

                if (linea==null) {xd=100;continue;}
                if (linea.length()==0) {xd=100;continue;}

                if (linea.substring(0,1).equals("X")){
                    xg++;
                    String tmC=linea.substring(0,2);

                    // X1 fields, in order: labels, orden, remotes, xdID, age, pres. Example:
                    // X1k1|@3|@Luz|@|@|@0|@ gives labels k1, orden 3, remotes Luz, an empty xdID
                    // and age, and pres 0. Every field, the last one too, must end in "|@";
                    // otherwise substring gets -1 and throws, as does a non-numeric orden, and the
                    // catch below leaves for nodisp.
                    if (tmC.equals("X1")){
                        yFav=true;
                        tmC=linea.substring(2);
                        labels=tmC.substring(0,tmC.indexOf("|@"));

                        tmC=tmC.substring(tmC.indexOf("|@")+2);
                        int orden=Integer.parseInt(tmC.substring(0,tmC.indexOf("|@"))); // orden

                        tmC=tmC.substring(tmC.indexOf("|@")+2);
                        remotes=tmC.substring(0,tmC.indexOf("|@"));

                        tmC=tmC.substring(tmC.indexOf("|@")+2);
                        xdID=tmC.substring(0,tmC.indexOf("|@"));

                        tmC=tmC.substring(tmC.indexOf("|@")+2);
                        age=tmC.substring(0,tmC.indexOf("|@"));

                        // lo que sigue se vuelve a revisar como X4
                        linea=tmC.substring(tmC.indexOf("|@")+2);
                        pres=linea.substring(0,linea.indexOf("|@"));

                        // xdID is passed only when it is exactly 14 characters long; otherwise the
                        // row gets "". pres must parse as an int.
                        if (xdID!=null){
                            if (xdID.length()==14) {
                                PersInfo paFavoritos1 = new PersInfo(remotes,age,Integer.parseInt(pres), xdID,orden, GlobalVariables.imgOff,true,true,labels,"#FFFFFF",xd01,2);
                                _perInfoList.add(paFavoritos1);
                            }
                            else{
                                PersInfo paFavoritos1 = new PersInfo(remotes,age,Integer.parseInt(pres),"",orden, GlobalVariables.imgOff,true,true,labels,"#FFFFFF",xd01,2);
                                _perInfoList.add(paFavoritos1);
                            }
                        }

                        // A non-empty age appends "|cvONOFF/+/<labels>/est" to the ESC setting
                        // that onCreate reset, so ESC grows into a '|'-separated list of topic
                        // filters.
                        if (age.length()>0)
                        {leeini.saveset("ESC", (leeini.retrieveset("ESC",conte))
                                + "|cvONOFF/+/" + labels + "/est", conte);}
                    }

                    // For a record other than X1, linea still holds the whole record, so X4
                    // records are the ones parsed here.
                    tmC=linea.substring(0,2);
                    if (tmC.equals("X4")){
                        yFav=true;
                        // X4 layout: the first field is skipped, the second becomes remotes, and
                        // all text after the second "|@" becomes labels. Example: X4s|@Noche|@k9
                        // gives remotes Noche and labels k9; the row gets pres 3 and orden 99.
                        tmC=linea.substring(2);

                        tmC=tmC.substring(tmC.indexOf("|@")+2);
                        remotes=tmC.substring(0,tmC.indexOf("|@"));

                        labels=tmC.substring(tmC.indexOf("|@")+2);

                        PersInfo paFavoritos1 = new PersInfo(remotes,"",3, "",99, GlobalVariables.imgOff,true,true,labels,"#FFFFFF",xd01,3);
                        _perInfoList.add(paFavoritos1);
                    }
                }
            } catch (Exception e) {
                try{
                    unregisterReceiver(rcv);
                    stopService(new Intent(getApplicationContext(), MQTTService.class));
                } catch (Exception e2){
                    // se sigue igual hacia nodisp
                } finally {
                    Intent inte = new Intent(mBase.this, nodisp.class);
                    startActivity(inte);
                    finish();
                }
                // This leaves only the for loop, and the code after it still runs. Only the bind
                // at the end is skipped, because isFinishing() is true after finish().
                break;
            }
        }

        if (xg>0) { // descubiertos
            if (yFav) {_perInfoList.get(0).setage("-");}
            PersInfo paEscenas;
            // Escenas gets "+" when some record before the first gap starts with X3 or X4, and ""
            // otherwise.
            if (getFavX("3",conte)>0){
                paEscenas= new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
            }else{
                    if (getFavX("4", conte)>0)
                        paEscenas= new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                    else
                        paEscenas= new PersInfo("\u00a4 Escenas","", 0, "",0,0,false,false,"ESCENAS","","",1);
            }

            _perInfoList.add(paEscenas);

            if (!yFav) {
                PersInfo paTodos = new PersInfo("\u2261 Todos","", 0, "-",0,0,false,false,"TODOS","","",1);
                _perInfoList.add(paTodos);
                for (int i = 0; i < 100; i++) {
                    GRD = "dev" + String.format("%02d", i);
                    String data = leeini.retrieveset(GRD, conte);
                    // Missing or empty keys become "LL", which does not start with X. So, unlike
                    // the first pass, this one skips gaps and reads all 100 keys.
                    if (data==null || data.length()==0) {data="LL";}
                    if (data.substring(0,1).equals("X")){
                        if ((data.substring(1, 2)).compareTo("3")<0) {
                            // Fields: labels, orden and nombre, then optionally xdID, remotes and
                            // age. When the record ends early, remotes stays "" and age "3".
                            // Example: X0k2|@1|@Fan|@ gives labels k2, orden 1, nombre Fan, an
                            // empty xdID and the defaults.
                            String xdID = "";
                            remotes="";
                            age="3";
                            String tmC = data.substring(2);
                            labels = tmC.substring(0, tmC.indexOf("|@"));
                            tmC = tmC.substring(tmC.indexOf("|@") + 2);
                            int orden=Integer.parseInt(tmC.substring(0,tmC.indexOf("|@"))); // orden

                            tmC = tmC.substring(tmC.indexOf("|@") + 2);
                            String nombre = tmC.substring(0, tmC.indexOf("|@"));
                            tmC = tmC.substring(tmC.indexOf("|@") + 2);

                            if (tmC.contains("|@")) {
                                xdID = tmC.substring(0, tmC.indexOf("|@"));
                                tmC = tmC.substring(tmC.indexOf("|@") + 2);

                                if (tmC.contains("|@")) {
                                    remotes = tmC.substring(0, tmC.indexOf("|@"));
                                    tmC = tmC.substring(tmC.indexOf("|@") + 2);
                                    age = tmC.substring(0, tmC.indexOf("|@"));
                                }
                            }

                            if (xdID != null) {
                                if (xdID.length() == 14) {
                                    PersInfo paFavoritos16 = new PersInfo(nombre, remotes, Integer.parseInt(age), xdID, orden, GlobalVariables.imgOff, true, false,labels,"#FFFFFF",GRD,2);
                                    _perInfoList.add(paFavoritos16);
                                } else {
                                    PersInfo paFavoritos16 = new PersInfo(nombre, remotes, Integer.parseInt(age), "", orden, GlobalVariables.imgOff, true, false,labels,"#FFFFFF",GRD,2);
                                    _perInfoList.add(paFavoritos16);
                                }
                            }
                            // The fifth field, held in remotes here, decides whether an ESC filter
                            // is appended, just as age does for X1 records in the first pass.
                            if (remotes.length() > 0) {
                                leeini.saveset("ESC", (leeini.retrieveset("ESC",conte))
                                        + "|cvONOFF/+/" + labels + "/est", conte);
                            }
                        }
                    }
                }
            } else{
                PersInfo paTodos = new PersInfo("\u2261 Todos","", 0, "+",0,0,false,false,"TODOS","","",1);
                _perInfoList.add(paTodos);
            }

            // Reads GR00 upward until the first missing key; an empty name is skipped, but the
            // scan goes on. A group gets "+" when getGC finds its first member key set.
            for (int i = 0; i < 100; i++) {
                xgrp = "GR" + String.format("%02d", i);
                labels = leeini.retrieveset(xgrp, conte);
                if (labels == null) {break;}
                if (labels.length() > 0) {
                    int xGC=getGC(String.format("%02d", i)) ;
                    if (xGC > 0) {
                        PersInfo paFavoritos1 = new PersInfo(labels, "", 0, "+",0,0,false,false,xgrp,"","",4);
                        _perInfoList.add(paFavoritos1);
                    }
                    else{
                        PersInfo paFavoritos1 = new PersInfo(labels, "", 0, "",0,0,false,false,xgrp,"","",4);
                        _perInfoList.add(paFavoritos1);
                    }
                }
            }

        }else{
            unregisterReceiver(rcv);
            stopService(new Intent(getApplicationContext(), MQTTService.class));
            startActivity(new Intent(mBase.this, nodisp.class));
            finish();
        }

        // devId is read again just before the start intent is built; the ID extra carries it to
        // the service.
        devId = leeini.retrieveset("devID",conte);
        Intent mIntent = new Intent(getApplicationContext(),MQTTService.class);
        mIntent.setAction("com.quavobex.ss01.ACTION_START");
        mIntent.putExtra("ID", devId);
        // The service is started only when it is not already running (nodisp, too, waits on it).
        // Unless inicio already left, the bind with BIND_AUTO_CREATE then connects, and
        // onServiceConnected fills the list and sends the status requests.
        if (!isMyServiceRunning(MQTTService.class)) {
            startService(mIntent);}
        if (!isFinishing())
            bindService(mIntent, mSConnection, Context.BIND_AUTO_CREATE);
        // From here on, ACTION_CONN_LOST broadcasts take the screen to noInternet.
        forced=false;
    }

//esto sirve para buscar si està arrancado o no un servicio "known to be your own"
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares the class name of each running service that ActivityManager reports; any
        // exception during the query counts as not running.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception interrupted){
            return false;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context conte=getApplicationContext();
        devId = leeini.retrieveset("devID",conte);
        // ESC starts again as this device's own status filter each time the screen is created, and
        // inicio then appends one '|'-prefixed filter per qualifying row.
        leeini.saveset("ESC", "cvONOFF/" + devId + "/+/est", conte);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbase);
        // Stays true until inicio ends, so lost-connection broadcasts have no effect during
        // set-up.
        forced=true;

        IntentFilter filtro = new IntentFilter();
        filtro.addAction("com.quavobex.ss01.MESSAGE");
        filtro.addAction("com.quavobex.ss01.ACTION_CONN_LOST");
        rcv = new MSGReciver();
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // keeps other apps from sending it these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rcv, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(rcv, filtro);
        }

        final ImageView reBtn1 = findViewById(R.id.btnAyuda);
        final ImageView reBtn2 = findViewById(R.id.btnConfig);
        final ImageView reBtn3 = findViewById(R.id.btnEsce);
        final ImageView reBtn4 = findViewById(R.id.btnSalir);
        // Log-out: besides dropping the binding and the receiver, it empties ingGuarda and devID
        // and then opens the inicio activity.
        reBtn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSBound) {
                    unbindService(mSConnection);
                }
                unregisterReceiver(rcv); //al salir se desregistra para no tener errores
                leeini.saveset("ingGuarda", "", getApplicationContext());
                leeini.saveset("devID", "", getApplicationContext()); //invalidamos para forzar la entrada de nuevo
                Intent intent = new Intent(v.getContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });

        reBtn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The binding and the receiver are dropped before the dialog shows, so every
                // dialog button leaves this activity. Cancel, and back or a tap outside the
                // dialog, start mBase again so that it registers and binds anew.
                if (mSBound) { unbindService(mSConnection); }
                unregisterReceiver(rcv); //por las dudas nos desregistramos para no tener errores

                final Dialog dialog= new Dialog(v.getContext());
                dialog.setContentView(R.layout.cusdialog1);
                dialog.setTitle("Agregar");
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    //transparente

                final Button btnDisp= dialog.findViewById(R.id.btnDispo);
                final Button btnDiv= dialog.findViewById(R.id.btnEscena);
                final Button btnCancel= dialog.findViewById(R.id.btnCancelar);
                // Devices opens config01 and Escena opens basescena2; both end this activity,
                // which is already unbound.
                btnDisp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(v.getContext(), config01.class);
                        startActivity(intent);
                        finish();
                    }
                });

                btnDiv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(v.getContext(), basescena2.class);
                        startActivity(intent);
                        finish();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(v.getContext(), mBase.class);
                        startActivity(intent);
                        finish();
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        btnCancel.performClick();
                    }
                });

                dialog.show();
            }
        });

        // Opens configd once the binding and the receiver have been dropped.
        reBtn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSBound) { unbindService(mSConnection); }
                unregisterReceiver(rcv);
                Intent intent= new Intent(v.getContext() , configd.class);
                startActivity(intent);
                finish();
            }
        });

        // Help dialog sized to the whole display, showing the operacion anchor of the bundled help
        // page. It leaves the binding and the receiver alone, so rows keep updating behind it.
        reBtn1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final Dialog dialog = new Dialog(v.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.help);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // getSize gives the display size in pixels, and the dialog window takes that width
                // and height.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                wlp.width = size.x;
                wlp.height = size.y;
                window.setAttributes(wlp);

                final Button btnHSal = dialog.findViewById(R.id.btnHSal);
                btnHSal.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });

                WebView wv=dialog.findViewById(R.id.wvText);
                wv.getSettings().setBuiltInZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(false);
                wv.getSettings().setUseWideViewPort(false);
                String dir="file:///android_asset/help.htm#operacion";
                wv.loadUrl(dir);
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        // inicio runs last, after rcv exists, because its failure paths unregister rcv.
        inicio();
    }

    /**
     * Since super is never called, back does not finish this screen; it is left only through the
     * buttons or a redirect by the receiver or inicio.
     */
    @Override
    public void onBackPressed() {
        // el botón atrás no hace nada en esta pantalla
    }

    /**
     * Returns 1 when GRT<xT14>00 holds a non-empty value, and 0 when that key is missing or empty.
     * Once it is 1, later keys cannot reset it, so only the first key decides. Example:
     * getGC("03") reads GRT0300.
     */
    private int getGC(String xT14) {
        String xGR;
        int xsalida=0;
        for (int i = 0; i < 100; i++) {
            xGR="GRT"+xT14+String.format("%02d", i);
            String data = leeini.retrieveset(xGR, getApplicationContext());
            if (data==null){return xsalida;}
            if (data.length()>0) {
                xsalida=1;
            }
            else return xsalida;
        }
        return xsalida;
    }

    /**
     * Returns 1 if a record before the first missing or empty key starts with "X"+tipo, or with X
     * at all when tipo is "0"; otherwise it returns 0. Example: with dev00 X1…, dev01 empty and
     * dev02 X3…, getFavX("3") is 0 because the scan stops at dev01.
     */
    private int getFavX(String tipo, Context conte){
        int fav=0;
        for (int g=0;g<100;g++){
            String substr="dev"+String.format("%02d", g);
            String data=leeini.retrieveset(substr, conte);
            if (data==null){return 0;}
            if (data.length()==0){return fav;}
            if (data.substring(0,1).equals("X")){
                if (tipo.equals("0")) {
                    return 1;
                } else{
                    if (data.substring(0,2).equals("X"+tipo)){
                        return 1;
                    }
                }
            }
        }
        return  fav;
    }

    public void rearmar (String lado, String xFT, final List<PersInfo> _perInfoList, Context conte, MQTTService mBSer) {
        _perInfoList.clear();
        String tmdevID = leeini.retrieveset("devID",conte);
        int xGC;
        String xq;
        String dhead;
        String dev16;
        String remotes; String tim1;
        String mli;

        if (lado.equals("-")) {
            if (getFavX("1",conte)>0) {
                PersInfo paFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "+",0,0,false,false,"FAVORITOS","","",1);
                _perInfoList.add(paFavoritos);
            }else {
                // X4 records count toward both Favoritos and Escenas.
                if (getFavX("4",conte)>0){
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "+",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }else{
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }
            }

            if (getFavX("3",conte)>0){
                PersInfo paEscenas= new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                _perInfoList.add(paEscenas);
            }else{
                if (getFavX("4",conte)>0){
                    PersInfo paEscenas= new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);
                }else{
                    PersInfo paEscenas= new PersInfo("\u00a4 Escenas","", 0, "",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);
                }
            }

            PersInfo paTodos= new PersInfo("\u2261 Todos","", 0, "+",0,0,false,false,"TODOS","","",1);
            _perInfoList.add(paTodos);

            for (int i = 0; i < 100; i++) {
                xq="GR"+String.format("%02d", i);
                dhead=leeini.retrieveset(xq, conte);
                if (dhead==null){break;}
                if (dhead.length()>0) {
                    xGC=getGC(String.format("%02d", i)) ;
                    if (xGC > 0) {
                        PersInfo paFavoritos1;
                        paFavoritos1= new PersInfo(dhead,"", 0, "+",0,0,false,false,xq,"","",4);
                        _perInfoList.add(paFavoritos1);
                    }
                    else{
                        PersInfo paFavoritos1;
                        paFavoritos1= new PersInfo(dhead,"", 0, "",0,0,false,false,xq,"","",4);
                        _perInfoList.add(paFavoritos1);
                    }
                }
            }
            // The collapsed view returns here, before the status requests.
            return;

        } else {
        switch (xFT){
            case "TODOS":
                //Favoritos  1
                if (getFavX("1",conte)>0 || getFavX("4",conte)>0) {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "+",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }else {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos", "", 0, "",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }
                //Escenas
                if (getFavX("3",conte)>0) {
                    PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);
                }else {
                    if (getFavX("4",conte)>0){
                        PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                        _perInfoList.add(paEscenas);
                    }else{
                        PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "",0,0,false,false,"ESCENAS","","",1);
                        _perInfoList.add(paEscenas);
                    }
                }
                //Todos  2
                if (getFavX("0",conte)>0) {

                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "-", 0, 0, false, false, "TODOS", "", "", 1);
                    _perInfoList.add(paTodos);
                    for (int g = 0; g < 100; g++) {
                        xq = "dev" + String.format("%02d", g);
                        dhead = leeini.retrieveset(xq, conte);
                        if (dhead==null){break;}
                        if (dhead.length()==0) {break;}
                        if (dhead.substring(0,1).equals("X")) {
                            if ((dhead.substring(0, 2)).compareTo("X3")<0) {
                                Boolean tipX=false;
                                String tipox=dhead.substring(2);
                                if (dhead.substring(0,2).equals("X1")){tipX=true;}
                                // Fields: dev16, orden, remotes, mli, edad, tim1, each ending in
                                // "|@". The X1 example given in inicio yields dev16 k1, orden 3,
                                // remotes Luz and tim1 0.
                                dev16 = tipox.substring(0, tipox.indexOf("|@"));

                                tipox = tipox.substring(tipox.indexOf("|@") + 2);
                                int orden = Integer.parseInt(tipox.substring(0, tipox.indexOf("|@"))); // orden

                                tipox = tipox.substring(tipox.indexOf("|@") + 2);
                                remotes = tipox.substring(0, tipox.indexOf("|@"));

                                tipox = tipox.substring(tipox.indexOf("|@") + 2);
                                mli = tipox.substring(0, tipox.indexOf("|@"));

                                tipox = tipox.substring(tipox.indexOf("|@") + 2);
                                String edad = tipox.substring(0, tipox.indexOf("|@"));

                                tipox= tipox.substring(tipox.indexOf("|@") + 2);
                                tim1 = tipox.substring(0, tipox.indexOf("|@"));

                                // mli is passed only when it is exactly 14 characters long, and ""
                                // otherwise.
                                if (mli!=null){
                                    if (mli.length()==14) {
                                        PersInfo paFavoritos16 = new PersInfo(remotes,edad,Integer.parseInt(tim1), mli, orden, GlobalVariables.imgOff,true,tipX,dev16,"#FFFFFF",xq,2);
                                        _perInfoList.add(paFavoritos16);
                                    }
                                    else{
                                        PersInfo paFavoritos161 = new PersInfo(remotes,edad,Integer.parseInt(tim1), "", orden,GlobalVariables.imgOff,true,tipX,dev16,"#FFFFFF",xq,2);
                                        _perInfoList.add(paFavoritos161);
                                    }
                                }
                            }
                        }
                    }
                }else {
                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "",0,0,false,false,"TODOS","","",1);
                    _perInfoList.add(paTodos);
                }
                //grupos
                for (int i = 0; i < 100; i++) {
                    xq="GR"+String.format("%02d", i);
                    dhead=leeini.retrieveset(xq, conte);
                    if (dhead==null){break;}
                    if (dhead.length()>0) {
                        xGC=getGC(String.format("%02d", i)) ;
                        if (xGC > 0) {
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "+",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }
                        else{
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }
                    }
                }
                break;

            case "FAVORITOS":
                //Favoritos
                if (getFavX("1",conte)>0 || getFavX("4",conte)>0) {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos","", 0, "-",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }else {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos","", 0, "",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }

                //Dispositivos
                if (getFavX("1",conte)>0 || getFavX("4",conte)>0) {
                    for (int g = 0; g < 100; g++) {
                        xq = "dev" + String.format("%02d", g);
                        dhead = leeini.retrieveset(xq, conte);
                        if (dhead==null){break;}
                        if (dhead.length()==0) {break;}

                        if ((dhead.substring(0,2)).equals("X4")) {
                            // Same X4 layout as in inicio. Afterwards dhead holds the text after
                            // the second field, which is both the ninth argument and what the X1
                            // test below reads.
                            dev16 = dhead.substring(2);
                            dev16 = dev16.substring(dev16.indexOf("|@") + 2);
                            remotes = dev16.substring(0, dev16.indexOf("|@"));

                            // lo que sigue se vuelve a revisar como X1
                            dhead = dev16.substring(dev16.indexOf("|@") + 2);
                            PersInfo paFavoritos1;
                            paFavoritos1 = new PersInfo(remotes,"",3,"",99,GlobalVariables.imgOff,true,true,dhead,"#FFFFFF",xq,3);
                            _perInfoList.add(paFavoritos1);
                        }

                        // For any record other than X4, dhead is unchanged here, so X1 records are
                        // parsed in this branch; tipX is always true in it.
                        if ((dhead.substring(0,2)).equals("X1")) {
                            Boolean tipX=false;
                            String tipox=dhead.substring(2);
                            if (dhead.substring(0,2).equals("X1")){tipX=true;}
                            dev16 = tipox.substring(0, tipox.indexOf("|@"));

                            tipox = tipox.substring(tipox.indexOf("|@") + 2);
                            int orden = Integer.parseInt(tipox.substring(0, tipox.indexOf("|@"))); // orden

                            tipox = tipox.substring(tipox.indexOf("|@") + 2);
                            remotes = tipox.substring(0, tipox.indexOf("|@"));

                            tipox = tipox.substring(tipox.indexOf("|@") + 2);
                            mli = tipox.substring(0, tipox.indexOf("|@"));

                            tipox = tipox.substring(tipox.indexOf("|@") + 2);
                            String edad = tipox.substring(0, tipox.indexOf("|@"));

                            tipox= tipox.substring(tipox.indexOf("|@") + 2);
                            tim1 = tipox.substring(0, tipox.indexOf("|@"));

                            if (mli!=null){
                                if (mli.length()!=14) {mli="";}
                                PersInfo paFavoritos16 = new PersInfo(remotes,edad,Integer.parseInt(tim1), mli, orden,GlobalVariables.imgOff,true,tipX,dev16,"#FFFFFF",xq,2);
                                _perInfoList.add(paFavoritos16);
                            }
                        }
                    }
                }

                //Escenas
                if (getFavX("3",conte)>0) {
                    PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);
                }else {
                    if (getFavX("4",conte)>0){
                        PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "+",0,0,false,false,"ESCENAS","","",1);
                        _perInfoList.add(paEscenas);
                    }else{
                        PersInfo paEscenas=new PersInfo("\u00a4 Escenas","", 0, "",0,0,false,false,"ESCENAS","","",1);
                        _perInfoList.add(paEscenas);
                    }
                }

                //Todos
                if (getFavX("0",conte)>0) {
                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS", "", "",1);
                    _perInfoList.add(paTodos);
                }else {
                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "",0,0,false,false,"TODOS","","",1);
                    _perInfoList.add(paTodos);
                }
                //grupos
                for (int i = 0; i < 100; i++) {
                    xq="GR"+String.format("%02d", i);
                    dhead=leeini.retrieveset(xq, conte);
                    if (dhead==null){break;}
                    if (dhead.length()>0) {
                        xGC=getGC(String.format("%02d", i)) ;
                        if (xGC > 0) {
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "+",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }
                        else{
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }

                    }
                }
                break;

            case "ESCENAS":
                //Favoritos
                if (getFavX("1",conte)>0 || getFavX("4",conte)>0) {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos","", 0, "+",0,0,false,false,"FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }else {
                    PersInfo paFavoritos = new PersInfo("\u2730 Favoritos","", 0, "",0,0,false,false, "FAVORITOS","","",1);
                    _perInfoList.add(paFavoritos);
                }
                //Escenas
                if (getFavX("3",conte)>0 || getFavX("4",conte)>0){
                    PersInfo paEscenas = new PersInfo("\u00a4 Escenas","", 0, "-",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);

                    // Reads every key from dev00 to dev99. Missing or empty ones become "LL",
                    // which sorts below "X2" and is skipped.
                    for (int g=0;g<100;g++){
                        xq="dev"+String.format("%02d", g);
                        dhead=leeini.retrieveset(xq, conte);
                        if (dhead==null){dhead="LL";}
                        if (dhead.length()==0){
                            dhead="LL";
                        }
                        // Records whose first two characters sort after "X2", such as X3 and X4,
                        // get the second field as the first argument and the whole record as the
                        // ninth. The eighth argument is true only for X4. Example: X3a|@Cena|@…
                        // gives first argument Cena.
                        if ((dhead.substring(0, 2)).compareTo("X2")>0) {
                            dev16 = dhead.substring(2);
                            dev16 = dev16.substring(dev16.indexOf("|@")+2);
                            mli = dev16.substring(0, dev16.indexOf("|@"));
                            if ((dhead.substring(0, 2)).compareTo("X4")==0) {
                                PersInfo paFavoritos16 = new PersInfo(mli,"",3, "",99, GlobalVariables.imgOff,true,true,dhead,"#FFFFFF",xq,3);
                                _perInfoList.add(paFavoritos16);
                            }
                            else {
                                PersInfo paFavoritos16 = new PersInfo(mli,"",3, "",99, GlobalVariables.imgOff,true,false,dhead,"#FFFFFF",xq,3);
                                _perInfoList.add(paFavoritos16);
                            }
                        }
                    }
                }else {
                    PersInfo paEscenas = new PersInfo("\u00a4 Escenas","", 0, "",0,0,false,false,"ESCENAS","","",1);
                    _perInfoList.add(paEscenas);
                }
                //Todos
                if (getFavX("0",conte)>0) {
                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "+", 0, 0, false, false, "TODOS", "", "",1);
                    _perInfoList.add(paTodos);
                }else {
                    PersInfo paTodos = new PersInfo("\u2261 Todos", "", 0, "",0,0,false,false,"TODOS","","",1);
                    _perInfoList.add(paTodos);
                }
                //grupos
                for (int i = 0; i < 100; i++) {
                    xq="GR"+String.format("%02d", i);
                    dhead=leeini.retrieveset(xq, conte);
                    if (dhead==null){break;}
                    if (dhead.length()>0) {
                        xGC=getGC(String.format("%02d", i)) ;
                        if (xGC > 0) {
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "+",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }
                        else{
                            PersInfo paFavoritos1;
                            paFavoritos1= new PersInfo(dhead,"", 0, "",0,0,false,false,xq,"","",4);
                            _perInfoList.add(paFavoritos1);
                        }
                    }
                }
                break;
        }
        }

        // enviado ends up holding only the result of the last send. If no row has a gettipo()
        // other than 1, nothing is sent and it stays false. Either way, false leads to noInternet
        // below.
        boolean enviado=false;
        String mid="";
        for (int i=0;i<_perInfoList.size();i++){
            if (_perInfoList.get(i).gettipo()!=1) {
                // Same payload and topic rule as actualiza, but the id is the devID read at the
                // start and the service is the caller's.
                mid="8"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                if (_perInfoList.get(i).remoto.length()>0) {
                    enviado = mBSer.send("cvONOFF/" + _perInfoList.get(i).remoto + "/" + _perInfoList.get(i).getcvId() + "/cmd", mid);
                }else {
                    enviado = mBSer.send("cvONOFF/" + tmdevID + "/" + _perInfoList.get(i).getcvId() + "/cmd", mid);
                }
            }
        }

        if (!enviado) { // si el envío falla se pasa a la pantalla sin conexión
            // Any exception in these steps ends the block without further action.
            try {
                if (mSBound) {
                    unbindService(mSConnection);
                }
                if (rcv != null) {
                    unregisterReceiver(rcv);
                }
                startActivity(new Intent(conte, noInternet.class));
                finish();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Handles the two actions registered in onCreate. onReceive runs on the main thread because
     * registerReceiver was given no handler.
     */
    public class MSGReciver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String mensaje;
            // Only the first character of mensaje chooses the branch: "T" leads to aceptar, and
            // anything else goes to the row update loop.
            if (intent.getAction().equals("com.quavobex.ss01.MESSAGE")) {
                String topic= intent.getStringExtra("topic");
                mensaje = intent.getStringExtra("mensaje");
                String xmen=mensaje.substring(0,1);
                int xr=-1; //aqui seguir equiparando los inicios de tramas para elegir
                switch (xmen){
                    case "T": xr=0;break;
                }
                switch (xr){
                    case 0:
                        // The whole frame is stored as tmpADis before leaving for aceptar. The
                        // first field after "T" is sent to cvONOFF/srvLOGUIN/del when it is 0 or
                        // more: "T5|@…" sends "5", while "T-1|@…" sends nothing. A frame without
                        // "|@" is no shared device and is left; a non-numeric first field throws.
                        leeini.saveset("tmpADis",mensaje, getApplicationContext());
                        mensaje=mensaje.substring(1);
                        if (mensaje.indexOf("|@") < 0) break;
                        String lstXsc = mensaje.substring(0, mensaje.indexOf("|@"));
                        if (Integer.parseInt(lstXsc)>-1){mBService.send("cvONOFF/srvLOGUIN/del", lstXsc); }

                        if (mSBound) {
                            unbindService(mSConnection);
                        }

                        unregisterReceiver(rcv); //al salir se desregistra para no tener errores
                        Intent inte=new Intent(mBase.this, aceptar.class);
                        startActivity(inte);
                        finish();
                        break;
                    default:
                        // Every row whose cvId occurs anywhere in the topic is updated, so a
                        // partial match counts too: cvId k1 also matches a topic containing k12.
                        for (int j = 0; j < _perInfoList.size(); j++) {
                            if (topic.contains(_perInfoList.get(j).getcvId())) {
                                // State "0" turns the row off. The row is changed only when its
                                // button is not already imgOff or its gettipo() is not 0, which
                                // avoids needless refreshes; other first characters change
                                // nothing.
                                if (mensaje.substring(0, 1).equals("0")) {
                                    if (_perInfoList.get(j).getbtn() != GlobalVariables.imgOff || _perInfoList.get(j).gettipo()!=0) {
                                        _perInfoList.get(j).settipo(0);
                                        // A message longer than 14 characters carries 14
                                        // characters after the state digit for age and, when it
                                        // is 16 characters or longer, one more for timers.
                                        // Example: "1" plus 14 characters plus "2" sets age to
                                        // those 14 characters and timers to "2". Messages without
                                        // the timers character reset timers to "0".
                                        if (mensaje.length()>14){
                                            _perInfoList.get(j).setage(mensaje.substring(1,15));
                                            _perInfoList.get(j).settimers(mensaje.length()>15 ? mensaje.substring(15,16) : "0");
                                        }else {
                                            _perInfoList.get(j).settimers("0");
                                        }
                                        _perInfoList.get(j).setpress(false);
                                        _perInfoList.get(j).setbtn(GlobalVariables.imgOff);
                                        // Since onReceive is already on the main thread, this runs
                                        // at once and passes the same list instance to
                                        // updateResults.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                xAdapter.updateResults(_perInfoList);
                                            }
                                        });
                                    }
                                }

                                // Mirrors the "0" branch, but sets press to true and the button to
                                // imgOn.
                                if (mensaje.substring(0, 1).equals("1")) {
                                    if (_perInfoList.get(j).getbtn() != GlobalVariables.imgOn || _perInfoList.get(j).gettipo()!=0) {
                                        _perInfoList.get(j).settipo(0);
                                        if (mensaje.length()>14){
                                            _perInfoList.get(j).setage(mensaje.substring(1,15));
                                            _perInfoList.get(j).settimers(mensaje.length()>15 ? mensaje.substring(15,16) : "0");
                                        }else {
                                            _perInfoList.get(j).settimers("0");
                                        }
                                        _perInfoList.get(j).setpress(true);
                                        _perInfoList.get(j).setbtn(GlobalVariables.imgOn);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                xAdapter.updateResults(_perInfoList);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        break;
                }
            } else if (intent.getAction().equals("com.quavobex.ss01.ACTION_CONN_LOST")) {
                // Acts only after inicio has cleared forced; a lost connection then drops the
                // binding and the receiver and opens noInternet.
                if (!forced) {
                    if (mSBound) {
                        unbindService(mSConnection);
                    }
                    unregisterReceiver(rcv); //al salir se desregistra para no tener errores
                    Intent inte=new Intent(mBase.this, noInternet.class);
                    startActivity(inte);
                    finish();
                }
            }
        }
    }
}
