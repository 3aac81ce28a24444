/*
 * Shows the laudos of one talhão in a RecyclerView. The arguments (TalhaoId, Talhao, ProdutorId)
 * are handed over by newInstance, written to the saved state and read back in onViewCreated. Each
 * onResume starts a DataLoader task that queries the "laudolab/laudos" view off the UI thread and
 * builds a LaudosAdapter from the documents. On the UI thread, the task then installs that adapter
 * and swaps the loading layout for the list. onPause cancels the running load.
 */
package com.evmero.agcampo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LaudosFragment extends Fragment {

    /**
     * Kept across loads: when a load produces no adapter, the previous one, or null on the first
     * load, is set on the list again.
     */
    public LaudosAdapter laudosAdapter;
    private View loadingLayout;
    private RecyclerView mRecyclerView;
    private Query queryLaudos;
    private String mTalhaoId;
    private String mTalhao;
    private String mProdutorId;
    private DataLoader dataLoader;
    private static final String TAG = "Precisao";
    private Bundle myArguments;
    private com.couchbase.lite.View viewLaudos;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    public static LaudosFragment newInstance(final Application mLite,
                                             final Bundle args) {
        final LaudosFragment fragment = new LaudosFragment();
        // The arguments live in a plain field rather than setArguments, so after the fragment is
        // recreated, only onSaveInstanceState and onViewCreated bring them back.
        fragment.setMyArguments(args);
        fragment.setHasOptionsMenu(false);
        return fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_laudos, container,
                false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.laudos_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        layoutManager.setReverseLayout(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        loadingLayout = rootView.findViewById(R.id.loader_layout);

        getActivity().invalidateOptionsMenu();
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved arguments replace the field after a recreation; without either source,
        // getMyArguments is null and the reads below throw.
        if (savedInstanceState != null) {
            setMyArguments(savedInstanceState.getBundle("arguments"));
        }

        mTalhaoId = getMyArguments().getString("TalhaoId");
        mTalhao = getMyArguments().getString("Talhao");
        mProdutorId = getMyArguments().getString("ProdutorId");

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the bundle here is what lets onViewCreated restore the talhão ids after the
        // fragment is recreated.
        outState.putBundle("arguments", getMyArguments());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is made on every resume because an AsyncTask instance can run only once; the
        // thread-pool executor runs it alongside other tasks instead of queuing it behind them.
        dataLoader = new DataLoader();
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask never reaches onPostExecute, so a load still running at pause
        // never touches the views.
        if (dataLoader != null)
            dataLoader.cancel(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        laudosAdapter = null;
        queryLaudos = null;
        viewLaudos = null;
    }

    private class DataLoader extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            android.util.Log.e(TAG, "doInBackground: ");
            Thread.currentThread().setName(
                    "Loading MonitoramentoPragasListFragment");
            publishProgress(10);

            if (isCancelled())
                return null;

            // get the background list query from app
            final android.support.v4.app.FragmentActivity activity = getActivity();
            // getActivity is null once the fragment is detached, so the load gives up.
            if (activity == null)
                return null;
            final Application app = (Application) activity
                    .getApplication();
            final Database database = app.getDatabase();

            final com.couchbase.lite.View view = database.getView(String.format("%s/%s", "laudolab",
                    "laudos"));
            publishProgress(40);

            LaudosAdapter adapter = null;
            try {
                final Query query = view.createQuery();
                query.setDescending(true);
                // In Couchbase key collation, null sorts lowest and a map sorts highest, so this
                // descending range from [id, {}] to [id, null] takes every key whose first element
                // is the talhão id. For keys ["T1","a"] and ["T1","b"], it returns b, then a.
                query.setStartKey(Arrays.asList(new Serializable[]{mTalhaoId, new HashMap<String, Object>()}));
                query.setEndKey(Arrays.asList(new String[]{mTalhaoId, null}));
                query.setInclusiveStart(true);
                query.setInclusiveEnd(true);

                final QueryEnumerator result = query.run();

                final ArrayList<Document> items = new ArrayList<Document>();

                // A row whose document cannot be loaded is logged and skipped, so one bad row does
                // not stop the rest.
                for (final QueryRow row : result) {
                    try {
                        items.add(row.getDocument());
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Could not load document " + row.getDocumentId(), e);
                    }

                }

                // The adapter is built off the UI thread but set on the list only in
                // onPostExecute.
                adapter = new LaudosAdapter(activity, mTalhaoId, items);
            } catch (Exception e) {
                // There was an error running the query.
                android.util.Log.e(TAG, "Error creating liveQuery.", e);
            }
            publishProgress(60);
            // null here means the query failed or the load stopped early.
            return adapter;
        }

        @Override
        protected void onPostExecute(Object result) {
            android.util.Log.i(TAG, "onPostExecute: ");
            super.onPostExecute(result);
            if (result != null)
                laudosAdapter = (LaudosAdapter) result;
            // The loading layout is hidden even when no adapter was ever built, which leaves the
            // list empty.
            mRecyclerView.setAdapter(laudosAdapter);

            loadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
