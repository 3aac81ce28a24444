/*
 * Gates background startup on free storage. It measures free space on the files directory of a
 * MyContext built from the receiving context and records the result in the application's lowSpace
 * flag. Below REQUIRED_SPACE it posts a notification and stops. With enough space it clears that
 * notification, starts ChatHeadService and enqueues the same periodic sync job as WelcomeActivity.
 */
package com.evmero.agcampo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class autostart extends BroadcastReceiver {
    private static final String TAG = "autostart";
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Log.e(TAG, "onReceive: RECEIVED_AUTOSTART");
        Application application = (Application) context.getApplicationContext();
        MyContext myContext = new MyContext(context, application.appInstalledOrNot("com.buak.Link2SD"));
        long espaco_livre = application.free_space(myContext.getFilesDir());

        // less than 50 MB free
        if(espaco_livre < Application.REQUIRED_SPACE) {
            application.sendSpaceNotification(espaco_livre);
            application.lowSpace = true;
            // Returning here leaves the service unstarted and no sync work enqueued until a later
            // broadcast finds enough space.
            return;
        } else {
            application.lowSpace = false;
            application.cancelSpaceNotification();
        }

        Intent startService = new Intent(context, ChatHeadService.class);
        context.startService(startService);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicSyncDataWork =
                new PeriodicWorkRequest.Builder(CBLiteSyncWorker.class, 12, TimeUnit.MINUTES)
                        .addTag("CBLiteSyncTag")
                        .setConstraints(constraints)
                        .build();
        // The unique name and REPLACE policy match WelcomeActivity, so whichever runs last holds
        // the single schedule.
        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("CBLiteSyncWorkName", ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);

    }
}
