/*
 * Shows the recent pest sampling documents from the database view "amostragem/recentes2" in a
 * RecyclerView, filtered by a time cutoff, and reports their count and alert state to the tab
 * strip. onViewCreated waits one second, then runs DataLoader: onPreExecute wires the reset button
 * and the show-all toggle, doInBackground builds a descending live query with its listeners and
 * the adapter, and onPostExecute attaches the adapter. The cutoff is kept in two places that the
 * handlers update together: the "since" long in myArguments and the "date_time" long in the
 * "recent_view_time" preferences. Live query listeners write mCounter and mIconId, which
 * getCustomTitle and getCustomIconResource hand to the tab strip.
 */
package com.evmero.agcampo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class MonitoramentosRecentesFragment_v2 extends Fragment implements
        SectionsPagerAdapter.CustomIcon, SectionsPagerAdapter.CustomTitle {
    protected static final String TAG = "MonitoramentosRecentes";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Optional bundle passed through newInstance; its "since" long, when the bundle exists, takes
     * the place of the stored preference cutoff, and the reset and toggle handlers rewrite it.
     */
    private Bundle myArguments;
    private AmostragemPragasAdapter_v2 amostragensPragasRecentesAdapter;
    private LiveQuery liveQueryAmostragens;
    private Button resetTimer;
    private ToggleButton showAll;
    private Long since;
    private View loadingLayout;
    /**
     * Row count of the latest live query result; shown in the tab title and used to enable or
     * disable the reset button.
     */
    private int mCounter = 0;
    /**
     * Tab icon: reset to the gray one on each query change and switched to the red one when a row
     * reaches control level.
     */
    private int mIconId = R.drawable.graybug;
    private MyPagerSlidingTabStrip tabsStrip;
    private View rootView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private com.couchbase.lite.View viewAmostragens;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    public MonitoramentosRecentesFragment_v2() {

    }

    /**
     * Keeps the bundle in myArguments, where DataLoader reads its "since" cutoff and the button
     * handlers update it.
     */
    public static MonitoramentosRecentesFragment_v2 newInstance(Bundle arg) {
        MonitoramentosRecentesFragment_v2 frag = new MonitoramentosRecentesFragment_v2();
        frag.setMyArguments(arg);
        return frag;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            int position = ((AmostragemPragasAdapter_v2)mRecyclerView.getAdapter()).getPosition();
        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage(), ex);
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.monitoramento_pragas_list_fragment_v2, container, false);
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(false);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        loadingLayout = rootView.findViewById(R.id.loadingLayout);
        // Asks the activity to rebuild its options menu for this page.
        getActivity().invalidateOptionsMenu();
        return rootView;
    }


    /**
     * Removes the posted notification with id 1; called when no row has reached control level. Any
     * failure, such as a detached fragment with no activity, is ignored.
     */
    public void cancelRedAlert() {
        try {
            NotificationManager manager = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(1);
        }catch (Exception ex) {

        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        showAll = (ToggleButton)view.findViewById(R.id.checkbox);
        resetTimer = (Button) view.findViewById(R.id.button3);

        // Loading is deferred one second after the view exists; the runnable returns early if the
        // fragment has been detached by then, since the loader needs the Application for the
        // database and the status helper.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DataLoader dataLoader = new DataLoader();
                dataLoader.view = rootView;
                // Restores the toggle state saved by onSaveInstanceState under "showAllStatus",
                // defaulting to false when there is no saved state.
                if (savedInstanceState != null) {
                    dataLoader.mustShowAll = savedInstanceState.getBoolean("showAllStatus", false);
                } else {
                    dataLoader.mustShowAll = false;
                }
                if (getActivity() == null) {
                    return;
                }
                if (getActivity() != null) {
                    Application app = (Application) getActivity().getApplication();
                    AmostragemPragasStatusHelper ash = app.getAsh();
                    dataLoader.execute(ash);
                }
            }
        };
        rootView.postDelayed(r, 1000);
        // Long presses on list rows are routed to onContextItemSelected.
        registerForContextMenu(mRecyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getCustomIconResource() {
        return mIconId;
    }

    /**
     * Example: with mCounter 3 the tab reads "Recentes (3)"; with 0 it reads just "Recentes".
     */
    @Override
    public String getCustomTitle() {
        if (mCounter > 0)
            return String.format("Recentes (%d)", mCounter);
        else
            return "Recentes";
    }

    public void setTabsStrip(MyPagerSlidingTabStrip strip) {
        tabsStrip = strip;
    }

    public MyPagerSlidingTabStrip getTabsStrip() {
        return tabsStrip;
    }

    /**
     * Stops the live query so its listeners stop firing for this fragment, then drops the query,
     * view and adapter references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        amostragensPragasRecentesAdapter = null;
        if (liveQueryAmostragens != null)
            liveQueryAmostragens.stop();
        liveQueryAmostragens = null;
        viewAmostragens = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated when the fragment is recreated.
        outState.putBoolean("showAllStatus", showAll.isChecked());
    }

    /**
     * Posted on the default EventBus when the user resets the cutoff; lastViewed holds the new
     * cutoff in seconds.
     */
    public class ResetTimerEvent {
        final long lastViewed;

        public ResetTimerEvent(long lastViewed) {
            this.lastViewed = lastViewed;
        }
    }

    /**
     * Takes the AmostragemPragasStatusHelper as its only parameter. onPreExecute runs on the UI
     * thread before doInBackground, so the handlers it installs can fire while
     * liveQueryAmostragens is still null; refreshRunnable copes with that by retrying.
     */
    class DataLoader extends AsyncTask {
        public View view;
        public boolean mustShowAll;

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Application app = (Application) getActivity().getApplication();
                Database database = app.getDatabase();
                viewAmostragens = database.getView(String.format("%s/%s", "amostragem", "recentes2"));
                AmostragemPragasStatusHelper ash = (AmostragemPragasStatusHelper) params[0];

                liveQueryAmostragens = viewAmostragens.createQuery().toLiveQuery();
                liveQueryAmostragens.setDescending(true);
                long since = 0;
                // A bundle without "since" yields 0 from getLong, the same as a preference that
                // was never written.
                if (myArguments != null) {
                    since = myArguments.getLong("since");
                } else {
                    SharedPreferences prefs = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                    since = prefs.getLong("date_time", 0);
                }
                // With a descending query the end key is the lower bound: rows run from the
                // highest key down to [since, null], so raising since drops older rows.
                liveQueryAmostragens.setEndKey(java.util.Arrays.asList((Object) since, null));
                // First listener: recomputes the launcher badge, the alert icon and the row count
                // on every result change.
                liveQueryAmostragens.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        try {
                            QueryEnumerator rows = event.getRows();
                            // Reset first so the icon returns to gray when no row still qualifies.
                            mIconId = R.drawable.graybug;

                            if (rows != null) {
                                if (rows.getCount() > 0) {
                                    // The launcher badge shows the row count, e.g. 5 rows give
                                    // badge 5; an empty result clears the badge.
                                    ShortcutBadger.applyCount(getActivity(), rows.getCount());
                                    for (Iterator<QueryRow> it = rows.iterator(); it.hasNext();) {
                                        QueryRow row = it.next();
                                        if (isCancelled()) {
                                            return;
                                        }
                                        Document doc = row.getDocument();
                                        String cultura = doc.getProperty("cultura").toString();
                                        String fase = doc.getProperty("fase").toString();
                                        List monitoramentos = (List) doc.getProperty("monitoramentos");
                                        float[] statuses = ash.algumMonitoramentoAtingiuControle(monitoramentos, cultura, fase);
                                        // The helper's array holds a value above zero at index
                                        // NUMERO_DE_CLASSES when some monitoring reached control
                                        // level; the first such row turns the icon red and ends
                                        // the scan.
                                        if (statuses[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES] > 0.0f) {
                                            mIconId = R.drawable.redbug;
                                            break;
                                        }
                                    }
                                } else {
                                    ShortcutBadger.removeCount(getActivity());
                                }

                                // Only a gray result cancels the notification, and the cancel is
                                // run on the UI thread.
                                if (mIconId == R.drawable.graybug) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cancelRedAlert();
                                            }
                                        });
                                    }
                                }

                                mCounter = rows.getCount();
                            }
                            // Hides the loading overlay that the show-all toggle shows while the
                            // query restarts.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception ex) {
                            Log.e(TAG, "" + ex.getStackTrace().toString());
                        }
                    }
                });

                // When the task was cancelled, the second listener and the adapter are not set up.
                if (isCancelled()) {
                    return null;
                }

                // Second listener: sets the reset button from mCounter, which the first listener
                // writes, then refreshes the tab strip after one second so it reads the new title
                // and icon.
                liveQueryAmostragens.addChangeListener(new LiveQuery.ChangeListener() {
                    @Override
                    public void changed(LiveQuery.ChangeEvent event) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No rows disables reset; rows enable it only while show-all
                                    // is off, and with show-all on the button keeps its current
                                    // state.
                                    if (mCounter == 0) {
                                        resetTimer.setEnabled(false);
                                    } else if (mCounter > 0 && !showAll.isChecked()) {
                                        resetTimer.setEnabled(true);
                                    }
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                tabsStrip.invalidate();
                                                tabsStrip.notifyDataSetChanged();
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }, 1000);
                                }
                            });
                        }
                    }
                });

                Application finalApp = (Application) getActivity().getApplication();
                // The adapter gets the live query and the application's status helper;
                // onPostExecute attaches it to the RecyclerView.
                amostragensPragasRecentesAdapter =
                        new AmostragemPragasAdapter_v2(getActivity(), liveQueryAmostragens, true, true, finalApp.ash, false);
                amostragensPragasRecentesAdapter.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String talhaoId = "";
                            String produtorId = "";

                            // The row's ViewHolder is stored in the clicked view's tag under
                            // R.id.view_tag.
                            int pos = ((AmostragemPragasAdapter_v2.ViewHolder) view.getTag(R.id.view_tag)).getAdapterPosition();
                            Intent intent = new Intent(getActivity(), MonitoramentoActivityV2.class);
                            Document doc = (Document) amostragensPragasRecentesAdapter.getItem(pos);
                            talhaoId = doc.getProperty("contorno_id").toString();
                            Document contornoDoc = (Document) amostragensPragasRecentesAdapter.getContornoFromMemCache(talhaoId);

                            // The activity starts only when both the field document and its client
                            // document are found in the adapter's memory caches; otherwise the
                            // click does nothing.
                            if (contornoDoc != null) {
                                produtorId = contornoDoc.getProperty("cliente_id").toString();
                                Document clienteDoc = (Document) amostragensPragasRecentesAdapter.getClienteFromMemCache(produtorId);
                                if (clienteDoc != null) {
                                    intent.putExtra("Produtor", clienteDoc.getProperty("nome").toString());
                                    intent.putExtra("ProdutorId", produtorId);
                                    intent.putExtra("Talhao", contornoDoc.getProperty("descricao").toString());
                                    intent.putExtra("TalhaoId", talhaoId);
                                    // The area property is divided by 10000 for the TalhaoAreaHa
                                    // extra, e.g. 25000 becomes 2.5.
                                    float areaHa = Float.parseFloat(String.valueOf(contornoDoc.getProperty("area"))) / 10000.0f;
                                    intent.putExtra("TalhaoAreaHa", areaHa);
                                    startActivity(intent);
                                }
                            }
                        } catch (Exception ex) {
                            // Any missing property, parse error or bad position ends in this short
                            // message.
                            Toast.makeText(finalApp, "Falha ao abrir detalhes do monitoramento", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "Error creating liveQuery.", ex);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset button: makes now the new cutoff, persists it, mirrors it into myArguments,
            // announces it on EventBus and restarts the query unless show-all is on.
            resetTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Cutoff in seconds, one second ahead of now: 5000400 ms gives (5000400 +
                        // 1000) / 1000 = 5001.
                        long date_time = (Calendar.getInstance().getTimeInMillis() + 1000) / 1000;
                        SharedPreferences prefs = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("date_time", date_time);
                        // commit writes synchronously, so the stored value is in place before the
                        // query restarts.
                        edit.commit();
                        if (myArguments == null) {
                            myArguments = new Bundle();
                        }
                        myArguments.putLong("since", date_time);

                        EventBus.getDefault().post(new ResetTimerEvent(date_time));

                        if (!showAll.isChecked()) {
                            liveQueryAmostragens.setEndKey(java.util.Arrays.asList((Object) date_time, null));
                            // Stopping and starting re-runs the live query with the new end key.
                            liveQueryAmostragens.stop();
                            liveQueryAmostragens.start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Error creating liveQuery.", ex);
                    }
                    // After a reset a cutoff exists, so show-all becomes usable.
                    showAll.setEnabled(true);
                }
            });

            // Re-applies the end key from the toggle: show-all uses [0, null], otherwise the
            // stored cutoff, and myArguments "since" is updated to match.
            final Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                        long date_time = prefs.getLong("date_time", 0);
                        if (myArguments == null) {
                            myArguments = new Bundle();
                        }

                        if (showAll.isChecked()) {
                            liveQueryAmostragens.setEndKey(Arrays.asList(0, null));
                            myArguments.putLong("since", 0);
                        } else {
                            liveQueryAmostragens.setEndKey(Arrays.asList(date_time, null));
                            myArguments.putLong("since", date_time);
                        }

                        liveQueryAmostragens.stop();
                        liveQueryAmostragens.start();
                    } catch (Exception ex) {
                        // Any failure, such as the live query not yet created by doInBackground,
                        // retries after 500 ms until it succeeds.
                        showAll.postDelayed(this, 500);
                    }
                }
            };

            showAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reset is disabled and the loading overlay shown until the restarted query
                    // reports back through the listeners.
                    resetTimer.setEnabled(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    showAll.postDelayed(refreshRunnable, 500);
                }
            });

            // When the toggle is already checked, the refresh is posted directly, since the
            // listener just installed only sees later changes.
            if (showAll.isChecked()) {
                showAll.post(refreshRunnable);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (isCancelled()) return;

            if (getActivity() != null) {
                SharedPreferences prefs = getActivity().getSharedPreferences("recent_view_time", Context.MODE_APPEND);
                long date_time = prefs.getLong("date_time", 0);
                // Show-all is enabled only once the reset button has stored a cutoff above 0.
                showAll.setEnabled(date_time > 0);
                // Attaches the adapter built in doInBackground; it is null if that step threw.
                mRecyclerView.setAdapter(amostragensPragasRecentesAdapter);
                int[] colors = {0xFFBBBBBB, 0, 0xFFBBBBBB};
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }
}
