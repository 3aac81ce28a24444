/*
 * Lets an activity subclass turn GPS location updates on and off, and keeps that choice in step
 * with the activity lifecycle. A subclass passes its listener to setListener before calling
 * toggleGps. The receiving flag records whether updates are wanted. onResume, onPause and
 * onDestroy read that flag and use the stored listener to register or unregister with the
 * LocationManager. The flag is not cleared on pause, so updates start again when the activity
 * returns.
 */
package com.evmero.agcampo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class BaseActivityGps extends BaseActivity {
    private LocationListener mListener;
    /**
     * Stays true across onPause so that onResume can register again; only toggleGps, a missing
     * permission or onCreate changes it.
     */
    private boolean receiving_gps_updates = false;

    public boolean isReceivingGPSUpdates() {
        return receiving_gps_updates;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    }

    protected MyGLSurfaceView mGLSurfaceView;

    private boolean isGLReady;

    public void toggleGps(boolean receiveGpsUpdates, @NonNull Context context) {
        receiving_gps_updates = receiveGpsUpdates;

        // Unregistering first means that enabling twice does not leave an earlier registration
        // active.
        getLocationManager().removeUpdates(mListener);
        if (receiveGpsUpdates) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine location permission no request is made and the flag is rolled back,
                // so the lifecycle methods will not try to register.
                receiving_gps_updates = false;
                Toast.makeText(context, "Ative a permissão para localizações", Toast.LENGTH_LONG).show();
            } else {
                // Asks for a fix every 2000 ms with a 0 m minimum distance, so updates arrive even
                // when the device stands still.
                getLocationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 2000, 0, mListener);
                Toast.makeText(context, "GPS Ligado", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Sai do GPS
            getLocationManager().removeUpdates(mListener);
            Toast.makeText(context, "GPS Desligado", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiving_gps_updates = false;
        isGLReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ativo o GLView
        if (isGLReady)
            mGLSurfaceView.onResume();

        // Caso esteja usando o GPS, entra como receptor do gps
        if (receiving_gps_updates && mListener != null)
            getLocationManager().requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 2000, 0, mListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Interrompo o recebimento do GPS até ser liberado
        if (receiving_gps_updates && mListener != null)
            getLocationManager().removeUpdates(mListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isGLReady)
            mGLSurfaceView.onPause();

        // Interrompo o recebimento do GPS aqui
        if (receiving_gps_updates && mListener != null)
            getLocationManager().removeUpdates(mListener);
    }

    public void setListener(LocationListener listener) {
        mListener = listener;
    }

}
