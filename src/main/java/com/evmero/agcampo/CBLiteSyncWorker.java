/*
 * Runs as a background WorkManager job that logs in again with the stored user id and password
 * and, only when that login returns "OK", starts replication with basic auth. A thrown exception
 * makes the run report failure, while a refused login is only logged and the run still reports
 * success.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CBLiteSyncWorker extends Worker {

    static String TAG = "CBLiteSyncWorker";

    public CBLiteSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        try
        {
            // The cast needs the app's own Application subclass; a ClassCastException lands in the
            // catch and yields failure.
            Application app = (Application)this.getApplicationContext();

            String authResult = app.getNewCookie(app.getCurrentUserId(),
                    app.getCurrentUserPassword(),false,true);

            if ("OK".equals(authResult))
            {
                app.startReplicationSyncWithBasicAuth(app.getCurrentUserId(),
                        app.getCurrentUserPassword(), true, true);
            }
            else
            {
                Log.e(TAG,"authentication error");
            }



        }
        catch (Exception e)
        {
            Log.e(TAG,"doWork: error starting worker",e);
            return Result.failure();
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
