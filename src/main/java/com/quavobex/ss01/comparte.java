/*
 * Takes an email address to share a device entry with, sends it to a remote web service, and on
 * success records the share locally and goes back to basecompa. onCreate copies the intent extras
 * dispID and linea into leeini under devIDfX and lineaX, because procesarAsync reads them back
 * from there and not from onCreate's locals. Grabar checks that a device id is present and that
 * the email contains "@" before starting the task. The task parses lineaX, builds a "|@"-separated
 * record and contacts the server only when checkInternetConnection finds Wi-Fi or mobile. Cancel
 * and the back arrow return to basecompa with the same extras, while the system back key goes to
 * mBase.
 */
package com.quavobex.ss01;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class comparte extends AppCompatActivity {

    /**
     * Holds the application context assigned in onCreate. procesarAsync and the Grabar handler
     * reach leeini and system services through it, so it must be set before either runs.
     */
    private static Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comparte);
        context = getApplicationContext();


        final String devIDf;
        final String lineaX;

        // Without extras both values become empty strings, and the Grabar handler then refuses to
        // start the task because devIDf has length 0.
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            devIDf = "";
            lineaX = "";
        } else {
            devIDf = extras.getString("dispID");
            lineaX = extras.getString("linea");
        }

        leeini.saveset("lineaX", lineaX, context);
        leeini.saveset("devIDfX", devIDf,context);

        // The returned value is discarded here; procesarAsync reads devID again on its own.
        leeini.retrieveset("devID", context);

        ( (Button) findViewById(R.id.btnCancelar)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilds the same dispID and linea extras this screen received, so basecompa is
                // reopened with them.
                Bundle b = new Bundle();
                b.putString("dispID", devIDf);
                b.putString("linea", lineaX);


                Intent intent = new Intent(v.getContext(), basecompa.class);
                intent.putExtras(b);
                startActivity(intent);
                finish();

            }
        });
        ImageView aLeft = findViewById(R.id.aLeft);

        aLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Bundle b = new Bundle();
                b.putString("dispID", devIDf);
                b.putString("linea", lineaX);


                Intent intent = new Intent(v.getContext(), basecompa.class);
                intent.putExtras(b);
                startActivity(intent);
                finish();

            }
        });

        TextView txtMSG = findViewById(R.id.txtMSG);
        TextView editText = findViewById(R.id.editText);

        // Hides the status message as soon as the email field gains focus; it is not shown again
        // when focus leaves.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true) txtMSG.setVisibility(View.INVISIBLE);
            }
        });


        final Button btnGrabar = findViewById(R.id.btnGrabar);
        btnGrabar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order matters: the keyboard is hidden and focus moved to the button before
                // validation, so the email field is no longer being edited when the task reads it.
                if (devIDf.length() > 0) {
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    btnGrabar.requestFocus();

                    TextView editText = findViewById(R.id.editText);
                    // The only email check is that "@" appears somewhere, so "a@" passes and
                    // "name" is rejected with a toast.
                    if (editText.getText().toString().indexOf("@") > -1) {
                        (new procesarAsync()).execute();

                    }
                    else
                        Toast.makeText(getApplicationContext(), "Email inválido.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Problema con el ID de usuario, vuelva atras y reintente.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Scans every network and stops at the first connected one of type WIFI or MOBILE. It returns
     * true only in that case; an empty array or only disconnected networks return false.
     */
    public Boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfos = cm.getAllNetworkInfo();
        boolean thereIsConnection = false;
        boolean wifi = false;
        boolean mobile = false;

        for (NetworkInfo ni : netInfos) {
            if ("WIFI".equals(ni.getTypeName()))
                if (ni.isConnected()) {
                    thereIsConnection = true;
                    wifi = true;
                    break;

                }
            if ("MOBILE".equals(ni.getTypeName()))
                if (ni.isConnected()) {
                    thereIsConnection = true;
                    mobile = true;
                    break;
                }
        }

        if (!thereIsConnection || ( (!wifi) && (!mobile) ) )
        {
            return false;

        }
        else
            return true;

    }


    /**
     * Builds the share record and sends it as a GET request. On "SI" it opens basecompa. Any other
     * reply, or an exception, shows an error toast. When offline it ends silently.
     */
    public class procesarAsync extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... a) {

            CheckBox chkTimer = findViewById(R.id.chkTimer);
            TextView editText = findViewById(R.id.editText);

            String devID = leeini.retrieveset("devID", context);
            int vbaja1;

            // vbaja1 is 2 when the timer box is checked and 0 otherwise, and it is sent as the
            // last field of the record.
            if (chkTimer.isChecked() == true) {
                vbaja1 = 2;
            }
            else {
                vbaja1 = 0;
            }

            String lineaX = leeini.retrieveset("lineaX", context);
            String devIDf = leeini.retrieveset("devIDfX", context);

            // La linea tiene un prefijo de 2 caracteres y campos separados por "|@"
            String resto = lineaX.substring(2);

            String nom1;
            String cla1;
            String busq1;

            // Example: lineaX "XXname|@search|@key|@rest" gives resto "name|@search|@key|@rest",
            // so nom1 is "name", busq1 is "search" and cla1 is "key". At least three "|@" are
            // needed after the prefix; otherwise indexOf returns -1 and substring throws.
            nom1 = resto.substring(0, resto.indexOf("|@") );
            resto = resto.substring(resto.indexOf("|@") + 2);

            busq1 = resto.substring(0, resto.indexOf("|@") );
            resto = resto.substring(resto.indexOf("|@") + 2);

            cla1 = resto.substring(0, resto.indexOf("|@") );


            String datos1 = editText.getText() + "|@X0" + nom1 + "|@" + busq1 + "|@" + cla1 + "|@|@" + devID + "|@" + String.format("%d",vbaja1);

            // When offline the task ends without a request and without any message to the user.
            boolean online = checkInternetConnection();

            if (online) {
                try {
                    // The whole record is URL-encoded as UTF-8, so "|@", "@" and spaces travel as
                    // one query value.
                    URL url = new URL("https://www.share-service.example/utils/ssAddShare.aspx?datos=" + URLEncoder.encode(datos1, "UTF-8"));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // Only the first line of the reply is read; an empty body yields null, which
                    // is turned into "" and so treated as failure.
                    String linea1 = reader.readLine();
                    urlConnection.disconnect();

                    if (linea1==null) linea1="";
                    if (linea1.compareTo("SI") == 0) {
                        // the share goes into the first free c00..c99 as id|@fck|@name, as basecompa and cuscompa read it
                        for (int x = 0; x < 100; x++) {
                            // "%02d" gives keys c00 to c99, and the record goes into the first one
                            // that is missing or empty. If all 100 are filled, nothing is stored,
                            // but the task still opens basecompa.
                            String cx = "c" + String.format("%02d", x);
                            String ll = leeini.retrieveset(cx, context);
                            if (ll == null || ll.length() == 0) {
                                // The email text is written twice, filling both the second and
                                // third fields of the stored entry.
                                leeini.saveset(cx, devIDf + "|@" + editText.getText() + "|@" + editText.getText(), context);
                                break;
                            }
                        }
                        Bundle b = new Bundle();
                        b.putString("dispID", devIDf);
                        b.putString("linea",lineaX);

                        Intent intent = new Intent(getApplicationContext(), basecompa.class);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    } else
                    {
                        // doInBackground runs on a worker thread, so the toast is posted to the UI
                        // thread to be shown.
                        runOnUiThread(new  Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Error al intentar compartir.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                } catch (Exception e) {
                    runOnUiThread(new  Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error al intentar compartir.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            return null;
        }

    }


    /**
     * Unlike Cancel and the back arrow, the system back key goes to mBase without passing any
     * extras.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), mBase.class));
        finish();
    }

}
