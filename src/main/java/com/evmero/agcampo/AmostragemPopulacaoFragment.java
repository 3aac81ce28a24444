/*
 * Android fragment that records plant-population samples (plants counted over a distance) as
 * Couchbase Lite documents, each linked to a talhão document and a plantio chosen in a spinner.
 * newInstance sets the arguments, and onStart fills the context fields from them or from a Bundle
 * that onSaveInstanceState stashed in the Application. loadDataViewsAndStuff then attaches a live
 * query of plantios to the spinner. Choosing a spinner item sets id_plantio, and storeAmostragem
 * later reads the two number pickers and writes one sample document. mTalhaoId, id_cultura and
 * id_plantio must be set before storeAmostragem or the query can do useful work.
 */
package com.evmero.agcampo;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Sample context (talhão, fase, cultura, plantio) lives in these fields; onStart fills them and
 * storeAmostragem copies them into each stored sample.
 */
public class AmostragemPopulacaoFragment extends AmostragemFragment implements AmostragemFragmentInterface
{
    ListView mList;
    Long date_time=0l;

    private static final String TAG = "AmostPopFrag";
    /**
     * Set from the spinner on selection and re-read from the database in storeAmostragem, so the
     * stored sample always uses the document matching id_plantio.
     */
    private Document current_plantio;
    private Spinner plantiosSpin;
    private String mTalhaoId;
    String cultura_alvo;
    String fase;
    /**
     * Document id of the chosen plantio; it comes from a spinner selection or from the restored
     * bundle.
     */
    private String id_plantio;
    private int plantas;
    private int distancia;
    private Application mLite;
    private ProgressBar progressBar;
    private Button newPlantioButton;
    private String mProdutorId;
    private PlantiosAdapter plantiosAdapter;
    private Button editPlantioButton;
    private NumberPicker np1;
    private NumberPicker np2;
    private RelativeLayout controlsWrapper;

    private String id_cultura;

    // Keeps track of the activity state for a future restore
    private Bundle savedInstanceState;

    /**
     * Arguments go through setMyArguments and are read back with getMyArguments in onStart;
     * retaining the instance keeps these fields across configuration changes.
     */
    public static AmostragemPopulacaoFragment newInstance(Application c, Bundle state)
    {
        AmostragemPopulacaoFragment mFragment = new AmostragemPopulacaoFragment();
        mFragment.mLite = c;
        mFragment.setMyArguments(state);
        mFragment.setRetainInstance(true);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mLite is taken again from the activity because a fragment the system recreates never
        // passes through newInstance.
        mLite = (Application)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.amostragem_populacao_fragment, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar11);
        // The progress bar stays visible until loadDataViewsAndStuff has attached the adapter.
        progressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        controlsWrapper = (RelativeLayout) view.findViewById(R.id.controlsWrapper);

        np1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
        np1.setControle(0);

        np2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
        np2.setControle(0);

        plantiosSpin = (Spinner) view.findViewById(R.id.spinner);
        plantiosSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Spinner items are Document objects from PlantiosAdapter, so the cast yields the
                // plantio whose id storeAmostragem will use.
                current_plantio = (Document)plantiosSpin.getSelectedItem();
                if(current_plantio !=null){
                    controlsWrapper.setVisibility(View.VISIBLE);
                    id_plantio = current_plantio.getId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                controlsWrapper.setVisibility(View.INVISIBLE);
            }

        });

        // Click listener for the new Plantio button
        newPlantioButton = (Button) view.findViewById(R.id.button1);
        newPlantioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Permite que o usuário adicione um novo plantio ao contorno em uso.
                NewPlantioFragment dialogFrag = new NewPlantioFragment();
                // A new plantio starts from an empty dialog; the edit button below passes the
                // selected document instead.
                dialogFrag.show(getActivity().getSupportFragmentManager(), "new_plantio_dialog_fragment");
            }});

        // Click listener for the new Edit Plantio button
        editPlantioButton = (Button) view.findViewById(R.id.button2);
        editPlantioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Permite que o usuário edite um plantio selecionado.
                NewPlantioFragment.newInstance((Document)plantiosSpin.getSelectedItem(), mProdutorId)
                        .show(getActivity().getSupportFragmentManager(), "new_plantio_dialog_fragment");

            }});
    }

    /**
     * State goes both to the framework bundle and to the Application copy, so onStart can restore
     * it even when the system supplies no bundle. The pickers are read directly, so the values
     * saved are the ones currently shown.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("plantas", (int)np1.getValue());
        savedInstanceState.putInt("distancia", (int)np2.getValue());
        savedInstanceState.putString("TalhaoId", mTalhaoId);
        savedInstanceState.putString("fase", fase);
        try{
            savedInstanceState.putString("id_plantio", id_plantio);
        }catch(Exception e){

        }
        savedInstanceState.putString("id_cultura", id_cultura);
        savedInstanceState.putString("cultura_alvo", cultura_alvo);

        // salva a instancia do Bundle na Application para chamar de volta se necessário
        Application mApp = ((Application)getActivity().getApplication());
        mApp.setPopulacaoBundle(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Fields restored here may be overwritten in onStart, which prefers the bundle kept in the
        // Application.
        super.onActivityCreated(savedInstanceState);
        //se tem um bundle, a gente carrega.
        if (savedInstanceState != null)
        {
            mTalhaoId = savedInstanceState.getString("TalhaoId");
            fase = savedInstanceState.getString("fase");
            cultura_alvo = savedInstanceState.getString("cultura_alvo");
            id_cultura = savedInstanceState.getString("id_cultura");
            id_plantio = savedInstanceState.getString("id_plantio");
            plantas = savedInstanceState.getInt("plantas");
            distancia = savedInstanceState.getInt("distancia");
        }

    }

    /**
     * lat, lon and date_time come from the caller. The method returns without writing anything if
     * the plantio document cannot be found or the plant count is 0. The talhão document must exist
     * and carry a channels list, because a null there throws a NullPointerException.
     */
    public void storeAmostragem(double lat, double lon, long date_time){
        //Converte o valor digitado e commita no bd.

        //Seta as variaveis a serem passadas

        Document doc = null;
        HashMap<String, Object> props = new HashMap<>();
        doc = mLite.getDatabase().getExistingDocument(mTalhaoId);

        current_plantio = mLite.getDatabase().getExistingDocument(id_plantio);
        //tem que ter um plantio. Se nao, desistimos.
        if(current_plantio == null) {

            return;
        }

        props.put("type", "amostragem_populacao");
        props.put("contorno_id", mTalhaoId);
        props.put("cultura", cultura_alvo);
        props.put("plantio_id", id_plantio);
        props.put("date_time", date_time);
        props.put("fase", fase);
        props.put("lat", lat);
        props.put("lon", lon);
        props.put("device_id", Constants.getUniquePsuedoID());
        
        // The pickers are read only after the plantio check, and the values are kept in the fields
        // too.
        plantas = np1.getValue();
        distancia = np2.getValue();

        //numero de plantas contadas nao pode ser 0, pois impediria o calculo.
        if(plantas == 0){
            return;
        }
        
        props.put("plantas", plantas);
        props.put("distancia", distancia);
        // Spacing is copied from the plantio, so the sample holds spacing, count and distance
        // together.
        props.put("espacamento", current_plantio.getProperty("espacamento"));

        String owner;
        // Guest sessions store the owner "public"; otherwise the current user id is used. The
        // owner is also appended to the channels below.
        if(mLite.getGuestBoolean()){
            owner = "public";
        } else {
            owner = mLite.getCurrentUserId();
        }
        props.put("owner",owner);
        Object propsChannels = doc.getProperty("channels");
        ArrayList<String> channelsList = new ArrayList<>((List<String>)propsChannels);
        // This list is a copy of the talhão document's property, extended before being
        // stored on the sample.
        channelsList.add(owner);

        props.put("channels",channelsList);

        // Each call creates a new document with a generated id, so repeated calls add separate
        // samples. A write failure is only logged, and the caller is not told.
        Document amostragem = mLite.getDatabase().createDocument();

        try
        {
            amostragem.putProperties(props);
        }
        catch (CouchbaseLiteException e)
        {
            Log.e(TAG, "Error inserindo amostragem no banco");
            e.printStackTrace();
        }
    }

    /**
     * The live query is keyed on mTalhaoId and id_cultura, so both must be set before this runs. A
     * new adapter and observer are created on each call.
     */
    public void loadDataViewsAndStuff(){
        //Monta o Adapter para o Spinner
        LiveQuery lq2 = getPlantiosQuery(mTalhaoId);
        plantiosAdapter = new PlantiosAdapter(getActivity(), lq2, true);

        //questão do Botão de edição de plantio
        plantiosAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                // Editing needs a selectable plantio, so the button shows only while the query
                // returns at least one row.
                if(plantiosAdapter.getCount()>0)
                {
                    editPlantioButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    editPlantioButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        plantiosSpin.setAdapter(plantiosAdapter);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Queries the view "plantio/plantios2", whose keys are arrays starting with talhão id and
     * cultura id. In a descending query the start key is the upper bound, and under CouchDB
     * collation an empty map sorts after every scalar, string and array. The range therefore
     * covers every third key element for that talhão and cultura. On any exception it returns
     * null.
     */
    public LiveQuery getPlantiosQuery(String string)
    {
        com.couchbase.lite.View viewPlantios;
        LiveQuery liveQueryPlantios = null;

        String viewString = String.format("%s/%s", "plantio", "plantios2");
        viewPlantios = mLite.getDatabase().getView(viewString);
        try
        {
            Query queryPlantios = viewPlantios.createQuery();
            queryPlantios.setDescending(true);

            // Example: talhão "T1" and cultura "C1" give start ["T1","C1",{}] and end
            // ["T1","C1",null].
            List<Serializable> startKeys = Arrays.asList(new Serializable[]{string, id_cultura, new HashMap<>()});
            List<String> endKeys = Arrays.asList(new String[]{string, id_cultura, null}); // TEM QUE SER NULL APENAS PARA QUE ELE CONSIDERE NOSSA KEY COMO O MENOR DE TODOS.


            queryPlantios.setStartKey(startKeys);
            queryPlantios.setEndKey(endKeys);

            liveQueryPlantios = queryPlantios.toLiveQuery();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
        }

        return liveQueryPlantios;
    }

    /**
     * The Application bundle takes priority over the fragment arguments. When it is present, the
     * saved talhão, fase, cultura, picker values and plantio id are reapplied.
     */
    public void onStart()
    {
        super.onStart();

        // retrieve the bundle from application
        savedInstanceState = mLite.getPopulacaoBundle();

        if (savedInstanceState != null)
        {
            // Picker values are restored before the spinner loads, so they do not depend on query
            // timing.
            np1.setValue(savedInstanceState.getInt("plantas"));
            np2.setValue(savedInstanceState.getInt("distancia"));
            mTalhaoId = savedInstanceState.getString("TalhaoId");
            fase = savedInstanceState.getString("fase");
            id_cultura = savedInstanceState.getString("id_cultura");
            // chama os parametros necessários.
            loadDataViewsAndStuff();
            
            id_plantio = savedInstanceState.getString("id_plantio");
            // A saved empty plantio id means nothing was selected, so the sample controls stay
            // hidden.
            if("".equals(id_plantio)){
                controlsWrapper.setVisibility(View.INVISIBLE);
            }
            cultura_alvo = savedInstanceState.getString("cultura_alvo");
            // One-shot observer: on the first data change after a restore, it reruns the query and
            // finds the row whose document id matches id_plantio, ignoring case. It selects that
            // row and shows the controls, then unregisters itself so later changes don't reset the
            // user's choice.
            plantiosSpin.getAdapter().registerDataSetObserver(new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    super.onChanged();
                    //pegamos o database atual
                    try{
                        QueryEnumerator rows = plantiosAdapter.query.run();
                        // On an empty result getRow(0) throws, and the catch hides the edit button
                        // instead.
                        Database database = rows.getRow(0).getDocument().getDatabase();

                        // Example: if the saved plantio is the third row (i = 2), setSelection(2)
                        // makes the spinner show it.
                        for (int i = 0; i < rows.getCount(); i++){
                            Document plantio = database.getExistingDocument(rows.getRow(i).getDocumentId());
                            if (plantio.getId().equalsIgnoreCase(id_plantio)){
                                plantiosSpin.setSelection(i);
                                controlsWrapper.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    } catch (Exception e){
                        editPlantioButton.setVisibility(View.INVISIBLE);
                    }

                    try
                    {
                        // Remove this observer
                        plantiosSpin.getAdapter().unregisterDataSetObserver(this);
                    }
                    catch (Exception e)
                    {
                    }

                }
            });

        }
        else
        {
            // Pega todos os argumentos passados desse fragmento
            Bundle bundle = getMyArguments();
            // With neither a restored bundle nor arguments, nothing is loaded and the progress bar
            // stays visible.
            if (bundle != null)
            {

                mTalhaoId = bundle.getString("TalhaoId");
                fase = bundle.getString("fase");
                cultura_alvo = bundle.getString("cultura_alvo");
                id_cultura = bundle.getString("id_cultura");
                // date_time is kept from the arguments; storeAmostragem takes its own timestamp
                // parameter.
                date_time = bundle.getLong("date_time");

                loadDataViewsAndStuff();
            }
        }

    }

    public void onStop()
    {
        super.onStop();
    }

}
