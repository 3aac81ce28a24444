/*
 * Shows a dialog for choosing a culture and one of its phases, then starts AmostragemActivity with
 * those choices added to the caller's extras. onCreateDialog inflates the layout, wires the OK and
 * cancel buttons, hides OK and starts LoadData. LoadData builds both adapters on a background
 * thread from a Couchbase Lite view query and attaches them to the spinners in onPostExecute.
 * Selecting a culture refills the phase list and reproducaoFases from the document's "fases" list,
 * and preselects the phase of amostragemAnterior when it names the same culture. extras must be
 * set, by setExtras or by restored state, before OK is pressed, because the click writes into it.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class CulturaFaseDialogFragment extends DialogFragment {

    private static final String TAG = "CulturaFaseDialog";

    private CulturasAdapter culturasAdapter;
    private ArrayAdapter<String> fasesAdapter;
    private Spinner culturaSpin;
    private Spinner faseSpin;
    /**
     * Maps each phase name of the selected culture to its parsed "Reprodutivo" flag; rebuilt on
     * every culture selection and read by the OK click.
     */
    private HashMap<String,Boolean> reproducaoFases;
    /**
     * Properties of the previous sampling; only its "cultura" and "fase" entries are read, to
     * preselect both spinners, and null means no preselection.
     */
    public HashMap<String, Object> amostragemAnterior;
    /**
     * Bundle handed to AmostragemActivity; the OK click adds phase, reproductive flag, culture
     * name and culture id to it before starting the activity.
     */
    private Bundle extras;
    private Button okButton;

    private ProgressBar progress;
    /**
     * Kept so onDestroy can drop the culture-selection polling that LoadData.onPreExecute
     * schedules on this handler.
     */
    private Handler selectCulturaHandler;

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("saved",true);
        // Serializing the map needs every value in it to be serializable too.
        bundle.putSerializable("amostragemAnterior", amostragemAnterior);
        bundle.putBundle("extras", extras);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On recreation the saved map and bundle replace what the setters gave; on first creation
        // the setter values stay in use.
        if(savedInstanceState!=null){
            amostragemAnterior = (HashMap<String, Object>)savedInstanceState.getSerializable("amostragemAnterior");
            extras = savedInstanceState.getBundle("extras");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.cultura_fase_dialog_fragment, null);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AmostragemActivity.class);
                // The phase name is also the key used to look up its reproductive flag in
                // reproducaoFases.
                extras.putString("fase", (String) faseSpin.getSelectedItem());
                extras.putBoolean("reprodutiva", reproducaoFases.get(faseSpin.getSelectedItem()));
                Document cultura = ((Document) culturaSpin.getSelectedItem());
                // Culture name and document id both come from the Document selected in the culture
                // spinner.
                extras.putString("cultura_alvo", cultura.getProperty("nome_comum").toString());
                extras.putString("id_cultura", cultura.getProperty("_id").toString());
                intent.putExtras(extras);
                // Clears the Application's populacao and pragas bundles before the new sampling
                // activity starts.
                Application mainApp = (Application) Objects.requireNonNull(getActivity()).getApplication();
                mainApp.setPopulacaoBundle(null);
                mainApp.setPragasBundle(null);
                CulturaFaseDialogFragment.this.dismissAllowingStateLoss();
                startActivityForResult(intent, 0);
            }
        };

        View.OnClickListener cancelListener = new  View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CulturaFaseDialogFragment.this.dismissAllowingStateLoss();
            }
        };

        culturaSpin = (Spinner)rootView.findViewById(R.id.culturasSpin);
        faseSpin = (Spinner)rootView.findViewById(R.id.fasesSpin);

        okButton = (Button) rootView.findViewById(R.id.OK);
        okButton.setOnClickListener(okListener);
        // OK stays hidden until a phase or a culture selection brings it back in onPostExecute's
        // listeners.
        okButton.setVisibility(View.INVISIBLE);
        Button cancelButton = (Button) rootView.findViewById(R.id.buttonBack);
        cancelButton.setOnClickListener(cancelListener);

        progress = (ProgressBar) rootView.findViewById(R.id.progressBar13);

        // The spinners have no adapters until this task's onPostExecute runs on the UI thread.
        LoadData dataLoader = new LoadData();
        dataLoader.view = rootView;
        dataLoader.execute();

        builder.setView(rootView);
        return builder.create();
    }

    /**
     * Resize a dialog to wrap its content.
     *
     * @param alertDialog AlertDialog to resize
     */
    private static void doKeepDialog(Dialog alertDialog){
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alertDialog.getWindow().setAttributes(lp);
    }

    class LoadData extends AsyncTask {
        View view;

        @Override
        protected Object doInBackground(Object[] params) {
            Thread.currentThread().setName("Loading ActivityMonitoramento");

            // Detached before the load started: nothing is built, and onPostExecute attaches null
            // adapters, as for a detach further down.
            Activity activity = getActivity();
            if (activity == null) return null;
            Database db = ((Application) activity.getApplication()).getDatabase();
            // Looks up the "cultura/culturas2" view in the application's database; its query rows
            // feed the culture spinner.
            com.couchbase.lite.View design_doc_culturas = db.getView(String.format("%s/%s", "cultura", "culturas2"));
            LiveQuery liveQuery = null;
            // If query creation throws, liveQuery stays null and CulturasAdapter receives null.
            try {
                liveQuery = design_doc_culturas.createQuery().toLiveQuery();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error creating liveQuery.", e);
            }
            // Checked again because the fragment can detach while the query is being set up.
            if(getActivity()!=null) {
                // Starts empty; filled in the culture spinner's onItemSelected.
                fasesAdapter = new AlternatingArrayAdapter<>(getActivity(), R.layout.spinner_item, new ArrayList<String>());
                fasesAdapter.setDropDownViewResource(R.layout.spinner_large_row_text_only);
                // The false argument turns off sections in the adapter.
                culturasAdapter = new CulturasAdapter(getActivity(), liveQuery, false);
            }
            return null;
        }

        /**
         * Polls every 500 ms for a culture whose nome_comum matches amostragemAnterior's
         * "cultura", ignoring case, and selects it. The culture list fills asynchronously, so
         * early tries find no rows or throw, and exceptions count as "not ready yet". The one-slot
         * array is there because the Runnable may only capture effectively final locals; nulling
         * the slot stops the rescheduling. Once the list is loaded with no match, or the dialog is
         * destroyed, the polling stops.
         */
        @Override
        protected void onPreExecute() {
            // Retry until the previous sampling's culture can be selected
            final Handler[] handlerHolder = new Handler[]{new Handler()};
            selectCulturaHandler = handlerHolder[0];

            final Runnable r = new Runnable() {
                public void run() {
                    try{
                        if(amostragemAnterior !=null){
                            String cultura = amostragemAnterior.get("cultura").toString();
                            // Case-insensitive match, so "Soja" in the previous sampling selects a
                            // row named "soja".
                            for(int i=0;i<culturaSpin.getCount();i++) {
                                if(((Document) culturaSpin.getItemAtPosition(i)).getProperty("nome_comum").toString().equalsIgnoreCase(cultura)){
                                    culturaSpin.setSelection(i);
                                    handlerHolder[0] = null;
                                    return;
                                }
                            }
                        }
                        // Rows are loaded but none matches, or there is no previous sampling:
                        // polling stops without selecting.
                        if (culturaSpin.getCount() > 0) {
                            handlerHolder[0] = null;
                            return;
                        }
                    }catch (Exception e){
                    }
                    if (handlerHolder[0] != null)
                        handlerHolder[0].postDelayed(this, 500);
                }
            };
            handlerHolder[0].post(r);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            faseSpin.setAdapter(fasesAdapter);
            faseSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any phase selection makes OK available.
                    okButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    okButton.setVisibility(View.INVISIBLE);
                }
            });
            culturaSpin.setAdapter(culturasAdapter);
            culturaSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    progress.setVisibility(View.VISIBLE);

                    // Each entry of "fases" is read as a map with "Nome" and "Reprodutivo" keys.
                    Document cultura_sel = (Document) culturasAdapter.getItem(position);
                    ArrayList<HashMap> fases =(ArrayList<HashMap>) cultura_sel.getProperty("fases");
                    fasesAdapter.clear();
                    // A fresh map, so phase names from the previously selected culture don't
                    // linger.
                    reproducaoFases = new HashMap<>();
                    for(HashMap item : fases) {
                        String name = item.get("Nome").toString();
                        // Boolean.parseBoolean gives true only for "true" in any letter case:
                        // "TRUE" gives true, "sim" or "1" give false.
                        Boolean reproducao = Boolean.parseBoolean(item.get("Reprodutivo").toString());
                        fasesAdapter.add(name);
                        reproducaoFases.put(name,reproducao);
                    }
                    try{
                        if(amostragemAnterior !=null){
                            // The previous phase is only restored when the selected culture equals
                            // the previous one, ignoring case.
                            String cultura = ((Document) culturaSpin.getSelectedItem()).getProperty("nome_comum").toString();
                            if (amostragemAnterior.get("cultura").toString().equalsIgnoreCase(cultura)) {
                                for (int i = 0; i < faseSpin.getCount(); i++) {
                                    String s = faseSpin.getItemAtPosition(i).toString();
                                    if (amostragemAnterior.get("fase").toString().equalsIgnoreCase(s)) {
                                        faseSpin.setSelection(i);
                                        break;
                                    }
                                }
                            }else{
                                faseSpin.setSelection(-1);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Refreshes the phase spinner after the list has been rebuilt.
                    fasesAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.INVISIBLE);
                    // OK is shown after a culture selection even before a phase is chosen.
                    okButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no culture selected there are no phases to offer, so the list empties
                    // and OK hides.
                    fasesAdapter.clear();
                    okButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending polling runs so the Runnable doesn't touch the spinner after the fragment
        // is gone.
        if (selectCulturaHandler != null) selectCulturaHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setAmostragemAnterior(HashMap<String, Object> amostragemAnterior) {
        this.amostragemAnterior = amostragemAnterior;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
