/*
 * Shows the list of grids recorded for one talhão and lets the user start a new one. The ids come
 * from an arguments bundle that the fragment keeps in its own field and carries across recreation
 * through its saved state. Each onResume runs a DataLoader on a background thread, which builds a
 * live query over the "grid/grid" database view limited to this talhão and wraps it in a new
 * ColetasAdapter_v2. Back on the UI thread, the loader attaches that adapter to the list and swaps
 * the loading layout for the list. The floating button opens a GridDialogFragment filled from the
 * talhão and produtor documents.
 */
package com.evmero.agcampo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.evmero.pojo.Contorno;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class ColetasFragment extends Fragment  {
    private static final String TAG = "Coletas";

    /**
     * Replaced on every DataLoader run. The old adapter is invalidated first, and the current one
     * is invalidated again in onDestroy.
     */
    public ColetasAdapter_v2 coletasAdapter;

    private com.couchbase.lite.View viewGrids;
    private Query queryViews;

    /**
     * Read from the arguments in onViewCreated. It is used both as the first element of the query
     * key range and as a document id when the floating button is pressed.
     */
    private String mTalhaoId;
    private String mTalhao;
    private String mProdutorId;
    private DataLoader dataLoader;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;

    private View loadingLayout;

    public ColetasFragment(){

    }

    /**
     * Kept in a separate field rather than in the Fragment's own arguments. It survives recreation
     * only because onSaveInstanceState writes it under "arguments".
     */
    private Bundle myArguments;
    public Bundle getMyArguments(){return myArguments;}
    public void setMyArguments(Bundle b) {  myArguments = b; }

    /**
     * The args bundle must carry "TalhaoId", "Talhao" and "ProdutorId", because onViewCreated
     * reads those keys.
     */
    public static ColetasFragment newInstance (Application application, Bundle args){
        ColetasFragment f = new ColetasFragment();

        f.setMyArguments(args);

        f.setHasOptionsMenu(false);

        return f;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    /**
     * Only sets up the views here; the adapter is attached later by DataLoader.onPostExecute,
     * which depends on mRecyclerView and loadingLayout having been found here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coletas, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.coletas_list);
        mFab = (FloatingActionButton) view.findViewById(R.id.fab);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        loadingLayout = view.findViewById(R.id.loader_layout);

        getActivity().invalidateOptionsMenu();

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation, the bundle saved in onSaveInstanceState replaces the field. Without
        // either bundle, the reads below would have nothing to dereference.
        if (savedInstanceState != null)
            setMyArguments(savedInstanceState.getBundle("arguments"));

        mTalhaoId = getMyArguments().getString("TalhaoId");
        mTalhao = getMyArguments().getString("Talhao");
        mProdutorId = getMyArguments().getString("ProdutorId");
    }

    @Override
    public void onStart(){
        super.onStart();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets onViewCreated recover the three ids after the fragment is recreated.
        outState.putBundle("arguments", getMyArguments());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts a fresh loader on every resume. It uses the shared thread pool, so it does not
        // queue behind other AsyncTasks on the default serial executor.
        dataLoader = (DataLoader) new DataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        final FloatingActionButton finalMFab = mFab;
        if (finalMFab != null) {
            finalMFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ViewUtils.debounceClick(view);

                    GridDialogFragment gridDialog = new GridDialogFragment();
                    Application application = (Application) getActivity().getApplication();
                    // Both ids must name documents that already exist, because their properties
                    // are read without a check.
                    Document talhaoDocument = application.getDatabase().getExistingDocument(mTalhaoId);
                    gridDialog.setName(String.valueOf(talhaoDocument.getProperty("descricao")));

                    gridDialog.setTalhaoId(mTalhaoId);
                    gridDialog.setClienteId(mProdutorId);

                    Document produtorDocument = application.getDatabase().getExistingDocument(mProdutorId);
                    // The dialog gets a new map built from the produtor document's properties.
                    gridDialog.setProdutor(new HashMap<String,Object>(produtorDocument.getProperties()));

                    gridDialog.setContorno(Contorno.ContornoFromDocument(talhaoDocument));

                    // The tag includes the talhão document id, so each talhão gets its own tag.
                    gridDialog.show(getFragmentManager(), "new_grid_dialog_fragment_" + talhaoDocument.getId());
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Invalidates the adapter before the fields are dropped.
        if (this.coletasAdapter != null) this.coletasAdapter.invalidate();
        this.coletasAdapter = null ;
        this.viewGrids = null;
        this.queryViews = null;
    }

    /**
     * Builds the grid query and its adapter off the UI thread, then shows the list.
     */
    private class DataLoader extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            Log.e(TAG, "doInBackground: ");

            // Renames the worker thread, which makes it easy to spot in thread dumps and logs.
            Thread.currentThread().setName("Loading MonitoramentoPragasListFragment");

            publishProgress(10);

            // Stops before any database work if the task was cancelled.
            if (isCancelled()) {
                return null;
            }

            android.app.Activity activity = getActivity();
            // If the fragment is detached there is no activity, so no query is built.
            // onPostExecute still runs and attaches whatever coletasAdapter already holds.
            if (activity == null) return null;
             // Creates a view to retrieve matching records
            com.couchbase.lite.View gridView = ((Application) activity.getApplication()).getDatabase().getView(String.format("%s/%s", "grid", "grid"));
            publishProgress(40);

            LiveQuery liveQuery = null;

            try {
                // Ascending order lists a talhão's grids from the oldest second key to the newest.
                liveQuery = gridView.createQuery().toLiveQuery();
                liveQuery.setDescending(false);

                // Keys are [Talhão, DataGrid]
                liveQuery.setStartKey(Arrays.asList(new String[]{mTalhaoId, null}));
                // In view collation, null sorts before every value and a map sorts after strings
                // and numbers. So the range [T1, null]..[T1, {}] takes every row whose key starts
                // with T1, such as [T1, "a"], and excludes any row keyed [T2, …].
                liveQuery.setEndKey(Arrays.asList(new Serializable[]{mTalhaoId, new HashMap<>()}));
            } catch (Exception e) {
                // If building the query fails, liveQuery stays null and the adapter below is
                // created with null.
                e.printStackTrace();

                com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
            }

            // Runs on the worker thread and writes the field that onPostExecute reads on the UI
            // thread.
            if (coletasAdapter != null) coletasAdapter.invalidate();
            coletasAdapter = new ColetasAdapter_v2(activity, liveQuery, true, false);

            return null;
        }

        // Runs in the UI thread after doInBackground()
        @Override
        protected void onPostExecute(Object result) {
            Log.i(TAG, "onPostExecute: ");

            super.onPostExecute(result);

            // Runs after doInBackground and attaches whichever adapter the field holds at that
            // moment.
            mRecyclerView.setAdapter(coletasAdapter);

            loadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
