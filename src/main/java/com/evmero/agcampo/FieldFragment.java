/*
 * Shows two linked pickers, one for produtor documents and one for the talhão documents of the
 * chosen produtor, both fed by Couchbase Lite live queries, and opens follow-up screens for the
 * chosen talhão. onCreateView inflates the layout and disables the action panels. onResume builds
 * the queries and adapters, restores the saved spinner positions and wires every listener.
 * Selecting a produtor rebuilds the talhão query, and selecting a talhão enables only the panels
 * that have data. saveData stores both positions in SharedPreferences before each screen launch
 * and in onStop, and onResume reads them back. Replication events are logged, and their errors are
 * shown as a toast.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.replicator.Replication;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Supplies the tab title and icon through the two SectionsPagerAdapter interfaces, and receives
 * replication progress through changed().
 */
public class FieldFragment extends Fragment implements SectionsPagerAdapter.CustomTitle, SectionsPagerAdapter.CustomIcon, Replication.ChangeListener {

    /**
     * Root view from onCreateView. All findViewById calls in saveData and in the listeners go
     * through it, so they rely on onCreateView having run first.
     */
    private View mView;

    private Spinner produtoresSpinner;
    private Spinner talhoesSpinner;

    private TextView textViewInstrucoes;
    private TextView textViewVersion;
    private LinearLayout atividadesTalhaoLayout;
    private RelativeLayout bookLayout;
    private RelativeLayout recomendacaoLayout;
    private RelativeLayout aplicacaoLayout;

    private Button viewContorno;

    private ProdutoresAdapter produtoresAdapter;
    private TalhoesAdapter talhoesAdapter;

    /**
     * Both queries are rebuilt on every onResume. liveQueryTalhoes holds the unfiltered query; the
     * per-produtor query built in the selection listener is never stored here.
     */
    private LiveQuery liveQueryProdutores;
    private LiveQuery liveQueryTalhoes;

    /**
     * Saved spinner indexes, -1 when there is nothing to restore. onResume loads them from prefs,
     * and the one-shot observers use them once rows arrive. Because setRetainInstance(true) keeps
     * this instance, the values survive configuration changes.
     */
    private int produtorRestoredPosition = -1;
    private int talhaoRestoredPosition = -1;

    /**
     * Hidden as soon as the view is inflated; no other method here changes it.
     */
    public ProgressBar sync_progress;

    private String TAG = "FieldFragment";

    /**
     * Stores both spinner positions under the "order" preferences. An empty spinner reports
     * AdapterView.INVALID_POSITION (-1), which the restore checks reject because they need a value
     * of 0 or more. Every screen launch calls this first, so returning to this tab reselects the
     * same produtor and talhão.
     */
    public void saveData() {

        Log.d("msg","Save Instance");
        SharedPreferences prefs = getActivity().getSharedPreferences("order",Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();

        // The flag lets onResume tell a stored position apart from one that was never saved.
        editor.putBoolean("saved", true);

        this.produtoresSpinner = (Spinner) mView.findViewById(R.id.produtores);

        editor.putInt("activeProdutorPosition", this.produtoresSpinner.getSelectedItemPosition());

        this.talhoesSpinner = (Spinner) mView.findViewById(R.id.talhoes);

        editor.putInt("activeTalhaoPosition", this.talhoesSpinner.getSelectedItemPosition());

        // commit() writes synchronously, so the positions are stored before startActivity runs in
        // the click handlers.
        editor.commit();
    }

    /**
     * Positions go to SharedPreferences instead of the Bundle, so the same values serve onResume
     * after a plain return from another activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        this.saveData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Application application = (Application) getActivity().getApplication();

        // Shows "Visitante" for a guest session or when there is no user id. Otherwise it shows
        // the current user id.
        String id_usuario = "Visitante";
        if (!application.getGuestBoolean() && application.getCurrentUserId() != null) {
            id_usuario = application.getCurrentUserId();
        }
        // textViewVersion was found in onCreateView, which runs before onViewCreated, so it is set
        // by now.
        this.textViewVersion.setText("Versão: 2.6.9-release / 91 Conectado como: " + id_usuario);
    }

    /**
     * Rebuilds the queries and adapters and rewires every listener each time the fragment resumes.
     * The saved positions are read first so that the observers registered below can use them.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        final View.OnClickListener contornoClickListener;

        SharedPreferences prefs = getActivity().getSharedPreferences("order",Context.MODE_APPEND);

        Log.d(TAG, "" + prefs.getBoolean("saved", false));

        // Without the saved flag, the restored positions keep whatever value this retained
        // instance already held.
        if (prefs.getBoolean("saved", false)) {

            this.produtorRestoredPosition = prefs.getInt("activeProdutorPosition", -1);
            this.talhaoRestoredPosition = prefs.getInt("activeTalhaoPosition", -1);
        }

        Application application = (Application) getActivity().getApplication();

        // View Produtores
        com.couchbase.lite.View produtores = application.getDatabase().getView(String.format("%s/%s", "cliente", "produtores"));
        // The view name is formed as "design/view", here "cliente/produtores".
        this.liveQueryProdutores = produtores.createQuery().toLiveQuery();
        this.produtoresAdapter = new ProdutoresAdapter(getActivity(), this.liveQueryProdutores, true);

        // View Talhoes
        final com.couchbase.lite.View viewTalhoes = application.getDatabase().getView(String.format("%s/%s", "contorno", "produtorestalhoes5"));
        this.liveQueryTalhoes = viewTalhoes.createQuery().toLiveQuery();
        // This adapter uses the unfiltered query and is replaced on the first produtor selection.
        // Until then it keeps talhoesAdapter non-null for the notifyDataSetInvalidated calls in
        // the listeners.
        this.talhoesAdapter = new TalhoesAdapter(getActivity(), this.liveQueryTalhoes, true);
        
        this.produtoresSpinner = (Spinner) mView.findViewById(R.id.produtores);
        this.talhoesSpinner = (Spinner) mView.findViewById(R.id.talhoes);

        this.produtoresSpinner.setEnabled(true);

        // The adapter is attached only when the spinner has none. The talhão spinner stays
        // disabled until a produtor is selected.
        if (this.produtoresSpinner.getAdapter() == null) {
            this.talhoesSpinner.setEnabled(false);
            this.produtoresSpinner.setAdapter(this.produtoresAdapter);
        }

        // Produtores Spinner Create and Configure

        final DataSetObserver produtoresObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (FieldFragment.this.produtorRestoredPosition >= 0 && FieldFragment.this.produtorRestoredPosition < FieldFragment.this.produtoresAdapter.getCount()) {
                    FieldFragment.this.produtoresSpinner.setSelection(FieldFragment.this.produtorRestoredPosition);
                }
                try {
                    FieldFragment.this.produtoresAdapter.unregisterDataSetObserver(this);
                } catch (Exception e) {
                }
            }
        };

        this.produtoresAdapter.registerDataSetObserver(produtoresObserver);

        final LiveQuery liveQueryTalhoes = this.liveQueryTalhoes;
        // Each produtor selection gets its own talhão query and adapter. The old adapter is
        // invalidated first, so the observers on it reset the panels.
        this.produtoresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Document doc = (Document) FieldFragment.this.produtoresSpinner.getSelectedItem();
                com.couchbase.lite.LiveQuery liveQueryTalhoes;

                liveQueryTalhoes = viewTalhoes.createQuery().toLiveQuery();

                try {
                    // The compound keys of the view begin with the produtor id. In CouchDB-style
                    // collation null sorts lowest and an object sorts highest, so the range from
                    // [id, null] to [id, {}] takes every key whose first element is the id.
                    // Example: id "p1" covers ["p1", "a"] and ["p1", 7], but not ["p2", ...].
                    liveQueryTalhoes.setStartKey(Arrays.asList(doc.getProperty("_id").toString(),null));
                    HashMap hashMap2 = new HashMap();
                    liveQueryTalhoes.setEndKey(Arrays.asList(doc.getProperty("_id").toString(),hashMap2));
                } catch (Exception e) {
                }

                // Fires onInvalidated on the observer added for the previous produtor, which hides
                // the activity panel and disables the contorno button before the new list is
                // shown.
                FieldFragment.this.talhoesAdapter.notifyDataSetInvalidated();
                FieldFragment.this.talhoesAdapter = new TalhoesAdapter(getActivity(), liveQueryTalhoes, true);

                FieldFragment.this.talhoesSpinner.setEnabled(true);
                FieldFragment.this.talhoesSpinner.setAdapter(FieldFragment.this.talhoesAdapter);

                // Applies the restored talhão index only while the restored produtor is the one
                // selected, so a saved index is never used on another produtor's list. Example:
                // saved produtor 2 and talhão 1; choosing produtor 0 leaves the talhão selection
                // alone. The observer removes itself only after applying the index, so until then
                // it checks again on each change.
                final DataSetObserver talhoesObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();

                        if (FieldFragment.this.talhoesAdapter.getCount() > 0 && FieldFragment.this.talhaoRestoredPosition >= 0 && FieldFragment.this.talhaoRestoredPosition < FieldFragment.this.talhoesAdapter.getCount()) {
                            if (FieldFragment.this.produtoresSpinner.getSelectedItemPosition() == FieldFragment.this.produtorRestoredPosition) {
                                try {
                                    FieldFragment.this.talhoesSpinner.setSelection(FieldFragment.this.talhaoRestoredPosition);
                                    FieldFragment.this.talhoesAdapter.unregisterDataSetObserver(this);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                };

                FieldFragment.this.talhoesAdapter.registerDataSetObserver(talhoesObserver);

                // Resets the UI whenever this adapter is invalidated, which happens on the next
                // produtor selection or in onNothingSelected.
                FieldFragment.this.talhoesAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        FieldFragment.this.textViewInstrucoes.setVisibility(View.VISIBLE);
                        FieldFragment.this.atividadesTalhaoLayout.setVisibility(View.GONE);

                        enableDisableView(FieldFragment.this.viewContorno,false);
                    }
                });
                // Adding a talhão needs a selected produtor, so the button is enabled only here
                // and disabled again in onNothingSelected.
                Button button2 = (Button) mView.findViewById(R.id.buttonAddTalhao);
                button2.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // The invalidation also triggers the reset observer registered on this adapter
                // during the last selection.
                FieldFragment.this.talhoesAdapter.notifyDataSetInvalidated();
                FieldFragment.this.talhoesSpinner.setEnabled(false);

                Button button2 = (Button) mView.findViewById(R.id.buttonAddTalhao);
                button2.setEnabled(false);
                FieldFragment.this.textViewInstrucoes.setVisibility(View.VISIBLE);
                button2.setEnabled(false);
                enableDisableView(FieldFragment.this.bookLayout,false);
                enableDisableView(FieldFragment.this.recomendacaoLayout,false);
                enableDisableView(FieldFragment.this.viewContorno,false);
            }
        });

        // Talhoes Spinner Create and Configure

        this.talhoesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Shows the activity panel. Each of the three sections is enabled only when dbUtils
            // reports data of that kind for the selected talhão id.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FieldFragment.this.atividadesTalhaoLayout.setVisibility(View.VISIBLE);
                FieldFragment.this.textViewInstrucoes.setVisibility(View.GONE);

                Document doc = (Document) FieldFragment.this.talhoesSpinner.getSelectedItem();
                Application application = (Application) getActivity().getApplication();
                Boolean hasBook = dbUtils.hasBookFromTalhao(application, doc.getId());
                enableDisableView(bookLayout, hasBook);
                Boolean hasRecomendacao = dbUtils.hasRecomendacaoFromTalhao(application, doc.getId());
                enableDisableView(recomendacaoLayout, hasRecomendacao);
                Boolean hasAplicacao = dbUtils.hasAplicacaoFromTalhao(application, doc.getId());
                enableDisableView(aplicacaoLayout, hasAplicacao);

                // The contorno button is enabled for any selected talhão; the click handler checks
                // for a missing polygon.
                enableDisableView(FieldFragment.this.viewContorno,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LinearLayout atividadesTalhaoLayout = (LinearLayout) FieldFragment.this.mView.findViewById(R.id.atividadesTalhaoLayout);
                atividadesTalhaoLayout.setVisibility(LinearLayout.GONE);
                FieldFragment.this.textViewInstrucoes.setVisibility(View.VISIBLE);
                enableDisableView(FieldFragment.this.bookLayout, false);
                enableDisableView(FieldFragment.this.recomendacaoLayout, false);
                enableDisableView(FieldFragment.this.aplicacaoLayout, false);
                enableDisableView(FieldFragment.this.viewContorno,false);
            }
        });

        Button buttonAddProdutor = (Button) FieldFragment.this.mView.findViewById(R.id.buttonAddProdutor);
        buttonAddProdutor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewUtils.debounceClick(view);

                NewProdutorDialog newFragment = new NewProdutorDialog();
                newFragment.show(getActivity().getSupportFragmentManager(), "fragmentDialogNewProdutor");
            }
         });

        Button buttonAddTalhao = (Button) FieldFragment.this.mView.findViewById(R.id.buttonAddTalhao);
        // Opens the contorno dialog in recording mode for the selected produtor, with a copy of
        // that document's properties.
        buttonAddTalhao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ViewUtils.debounceClick(view);

                Spinner produtoresSpinner = (Spinner) FieldFragment.this.mView.findViewById(R.id.produtores);

                Document produtor = (Document) produtoresSpinner.getSelectedItem();

                ContornoDialogFragment_v2 contornoDialogFragment = new ContornoDialogFragment_v2();
                contornoDialogFragment.show(FieldFragment.this.getFragmentManager(), "new_contorno_dialog_fragment_");

                // The setters come after show(); the transaction committed by show() runs later on
                // the main thread, after this handler returns.
                contornoDialogFragment.setCanRecord(true);
                contornoDialogFragment.setProdutor(new HashMap<String, Object>(produtor.getProperties()));
            }
        });

        Button buttonNewMonitoramento = (Button) FieldFragment.this.mView.findViewById(R.id.newMonitoramento);
        // Starts MonitoramentoActivityV2 with the names and ids of the selected produtor and
        // talhão, plus the talhão area in hectares.
        buttonNewMonitoramento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Intent myIntent = new Intent(FieldFragment.this.getActivity(), MonitoramentoActivityV2.class);

                Document produtor = (Document) produtoresSpinner.getSelectedItem();
                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                myIntent.putExtra("Produtor", produtor.getProperty("nome").toString());
                myIntent.putExtra("ProdutorId", produtor.getProperty("_id").toString());
                myIntent.putExtra("Talhao", talhao.getProperty("descricao").toString());
                myIntent.putExtra("TalhaoId", talhao.getProperty("_id").toString());

                float talhaoAreaM2 = 0;
                try {
                    talhaoAreaM2 = Float.parseFloat(String.valueOf(talhao.getProperty("area")));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Talhão sem área: " + talhao.getId());
                }
                // The area is stored in m² and converted to hectares. For example 25000 m² becomes
                // 2.5 ha. A missing area becomes the text "null", which Float.parseFloat rejects,
                // and the area stays 0.
                float talhaoAreaHA = talhaoAreaM2/10000.00f;

                myIntent.putExtra("TalhaoAreaHa", talhaoAreaHA);
                // Saving first means onResume restores both selections when the user comes back.
                FieldFragment.this.saveData();

                FieldFragment.this.startActivity(myIntent);
                // startActivity returns at once, so this line logs when the launch is requested,
                // not when the user comes back.
                Log.d(TAG, "Voltando da MonitoramentoActivity.class");
            }
        });

        Button buttonOpenVisualizaBook = (Button) FieldFragment.this.mView.findViewById(R.id.openNavigateMapWindow);
        // Lists the talhão's books in a single-choice dialog. Labels are the map keys, and since
        // the map is a HashMap their order is unspecified.
        buttonOpenVisualizaBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                Application application = (Application) getActivity().getApplication();

                final HashMap<String, URI> books = dbUtils.getBooksFromTalhao(application, talhao.getId());
                Object[] datas = books.keySet().toArray();
                final CharSequence[] datas_array = new CharSequence[datas.length];

                for (int i = 0; i < datas.length; i++) {
                    datas_array[i] = String.valueOf(datas[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FieldFragment.this.getActivity());
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("Selecione o Book:");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setSingleChoiceItems(datas_array, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(FieldFragment.this.getActivity(), NavigateMapActivity.class);

                        String key = String.valueOf(datas_array[which]);
                        URI html_book_path = books.get(key);
                        // The chosen entry is removed first, so only the books that were not
                        // chosen go to deleteFiles. Example: books {A, B, C}, pick B: B opens and
                        // {A, C} are passed on.
                        books.remove(key);

                        dbUtils.deleteFiles(books);

                        myIntent.putExtra("html_book_path", html_book_path.toString());
                        myIntent.putExtra("style", "Book");
                        // If NavigateMapActivity is already in the task, the activities above it
                        // are cleared and that instance receives the intent.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FieldFragment.this.saveData();

                        FieldFragment.this.startActivity(myIntent);
                        Log.d(TAG, "Voltando da NavigateMapActivity.class");
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        Button buttonOpenVisualizaRecomendacao = (Button) FieldFragment.this.mView.findViewById(R.id.openNavigateRecomendacaoMAPWindow);
        // Works like the book button, but entries come from a TreeMap and so are listed in sorted
        // key order. The same "html_book_path" extra is reused, and the "style" extra marks the
        // content as Recomendação.
        buttonOpenVisualizaRecomendacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                Application application = (Application) getActivity().getApplication();

                final TreeMap<String, URI> recomendacoes = dbUtils.getRecomendacoesFromTalhao(application, talhao.getId());
                Object[] datas = recomendacoes.keySet().toArray();
                final CharSequence[] datas_array = new CharSequence[datas.length];

                for (int i = 0; i < datas.length; i++) {
                    datas_array[i] = String.valueOf(datas[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FieldFragment.this.getActivity());
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("Selecione a recomendação:");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setSingleChoiceItems(datas_array, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(FieldFragment.this.getActivity(), NavigateMapActivity.class);

                        String key = String.valueOf(datas_array[which]);
                        URI html_recomendacao_path = recomendacoes.get(key);
                        recomendacoes.remove(key);

                        dbUtils.deleteFiles(recomendacoes);

                        myIntent.putExtra("html_book_path", html_recomendacao_path.toString());
                        myIntent.putExtra("style", "Recomendação");
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        FieldFragment.this.saveData();

                        FieldFragment.this.startActivity(myIntent);
                        Log.d(TAG, "Voltando da NavigateMapActivity.class");
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        Button buttonOpenNavigateRecomendacaoSHAPEWindow = (Button) FieldFragment.this.mView.findViewById(R.id.openNavigateRecomendacaoSHAPEWindow);
        // Three steps: pick a recomendação archive, unzip it, then pick a nutrient from its .shp
        // files. The chosen shape then opens in NavigateRecomendacaoActivity after a one-second
        // wait dialog.
        buttonOpenNavigateRecomendacaoSHAPEWindow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                Application application = (Application) getActivity().getApplication();

                final TreeMap<String, URI> recomendacoes = dbUtils.getRecomendacoesSHAPEFromTalhao(application, talhao.getId());
                Object[] datas = recomendacoes.keySet().toArray();
                final CharSequence[] datas_array = new CharSequence[datas.length];

                for (int i = 0; i < datas.length; i++) {
                    datas_array[i] = String.valueOf(datas[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FieldFragment.this.getActivity());
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("Selecione uma recomendação:");
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setSingleChoiceItems(datas_array, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogRecomendacoes, int which) {
                        // The archive list is closed before the unzip, which runs here on the UI
                        // thread.
                        dialogRecomendacoes.dismiss();

                        String key = String.valueOf(datas_array[which]);
                        URI pathRecomendacao = recomendacoes.get(key);
                        recomendacoes.remove(key);
                        dbUtils.deleteFiles(recomendacoes);

                        try {
                            // new File(URI) accepts only an absolute file: URI. The output folder
                            // is the archive path with "-folder" appended.
                            final File recomendacaoZip = new File(pathRecomendacao);
                            final File recomendacaoFolder  = new File(pathRecomendacao.getPath().toString()+"-folder");
                            // An archive extracted earlier is unzipped again into its existing
                            // folder. Example: /x/rec.zip extracts to /x/rec.zip-folder.
                            if (recomendacaoFolder.isDirectory() || recomendacaoFolder.mkdir()) {

                                dbUtils.unzip(recomendacaoZip, recomendacaoFolder);

                                Spinner produtoresSpinner = (Spinner) FieldFragment.this.mView.findViewById(R.id.produtores);
                                Document produtor = (Document) produtoresSpinner.getSelectedItem();

                                final Document talhao = (Document) talhoesSpinner.getSelectedItem();


                                final String produtorNome = produtor.getProperty("nome").toString();
                                final String talhaoNome = talhao.getProperty("descricao").toString();

                                // Inside the extracted folder, the files are expected under a
                                // subfolder named after the produtor's "nome" property.
                                File produtorFolder = new File(recomendacaoFolder,produtorNome);
                                File[] files = produtorFolder.listFiles();
                                if (files == null || files.length == 0) {
                                    Log.e(TAG, "Pasta ausente ou vazia:" + produtorFolder.getAbsolutePath());
                                    Toast.makeText(FieldFragment.this.getActivity(), "Recomendação sem arquivos para este produtor.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // listFiles gives no guaranteed order, so when there are several
                                // entries, which one is taken depends on the file system.
                                File shapeFolder = files[0];

                                //Leitura dos arquivos para obter a lista de nutrientes
                                final TreeMap<String, File> shapeFiles = new TreeMap<String, File>();
                                File[] files2 = shapeFolder.listFiles();
                                for (File f:files2) {
                                    String name = f.getName();
                                    String[] splitname= name.split("\\.");
                                    // The map key is the second-to-last dot segment of the file
                                    // name. Only .shp files are kept, so for example
                                    // "talhao.K.shp" maps to "K".
                                    if (name.toLowerCase().endsWith(".shp")) {
                                        shapeFiles.put(splitname[splitname.length-2],f);
                                    }
                                }

                                //Dialog para selecionar nutriente
                                final CharSequence[] nutrientes_array = new CharSequence[shapeFiles.size()];
                                Object[] nutrientes = shapeFiles.keySet().toArray();
                                for (int i = 0; i < nutrientes.length; i++) {
                                    nutrientes_array[i] = String.valueOf(nutrientes[i]);
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(FieldFragment.this.getActivity());
                                builder.setIcon(R.drawable.ic_launcher);
                                builder.setTitle("Selecione um nutriente:-");
                                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setSingleChoiceItems(nutrientes_array, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent myIntent = new Intent(FieldFragment.this.getActivity(), NavigateRecomendacaoActivity.class);

                                        String key = String.valueOf(nutrientes_array[which]);
                                        File shapeFile = shapeFiles.get(key);
                                        // As with the archives, the shape files that were not
                                        // chosen are passed to deleteFiles.
                                        shapeFiles.remove(key);

                                        dbUtils.deleteFiles(shapeFiles);

                                        myIntent.putExtra("contorno_id", talhao.getId());
                                        myIntent.putExtra("nutriente", key);
                                        myIntent.putExtra("shapeFile", shapeFile.getAbsolutePath());
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        FieldFragment.this.saveData();

                                        final Application app = (Application) FieldFragment.this.getActivity().getApplication();
                                        // Shows a wait dialog. The Handler is created on the UI
                                        // thread, so after 1000 ms the runnable runs there, clears
                                        // the dialog with replacePublicDialog(null, "", "") and
                                        // starts the activity. The nutrient dialog is dismissed
                                        // right away, without waiting for the launch.
                                        app.replacePublicDialog(FieldFragment.this.getActivity(),"Aguarde","Carregando recomendações...");

                                        Handler handler = new Handler();

                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                app.replacePublicDialog(null,"","");
                                                FieldFragment.this.startActivity(myIntent);
                                            }
                                        }, 1000);

                                        Log.d(TAG, "Voltando da NavigateRecomendacaoActivity.class");
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();

                                Log.d(TAG,"Arquivos do shape:" + shapeFolder.listFiles().toString());

                            } else {
                                Log.e(TAG, "Erro criando:" + recomendacaoFolder.getAbsolutePath().toString());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                });
                builder.show();
            }
        });

        Button buttonOpenNavigateApplicationSHAPEWindow = (Button) FieldFragment.this.mView.findViewById(R.id.openNavigateApplicationSHAPEWindow);
        // Starts AplicacaoActivity with the same produtor and talhão extras as the monitoramento
        // button, without the area.
        buttonOpenNavigateApplicationSHAPEWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Intent myIntent = new Intent(FieldFragment.this.getActivity(), AplicacaoActivity.class);

                Document produtor = (Document) produtoresSpinner.getSelectedItem();
                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                myIntent.putExtra("Produtor", produtor.getProperty("nome").toString());
                myIntent.putExtra("ProdutorId", produtor.getProperty("_id").toString());
                myIntent.putExtra("Talhao", talhao.getProperty("descricao").toString());
                myIntent.putExtra("TalhaoId", talhao.getProperty("_id").toString());

                FieldFragment.this.saveData();

                FieldFragment.this.startActivity(myIntent);

                Log.d(TAG, "Voltando da MonitoramentoActivity.class");

            }
        });

        Button buttonNewPlantio = (Button) FieldFragment.this.mView.findViewById(R.id.newPlantioButton);
        // Starts PlantioActivity. Each id is put under two keys ("produtor_id" and "ProdutorId",
        // "talhao_id" and "TalhaoId").
        buttonNewPlantio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Intent myIntent = new Intent(FieldFragment.this.getActivity(), PlantioActivity.class);

                Document produtor = (Document) produtoresSpinner.getSelectedItem();
                Document talhao = (Document) talhoesSpinner.getSelectedItem();

                myIntent.putExtra("Produtor", produtor.getProperty("nome").toString());
                myIntent.putExtra("produtor_id", produtor.getProperty("_id").toString());

                myIntent.putExtra("ProdutorId", produtor.getProperty("_id").toString());
                myIntent.putExtra("Talhao", talhao.getProperty("descricao").toString());
                myIntent.putExtra("talhao_id", talhao.getProperty("_id").toString());
                myIntent.putExtra("TalhaoId", talhao.getProperty("_id").toString());

                FieldFragment.this.saveData();

                FieldFragment.this.startActivity(myIntent);
                Log.d(TAG, "Voltando da PlantioActivity.class");

            }
        });


        // Visualiza Contorno Button

        contornoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.debounceClick(v);

                Document talhao = (Document) FieldFragment.this.talhoesSpinner.getSelectedItem();

                FieldFragment.this.getActivity().startService(new Intent(FieldFragment.this.getActivity(), ChatHeadService.class));

                ContornoDialogFragment_v2 contornoDialogFragment = new ContornoDialogFragment_v2();

                HashMap polygon = (HashMap) talhao.getProperty("polygon");

                if (polygon == null) {
                    Toast.makeText(FieldFragment.this.getActivity(), "Talhão sem contorno.", Toast.LENGTH_LONG).show();
                    return;
                }
                contornoDialogFragment.setContorno(com.evmero.pojo.Contorno.ContornoFromDocument(talhao));

                contornoDialogFragment.setName(String.valueOf(talhao.getProperty("descricao")));
                contornoDialogFragment.show(FieldFragment.this.getFragmentManager(), "contorno_dialog_fragment_" + talhao.getId());
            }
        };

        // This button is enabled and disabled by the selection handlers through enableDisableView.
        viewContorno.setOnClickListener(contornoClickListener);
    }

    /**
     * Stores the positions again whenever the fragment leaves the screen, not only before a screen
     * launch.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.saveData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a MessageEvent to the default EventBus on each view creation, then inflates the
     * layout. Every action panel and the contorno button start disabled until a talhão is
     * selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle args){
        super.onCreateView(inflater, container, args);

        EventBus.getDefault().post(new MessageEvent("Hello everyone!","",null));

        mView = inflater.inflate(R.layout.fragment_field, container, false);

        this.sync_progress = (ProgressBar) mView.findViewById(R.id.button6);
        this.sync_progress.setVisibility(View.INVISIBLE);

        this.textViewVersion = (TextView) mView.findViewById(R.id.textViewVersion);
        this.textViewInstrucoes = (TextView) mView.findViewById(R.id.textViewInstrucoes);
        this.atividadesTalhaoLayout = (LinearLayout) mView.findViewById(R.id.atividadesTalhaoLayout);

        this.bookLayout = (RelativeLayout) mView.findViewById(R.id.bookLayout);
        enableDisableView(this.bookLayout,false);

        this.recomendacaoLayout = (RelativeLayout) mView.findViewById(R.id.recomendacaoLayout);
        enableDisableView(this.recomendacaoLayout,false);

        this.aplicacaoLayout = (RelativeLayout) mView.findViewById(R.id.applicacaoLayout);
        enableDisableView(this.aplicacaoLayout,false);

        this.viewContorno = (Button) mView.findViewById(R.id.viewContornoButton);
        enableDisableView(this.viewContorno,false);

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as the restored
        // positions survive while the views are rebuilt.
        setRetainInstance(true);
    }

    /**
     * Logs whether the replicator is stopped or how far it has got, for example "Replicator
     * processed 40 / 100". Any error in the event is passed to showError.
     */
    @Override
    public void changed(Replication.ChangeEvent event) {

        Replication replication = event.getSource();

        com.couchbase.lite.util.Log.d(TAG, "Replication : " + replication + " changed.");

        if (!replication.isRunning()) {
            String msg = String.format("Replicator %s not running", replication);
            com.couchbase.lite.util.Log.d(TAG, msg);
        }
        else {
            int processed = replication.getCompletedChangesCount();
            int total = replication.getChangesCount();
            String msg = String.format("Replicator processed %d / %d", processed, total);
            com.couchbase.lite.util.Log.d(TAG, msg);
        }

        final Throwable error = event.getError();
        if (error != null) {
            showError("Sync error", error);
        }
    }

    /**
     * Shows the toast through runOnUiThread, because a Toast has to be shown on the UI thread. The
     * message reads "<errorMessage>: <throwable>". getActivity() returns null once the fragment is
     * detached, so this needs an attached fragment.
     */
    public void showError(final String errorMessage, final Throwable throwable) {
        final Activity act = this.getActivity();
        act.runOnUiThread(new Runnable() {
            public void run() {
                String msg = String.format("%s: %s", errorMessage, throwable);
                com.couchbase.lite.util.Log.e(TAG, msg, throwable);
                Toast toast = Toast.makeText(act, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * setEnabled on a ViewGroup does not reach its children, so this walks the tree depth-first
     * and sets the same state on each descendant.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;

            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled );
            }
        }
    }

    @Override
    public int getCustomIconResource() {
        return R.drawable.field64;
    }

    @Override
    public String getCustomTitle() {
        return "CAMPO";
    }

}
