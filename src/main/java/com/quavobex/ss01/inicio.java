/*
 * Splash screen that checks for a connected Wi-Fi or mobile network. With one, it opens ingreso
 * after a 700 ms delay; without one, it opens noInternet. Back presses are ignored.
 */
package com.quavobex.ss01;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class inicio extends AppCompatActivity {
    private static final String TAG="inicio";
    @Override
    public void onBackPressed() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        if (!checkInternetConnection()) {
            Intent intentZ = new Intent(this, noInternet.class);
            startActivity(intentZ);
            finish();
        } else  {


            // The delayed runnable keeps a reference to this activity until it runs, then opens
            // ingreso and finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(inicio.this, ingreso.class);
                    startActivity(intent);
                    finish();
                }
            }, 700);

        }


    }


    /**
     * Returns true below API 23 or when context or permissions is null, because runtime checks
     * only apply from M on. Otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public Boolean checkInternetConnection() {
        // INTERNET is a normal permission granted at install, so this request is normally not
        // reached.
        if(!hasPermissions(this, Manifest.permission.INTERNET)){
            ActivityCompat.requestPermissions(inicio.this, new String[]{
                    android.Manifest.permission.INTERNET
            }, 1);
        }
        Boolean isPres = false;
        // When the leeini check fails, noInternet is started here and false is returned.
        if(leeini.checkWriteExternalPermission(getApplicationContext(),Manifest.permission.INTERNET)){
            // Check for network connections
            boolean haveConnectedWifi = false;
            boolean haveConnectedMobile = false;
            ConnectivityManager cn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo=cn.getAllNetworkInfo();
            // Matches by type name: any connected "WIFI" or "MOBILE" entry is enough, and other
            // network types never count as a connection.
            for(NetworkInfo ni:netInfo){
                if("WIFI".equals(ni.getTypeName())){
                    if(ni.isConnected()){
                        haveConnectedWifi=true;
                    }
                }
                if("MOBILE".equals(ni.getTypeName())){
                    if(ni.isConnected()) {
                        haveConnectedMobile=true;
                    }
                }
            }
            isPres=haveConnectedWifi || haveConnectedMobile;

        } else{
            Intent intentZ = new Intent(this, noInternet.class);
            startActivity(intentZ);
            finish();
        }

        return isPres;


    }


}
