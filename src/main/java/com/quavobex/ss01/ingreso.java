/*
 * Login screen. onCreate cancels all scheduled jobs and wires the buttons. If the stored
 * "ingGuarda" flag is "1", it reschedules UpdateJob and, when a device id is stored, goes straight
 * to mBase. The login button checks field lengths and runs procesarAsync, which posts email and
 * password to a server and treats a null or "NO" first reply line as rejection. Any other reply is
 * saved as "devID", the checkbox state as "ingGuarda", UpdateJob is scheduled and mBase opens.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class ingreso extends AppCompatActivity {
    private static final String TAG="ingreso";
    /**
     * Static and set in onCreate to the application context; the login click handler uses it for
     * the input-method service.
     */
    private static Context context;
    EditText pswL = null;
    EditText txtEmail = null;
    String tmpDevId = null;
    /**
     * "1" means later launches skip the form; it comes from the checkbox at successful login.
     */
    String guardado="";
    Button btnLogin =null;



    /**
     * Schedule the periodic update job
     */
    public static void scheduleJob(Context context) {
        // Exceptions while building or scheduling the job are swallowed, so a failure leaves no
        // job and shows no message.
        try {
            ComponentName serviceComponent = new ComponentName(context, UpdateJob.class);
            // Job id 0: scheduling again with the same id replaces the earlier job instead of
            // adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // WiFi or data connections
            // The platform enforces a minimum period for periodic jobs, so runs can come far less
            // often than this value asks.
            builder.setPeriodic(20000); // 20 seconds
            // setRequiresBatteryNotLow exists only from API 26, hence the version test.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                builder.setRequiresBatteryNotLow(true);
            }
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }catch(Exception e){}
    }

    /**
     * Left empty so back presses do nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    String devId="";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ingreso);
        context = getApplicationContext();




            try {
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                // All jobs are cancelled first; the job only comes back through the saved-login
                // branch below or a successful login.
                jobScheduler.cancelAll();
                devId = leeini.retrieveset("devID", getBaseContext());
                guardado = leeini.retrieveset("ingGuarda", getBaseContext());

                TextView rec1 = findViewById(R.id.btnRecu);
                rec1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                    });


                TextView rec2 = findViewById(R.id.btnCrear);
                rec2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intentZ = new Intent(getApplicationContext(), ccuenta.class);
                        startActivity(intentZ);
                        finish();
                    }
                });


                pswL = findViewById(R.id.pswL);
                ImageButton pSL1 = findViewById(R.id.pSL1);
                pSL1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        if (pswL.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                            // hide pwd
                            pswL.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            pSL1.setBackgroundResource(R.drawable.shps);
                            int pos = pswL.length();
                            Selection.setSelection(pswL.getText(), pos);
                        } else {
                            // show pwd
                            pswL.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            pSL1.setBackgroundResource(R.drawable.shph);
                            int pos = pswL.length();
                            Selection.setSelection(pswL.getText(), pos);
                        }
                    }
                });


                ImageView btnHelp = findViewById(R.id.btnAyuda);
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
                        browser.loadUrl("file:///android_asset/help.htm#ingreso");

                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });

                leeini.retrieveset("ingUsu", getBaseContext());
                leeini.retrieveset("ingPws", getBaseContext());
                txtEmail = findViewById(R.id.txtEmail);


                btnLogin = findViewById(R.id.btnLogin);


                btnLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        btnLogin.setBackgroundResource(R.drawable.btntrd);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        btnLogin.requestFocus();
                        // Only lengths are checked: an email under 5 characters or an empty
                        // password is refused locally, and nothing else about the format is
                        // tested.
                        if (txtEmail.getText().length() < 5) {
                            Toast.makeText(getApplicationContext(), "Debe ingresar una direccion de email", Toast.LENGTH_LONG).show();
                        } else if (pswL.getText().length() < 1) {
                            Toast.makeText(getApplicationContext(), "Debe ingresar una clave", Toast.LENGTH_LONG).show();

                        } else {
                            new procesarAsync().execute();
                        }
                    }
                });



                // A null or empty flag is normalised to "0" so the equals test below never sees
                // null.
                if (guardado==null) {guardado="0";}
                if (guardado.length()==0) {guardado="0";}

                if (guardado.equals("1")) {
                    //programar el job y, si hay devID, ir a mbase ahora
                    ingreso.scheduleJob(getApplicationContext());
                    if (devId == null) {
                        devId = "";
                    }
                    // With the flag set but no stored device id, the user stays on the form.
                    if (devId.length() > 0) {
                        Intent intentZ = new Intent(getApplicationContext(), mBase.class);
                        startActivity(intentZ);
                        finish();
                    }
                }

            } catch(Exception e) {


                // Any exception during setup, network-related or not, sends the user to
                // noInternet.
                Intent intentZ = new Intent(this, noInternet.class);
                startActivity(intentZ);
                finish();

            }
        }

    public class procesarAsync extends AsyncTask<Void,Void,Void>
    {
        /**
         * Runs on a background thread, so every UI change inside goes through runOnUiThread.
         */
        @Override
        protected Void doInBackground(Void... params) {

        final String datosUsu;
        try {

        //Encode user data
        tmpDevId="";
        datosUsu=(tmpDevId+"|@"+txtEmail.getText()+"|@"+pswL.getText());
        byte[] data1 = datosUsu.getBytes(Charset.forName("ISO-8859-1"));


            URL website = new URL("https://www.app-vendor.example/utils/ssLoguin.aspx");
            HttpURLConnection connection = (HttpURLConnection) website.openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(("email=" + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8")+ "&clave=" + URLEncoder.encode(pswL.getText().toString(), "UTF-8")).getBytes("UTF-8"));
            // getInputStream completes the request and waits for the response; only its first line
            // is used.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        String inputLine = in.readLine();
        connection.disconnect();

            // Puts back the button drawable that the click swapped to btntrd. runOnUiThread uses
            // the Thread only as a Runnable, and its run executes on the UI thread.
            runOnUiThread(new Thread(new Runnable() {
                public void run() {
                    btnLogin.setBackgroundResource(R.drawable.btntr);

                }
            }));
            // Only null or exactly "NO" counts as rejected; any other first line, even an empty
            // one, is stored as the device id.
            if (inputLine == null || inputLine.equals("NO")) {
                //bad
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {

                        Toast.makeText(getApplicationContext(), "Tu email o clave son incorrectas.", Toast.LENGTH_LONG).show();

                    }
                }));
            }else{
                //ok
                CheckBox dataS = findViewById(R.id.chkData);
                // Ticked means guardado "1", so the next onCreate skips the form.
                if (dataS.isChecked()) {
                    guardado = "1";
                }else {
                    guardado = "0";
                }
                    // The job is scheduled whether or not the box is ticked.
                    ingreso.scheduleJob(getApplicationContext());

                    leeini.saveset("ingGuarda",guardado,getApplicationContext());

                    // The server's reply line becomes the devID that onCreate checks for
                    // auto-entry.
                    leeini.saveset("devID", inputLine,getApplicationContext());
                    Intent i= new Intent(getApplicationContext(),mBase.class);
                    startActivity(i);
                    finish();
            }



        }

        catch (Exception e) {
            // URL, I/O and save failures all end in this toast. An exception before the reply is
            // read leaves the button on the btntrd drawable.
            runOnUiThread(new Thread(new Runnable() {
                public void run() {

                    Toast.makeText(getApplicationContext(), "Error al intentar ingresar", Toast.LENGTH_LONG).show();

                }
            }));



        }

        return null;
        }
    }





}
