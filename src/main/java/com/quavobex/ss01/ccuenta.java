/*
 * Account-creation screen that collects an email and a password typed twice, and after local
 * checks posts them to a remote endpoint from a background AsyncTask. btnGrabar is the only path
 * to the network call. The cancel button and the aLeft image go to inicio, while back goes to
 * mBase. A reply whose first line is "OK" moves on to alta; any other reply or any exception shows
 * a toast and leaves the form as it was.
 */
package com.quavobex.ss01;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ccuenta extends AppCompatActivity {
    /**
     * These are fields rather than locals because procesarAsync reads them when building the
     * request.
     */
    EditText txtClave = null;
    EditText txtClave2 = null;
    EditText txtEmail = null;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), mBase.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccuenta);
        Button btnGrabar = findViewById(R.id.btnGrabar);
        Button btnCancelar = findViewById(R.id.btnCancelar);
        ImageView aLeft = findViewById(R.id.aLeft);
        txtClave = findViewById(R.id.txtClave);
        txtClave2 = findViewById(R.id.txtClave2);
        txtEmail = findViewById(R.id.txtEmail);
        // ok
        btnGrabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: both passwords must match exactly (two empty ones also
                // match), then the email must be longer than five characters. No other format
                // check is made.
                if (txtClave2.getText().toString().equals(txtClave.getText().toString()))
                {
                    if (txtEmail.getText().toString().length()>5)
                    new procesarAsync().execute();
                    else Toast.makeText(getApplicationContext(),"Tenes que ingresar un email.",Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getApplicationContext(),"Las claves no coinciden.",Toast.LENGTH_LONG).show();
            }
        });//onClick(View v)...
        // salir
        aLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });//onClick(View v)...
        // cancelar
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), inicio.class);
                startActivity(intent);
                finish();
            }
        });//onClick(View v)...
    }

    /**
     * doInBackground runs off the UI thread, so toasts are posted through runOnUiThread. The
     * Thread wrapper there serves only as a Runnable and is never started.
     */
    public class procesarAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                // Enviar el HTTP POST
                URL url = null;
                url = new URL("https://app.example/utils/ssAddUser.aspx");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                // Each value is URL-encoded in UTF-8 and the joined form-style string is sent as
                // UTF-8 bytes. setDoOutput(true) makes HttpURLConnection send a POST.
                conn.getOutputStream().write(("email="+URLEncoder.encode(txtEmail.getText().toString(), "UTF-8")+"&clave="+URLEncoder.encode(txtClave.getText().toString(), "UTF-8")).getBytes("UTF-8"));
                // Leer la respuesta
                BufferedReader rd = null;
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                // Only the first response line is read. A missing line is treated as "NO", so only
                // an exact "OK" counts as success.
                line = rd.readLine();
                conn.disconnect();

                if (line==null) line="NO";
                if (line.equals("OK")) {
                    Intent intent = new Intent(getApplicationContext(), alta.class);
                    startActivity(intent);
                    finish();
                } else runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error al generar el usuario", Toast.LENGTH_LONG).show();
                    }
                }));
            } catch (Exception cde) {
                // Any failure, from opening the connection to reading the reply, ends in the same
                // error toast as a non-OK reply.
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error al generar el usuario", Toast.LENGTH_LONG).show();
                    }
                }));
            }
            return null;
        }
    }//public class procesarAsync...
}
