package com.evmero.agcampo;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the amostragens of one talhao. The adapter is built in the background once per retained
 * instance.
 */
public class MonitoramentoPragasListFragment extends ListFragment {
    private static final String TAG = "MonitoramentoPrListFr";

    private static final String ARG_SECTION_NUMBER = "section_number";
    private Bundle myArguments;
    private Application mLite;
    private boolean mDualPane;
    private int mCurCheckPosition = 0;
    View mOldSelection = null;
    private View fragmentView;
    private FloatingActionButton fab;
    private String emptyText;
    private String mTalhaoId;
    private String mProdutorId;
    private String mTalhao;
    private boolean firstRun;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    /**
     * Hides the current empty view and adds a new TextView to the list's parent. It starts GONE;
     * the ListView shows it only while the adapter is empty. Each call adds another view.
     */
    private TextView noItems(String text){
        View emptyView = getListView().getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        TextView v = new TextView(getActivity());
        v.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        v.setTextColor(getResources().getColor(R.color.primary_dark));
        v.setText(text);
        v.setTextSize(12);
        v.setVisibility(View.GONE);
        v.setGravity(Gravity.CENTER);
        ((ViewGroup) getListView().getParent()).addView(v);
        return v;
    }

    /**
     * Nothing here goes into the fragment arguments. setRetainInstance(true) keeps mLite, firstRun
     * and the arguments across configuration changes.
     */
    public static MonitoramentoPragasListFragment newInstance(Application lite, Bundle myArguments) {

        MonitoramentoPragasListFragment fragment = new MonitoramentoPragasListFragment();
        fragment.mLite = lite;
        fragment.setMyArguments(myArguments);
        fragment.setRetainInstance(true);
        fragment.firstRun = true;
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.monitoramento_pragas_list_fragment_by_field, container, false);
        return (ViewGroup) rootView;

    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can
     * later be reconstructed in a new instance of its process is restarted. If
     * a new instance of the fragment later needs to be created, the data you
     * place in the Bundle here will be available in the Bundle given to
     * onCreate(Bundle), onCreateView(LayoutInflater, ViewGroup, Bundle), and
     * onActivityCreated(Bundle).
     * <p>
     * This corresponds to Activity.onSaveInstanceState(Bundle) (and most of the
     * discussion there applies here as well). Note however: this method may be
     * called at any time before onDestroy(). There are many situations where a
     * fragment may be mostly torn down (such as when placed on the back stack
     * with no UI showing), but its state will not be saved until its owning
     * activity actually needs to save its state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurCheckPosition);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
        showDetails(position);

    }

    /**
     * index is an adapter position. The item must be a Document with _id, contorno_id and
     * date_time, or toString throws NullPointerException.
     */
    void showDetails(int index) {
        mCurCheckPosition = index;
        Intent intent = new Intent();
        intent.setClass(getActivity(), MonitoramentoDetalhesActivityV2.class);

        Document doc = (Document) getListAdapter().getItem(index);

        intent.putExtra("amostragem_id", doc.getProperty("_id").toString());
        intent.putExtra("contorno_id", doc.getProperty("contorno_id").toString());
        intent.putExtra("date_time", doc.getProperty("date_time").toString());
        intent.putExtra("produtorId", mProdutorId);
        intent.putExtra("talhaoId", mTalhaoId);

        intent.putExtra("Produtor", myArguments.getString("Produtor"));
        intent.putExtra("Talhao", myArguments.getString("Talhao"));
        startActivity(intent);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (emptyText == null) emptyText = "Carregando itens...";
        getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xffbbbbbb, 0x00000000, 0xffbbbbbb}));
        getListView().setDividerHeight(0);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fragmentView = view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the current empty text is installed again each time.
        getListView().setEmptyView(noItems(emptyText));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load runs only on the first resume. Because the instance is retained, it is not
        // rebuilt after rotation.
        final boolean runLoad = firstRun;
        firstRun = false;
        AsyncTask load = new AsyncTask() {
            AmostragensPragasAdapter adap;

            @Override
            protected Object doInBackground(Object[] params) {
                Log.e(TAG, "doInBackground: ");
                Thread.currentThread().setName("Loading MonitoramentoPragasListFragment");
                publishProgress(10);
                // These fields are set on the worker thread and read later by showDetails.
                mTalhaoId = getMyArguments().getString("TalhaoId");
                mTalhao = getMyArguments().getString("Talhao");
                mProdutorId = getMyArguments().getString("ProdutorId");
                com.couchbase.lite.View view = mLite.getDatabase().getView(
                        String.format("%s/%s", "amostragem", "amostragens5"));
                publishProgress(40);
                LiveQuery amostragensQuery = null;
                try {
                    // Query amostragens desse talhao
                    amostragensQuery = view.createQuery().toLiveQuery();
                    amostragensQuery.setDescending(false);
                    // In Couchbase collation null sorts lowest and an object highest. The range
                    // [talhaoId, null] to [talhaoId, {}] therefore covers every key whose first
                    // element is talhaoId.
                    amostragensQuery.setStartKey(Arrays.asList(new String[]{mTalhaoId, null}));
                    amostragensQuery.setEndKey(Arrays.asList(new Serializable[]{mTalhaoId, new HashMap<String, Object>()}));
                } catch (Exception err) {
                    err.printStackTrace();
                    com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", err);
                }
                publishProgress(60);
                // If query creation failed above, the adapter receives a null query.
                adap = new AmostragensPragasAdapter(getActivity(), amostragensQuery,
                        true, false, mLite.ash, true);
                publishProgress(90);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                Log.e(TAG, "onPostExecute: ");
                super.onPostExecute(o);
                setListAdapter(adap);
                // Once the adapter reports zero rows, the loading text is replaced by the
                // no-records message.
                adap.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        if (adap.getCount() == 0) {
                            emptyText = "Nenhum monitoramento cadastrado";
                            getListView().setEmptyView(noItems(emptyText));
                        }
                    }
                });
                getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[]{0xffbbbbbb, 0x00000000, 0xffbbbbbb}));
                // A height of 0 means the gradient divider takes no space.
                getListView().setDividerHeight(0);
                // Scrolls to the last row, the end of the ascending key range.
                getListView().smoothScrollToPosition(adap.getCount() - 1);
            }
        };
        // The thread pool keeps this load from queuing behind other AsyncTasks on the default
        // serial executor.
        if (runLoad) load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Document cobriuDoc = null;
                    try {
                        // On an empty list getItem throws. The exception is swallowed so the
                        // dialog still opens.
                        cobriuDoc = (Document) getListAdapter().getItem(0);
                    } catch (Exception err) {
                        // Esta vazio, primeira execucao
                    }
                    CulturaFaseDialogFragment dialog = new CulturaFaseDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "cultura_fase");
                }
            });
        }
    }
}
