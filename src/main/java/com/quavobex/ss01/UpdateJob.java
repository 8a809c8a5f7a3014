/*
 * Runs as a scheduled job whose only work is to make sure MQTTService is running. onStartJob asks
 * the ActivityManager whether a service with that class name is running; if not, it starts one
 * with the ACTION_START action and the devID value as the "ID" extra. The job then reports itself
 * finished at once and asks not to be rescheduled.
 */
package com.quavobex.ss01;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UpdateJob extends JobService {
    private static final String TAG = "UpdateJob";

    private ServiceConnection mSConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Compares the given class name with the class of every running service the ActivityManager
     * lists. Integer.MAX_VALUE puts no limit on that list, so false means no match was found.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        String _devID=leeini.retrieveset("devID",this.getApplicationContext());

        if (!isMyServiceRunning(MQTTService.class)) {
            Intent mServiceIntent = new Intent(getApplicationContext(), MQTTService.class);
            mServiceIntent.setAction("com.quavobex.ss01.ACTION_START");
            mServiceIntent.putExtra("ID",_devID);
            startService(mServiceIntent);
        }

        // jobFinished is called before returning true, so the job ends as soon as the start
        // request is issued; false means it is not rescheduled.
        jobFinished(parameters,false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return false;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        return START_NOT_STICKY;
    }
}
