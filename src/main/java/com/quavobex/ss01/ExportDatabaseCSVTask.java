/*
 * Exports the lines shown in a list adapter to a CSV file in the public Downloads folder on a
 * background thread, then tells the user the result. The AsyncTask runs onPreExecute,
 * doInBackground and onPostExecute in that order: the first shows a progress dialog, the second
 * writes a header row and one row per adapter item, and the third dismisses the dialog, shows a
 * toast and, on success, posts a notification that opens the file. The generated file name is kept
 * in a field so the last step can rebuild the same path.
 */
package com.quavobex.ss01;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.opencsv.CSVWriter;

public class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
    private final ProgressDialog dialog;
    private Activity activityX;
    /**
     * Set in doInBackground and read again in onPostExecute to rebuild the file path and to label
     * the notification, so both steps always refer to the same file.
     */
    private String archivo="";
    private String dispoX;
    private ArrayAdapter<String> listAdapterX;


    /**
     * The dialog is only created here and is shown later in onPreExecute; the adapter is not
     * copied, so the rows written are whatever it holds when doInBackground runs.
     */
    public ExportDatabaseCSVTask(AppCompatActivity activity, String dispo, ArrayAdapter<String> listAdapterX) {
        this.activityX = activity;
        this.dialog = new ProgressDialog(activity);
        this.dispoX=dispo;
        this.listAdapterX=listAdapterX;
    }

    @Override
    protected void onPreExecute() {
        this.dialog.setMessage("Exportando datos...");
        this.dialog.show();
    }

    /**
     * Metodo que se ejecuta en segundo plano
     */
    @Override
    protected Boolean doInBackground(final String... args) {
        // The file name is the device string, an underscore, a 14-digit timestamp to the second
        // and ".csv"; for dispo "ab12" that is "ab12_" plus the timestamp plus ".csv", so two
        // exports in the same second get the same name.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        archivo=dispoX+"_"+df.format(new Date())+".csv";
        try
        {
            File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result of mkdirs is ignored because it also returns false when the folder
            // already exists, and that case is fine here.
            exportDir.mkdirs();

            File file = new File(exportDir, archivo);
            file.createNewFile();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            // The finally block closes the writer even if a row throws, so the file handle is
            // released before the task returns.
            try {
                String arrStr1[]=null;
                arrStr1=new String[3];

                arrStr1[0]="DISPO";
                arrStr1[1]="FECHA";
                arrStr1[2]="EVENTO";

                csvWrite.writeNext(arrStr1);
                // Each item must be at least 15 characters long: the first 14 become FECHA,
                // wrapped as "20" + those 14 characters + ":00", character 14 is skipped as a
                // separator, and everything from index 15 on becomes EVENTO.
                for (int i=0;i<listAdapterX.getCount();i++) {
                    arrStr1 = new String[3];
                    arrStr1[0] = dispoX;
                    arrStr1[1] = "20"+listAdapterX.getItem(i).substring(0,14)+":00";
                    arrStr1[2] = listAdapterX.getItem(i).substring(15);

                    csvWrite.writeNext(arrStr1);
                }
            } finally {
                csvWrite.close();
            }
            // True is returned only after the writer has been closed; an IOException from creating
            // or writing the file returns false, which onPostExecute turns into the error toast.
            return true;
        }
        catch (IOException e){
            return false;
        }
    }

    /**
     * Metodo que se ejecuta una vez que termino el hilo
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        try {
            // The isShowing check avoids dismissing a dialog that is already gone.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            if (success) {

                Toast.makeText(activityX, "Exportacion exitosa", Toast.LENGTH_SHORT).show();

                Intent intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The path is rebuilt from archivo and the Downloads folder exactly as in
                // doInBackground, and the Excel MIME type lets a spreadsheet viewer handle the
                // ACTION_VIEW intent.
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), archivo)),"application/vnd.ms-excel");

                PendingIntent pIntent;
                pIntent = PendingIntent.getActivity(activityX,0, intent,0);

                // The icon is looked up by the name "excel" at run time; getIdentifier returns 0
                // when no such drawable exists.
                int resID = activityX.getApplicationContext().getResources().getIdentifier("excel" , "drawable", activityX.getApplicationContext().getPackageName());

                // On API 26 and later the looked-up id is the small icon; on older versions the
                // bundled R.drawable.excel is the small icon and the looked-up drawable is decoded
                // as the large icon.
                if (Build.VERSION.SDK_INT >= 26)
                {
                    Notification n  = new NotificationCompat.Builder(activityX)
                            .setContentTitle("Descarga completa")
                            .setContentText(archivo)
                            .setSmallIcon(resID)
                            .setContentIntent(pIntent).build();

                    // FLAG_AUTO_CANCEL makes the notification disappear once the user taps it.
                    n.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager notificationManager =
                            (NotificationManager) activityX.getSystemService(Activity.NOTIFICATION_SERVICE);

                    // A fixed id of 0 means each new export notification replaces the previous
                    // one.
                    notificationManager.notify(0, n);
                }
                else
                {
                    Notification n  = new NotificationCompat.Builder(activityX)
                            .setContentTitle("Descarga completa")
                            .setContentText(archivo)
                            .setSmallIcon(R.drawable.excel)
                            .setLargeIcon(BitmapFactory.decodeResource(activityX.getApplicationContext().getApplicationContext().getResources(), resID))
                            .setContentIntent(pIntent).build();

                    n.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager notificationManager =
                            (NotificationManager) activityX.getSystemService(Activity.NOTIFICATION_SERVICE);

                    notificationManager.notify(0, n);

                }


            } else {
                Toast.makeText(activityX, "Error al exportar", Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ere)
        {
            Toast.makeText(activityX, "Error al exportar", Toast.LENGTH_SHORT).show();
        }
    }






}
