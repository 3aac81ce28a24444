/*
 * Dialog fragment that listens for GPS fixes every two seconds, passes each one to the inherited
 * SetLocation and shows its accuracy. Start, pause and stop buttons drive the inherited
 * StartRecording, setPaused and StopRecording. The recording flag decides which buttons are
 * enabled, both in the click handlers and again in onResume, and OK is enabled only by a stop.
 * Because the instance is retained, its fields, including the flag, outlive view recreation on
 * rotation; after process death only the producer is rebuilt, from the id saved in
 * onSaveInstanceState. Location updates start in onCreateView and stop only in onDestroy.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.couchbase.lite.Document;

import java.util.ArrayList;
import java.util.HashMap;

public class NewTalhaoDialog extends ContornoDialogFragment_v2 implements android.location.LocationListener {

    static String TAG = "NewTalhaoDialog";

    Context mContext;

    TalhoesAdapter mTalhoesAdapter;
    Document mProdutor;
    private TextView areaView;

    /**
     * True between a start click and a stop click; it lives in the retained instance so
     * onActivityCreated and onResume can restore the running state after the views are rebuilt.
     */
    private  boolean recording;

    private HashMap<String, Object> currentContorno;
    private TextView precisionText;
    private Button startButton;
    private ToggleButton pauseButton;
    private Button stopButton;

    private LocationManager getLocationManager() {
        return (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void StartLocationRequests(){
        // Uses GPS only, with at most one fix every 2000 ms and no minimum distance, so fixes keep
        // arriving while the user stands still.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,0,this);
    }


    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // This is the only place updates are removed, so the listener stays registered across view
        // recreation for as long as the retained fragment lives.
        getLocationManager().removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        SetLocation(location);

        // While idle, every fix enables Start; during a recording Start stays disabled so a second
        // start cannot be issued.
        if (!recording) startButton.setEnabled(true);
        // Accuracy is shown with one decimal in the default locale: 4.26 m becomes 4.3, or 4,3
        // where a comma is the decimal separator.
        precisionText.setText(String.format("%.1f", location.getAccuracy()));
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Arguments go into fields, not a Bundle. Only the retained instance keeps them across
     * rotation; after process death only the producer comes back, from the id saved in
     * onSaveInstanceState.
     */
    public static NewTalhaoDialog newInstance(Context context, TalhoesAdapter talhoesAdapter, Document produtor) {
        Log.e(TAG, "NewTalhaoDialog.newInstance");
        NewTalhaoDialog f = new NewTalhaoDialog();
        f.mContext = context;
        f.mTalhoesAdapter = talhoesAdapter;
        f.mProdutor = produtor;
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        Application application = (Application) getActivity().getApplication();
        // Recreated by the system after process death: the producer comes back from its saved id.
        if (mProdutor == null && savedInstanceState != null)
            mProdutor = application.getDatabase().getExistingDocument(savedInstanceState.getString("produtorId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");

        final View v = inflater.inflate(R.layout.contorno_dialog_fragment_v2, container, false);

        final Button OK = v.findViewById(R.id.OK);
        // OK starts disabled and only the stop handler enables it, so a name can be confirmed only
        // after a recording has ended.
        OK.setEnabled(false);
        OK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                EditText nomeTalhao = (EditText) v.findViewById(R.id.nomeTalhao);
                // After trimming, the name needs at least two characters: "  A " becomes "A" and
                // is rejected, while "Lote 1" passes. Either outcome is reported with a toast.
                String strNomeTalhao = nomeTalhao.getText().toString().trim();
                if ((strNomeTalhao.length()>1) && (!strNomeTalhao.equals(" ")) ) {
                    Toast.makeText(getActivity(), "Talhão:" + strNomeTalhao + " será adicionado ao dB", Toast.LENGTH_LONG).show();
                } else{
                    Toast.makeText(getActivity(), "Nome do talhão precisa ter mais de uma letra", Toast.LENGTH_LONG).show();

                }
            }
        });


        getDialog().setTitle("Marcar novo talhão");
        TextView produtor = v.findViewById(R.id.textView1);
        // Needs mProdutor with a nome property; it comes from newInstance or, after process death,
        // from onCreate.
        produtor.setText("Produtor: " + mProdutor.getProperty("nome").toString());

        startButton = (Button) v.findViewById(R.id.buttonStart);
        pauseButton = (ToggleButton) v.findViewById(R.id.buttonPause);
        stopButton = (Button) v.findViewById(R.id.buttonStop);

        areaView = (TextView) v.findViewById(R.id.textView12);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recording = true;
                startButton.setEnabled(false);
                pauseButton.setEnabled(true);
                stopButton.setEnabled(true);
                StartRecording();
                // OK is locked again, so a restarted recording must be stopped before it can be
                // confirmed.
                OK.setEnabled(false);
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle's checked state is the paused state: checked pauses and unchecked
                // resumes.
                setPaused(pauseButton.isChecked());
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recording = false;
                StopRecording();
                startButton.setEnabled(true);
                pauseButton.setEnabled(false);
                // Unchecking the toggle keeps a later start from beginning with Pause shown as
                // pressed.
                pauseButton.setChecked(false);
                stopButton.setEnabled(false);
                OK.setEnabled(true);
            }
        });



        if (currentContorno != null) { // there is a preexisting contorno
            HashMap<Object, Object> contornoPolygon = (HashMap)currentContorno.get("polygon");
            if (contornoPolygon != null) {
                ArrayList<ArrayList<Double>> localPath = (ArrayList<ArrayList<Double>>) contornoPolygon.get("coordinates");
                ArrayList<Double> path = localPath.get(0);
            }
            if (recording) {
                setPaused(false);
                recording = true;
            }
        }

        precisionText = (TextView) v.findViewById(R.id.textView10);

        // This must follow the assignments of startButton and precisionText, because
        // onLocationChanged uses both as soon as a fix arrives. It runs on each view creation, and
        // requesting again with the same listener replaces the earlier registration.
        StartLocationRequests();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After rotation the retained flag can still be true, so setPaused(false) unpauses the
        // recording for the new views.
        if (recording) {
            setPaused(false);
        }
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.e(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        // Button states are rebuilt from the flag so they match it after any rebuild. The pause
        // toggle always comes back unchecked, which matches the unpause in onActivityCreated.
        if (!recording) {
            startButton.setEnabled(true);
            pauseButton.setChecked(false);
            pauseButton.setEnabled(false);
            stopButton.setEnabled(false);
        } else {
            startButton.setEnabled(false);
            pauseButton.setChecked(false);
            pauseButton.setEnabled(true);
            stopButton.setEnabled(true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The key must match the one onCreate reads back.
        if (mProdutor != null) outState.putString("produtorId", mProdutor.getId());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView");
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is destroyed on rotation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
