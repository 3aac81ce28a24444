/*
 * Base activity holding shared helpers for its subclasses: a single reusable progress dialog,
 * toasts, a screen-orientation policy and a runtime permission request whose denials lead to
 * explanatory dialogs. onCreate sets the orientation to follow the sensor only when auto-rotate is
 * on and the screen is not small; otherwise it locks portrait. askPermissions requests storage and
 * fine-location access together. onRequestPermissionsResult then explains each denied
 * storage-write or location permission and offers to ask again. restart schedules the app's launch
 * intent through AlarmManager to relaunch it in a fresh task.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity{

    /**
     * The request code shared by askPermissions and the check in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST =  0  ;
    private ProgressDialog mProgressDialog;


    /**
     * The title and message are set only when the dialog is first created, so later calls show it
     * again with the first call's text.
     */
    public void showProgressDialog(String title, String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
        }
        mProgressDialog.show();
    }

    public void showToast(String title) {
        Context context = this;
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, title, duration);
        toast.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving the activity's window.
        hideProgressDialog();
        super.onDestroy();
    }

    protected boolean shouldAskPermissions() {
        // True from API 23 onward, where these permissions are granted at runtime.
        return( Build.VERSION.SDK_INT > 22 );
    }

    /**
     * requestPermissions is an Activity method only from API 23, so callers should check
     * shouldAskPermissions first.
     */
    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // The results land in the MY_PERMISSIONS_REQUEST branch of onRequestPermissionsResult.
        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
}

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Follows the sensor when isLargeDevice allows it, and otherwise fixes the screen in
        // portrait.
        if(isLargeDevice(getBaseContext())){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else{
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true only when auto-rotate is on and the screen size class is normal, large or
     * xlarge. For example, a normal-size phone with auto-rotate on follows the sensor.
     */
    private boolean isLargeDevice(Context context) {
        // See if the accelerometer is turned on.
        int autorotateOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autorotateOn == 0)
            return false;
        // Returns true for normal, large and xlarge screens.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return false;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return true;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Denials are handled one permission at a time. Each denied storage-write or location
        // permission gets its own dialog, so denying both shows two dialogs, while a denied
        // READ_EXTERNAL_STORAGE matches no case and gets none.
        if (requestCode == MY_PERMISSIONS_REQUEST ) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Atenção")
                                    .setMessage("O aplicativo necessita da permissão para acessar as pastas de media")
                                    .setPositiveButton("Entendi",
                                            new DialogInterface.OnClickListener(){
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Asks for all three permissions again, not just the
                                                    // denied one.
                                                    askPermissions();
                                                }
                                            }).show();
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Atenção")
                                    .setMessage("O aplicativo necessita da permissão para acessar sua localização.")
                                    .setPositiveButton("Entendi",
                                            new DialogInterface.OnClickListener(){
                                                public void onClick(DialogInterface dialog, int which) {
                                                    askPermissions();
                                                }
                                            }).show();
                            // For location, a request is also sent right away, in addition to the
                            // one behind the dialog's button, unless the system would deny it unasked.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                                ActivityCompat.requestPermissions( this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        requestCode );
                            }
                            break;
                    }
            }
        }
    }
}

    /**
     * Relaunches the app after delay milliseconds. A delay of 0 is raised to 1 so the alarm time
     * stays in the future.
     */
    public static void restart(Context context, int delay) {
        if ( delay == 0) {
            delay = 1;
        }
        Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task, clearing
        // the existing one.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent intent =  PendingIntent.getActivity( context, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device, so if it is asleep the relaunch happens at its
        // next wake-up. FLAG_UPDATE_CURRENT reuses any pending intent with the same request code.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);

    }

    public void hideProgressDialog(boolean allowRotate) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // allowRotate switches to sensor orientation even where onCreate had locked portrait.
        if(allowRotate){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
