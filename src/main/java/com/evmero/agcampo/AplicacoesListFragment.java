/*
 * Builds a two-column grid of task log documents for one field and task type, then hands the
 * chosen ones to NavigateAplicacaoActivity_v2 as extracted shape files. Its inputs arrive in a
 * Bundle stored with setMyArguments and carried through saved state. onViewCreated reads the
 * inputs in a background AsyncTask, builds a live query on the "tasklog/tasklogs" view and creates
 * the adapter in background mode. A click listener on the adapter toggles selection and shows or
 * hides the floating button. Pressing the button collects the selected documents and passes them
 * to showSelectedDocs, which copies each "shape.zip" attachment to a temp file and starts the
 * navigation screen.
 */
package com.evmero.agcampo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Revision;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the task logs of a field in a grid; the selected items are
 * opened on the navigation screen.
 */
public class AplicacoesListFragment extends Fragment {
    private static final String TAG = "AplicacoesListFr";
    View mOldSelection = null;
    // Save the state of the currently selected position
    private int mCurCheckPosition = 0;
    /**
     * This is created on the background thread in onViewCreated and attached to the RecyclerView
     * in onPostExecute on the UI thread.
     */
    private AplicacoesAdapter mAdapter;
    private boolean mDualPane;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The arguments are kept in this field rather than through Fragment.setArguments.
     * onSaveInstanceState and onCreate carry them across recreation under the key "arguments".
     */
    private Bundle myArguments;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private String mTalhaoId;
    private String mProdutorId;
    private String mTalhao;
    private FloatingActionButton fab;
    private String mTaskType;
    private RecyclerView mRecyclerView;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    /**
     * The application parameter is not used here.
     */
    public static AplicacoesListFragment newInstance(Application application, Bundle args) {
        AplicacoesListFragment  fragment = new AplicacoesListFragment();
        fragment.setMyArguments(args);
        // A retained instance keeps its fields, including the adapter, across configuration
        // changes instead of being recreated.
        fragment.setRetainInstance( true );
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.aplicacoes_list_fragment, container, false);

        // Get a reference to the RecyclerView
        mRecyclerView = (RecyclerView) viewRoot.findViewById(R.id.my_recycler_view);
        // Set the Layout Manager
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // Shows two cards per row.
        mLayoutManager = new GridLayoutManager(getActivity(),2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        fab = (FloatingActionButton) viewRoot.findViewById(R.id.fab);
        // The button starts hidden and is shown only by the click listener once at least one item
        // is selected.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the selected positions' documents in the order getSelectedItems returns
                // them.
                List<Integer> selectedItemPositions = mAdapter.getSelectedItems();
                final ArrayList<Document> selected = new ArrayList<>();
                for(Integer position : selectedItemPositions){
                    selected.add((Document)mAdapter.getItem(position));
                }
                showSelectedDocs(selected);
            }
        });


        return viewRoot;
    }



    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the arguments saved in onSaveInstanceState when the fragment is recreated.
        if(savedInstanceState != null){
            setMyArguments(savedInstanceState.getBundle("arguments"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurCheckPosition);
        outState.putBundle("arguments",getMyArguments());
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The database view and query are built off the UI thread. Only attaching the adapter
        // happens back on the UI thread, in onPostExecute.
        new AsyncTask<Object, Object,Object>() {

            @Override
            protected Object doInBackground(Object[] objects) {
                Log.e(TAG, "doInBackground: " );
                Thread.currentThread().setName("Loading AplicacoesListFragment");

                publishProgress(10);

                // These argument keys must match the ones the caller puts in the Bundle.
                mTalhaoId = getMyArguments().getString("TalhaoId");
                mTalhao = getMyArguments().getString("Talhao");

                mProdutorId = getMyArguments().getString("ProdutorId");
                mTaskType =  getMyArguments().getString("task_type");

                android.app.Activity activity = getActivity();
                // If the fragment was detached while loading, it returns null, and onPostExecute
                // then only logs a failure.
                if(activity == null) return null;
                Application application = (Application) activity.getApplication();
                if(application == null) return null;

                Database  database = application.getDatabase();
                com.couchbase.lite.View tasklogView = database.getView(String.format("%s/%s", "tasklog", "tasklogs"));
                com.couchbase.lite.Query tasklogQuery = null;
                publishProgress(40);
                LiveQuery tasklogsLiveQuery = null;
                try {
                    tasklogQuery = tasklogView.createQuery();
                    tasklogsLiveQuery = tasklogQuery.toLiveQuery();
                    tasklogsLiveQuery.setDescending(false);
                    // The keys are [field id, task type, third part]. In Couchbase collation, null
                    // sorts first and an object such as an empty map sorts last, so this range
                    // covers every third part for that field and task type, in ascending order.
                    tasklogsLiveQuery.setStartKey(Arrays.asList(mTalhaoId,mTaskType,null));
                    tasklogsLiveQuery.setEndKey(Arrays.asList(mTalhaoId,mTaskType,new HashMap()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error creating liveQuery.", e);
                }
                publishProgress(60);
                // Background mode makes the adapter start the live query itself and fill in rows
                // when the first change arrives.
                mAdapter = new AplicacoesAdapter(activity,tasklogsLiveQuery,true);

                // Alterna a selecao do item e mostra o botao quando ha itens selecionados
                mAdapter.setOnItemCLickListener(new AplicacoesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (mAdapter.getSelectedItemCount() == 0) {
                            final ArrayList<Document> selected = new ArrayList<>();
                            final Document doc;
                            doc = (Document)mAdapter.getItem(position);
                            selected.add(doc);
                        }
                        // After toggling, the selected count decides whether the button is shown.
                        // The tag records the visibility that was last set.
                        mAdapter.toggleSelection(position);
                        if(mAdapter.getSelectedItemCount() == 0){
                            fab.hide();
                            fab.setTag(View.INVISIBLE);
                        }else{
                            fab.show();
                            fab.setTag(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, int position) {
                        // The adapter's ViewHolder never calls this, because its own long-press
                        // handler returns true.
                        return false;
                    }
                });

                publishProgress(90);
                return mAdapter;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A null result means the activity or application was gone, so no adapter is
                // attached.
                if(o == null){
                    Log.e(TAG, "onPostExecute: fail" );
                }else {
                    super.onPostExecute(o);
                    mRecyclerView.setAdapter(mAdapter);

                    Log.e(TAG, "onPostExecute: ok" );
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds the document-id-to-zip-path map and the extras for the navigation screen, then starts
     * it.
     */
    private void showSelectedDocs(ArrayList<Document> selected) {
        // criar o mapa com os SHP que devem ser lidos
        HashMap<String, String> files = new HashMap<>();

        String contornoId = null;
        for(Document doc : selected ){
            // contorno_id is taken only from the first selected document. If that property is
            // missing, the value becomes the text "null".
            if(contornoId == null)
                contornoId = String.valueOf(doc.getProperty("contorno_id"));

            // Copia o ZIP do CB para um arquivo temporario
            try {
                // Any IO, Couchbase or null-pointer failure skips only the current document, so it
                // is simply left out of the map. For example, if 3 documents are selected and only
                // 2 have "shape.zip", the map has 2 entries.
                Revision rev = doc.getCurrentRevision();
                Attachment attachment = null;

                attachment = rev.getAttachment("shape.zip");

                if (attachment != null) {
                    InputStream is = attachment.getContent();
                    try {
                    // criar um arquivo temporario que o leitor de SHP possa abrir
                    File dst = getActivity().getApplication().getExternalFilesDir(null);

                    // createTempFile adds a unique part between the document id and ".zip", so
                    // repeated calls do not overwrite earlier copies. getExternalFilesDir can
                    // return null when external storage is unavailable.
                    File tempFile = File.createTempFile(doc.getId(), ".zip", dst);
                    dbUtils.copyInputStreamToFile(is, tempFile);

                    URI uri = tempFile.getAbsoluteFile().toURI();

                    // Stores the percent-encoded path taken from the file URI, keyed by document
                    // id.
                    files.put(doc.getId(), uri.getRawPath());
                    } finally {
                        Closeables.closeQuietly(is);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }catch (NullPointerException e) {
            }
        }


        Intent mIntent = new Intent(getActivity(), NavigateAplicacaoActivity_v2.class);
        mIntent.putExtra("files", files);
        mIntent.putExtra("contorno_id", contornoId);
        mIntent.putExtra("task_type", mTaskType);

        // CLEAR_TOP finishes any activities above an existing instance of the navigation screen
        // instead of stacking another one on top.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        // startActivity returns at once, so this log runs before the new screen appears, not when
        // the user comes back from it.
        Log.d(TAG, "Voltando da NavigateAplicacaoActivity.class");
    }

}
