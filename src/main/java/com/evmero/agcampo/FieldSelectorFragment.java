/*
 * Lets the user pick a produtor and then one of its talhões from two spinners, both fed by
 * Couchbase Lite live queries, and tells the host activity which talhão is chosen and whether it
 * already has a book and a recomendação. Choosing a produtor narrows the talhão query to that
 * produtor's key range. Choosing a talhão runs the two lookups off the main thread. A third,
 * grouped query feeds per-key areas to the produtor adapter. Spinner positions are written to
 * shared preferences on detach, read back on attach, and reapplied by one-shot data-set observers
 * once each adapter has rows.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Activities that contain this fragment must implement the
 * {@link FieldSelectorFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FieldSelectorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FieldSelectorFragment extends Fragment {

    private TalhoesAdapter talhoesAdapter;
    private ProdutoresAdapter produtoresAdapter;
    private Spinner produtoresSpinner, talhoesSpinner;
    /**
     * Saved spinner positions loaded by restoreData. When nothing was saved they stay 0, so the
     * restore observers select the first produtor and talhão. A saved -1, meaning nothing was
     * selected, is skipped.
     */
    private int produtorRestoredPosition, talhaoRestoredPosition;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Created once in onCreate and, with the instance retained, kept across views. onViewCreated
     * starts them and onDestroyView stops them.
     */
    private LiveQuery liveQueryProdutores;
    private LiveQuery liveQueryTalhoes;
    private LiveQuery liveQueryAreas;

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * Ids of the last handled selections. Selecting the same id again skips restarting the talhão
     * query or rerunning the background lookups.
     */
    private String previousProdutorId;
    private String previousTalhaoId;
    /**
     * The one restore observer currently registered on the talhão adapter, kept so the next
     * produtor selection can remove it.
     */
    private DataSetObserver talhaoRestoreObserver;
    private static final String TAG = "FieldFragment";

    /**
     * Latest area per grouped key from the areas query, replaced as a whole on each change.
     */
    private HashMap<String, Float> areas;

    private View mView;


    public FieldSelectorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FieldSelectorFragment.
     */
    public static FieldSelectorFragment newInstance(String param1, String param2) {
        FieldSelectorFragment fragment = new FieldSelectorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        // Retaining the instance keeps the adapters and live queries built in onCreate across
        // activity recreation. onCreate sets it again for instances created without this factory.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Application application = (Application) getActivity().getApplicationContext();
        liveQueryProdutores = application.getDatabase().getView(String.format("%s/%s", "cliente", "produtores")).createQuery().toLiveQuery();
        liveQueryTalhoes = application.getDatabase().getView(String.format("%s/%s", "contorno", "produtorestalhoes5")).createQuery().toLiveQuery();
        // Both bounds are set to the same one-element key, so the talhão query stays narrowed
        // until a produtor is selected. The selection listener then replaces both bounds with that
        // produtor's range.
        liveQueryTalhoes.setStartKey(Arrays.asList(""));
        liveQueryTalhoes.setEndKey(Arrays.asList(""));
        produtoresAdapter = new ProdutoresAdapter(this.getActivity(), liveQueryProdutores, true);

        // Runs on the first data change after the produtor query starts. It moves the spinner to
        // the saved position when that position is within the row count, then removes itself in
        // either case, so later refreshes never move the user's choice. It relies on
        // produtoresSpinner, which onCreateView assigns before onViewCreated starts the query.
        DataSetObserver produtorObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (produtorRestoredPosition >= 0 && produtorRestoredPosition < produtoresAdapter.getCount())
                    produtoresSpinner.setSelection(produtorRestoredPosition);
                // Unregistering an observer that is not registered throws; that exception is
                // ignored here.
                try {
                    produtoresAdapter.unregisterDataSetObserver(this);
                } catch (Exception e) {}
            }
        };
        produtoresAdapter.registerDataSetObserver(produtorObserver);

        talhoesAdapter = new TalhoesAdapter(this.getActivity(), liveQueryTalhoes, true);
        liveQueryAreas = application.getDatabase().getView(String.format("%s/%s", "contorno", "areaCliente")).createQuery().toLiveQuery();
        // Group level 1 reduces rows by the first key element, giving one area row per first key.
        liveQueryAreas.setGroupLevel(1);
        liveQueryAreas.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                Throwable error = event.getError();
                if (error == null) {
                    QueryEnumerator results = event.getRows();
                    HashMap<String, Float> areas = new HashMap<>();
                    for (QueryRow row : results) {
                        // A value that cannot be parsed as a float, such as a null value whose
                        // string form is "null", is stored as 0, so every key still gets an entry.
                        try {
                            areas.put(String.valueOf(row.getKey()), Float.parseFloat(String.valueOf(row.getValue())));
                        } catch (Exception e) {
                            areas.put(String.valueOf(row.getKey()), 0f);
                        }

                    }
                    // The new map replaces the field and is handed to the produtor adapter as the
                    // same object.
                    FieldSelectorFragment.this.areas = areas;
                    produtoresAdapter.updateAreas(areas);
                }
                else {
                    Log.e(TAG, "Erro na query de areas", error);
                    FirebaseCrash.report(error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_field_selector, container, false);
        produtoresSpinner = (Spinner) mView.findViewById(R.id.produtores);
        talhoesSpinner = (Spinner) mView.findViewById(R.id.talhoes);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because the instance is retained, the adapters built in onCreate are reused for every
        // new view and receive the current context each time.
        produtoresAdapter.setContext(getContext());
        talhoesAdapter.setContext(getContext());
        produtoresSpinner.setAdapter(produtoresAdapter);
        talhoesSpinner.setAdapter(talhoesAdapter);

        // The areas query starts first. The other two queries start at the end of this method,
        // after their listeners are attached.
        liveQueryAreas.start();

        produtoresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Document item = (Document) produtoresSpinner.getSelectedItem();
                // Only a different produtor restarts the talhão query. Reselecting the same one
                // still re-enables the add button and re-arms the restore observer.
                if (!item.getId().equals(previousProdutorId)) {
                    try {
                        // The query is stopped before its keys change and started again once both
                        // bounds are set.
                        liveQueryTalhoes.stop();
                        // In Couchbase view collation, null sorts before every other value and an
                        // empty map after them. So start [id, null] and end [id, {}] span every
                        // key whose first element is this produtor's id.
                        List<Object> values = Arrays.asList(item.getProperty("_id").toString(), null);
                        liveQueryTalhoes.setStartKey(values);
                        values = Arrays.asList((Object)item.getProperty("_id").toString(), (Object)new HashMap());
                        liveQueryTalhoes.setEndKey(values);
                        liveQueryTalhoes.start();
                        talhoesSpinner.setEnabled(true);
                        // The adapter is set again because onNothingSelected clears it.
                        talhoesSpinner.setAdapter(talhoesAdapter);
                    } catch (Exception e) {
                        Log.e(TAG, "falhao reiniciando adapter talhoes", e);
                    }
                }

                Button buttonAddTalhao = (Button) mView.findViewById(R.id.buttonAddTalhao);
                buttonAddTalhao.setEnabled(true);
                previousProdutorId = item.getId();

                // A new observer is registered on every produtor selection. It unregisters after
                // applying the saved talhao position, or when the next selection replaces it. It applies only while the produtor
                // spinner sits at the restored produtor position, so a saved talhao index is never
                // applied to another produtor's list.
                DataSetObserver talhaoPositionRestoreObserver = new DataSetObserver()  {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        // Example: with saved talhão position 3 and only 2 rows loaded, nothing is
                        // selected and the observer waits for the next change. Once 4 or more rows
                        // arrive while the restored produtor is selected, it selects row 3 and
                        // removes itself.
                        if (talhoesAdapter.getCount() > 0
                                && talhaoRestoredPosition >= 0
                                && talhaoRestoredPosition < talhoesAdapter.getCount()
                                && produtoresSpinner.getSelectedItemPosition() == produtorRestoredPosition) {
                            try {
                                talhoesSpinner.setSelection(talhaoRestoredPosition);
                                talhoesAdapter.unregisterDataSetObserver(this);
                            } catch (Exception e) {}
                        }
                    }

                };

                // The previous observer may already have removed itself, in which case
                // unregistering throws and the exception is ignored. Either way, at most one
                // restore observer stays registered.
                if (talhaoRestoreObserver != null) {
                    try {
                        talhoesAdapter.unregisterDataSetObserver(talhaoRestoreObserver);
                    } catch (Exception e) {}
                }
                talhaoRestoreObserver = talhaoPositionRestoreObserver;
                talhoesAdapter.registerDataSetObserver(talhaoPositionRestoreObserver);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clearing the adapter and disabling the add button keep a talhão from being
                // chosen or added without a produtor. onItemSelected sets the adapter back.
                talhoesSpinner.setAdapter(null);
                talhoesSpinner.setEnabled(false);
                Button buttonAddTalhao = (Button) mView.findViewById(R.id.buttonAddTalhao);
                buttonAddTalhao.setEnabled(false);
            }
        });


        talhoesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Document item = (Document)talhoesSpinner.getSelectedItem();
                // A null item means the talhão list has no selection. It is reported as no talhão
                // with both flags false.
                if(item != null) {
                    final String id_ = item.getId();
                    if(!id_.equals(previousTalhaoId)) {
                        // The book and recomendação lookups run in the background. The result
                        // array holds id, hasBook and hasRecomendacao in that order, matching the
                        // casts in onPostExecute.
                        new AsyncTask() {
                            @Override
                            protected Object[] doInBackground(Object[] params) {
                                try {
                                    String id = String.valueOf(params[0]);
                                    Application app = (Application) getActivity().getApplication();
                                    return new Object[]{id, dbUtils.hasBookFromTalhao(app, id), dbUtils.hasRecomendacaoFromTalhao(app, id)};
                                }catch (Exception e){
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // onDetach clears the listener, so a result that arrives after
                                // detach is dropped.
                                if(o == null || mListener == null) return;
                                super.onPostExecute(o);
                                Object[] res = (Object[]) o;
                                mListener.onFragmentInteraction((String)res[0], (Boolean)res[1], (Boolean)res[2]);
                            }
                        }.execute(id_);
                        // Set as soon as the task is launched rather than when it finishes, so
                        // selecting the same talhão again while the lookup runs does not start
                        // another.
                        previousTalhaoId = id_;
                    }
                }else{
                    previousTalhaoId = null;
                    mListener.onFragmentInteraction(null, false, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                previousTalhaoId = null;
                mListener.onFragmentInteraction(null, false, false);
            }
        });


        Button buttonAddProdutor = (Button) mView.findViewById(R.id.buttonAddProdutor);
        buttonAddProdutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewUtils.debounceClick(v);
                NewProdutorDialog dialogNewProdutor = new NewProdutorDialog();
                dialogNewProdutor.show(getFragmentManager(), "fragmentDialogNewProdutor");
            }
        });
        Button buttonAddTalhao = (Button) mView.findViewById(R.id.buttonAddTalhao);
        buttonAddTalhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewUtils.debounceClick(v);
                // The add button is enabled only while a produtor is selected, so the selected
                // item here is that produtor. Its properties are copied into a new map for the
                // dialog.
                Spinner spinner = (Spinner) mView.findViewById(R.id.produtores);
                Document item = (Document) spinner.getSelectedItem();
                ContornoDialogFragment_v2 dialogo = new ContornoDialogFragment_v2();
                dialogo.setCanRecord(true);
                dialogo.setProdutor(new HashMap<String, Object>(item.getProperties()));
                dialogo.show(getFragmentManager(), "new_contorno_dialog_fragment_");
            }
        });

        // Started after the adapters and listeners are attached, so the first results reach them.
        // The talhão query runs with the keys set in onCreate until a produtor is selected.
        liveQueryProdutores.start();
        liveQueryTalhoes.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate builds the adapters, so the restore observers see the saved
        // positions. A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        restoreData();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared before saving. saveData still reads the spinners, which the
        // fields hold even after onDestroyView.
        mListener = null;
        saveData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queries stop with the view so they no longer drive adapters bound to destroyed
        // spinners. onViewCreated starts them again for the next view.
        liveQueryAreas.stop();
        liveQueryTalhoes.stop();
        liveQueryProdutores.stop();
    }

    private void restoreData() {
        SharedPreferences prefs = getActivity().getSharedPreferences("order", Context.MODE_APPEND);

        Log.d(TAG, "" + prefs.getBoolean("saved", false));
        // Positions are only overwritten when the saved flag is set. A missing key falls back to
        // -1, which both restore observers skip.
        if (prefs.getBoolean("saved", false)) {

            produtorRestoredPosition = prefs.getInt("activeProdutorPosition", -1);
            talhaoRestoredPosition = prefs.getInt("activeTalhaoPosition", -1);
        }
    }

    public void saveData() {
        Log.d("msg", "Save Instance");
        SharedPreferences prefs = getActivity().getSharedPreferences("order", Context.MODE_APPEND);
        SharedPreferences.Editor e = prefs.edit();

        e.putBoolean("saved", true);
        // getSelectedItemPosition returns -1 when nothing is selected. That value is stored and
        // later ignored by the observers.
        e.putInt("activeProdutorPosition", produtoresSpinner.getSelectedItemPosition());
        e.putInt("activeTalhaoPosition", talhoesSpinner.getSelectedItemPosition());

        // commit writes synchronously, so the positions are stored before detach completes.
        e.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * talhaoId is null with both flags false when no talhão is selected. Otherwise the flags
         * come from the background lookups.
         */
        void onFragmentInteraction(String talhaoId, Boolean hasBook, Boolean hasRecomendacao);
    }
}
