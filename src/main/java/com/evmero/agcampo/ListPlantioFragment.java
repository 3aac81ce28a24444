/*
 * Lists the plantios of a talhão in a ListView through a PlantiosAdapter backed by a LiveQuery on
 * the "plantio/plantios" view. newInstance sets the producer and talhão ids, but onCreateView
 * replaces them with the "produtor_id" and "talhao_id" extras from the host activity's intent.
 * onActivityCreated then builds the query and the adapter on the UI thread.
 */
package com.evmero.agcampo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Fragment listing the plantios of a talhão.
 */
public class ListPlantioFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private String TAG = "ListPlantioFragment";

    private String mProdutorId;
    private String mTalhaoId;

    private ProgressDialog dp;
    private PlantiosAdapter adapter;

    private ListView plantiosList;
    private Application mLite;
    /**
     * The section number goes into the arguments; setRetainInstance(true) keeps this instance, and
     * the fields set here, across configuration changes.
     */
    public static ListPlantioFragment newInstance(int sectionNumber, Application lite , String produtorId, String talhaoId) {

        ListPlantioFragment fragment = new ListPlantioFragment();
        fragment.mLite = lite;
        fragment.mProdutorId = produtorId;
        fragment.mTalhaoId = talhaoId;

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The progress dialog is shown while the view is built and is dismissed in
        // onActivityCreated, after the adapter has been set.
        dp = ProgressDialog.show(getActivity(), "Carregando...",
                "Carregando dados");
        View rootView = inflater.inflate(R.layout.fragment_list_plantios, container, false);
        mLite = (Application) getActivity().getApplication();
        final Intent intent = getActivity().getIntent();

        Log.w(TAG, "onCreate()");

        final String produtorSelect = intent.getStringExtra("Produtor");
        mProdutorId = intent.getStringExtra("produtor_id");

        final String talhaoSelect = intent.getStringExtra("Talhao");
        // Intent extras take the place of the ids given to newInstance; a missing extra leaves the
        // id null.
        mTalhaoId = intent.getStringExtra("talhao_id");
        Log.w(TAG, "onCreate()");

        plantiosList = (ListView) rootView.findViewById(R.id.plantiosList);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDataViewsAndStuff();
        dp.dismiss();
    }

    public void loadDataViewsAndStuff(){

        new AsyncTask<Object[], Object[], Object[]>() {

            @Override
            protected Object[] doInBackground(Object[]... params) {
                return new Object[0];
            }

            @Override
            protected void onPostExecute(Object[] objects) {


            }
        };
        // The query is built on the UI thread; it is null when its creation throws, and it is
        // passed to the adapter either way.
        LiveQuery query = getPlantiosQuery(mTalhaoId);
        adapter = new PlantiosAdapter(getActivity(), query, true);
        plantiosList.setAdapter(adapter);
    }


    public LiveQuery getPlantiosQuery(String talhaoId) {
        final com.couchbase.lite.View viewPlantios = mLite.getDatabase().getView(String.format("%s/%s", "plantio", "plantios"));
        LiveQuery allPlantiosQuery = null;
        try {
            Query query = viewPlantios.createQuery();
            query.setDescending(true);
            // The same descending range as the laudos query: from [id, {}] down to [id, null],
            // which takes every key whose first element is the talhão id.
            query.setStartKey(Arrays.asList(new Serializable[]{talhaoId, new HashMap<String, Object>()}));
            query.setEndKey(Arrays.asList(new String[]{talhaoId, null}));
            // A LiveQuery reruns when the database changes; this method does not start it.
            allPlantiosQuery = query.toLiveQuery();
        } catch (Exception e) {
            // There was an error running the query.
            e.printStackTrace();
            com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
        }
        // null when building the query throws.
        return allPlantiosQuery;
    }
}
