/*
 * Shows recent pest-sampling documents from the Couchbase Lite view "amostragens/recentes2" as a
 * list, newest first, limited by a saved "since" time in seconds. One second after the view is
 * created, DataLoader builds a live query with end key [since, null] and attaches two change
 * listeners. The first sets the tab icon (red if any sample reached control, otherwise gray, which
 * also cancels notification 1) and the row count shown in the tab title. The second enables or
 * disables the reset button and refreshes the tab strip. The reset button moves the "since" time
 * to now, the toggle switches between all rows and rows since that time, and tapping a row opens
 * MonitoramentoActivityV2.
 */
package com.evmero.agcampo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MonitoramentosRecentesFragment extends ListFragment implements SectionsPagerAdapter.CustomIcon, SectionsPagerAdapter.CustomTitle {

    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String TAG = "MonitoramentosRecentes";

    private AmostragensPragasAdapter amostragensPragasRecentesAdapter;

    private LiveQuery liveQueryAmostragens;

    private com.couchbase.lite.View viewAmostragens;

    private Application mLite;

    private ToggleButton showAll;

    private Button resetTimer;

    private View loadingLayout;

    /**
     * When set, its "since" value overrides the time stored in the "recent_view_time" preferences
     * when the query is first built, and the reset button updates it as well.
     */
    private Bundle myArguments;


    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    /**
     * Retaining the instance keeps the fragment and its live query across configuration changes;
     * onCreate still reassigns mLite from the hosting activity's Application.
     */
    public static MonitoramentosRecentesFragment newInstance(Application lite, Bundle arguments) {
        MonitoramentosRecentesFragment fragment = new MonitoramentosRecentesFragment();
        fragment.mLite = lite;
        fragment.setMyArguments(arguments);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLite = (Application) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is inserted at index 0 and then the header is inserted at index 0, so the
        // header ends up first in the layout, followed by the list and then the layout's own
        // children.
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.monitoramento_pragas_list_fragment, container, false);
        mainView.addView(listView, 0);
        View headerView = inflater.inflate(R.layout.amostragens_recentes_header, container, false);
        mainView.addView(headerView, 0);
        loadingLayout = mainView.findViewById(R.id.loadingLayout);

        return mainView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurCheckPosition);
    }

    private int mCurCheckPosition = 0;
    View mOldSelection = null;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Only the previously tapped row gets its background cleared to transparent.
        if (mOldSelection != null) {
            mOldSelection.setBackgroundColor(Color.TRANSPARENT);
        }
        mOldSelection = v;

        showDetails(position);
    }

    /**
     * Reads contorno_id from the tapped sample, loads that field and its client document, and
     * passes their ids and names as extras; any exception on the way is swallowed and no activity
     * starts.
     */
    void showDetails(int index) {
        mCurCheckPosition = index;

        try {
            Intent intent = new Intent(getActivity(), MonitoramentoActivityV2.class);
            Document amostragem = (Document) getListAdapter().getItem(index);
            String talhaoId = amostragem.getProperty("contorno_id").toString();
            intent.putExtra("contorno_id", talhaoId);

            // This extra is written again below from the field's own _id, which replaces this
            // value.
            intent.putExtra("TalhaoId", talhaoId);

            Document talhao = amostragem.getDatabase().getExistingDocument(talhaoId);
            // The field's stored area is divided by 10000 as a float, e.g. 25000 gives 2.5.
            intent.putExtra("TalhaoAreaHa", Float.parseFloat(String.valueOf(talhao.getProperty("area"))) / 10000);

            String clienteId = talhao.getProperty("cliente_id").toString();

            if (talhao != null) {
                Document cliente = talhao.getDatabase().getExistingDocument(clienteId);
                intent.putExtra("Produtor", cliente.getProperty("nome").toString());
                intent.putExtra("ProdutorId", cliente.getProperty("_id").toString());
                intent.putExtra("Talhao", talhao.getProperty("descricao").toString());
                intent.putExtra("TalhaoId", talhao.getProperty("_id").toString());

                startActivity(intent);
                Log.d(TAG, "Voltando da MonitoramentoActivity.class");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the notification with id 1; it is called when no listed sample has reached control.
     */
    public void cancelRedAlert() {
        NotificationManager mNM = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        int NOTIFICATION = 1;
        mNM.cancel(NOTIFICATION);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts one second after the view exists; the helper mLite.ash is passed to the
        // task as params[0].
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataLoader dataLoader = new DataLoader();
                dataLoader.view = view;
                dataLoader.execute(mLite.ash);
            }
        }, 1000);
    }

    private int mIconId = R.drawable.graybug;

    @Override
    public int getCustomIconResource() {
        return mIconId;
    }

    private int mCounter;

    @Override
    public String getCustomTitle() {
        // For example, a count of 3 gives "Recentes (3)", and a count of 0 gives just "Recentes".
        if (mCounter > 0)
            return String.format("Recentes (%d)", mCounter);

        return "Recentes";
    }

    public void setTabsStrip(MyPagerSlidingTabStrip tabsStrip) {
        this.tabsStrip = tabsStrip;
    }

    public MyPagerSlidingTabStrip getTabsStrip() {
        return tabsStrip;
    }

    private MyPagerSlidingTabStrip tabsStrip;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The live query is stopped, and references to the query, view and adapter are dropped,
        // when the fragment is destroyed.
        amostragensPragasRecentesAdapter = null;
        if (liveQueryAmostragens != null)
            liveQueryAmostragens.stop();
        liveQueryAmostragens = null;
        viewAmostragens = null;
    }

    /**
     * onPreExecute runs on the UI thread and wires the buttons, doInBackground builds the live
     * query and adapter, and onPostExecute attaches the adapter and hides the loading layout.
     */
    class DataLoader extends AsyncTask {
        public View view;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAll = (ToggleButton) view.findViewById(R.id.checkbox);

            resetTimer = (Button) view.findViewById(R.id.button3);
            resetTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Time in seconds, rounded into the next second: now = 1,700,000,000,500
                        // ms gives (1,700,000,001,500) / 1000 = 1,700,000,001.
                        long ts = (Calendar.getInstance().getTimeInMillis() + 1000) / 1000;

                        SharedPreferences settings = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("date_time", ts);
                        editor.commit();

                        if (myArguments != null) {
                            myArguments.putLong("since", ts);
                        }

                        // The query is only narrowed and restarted while the toggle shows recent
                        // rows; with the toggle on, the new time is saved and only takes effect
                        // when the toggle is switched off.
                        if (!showAll.isChecked()) {
                            liveQueryAmostragens.setEndKey(Arrays.asList(new Long[]{ts, null}));

                            liveQueryAmostragens.stop();
                            liveQueryAmostragens.start();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
                    }

                    // After a first reset a stored time exists, so the show-all toggle can be
                    // used.
                    showAll.setEnabled(true);
                }
            });

            showAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The reset button stays disabled until the second change listener sees rows
                    // again with the toggle off.
                    resetTimer.setEnabled(false);

                    final Runnable retry = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharedPreferences settings = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                                long ts = settings.getLong("date_time", 0);

                                // With the toggle on, the end key [0, null] lets every row
                                // through. With it off, the time stored by the last reset is used
                                // again.
                                if (isChecked)
                                    liveQueryAmostragens.setEndKey(Arrays.asList(new Integer[]{0, null}));
                                else
                                    liveQueryAmostragens.setEndKey(Arrays.asList(new Long[]{ts, null}));

                                setListShown(false);
                                liveQueryAmostragens.stop();
                                liveQueryAmostragens.start();
                            } catch (Exception e) {
                                // Any exception, such as the live query still being null before
                                // doInBackground assigns it, posts this same runnable again after
                                // 500 ms, so it keeps retrying until the restart succeeds.
                                showAll.postDelayed(this, 500);
                            }
                        }
                    };

                    showAll.postDelayed(retry, 500);
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                viewAmostragens =
                        mLite.getDatabase().getView(String.format("%s/%s", "amostragens", "recentes2"));

                final AmostragemPragasStatusHelper ash = (AmostragemPragasStatusHelper) params[0];

                liveQueryAmostragens = viewAmostragens.createQuery().toLiveQuery();
                // In descending order the end key is the lower bound. Since null sorts before
                // numbers, [since, null] keeps rows whose key starts at since or later.
                liveQueryAmostragens.setDescending(true);

                // Bundle.getLong returns 0 when "since" is missing, which gives the end key [0,
                // null] and lets every row through.
                long lastVisitedTime = myArguments != null ? myArguments.getLong("since") :
                        getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND).getLong("date_time", 0);
                liveQueryAmostragens.setEndKey(Arrays.asList(new Long[]{lastVisitedTime, null}));

                liveQueryAmostragens.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        QueryEnumerator result = event.getRows();

                        // The icon is reset to gray on each change, so it only stays red while at
                        // least one current row still meets the check below.
                        mIconId = R.drawable.graybug;

                        if (result != null) {
                            if (result.getCount() > 0) {
                                // Red icon as soon as any sample has reached the control threshold
                                for (QueryRow r : result) {
                                    Document doc = r.getDocument();

                                    String cultura = doc.getProperty("cultura").toString();
                                    String fase = doc.getProperty("fase").toString();

                                    List monitoramentos = (List) doc.getProperty("monitoramentos");

                                    // A sample counts as reaching control when the entry at index
                                    // NUMERO_DE_CLASSES of the returned array is above zero.
                                    float[] ret = ash.algumMonitoramentoAtingiuControle(monitoramentos, cultura, fase);

                                    if (ret[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES] > 0f) {
                                        mIconId = R.drawable.redbug;
                                        break;
                                    }
                                }
                            }

                            // The notification can only be cancelled through the activity's UI
                            // thread, so this is skipped once the fragment is detached.
                            if (mIconId == R.drawable.graybug && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelRedAlert();
                                    }
                                });
                            }

                            // This count feeds the tab title and the reset-button state set by the
                            // second listener.
                            mCounter = result.getCount();
                        }
                    }
                });
                liveQueryAmostragens.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no rows there is nothing to reset. With rows and the
                                    // toggle off, a reset can hide them. While the toggle is on,
                                    // the state is left as set by the toggle listener.
                                    if (mCounter == 0)
                                        resetTimer.setEnabled(false);
                                    else if (mCounter > 0 && !showAll.isChecked())
                                        resetTimer.setEnabled(true);

                                    // After one second the list is shown again, hiding the
                                    // progress set by the toggle listener, and the tab strip
                                    // redraws so the new icon and title appear. Failures here,
                                    // such as a missing tab strip, are ignored.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                setListShown(true);
                                                tabsStrip.invalidate();
                                                tabsStrip.notifyDataSetChanged();
                                            }
                                            catch (Exception e) {
                                            }
                                        }
                                    }, 1000);
                                }
                            });
                        }
                    }
                });

                // The adapter is built here from the live query and mLite.ash, but it is attached
                // to the list only in onPostExecute on the UI thread.
                amostragensPragasRecentesAdapter =
                        new AmostragensPragasAdapter(getActivity(), liveQueryAmostragens, true, true, mLite.ash, true);

            } catch (Exception e) {
                e.printStackTrace();

                com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The screen was left before the delayed load finished: the query it started is
            // stopped, as onDestroy would have.
            if (getActivity() == null) {
                if (liveQueryAmostragens != null) liveQueryAmostragens.stop();
                return;
            }

            // The show-all toggle is only usable once a reset has stored a positive time.
            long lastVisitedTime = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND).getLong("date_time", 0);
            showAll.setEnabled(lastVisitedTime > 0);

            setListAdapter(amostragensPragasRecentesAdapter);

            // The gradient is gray at both ends and transparent in the middle, but with a height
            // of 0 the divider takes no space.
            GradientDrawable dg = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xFFBBBBBB, 0x00000000, 0xFFBBBBBB});
            getListView().setDivider(dg);
            getListView().setDividerHeight(0);

            loadingLayout.setVisibility(View.GONE);
        }
    }
}
