/*
 * Shows a field contour as a list of coordinate maps on a PathView2, with its area in hectares and
 * the accuracy of the latest GPS fix. GPS updates are requested in onCreateView and onResume and
 * removed in onPause and onDestroy, and each fix goes to the path view. The contour is set by the
 * caller before the dialog is shown, drawn in onCreateView, and saved to and restored from
 * instance state. The start, pause and stop buttons drive recording on the path view, but
 * onCreateView hides them; OK only dismisses the dialog.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

public class ContornoDialogFragment  extends DialogFragment implements LocationListener {

    /**
     * Static, so one listener is shared by every instance. It is set through updateListener.
     */
    static ContornoDoneListener mListener;

    private PathView2 pv;

    private boolean recording;
    private boolean paused;

    /**
     * Serializable, so it can go into the saved-state bundle as it is.
     */
    private ArrayList<HashMap<String, Double>> contorno;
    private TextView precisionText;
    private TextView areaView;

    private Button startButton;
    private ToggleButton pauseButton;
    private Button stopButton;

    private LocationManager getLocationManager(){
        return (LocationManager) this.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public interface ContornoDoneListener {
        public void onFinishedContorno(ContornoDialogFragment dialog);
    }

    public void StartLocationRequests(){

        // A minimum time of 2000 ms and a minimum distance of 0 m mean a fix is delivered at most
        // every two seconds, however little the device moved.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
    }

    public ContornoDialogFragment() {

    }

    public void setContorno(ArrayList<HashMap<String, Double>> contorno) {
        this.contorno = contorno;
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CONTORNO", contorno);

        // The flag marks the bundle as written here, so onViewStateRestored only restores a
        // contour this class saved.
        outState.putBoolean("saved", true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Needs pv and areaView, which onCreateView sets before the view state is restored.
        if (savedInstanceState != null && savedInstanceState.getBoolean("saved", false)) {
            this.contorno = (ArrayList<HashMap<String, Double>>) savedInstanceState.getSerializable("CONTORNO");

            this.pv.setContorno(this.contorno);
            float f = this.pv.getSignedArea();
            // Uses the default locale, so 12.345 shows as "12.35 ha", or with a comma in locales
            // that use one.
            this.areaView.setText(String.format("%.2f ha", f));
        }
    }

    @Override
    public void onPause(){
        // Stops GPS while the dialog is not in front; onResume registers again.
        getLocationManager().removeUpdates(this);

        super.onPause();
    }

    @Override
    public void onDestroy(){
        getLocationManager().removeUpdates(this);

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Each fix goes to the path view, and the area is recomputed from its current path.
        this.pv.SetLocation(loc);

        float f = this.pv.getSignedArea();

        this.areaView.setText(String.format("%.2f ha", f));

        if (!this.recording)
            startButton.setEnabled(true);

        // Accuracy in metres with one decimal, so 4.56 shows as "4.6m".
        this.precisionText.setText(String.format("%.1fm", loc.getAccuracy()));
    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public static void updateListener(Fragment listener){

            try {
                // A fragment that does not implement the interface gets a ClassCastException with
                // a clearer message.
                ContornoDialogFragment.mListener = (ContornoDoneListener) listener;
            } catch (ClassCastException e) {
                // The hosting fragment doesn't implement the interface, throw exception
                throw new ClassCastException(listener.toString()
                        + " must implement DialogDoneListener");
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);

        // Every resume puts the buttons back into the not-recording state.
        startButton.setEnabled(true); // recording = false
        pauseButton.setChecked(false);
        pauseButton.setEnabled(false); // recording = false
        stopButton.setEnabled(false); // recording = false
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registers from the main thread, so fixes are delivered on its looper after this method
        // has set pv, areaView and precisionText.
        StartLocationRequests();

        View.OnClickListener dummyEditTextListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContornoDialogFragment.this.dismiss();
            }
        };

        View view = inflater.inflate(R.layout.contorno_dialog_fragment, container, false);

        Button buttonOK = (Button) view.findViewById(R.id.OK);
        buttonOK.setOnClickListener(dummyEditTextListener);

        getDialog().setTitle("Ver contorno");

        startButton = (Button) view.findViewById(R.id.buttonStart);
        // The buttons are hidden but keep their click handlers below.
        startButton.setVisibility(View.GONE);

        pauseButton = (ToggleButton) view.findViewById(R.id.buttonPause);
        pauseButton.setVisibility(View.GONE);

        stopButton = (Button) view.findViewById(R.id.buttonStop);
        stopButton.setVisibility(View.GONE);

        areaView = (TextView) view.findViewById(R.id.textView12);

       startButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               // While recording is true, onLocationChanged does not re-enable the start button.
               recording = true;

               startButton.setEnabled(false);
               pauseButton.setEnabled(true);
               stopButton.setEnabled(true);

               pv.StartRecording();
           }
       });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle's checked state is passed to the path view as the paused flag.
                pv.setPaused(pauseButton.isChecked());
            }
        });

       stopButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               recording = false;

               pv.StopRecording();

               startButton.setEnabled(true);
               pauseButton.setEnabled(false);
               pauseButton.setChecked(false);
               stopButton.setEnabled(false);
           }
       });


        // The click handlers read pv when clicked, so assigning it after they are wired is enough.
        pv = (PathView2) view.findViewById(R.id.pathview);

        // With no contour, the area text keeps its layout default until the first GPS fix.
        if (contorno != null) {
            pv.setContorno(contorno);

            float f = pv.getSignedArea();
            areaView.setText(String.format("%.2f ha", f));
        }

        precisionText = (TextView)view.findViewById(R.id.textView10);

        return view;
    }
}
