/*
 * Builds a form that creates or edits a planting ("plantio") record stored as a Couchbase Lite
 * document, shown either as a dialog or embedded in an activity. The two factories set fields and
 * an arguments Bundle. onCreateView inflates the widgets, reads ids from the host activity's
 * intent, and wires the fertilizer dialog, the date picker and the save button. onViewCreated then
 * fills the widgets from saved state or from the arguments, and a delayed loadDataViewsAndStuff
 * binds the culture spinner and selects the stored culture. On save, one property map either
 * becomes a new document or is merged into the edited one.
 */
package com.evmero.agcampo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.UnsavedRevision;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the date dialog's OnDateSetListener, which updates the planting date, and as the
 * fertilizer dialog's DialogDoneListener, which refreshes the formula text.
 */
public class NewPlantioFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, AduboDialogFragment.DialogDoneListener {

    private static final int CULTURAS_CURSOR = 0;
    /**
     * Holds the N, P2O5, K2O, S and Micro values that saveData, the save button and
     * updateFormulaView read; onCreateView replaces it with a fresh instance each time the view is
     * built.
     */
    private AduboDialogFragment aduboDialogFragment;
    private String mProdutorId;
    private String mTalhaoId;
    /**
     * Id of the chosen culture document, written as cultura_id on save; it is set from the intent,
     * then from the restored Bundle, then by the spinner listener.
     */
    private String mCulturaId;
    private Application mLite;
    private View mView;
    private Spinner culturaSpin;
    private CulturasAdapter culturasAdapter;
    private EditText cultivarEdit;
    private EditText populacaoEdit;
    private ToggleButton populacaoToggle;
    private EditText espacamentoEdit;
    private EditText adubacaoBaseEdit;
    private TextView aduboFormulaView;
    /**
     * Planting date whose millis become data_plantio; onCreateView, onViewCreated and onDateSet
     * keep it in step with the picker.
     */
    private Calendar cal;
    private DatePickerDialog datePickerDialog;
    private DatePicker datePicker;
    private TextView dateView;
    /**
     * Null means the save button creates a new document; non-null means it merges the form into
     * this document.
     */
    private Document doc;
    private Bundle editionState;
    private String TAG = "NewPlantioFragment";

    public NewPlantioFragment() {
    }

    /**
     * Factory for a new record: the empty Bundle makes onViewCreated use its defaults (blank
     * fields, today's date, zero fertilizer). mLite, produtorId and talhaoId are reassigned in
     * onCreateView from the application and the activity intent.
     */
    public static NewPlantioFragment newInstance(int position, Application mLite, String produtorId, String talhaoId) {

        NewPlantioFragment frag = new NewPlantioFragment();

        frag.mLite = mLite;
        frag.mProdutorId = produtorId;
        frag.mTalhaoId = talhaoId;
        frag.doc = null;
        frag.setArguments(new Bundle());
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * Factory for editing: copies the stored properties into the same Bundle keys that saveData
     * writes, so onViewCreated restores them the same way. It expects an adubo map whose N, P2O5,
     * K2O and S parse as integers, and data_plantio in milliseconds, or the parsing throws.
     */
    public static NewPlantioFragment newInstance(
            Document plantio, String produtor_id) {

        NewPlantioFragment frag = new NewPlantioFragment();

        frag.doc = plantio;
        frag.mProdutorId = produtor_id;
        frag.mTalhaoId =String.valueOf( plantio.getProperties().get("talhao_id"));

        Log.d("msg", "Save Instance");
        Map<String, Object> plantioProps = plantio.getUserProperties();
        Bundle bundle = new Bundle();
        bundle.putBoolean("saved", true);
        bundle.putString("cultura_id", String.valueOf(plantioProps.get("cultura_id")));
        bundle.putString("cultivar", String.valueOf(plantioProps.get("cultivar")));
        bundle.putString("populacao", String.valueOf(plantioProps.get("populacao")));
        // Only the text "true", in any case, gives true; a missing property becomes "null" and
        // therefore false.
        bundle.putBoolean("tipo_populacao", Boolean.parseBoolean(String.valueOf(plantioProps.get("tipo_populacao"))));
        bundle.putString("espacamento", String.valueOf(plantioProps.get("espacamento")));
        bundle.putString("aduboBase", String.valueOf(plantioProps.get("aduboBase")));
        HashMap<String, Object> adubo = (HashMap<String, Object>) plantioProps.get("adubo");
        bundle.putInt("aduboN", Integer.parseInt(String.valueOf(adubo.get("N"))));
        bundle.putInt("aduboP2O5", Integer.parseInt(String.valueOf(adubo.get("P2O5"))));
        bundle.putInt("aduboK2O", Integer.parseInt(String.valueOf(adubo.get("K2O"))));
        bundle.putInt("aduboS", Integer.parseInt(String.valueOf(adubo.get("S"))));
        bundle.putBoolean("aduboMicro", Boolean.parseBoolean(String.valueOf(adubo.get("Micro"))));
        bundle.putLong("calendar", Long.parseLong(String.valueOf(plantioProps.get("data_plantio"))));
        frag.setArguments(bundle);
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes the form into a Bundle under the keys onViewCreated reads. The spinner must already
     * have a selected Document, because its id is read through a cast.
     */
    public void saveData(Bundle outState) {
        Log.d("msg", "Save Instance");
        outState.putBoolean("saved", true);
        outState.putString("cultura_id", ((Document) culturaSpin.getSelectedItem()).getId());
        outState.putString("cultivar", cultivarEdit.getText().toString());
        outState.putString("populacao", populacaoEdit.getText().toString());
        outState.putBoolean("tipo_populacao", populacaoToggle.isChecked());
        outState.putString("espacamento", espacamentoEdit.getText().toString());
        outState.putString("aduboBase", adubacaoBaseEdit.getText().toString());
        outState.putInt("aduboN", aduboDialogFragment.getN());
        outState.putInt("aduboP2O5", aduboDialogFragment.getP2O5());
        outState.putInt("aduboK2O", aduboDialogFragment.getK2O());
        outState.putInt("aduboS", aduboDialogFragment.getS());
        outState.putBoolean("aduboMicro", aduboDialogFragment.getMicro());
        // Starts from the current instant and replaces only day, month and year with the picker's
        // values, so the stored time of day is the moment of this call.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        cal.set(Calendar.MONTH, datePicker.getMonth());
        cal.set(Calendar.YEAR, datePicker.getYear());
        outState.putLong("calendar", cal.getTimeInMillis());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the form's keys are added to the Bundle that super has already
        // filled.
        saveData(outState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null)
            getDialog().setTitle("Novo plantio...");

        // Inicializa os campos
        if (savedInstanceState == null)
            savedInstanceState = this.getArguments();
        if (savedInstanceState != null) {
            String cultura_id = savedInstanceState.getString("cultura_id", null);
            // Keeps the id taken from the intent when the Bundle has no cultura_id.
            this.mCulturaId = cultura_id == null ? mCulturaId : cultura_id;
            this.cultivarEdit.setText(savedInstanceState.getString("cultivar", ""));
            this.populacaoEdit.setText(savedInstanceState.getString("populacao", ""));
            this.populacaoToggle.setChecked(savedInstanceState.getBoolean("tipo_populacao", false));
            this.espacamentoEdit.setText(savedInstanceState.getString("espacamento", ""));
            this.adubacaoBaseEdit.setText(savedInstanceState.getString("aduboBase", ""));
            // data
            Calendar c = Calendar.getInstance();
            // A Bundle without "calendar" defaults to now.
            c.setTimeInMillis(savedInstanceState.getLong("calendar", System.currentTimeMillis()));
            // Syncs the field as well as the picker, so a save without opening the date dialog
            // still stores the restored date.
            this.cal.setTimeInMillis(c.getTimeInMillis());
            this.datePicker.updateDate(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            this.updateDateView(this.datePicker, this.dateView);

            // Pushes the values into the new AduboDialogFragment created in onCreateView, so both
            // the formula text and a later save see them.
            this.aduboDialogFragment.setN(savedInstanceState.getInt("aduboN", 0));
            this.aduboDialogFragment.setP2O5(savedInstanceState.getInt("aduboP2O5", 0));
            this.aduboDialogFragment.setK2O(savedInstanceState.getInt("aduboK2O", 0));
            this.aduboDialogFragment.setS(savedInstanceState.getInt("aduboS", 0));
            this.aduboDialogFragment.setMicro(savedInstanceState.getBoolean("aduboMicro", false));
            this.updateFormulaView(this.aduboDialogFragment, this.aduboFormulaView);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keeps a retained dialog from being dismissed on rotation
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    // -------- HERE IS THE ACTUAL DIALOG BEHAVIOR CODE!!!!! ---------------- //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Replaces any Application passed to the first factory with the activity's application.
        mLite = (Application) this.getActivity().getApplication();
        mView = inflater.inflate(R.layout.fragment_new_plantio, container, false);
        culturaSpin = (Spinner) mView.findViewById(R.id.culturasSpin);
        cultivarEdit = (EditText) mView.findViewById(R.id.editTextCultivar);
        populacaoEdit = (EditText) mView.findViewById(R.id.editTextPopulacao);
        populacaoToggle = (ToggleButton) mView.findViewById(R.id.togglePopulacao);
        espacamentoEdit = (EditText) mView.findViewById(R.id.editTextEspacamento);
        adubacaoBaseEdit = (EditText) mView.findViewById(R.id.editTextKgHa);
        aduboFormulaView = (TextView) mView.findViewById(R.id.formulaView);

        Button showDatePicker = (Button) mView.findViewById(R.id.showDatePicker);
        dateView = (TextView) mView.findViewById(R.id.dateView);

        Button showAduboDialog = (Button) mView.findViewById(R.id.showAduboDialog);
        Intent intent = this.getActivity().getIntent();

        // Initialize
        Log.w(TAG, "onCreate()");

        final String produtorName = intent.getStringExtra("Produtor");
        // These intent extras overwrite the ids set by the factories; for editing, the host intent
        // must carry matching ProdutorId and TalhaoId.
        mProdutorId = intent.getStringExtra("ProdutorId");
        mCulturaId = intent.getStringExtra("id_cultura");

        final String talhaoName = intent.getStringExtra("Talhao");
        mTalhaoId = intent.getStringExtra("TalhaoId");
        TextView titulo = (TextView) mView.findViewById(R.id.tituloPlantioView);

        // The producer and field heading appears only in dialog mode; when embedded it is hidden.
        if (getDialog() != null)
            titulo.setText(produtorName + " - " + talhaoName);
        else
            titulo.setVisibility(View.GONE);

        /* CreateAdubo Dialog */
        this.aduboDialogFragment = new AduboDialogFragment();
        // Hands this fragment, as a DialogDoneListener, to AduboDialogFragment so that
        // onSelectedAdubo can refresh the formula text.
        AduboDialogFragment.updateListener(this);

        showAduboDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                aduboDialogFragment.show(getFragmentManager(), "adubo_dialog_fragment_plantio");
            }
        });

        /* DatePickerDialog */
        cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        datePicker = datePickerDialog.getDatePicker();
        showDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });


        Button saveButton = (Button) mView.findViewById(R.id.buttonSalvarPlantio);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            /* Dados do plantio em JSON */
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar cal = GregorianCalendar.getInstance();
                cal.getTimeInMillis();
                String createdAt = dateFormat.format(cal.getTime());
                final Map<String, Object> plantioMap = new HashMap<>();
                plantioMap.put("type", "plantio");
                plantioMap.put("talhao_id", mTalhaoId);
                plantioMap.put("cultura_id", mCulturaId);
                // Uses the nome_comum property of the spinner's selected document, next to its id
                // in cultura_id.
                plantioMap.put("cultura", getSelectedCulturaString());
                plantioMap.put("cultivar", cultivarEdit.getText().toString());
                // Populacao
                try{
                    // Empty or non-numeric text falls back to 0.0; Float.parseFloat reads "55000"
                    // as 55000.0 and accepts a dot, not a comma, as the decimal mark.
                    float populacao = Float.parseFloat(populacaoEdit.getText().toString());
                    plantioMap.put("populacao", populacao);
                }catch (Exception e){
                    plantioMap.put("populacao", 0.0);
                }
                plantioMap.put("tipo_populacao", populacaoToggle.isChecked());

                // Espacamento
                try{
                    float espacamento = Float.parseFloat(espacamentoEdit.getText().toString());
                    plantioMap.put("espacamento", espacamento);
                }catch (Exception e){
                    plantioMap.put("espacamento", 0.0);
                }

                // Kg/ha
                try {
                    float kgHa = Float.parseFloat(adubacaoBaseEdit.getText().toString());
                    plantioMap.put("aduboBase", kgHa);
                } catch (Exception e) {
                    plantioMap.put("aduboBase", 0.0);
                }

                // Stored under the same key names that the editing factory reads back.
                HashMap<String, Object> adubo = new HashMap<>();
                adubo.put("N", aduboDialogFragment.getN());
                adubo.put("P2O5", aduboDialogFragment.getP2O5());
                adubo.put("K2O", aduboDialogFragment.getK2O());
                adubo.put("S", aduboDialogFragment.getS());
                adubo.put("Micro", aduboDialogFragment.getMicro());

                plantioMap.put("adubo", adubo);
                // Qualified because the local cal declared above shadows the field that holds the
                // picked date.
                plantioMap.put("data_plantio", NewPlantioFragment.this.cal.getTimeInMillis());
                /* Se a conta nao foi criada, os canais ficarao com o ID do aparelho */
                if (mLite.getCurrentUserId() != null){
                    plantioMap.put("channels", mLite.getDatabase().getExistingDocument(mTalhaoId).getProperty("channels"));
                    plantioMap.put("owner", mLite.getCurrentUserId());
                }
                else{
                    // channels eh um array de strings(channels)
                    plantioMap.put("channels", new String[]{Constants.getUniquePsuedoID()});
                    plantioMap.put("owner", Constants.getUniquePsuedoID());
                }
                // Set only when creating, so an edit keeps the document's original created_at.
                if (doc == null)
                    plantioMap.put("created_at", createdAt);

                // Create document
                if (doc == null) {
                    // A new document with a generated id; if saving fails the error is only logged
                    // and the form still closes below.
                    final Document plantioDoc = mLite.getDatabase().createDocument();
                    try {

                        plantioDoc.putProperties(plantioMap);
                        com.couchbase.lite.util.Log.d(TAG, "Created new plantio with id: %s", plantioDoc.getId());
                    } catch (CouchbaseLiteException e) {
                        com.couchbase.lite.util.Log.e(TAG, "Erro criando plantio");
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Merges the map into the latest revision: keys in plantioMap overwrite,
                        // other stored keys are kept, and returning true saves the revision.
                        doc.update(new Document.DocumentUpdater() {
                            @Override
                            public boolean update(UnsavedRevision newRevision) {
                                Map<String, Object> properties = newRevision.getUserProperties();
                                properties.putAll(plantioMap);
                                newRevision.setUserProperties(properties);
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR updating plantio", e);
                    }
                }
                // A dialog is simply dismissed; when embedded, the host activity finishes and
                // PlantioActivity starts with the producer and field ids under both key spellings.
                if (getDialog() != null)
                    dismiss();
                else {
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), PlantioActivity.class);
                    intent.putExtra("Produtor", produtorName);
                    intent.putExtra("produtor_id", mProdutorId);
                    intent.putExtra("ProdutorId", mProdutorId);
                    intent.putExtra("Talhao", talhaoName);
                    intent.putExtra("talhao_id", mTalhaoId);
                    intent.putExtra("TalhaoId", mTalhaoId);
                    startActivity(intent);
                }
            }
        });

        return this.mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler is created on the main thread, so loadDataViewsAndStuff runs there 100 ms
        // later, after onViewCreated has restored mCulturaId.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDataViewsAndStuff();
            }
        }, 100);
    }

    /**
     * Binds the spinner to a live query of the cultura/culturas2 view; if the query cannot be
     * built, the adapter receives null. It then selects the document whose id matches mCulturaId.
     */
    public void loadDataViewsAndStuff() {
        /* Database and LiveQuery */
        com.couchbase.lite.View view = mLite.getDatabase().getView(String.format("%s/%s", "cultura", "culturas2"));
        LiveQuery liveQuery = null;
        try {
            liveQuery = view.createQuery().toLiveQuery();
        } catch (Exception e) {
            e.printStackTrace();
            com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
        }
        // Setup Adapter
        culturasAdapter = new CulturasAdapter(getActivity().getApplicationContext(), liveQuery, false);
        culturasAdapter.setGravity(Gravity.RIGHT);
        culturaSpin.setAdapter(culturasAdapter);

        /** Editando */
        Intent intent = this.getActivity().getIntent();
        // Falls back to the intent's id_cultura when neither the intent read in onCreateView nor
        // the restored Bundle gave an id.
        if (mCulturaId == null)
            mCulturaId = intent.getStringExtra("id_cultura");

        if (mCulturaId != null) {
            // The id compare ignores case and stops at the first match; with no match the spinner
            // keeps its default selection.
            for (int i = 0; i < culturaSpin.getCount(); i++) {
                if (((Document) culturaSpin.getItemAtPosition(i)).getId().equalsIgnoreCase(mCulturaId)) {
                    culturaSpin.setSelection(i);
                    break;
                }
            }
        }
        /* CulturaSpinner */
        culturaSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Document doc = (Document) culturasAdapter.getItem(position);
                mCulturaId = doc.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public String getSelectedCulturaString() {
        // The spinner must have a selected document with a nome_comum property.
        Document culturaBanco = (Document) culturaSpin.getSelectedItem();
        return culturaBanco.getProperty("nome_comum").toString();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Only the date fields change, so the time of day already in cal is kept.
        cal.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
        cal.set(Calendar.MONTH, view.getMonth());
        cal.set(Calendar.YEAR, view.getYear());
        updateDateView(view, dateView);
    }

    public void updateDateView(DatePicker datePicker, TextView dateTextView) {
        // DatePicker months are zero-based, hence the +1: day 5 with month index 2 prints "05/03/"
        // followed by the four-digit year.
        dateTextView.setText(String.format("%02d/%02d/%4d", datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear()));
    }

    public void updateFormulaView(AduboDialogFragment aduboDialogFragment, TextView aduboFormulaView) {
        // %02d pads each value to two digits: N=4, P2O5=14, K2O=8, S=0 gives "04-14-08 + 00S", and
        // the Micro flag appends " + Micro".
        if (aduboDialogFragment.getMicro())
            aduboFormulaView.setText(String.format("%02d-%02d-%02d + %02dS + Micro", aduboDialogFragment.getN(), aduboDialogFragment.getP2O5(),
                    aduboDialogFragment.getK2O(), aduboDialogFragment.getS()));
        else
            aduboFormulaView.setText(String.format("%02d-%02d-%02d + %02dS", aduboDialogFragment.getN(), aduboDialogFragment.getP2O5(),
                    aduboDialogFragment.getK2O(), aduboDialogFragment.getS()));
    }

    @Override
    public void onSelectedAdubo(AduboDialogFragment dialogFragment) {
        // Refreshes the text from the fragment passed in, which is the one whose values were just
        // set.
        updateFormulaView(dialogFragment, aduboFormulaView);
    }
}
