/*
 * Shows the sampling records of one field, loaded through a Couchbase live query, and exports that
 * field's contour in three forms. onResume starts a background task that reads the field and
 * producer ids from the fragment's arguments, builds a query over the "amostragem/amostragens5"
 * view and installs a new adapter on the RecyclerView. Tapping a row opens the sampling detail
 * screen, swiping it left deletes it, and the floating button opens a crop-stage dialog seeded
 * with the first listed sampling. The options menu exports the contour as a zipped shapefile, as
 * KML, or as a printed cover page rendered in an off-screen WebView. All three exports use
 * mTalhaoId, which the loading task sets from the arguments.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeature;
import com.evmero.pojo.Polygon;
import com.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.knaw.dans.common.dbflib.DbfLibException;
import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.InvalidFieldLengthException;
import nl.knaw.dans.common.dbflib.InvalidFieldTypeException;
import nl.knaw.dans.common.dbflib.NumberValue;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.Type;
import nl.knaw.dans.common.dbflib.Value;
import nl.knaw.dans.common.dbflib.Version;

import org.osmdroid.bonuspack.kml.KmlDocument;

public class MonitoramentoPragasListFragment_v2 extends Fragment{

    private View rootView;
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String TAG = "MonitoramentosRecentes";
    public AmostragemPragasAdapter_v2 amostragensPragasAdapter;
    private FloatingActionButton fab;
    private View fragmentView;

    /**
     * Holds the ids and names this screen works on. It is kept across recreation through the
     * "arguments" key written in onSaveInstanceState and read back in onViewCreated.
     */
    private Bundle myArguments;
    private View loadingLayout;

    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    private com.couchbase.lite.View viewAmostragens;
    private LiveQuery liveQueryAmostragens;
    private LinearLayoutManager mLayoutManager;

    private String emptyText;
    private String mProdutorId;
    /**
     * Set by the background loader in onResume. The export options and the row click handler both
     * read it.
     */
    private String mTalhaoId;
    private String mTalhao;
    private RecyclerView mRecyclerView;
    private int mIconId = R.drawable.graybug;
    private int mCounter;
    private Long since;
    private Button resetTimer;

    private ToggleButton showAll;
    private MyPagerSlidingTabStrip tabsStrip;
    private boolean firstRun = true;
    /**
     * Refers to the cover-page WebView while its page loads. onPageFinished sets it back to null.
     */
    private WebView mWebView;

    public static MonitoramentoPragasListFragment_v2 newInstance(Application app, Bundle argumentos) {
        MonitoramentoPragasListFragment_v2 fragment = new MonitoramentoPragasListFragment_v2();

        fragment.setMyArguments(argumentos);

        // Retaining the instance keeps fields such as myArguments and the adapter on the same
        // object across configuration changes. setHasOptionsMenu lets the export options below
        // appear.
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);

        return fragment;
    }

    public MonitoramentoPragasListFragment_v2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.monitoramento_pragas_list_fragment_by_field, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(false);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        loadingLayout = view.findViewById(R.id.loadingLayout);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first makes this fragment's menu replace whatever was there, instead of adding
        // to it each time the menu is prepared.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.monitoramento_pragas_list_fragment, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.opt_export_shp:
                // The null checks skip an export when the fragment is no longer attached, since
                // each exporter needs an Activity for the database and for Toasts.
                if (getActivity() != null) {
                    exportContornoSHP(mTalhaoId, getActivity());
                }
                break;
            case R.id.opt_export_kml:
                if (getActivity() != null) {
                    exportContornoKml(mTalhaoId, getActivity());
                }
                break;
            case R.id.opt_export_cover:
                if (getActivity() != null) {
                    exportContornoCover(mTalhaoId, getActivity());
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps element i with its mirror at length-1-i for the first half only. For length 5 it swaps
     * (0,4) and (1,3) and leaves index 2 in place. Empty and single-element arrays stay unchanged.
     */
    public <T> void reverse_array(final T[] a)
    {
        for (int i = 0; i < a.length / 2; i++)
        {
            final T tmp = a[i];
            a[i] = a[a.length - 1 - i];
            a[a.length - 1 - i] = tmp;
        }
    }

    /**
     * Writes the contour's polygons as a .shp/.shx/.dbf set named after the field's "descricao",
     * zips the set, and offers it through a mail share chooser. Any shapefile or dBase error shows
     * a failure Toast, and the finally block closes whatever is still open.
     */
    private void exportContornoSHP(String mTalhaoId, Activity activity) {
        Database database_tmp = ((Application) activity.getApplicationContext()).getDatabase();

        Document contornoDoc = database_tmp.getExistingDocument(mTalhaoId);
        Map<String, Object> contornoProperties = contornoDoc.getUserProperties();

        Contorno contornoTMP = Contorno.ContornoFromDocument(contornoDoc);

        Document produtorDoc = database_tmp.getExistingDocument(contornoTMP.cliente_id);

        String sdcard_path = ExternalStorage.getSdCardPath();

        String nome_talhao_full = (String) contornoProperties.get("descricao");

        ShapeFile shpOut = null;
        Table tableDbfOut = null;
        try {
            // These three paths are zipped later. Each is deleted first so a file left by an
            // earlier export is not reused.
            ArrayList<File> contornoFiles = new ArrayList<File>();

            String file_name = nome_talhao_full.concat(".shp");
            File contornoShpFile = new File(sdcard_path, file_name);
            contornoFiles.add(contornoShpFile);
            contornoShpFile.delete();

            file_name = nome_talhao_full.concat(".shx");
            File contornoShxFile = new File(sdcard_path, file_name);
            contornoFiles.add(contornoShxFile);
            contornoShxFile.delete();

            file_name = nome_talhao_full.concat(".dbf");
            File contornoDbfFile = new File(sdcard_path, file_name);
            contornoFiles.add(contornoDbfFile);
            contornoDbfFile.delete();

            file_name = nome_talhao_full.concat(".shp");
            File file = new File(sdcard_path, file_name);
            shpOut = new ShapeFile(file);

            file_name = nome_talhao_full.concat(".dbf");
            file = new File(sdcard_path, file_name);
            ArrayList<Field> fieldsDbf = new ArrayList<Field>();

            // A single dBase column: a four-character number with no decimals, holding the row
            // index of each shape.
            fieldsDbf.add(new Field("id", Type.NUMBER, 4, 0));

            tableDbfOut = new Table(file, Version.DBASE_3, fieldsDbf, "utf-8");
            tableDbfOut.open(IfNonExistent.CREATE);

            // 5 = polygon shape type
            shpOut.setShapeType(5);

            int id = 0;

            // Only Polygon geometries are written. id grows only when a shape is written, so dBase
            // row n always describes shape n. Features [Polygon, Point, Polygon] give ids 0 and 1.
            for (GeoFeature feature : contornoTMP.polygon.features) {
                if(feature.geometry.getClass() == Polygon.class) {

                    shpOut.add(((Polygon) feature.geometry).toESRIPolyRecord());

                    Map<String, Value> recordEntry = new HashMap<String, Value>();

                    recordEntry.put("id", new NumberValue(id));

                    Record record = new Record(recordEntry);
                    tableDbfOut.addRecord(record);

                    id++;
                }
            }

            // Each file is closed and its variable set to null before zipping. This way the files
            // are complete when zipped, and the finally block does not close them a second time.
            tableDbfOut.close();
            tableDbfOut = null;
            shpOut.verify(true, true);
            // The index file is built only after verify, once every record has been added.
            shpOut.buildIndexFile();
            shpOut.close();
            shpOut = null;

            file_name = nome_talhao_full.concat(".zip");
            File zipf = new File(sdcard_path, file_name);

            dbUtils.zip(zipf, contornoFiles);

            Toast toast = Toast.makeText(activity, "Exportação concluída", Toast.LENGTH_LONG);
            toast.show();

            String produtorName = (String) produtorDoc.getProperties().get("nome");
            String talhaoName = (String) contornoDoc.getProperties().get("descricao");

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            String subject = "Contorno de talhao:" +  produtorName + " - " + talhaoName;
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            // The message/rfc822 type narrows the chooser to apps that handle mail.
            emailIntent.setType("message/rfc822");

            Context context = getActivity();
            // FileProvider resolves this authority only if a provider is declared under package
            // name + ".provider". The read grant lets the receiving app open the content URI.
            Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", zipf);

            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            activity.startActivity(Intent.createChooser(emailIntent, "Escolha como compartilhar :"));

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Erro fechando arquivo shape" );
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } catch (InvalidFieldLengthException e) {
            Log.e(TAG, "Erro tamanho field" );
            e.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } catch (InvalidFieldTypeException e) {
            Log.e(TAG, "Erro tipo field" );
            e.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } catch (DbfLibException e) {
            Log.e(TAG, "Erro ao adicionar record pro .DBF" );
            e.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } finally {
            if (tableDbfOut != null) {
                try {
                    tableDbfOut.close();
                } catch (Exception e) {
                    Log.e(TAG, "Erro fechando arquivo dbf", e);
                }
            }
            if (shpOut != null) {
                try {
                    shpOut.close();
                } catch (Exception e) {
                    Log.e(TAG, "Erro fechando arquivo shape", e);
                }
            }
        }
    }

    /**
     * Converts the contour to GeoJSON, parses it into a KML document, writes "<descricao>.kml" in
     * the external cache directory and shares it with the KML MIME type.
     */
    private void exportContornoKml(String contornoDocId, Activity activity) {
        Database database_tmp = ((Application) activity.getApplication()).getDatabase();

        Document contornoDoc = database_tmp.getExistingDocument(contornoDocId);

        Contorno contornoTMP = Contorno.ContornoFromDocument(contornoDoc);

        String geoJSON = contornoTMP.toGeoJSON();

        org.osmdroid.bonuspack.kml.KmlDocument kmlDocument = new KmlDocument();

        kmlDocument.parseGeoJSON(geoJSON);

        File outPath = new File( getActivity().getApplicationContext().getExternalCacheDir() + "/" + contornoDoc.getProperty("descricao") + ".kml");

        Log.i(TAG, "outPath: " + outPath);

        kmlDocument.saveAsKML(outPath);

//        SHAREing
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/vnd.google-earth.kml+xml");
        Context context = getActivity();
        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outPath);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Contorno:" + contornoDoc.getProperty("descricao"));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Compartilhar"));


    }

    /**
     * Shared with the WebViewClient callbacks below, which dismiss it when the map page finishes
     * or fails.
     */
    private ProgressDialog dialog;
    /**
     * Set by onReceivedError; onPageFinished checks it to decide whether to send the page to the
     * printer.
     */
    boolean do_not_print = false;
    /**
     * Builds an HTML cover page with the field name, its area in hectares, the producer name and a
     * static map image. It loads the page into a WebView that is never attached to the screen, and
     * prints it once loading ends.
     */
    private void exportContornoCover(String contornoDocId, final Activity activity) {

        // a previous failed load must not block printing of this one
        do_not_print = false;

        dialog = ProgressDialog.show(activity, "Carregando Mapa",
                "Isso pode levar alguns segundos...", true);


        com.couchbase.lite.Database database_tmp = ((Application) activity.getApplication()).getDatabase();

        Document contornoDoc = database_tmp.getExistingDocument(contornoDocId);

        Contorno contornoTMP = Contorno.ContornoFromDocument(contornoDoc);

        Document produtorDoc = database_tmp.getExistingDocument(contornoTMP.cliente_id);

        final WebView staticMapWebview = new WebView(getActivity());

        staticMapWebview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "page finished loading " + url);
                dialog.dismiss();

                if(!do_not_print) {
                    // Printing starts only from onPageFinished, so the page is fully loaded, map
                    // image included, before the print adapter is created.
                    createWebPrintJob(view);
                }

                mWebView = null;
            }

            @Override
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                dialog.dismiss();
                Toast toast = Toast.makeText(activity, "Falha na conexão, impossivel baixar o mapa", Toast.LENGTH_LONG);
                toast.show();
                do_not_print = true;

            }

            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError (view, request, errorResponse);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Each encoded path string is appended with no separator, straight after the size
        // parameter of the map URL. Each string must therefore be a complete URL parameter. An
        // empty list leaves the URL without a path.
        String polyEncoded = "";

        for(String poly : contornoTMP.polygon.getEncodedLine()) {
            if(polyEncoded.length() == 0) {
                polyEncoded = polyEncoded.concat(poly);
            }else {
                polyEncoded = polyEncoded.concat(poly);
            }
        }

        String page = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "\n" +
                "<head>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" />\n" +
                "<style type=\"text/css\">\n" +
                "    @page\n" +
                "    {\n" +
                "        /* this affects the margin in the printer settings */\n" +
                "        margin-left: 25mm;\n" +
                "        margin-top: 10mm;\n" +
                "    }\n" +
                "\n" +
                "    body{\n" +
                "\n" +
                "        height: 842px;\n" +
                "        width: 595px;\n" +
                "    };\n" +
                "    .carimboTable tr td {\n" +
                "        border: 0px 1px 1px 0px solid;\n" +
                "        border-collapse: collapse;\n" +
                "    };\n" +
                "    .laudoTable table {\n" +
                "        border: 0px 1px 1px 0px solid !important;\n" +
                "        border-collapse: collapse !important;\n" +
                "        margin-left: auto !important;\n" +
                "        margin-right: auto !important;\n" +
                "        width: 590px !important;\n" +
                "        page-break-before: always !important;\n" +
                "    };\n" +
                "    #orcamentoTable th td{\n" +
                "        border-collapse: collapse;\n" +
                "        border: 1px solid black;\n" +
                "        border-space: 0px;\n" +
                "    };\n" +
                "    .laudoTable button {\n" +
                "        color: #900 !important;\n" +
                "        background: #FF0 !important;\n" +
                "        font-weight: bold !important;\n" +
                "        border: 1px solid #900 !important;\n" +
                "    };\n" +
                "\t\n" +
                "    /*table { page-break-inside:auto }\n" +
                "    tr    { page-break-inside:avoid; page-break-after:auto }\n" +
                "    td    { text-align: center}*/\n" +
                "    .page-break {page-break-after:always}\n" +
                "    table {\n" +
                "        border-collapse: collapse;\n" +
                "    }\n" +
                "    div.titulo {\n" +
                "        line-height:50%\n" +
                "    }\n" +
                "\n" +
                "    .with-border td, th {\n" +
                "        border: 1px solid black;\n" +
                "        text-align: center !important;\n" +
                "        font-size: 90%;\n" +
                "    }\n" +
                "    .saturacoes img {\n" +
                "        page-break-after:always !important;\n" +
                "    }\n" +
                "    p {\n" +
                "        text-indent:50px;\n" +
                "        text-align: justify;\n" +
                "        text-align-last: left;\n" +
                "        font-size: 90%;\n" +
                "    }\n" +
                "    .comentario-de-imagem div {\n" +
                "        text-align: justify;\n" +
                "        text-align-last: left;\n" +
                "\n" +
                "    }\n" +
                "    .bold-text td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "<div id=\"staticmap\" style=\"width: 100%; height: 100%; border-top-left-radius: 10px; border-top-right-radius: 10px; border-bottom-right-radius: 10px; border-bottom-left-radius: 10px; border: 1px solid; page-break-after: always;\">\n" +
                "    <p style=\"font-size: 26px; text-align-last: center; font-weight: bold;\">" + TextUtils.htmlEncode(String.format("%s - %.2f ha", contornoTMP.descricao, contornoTMP.area / 10000.0F)) + " </p>\n" +
                "    <p style=\"font-size: 18px; text-align-last: center; font-weight: bold;\">" + TextUtils.htmlEncode(String.format("%s", produtorDoc.getProperty("nome"))) + " </p>\n" +
                "    <img src=\"http://maps.googleapis.com/maps/api/staticmap?key=YOUR_GOOGLE_MAPS_API_KEY&format=jpg-baseline&maptype=hybrid&sensor=false&size=592x900" + polyEncoded + "\">\n" +
                "    </img>\n" +
                "</div>\n" +
                "</body>\n" +
                "\n" +
                "</html>\n";

        // With a null base URL the page comes from this string alone. Only the image is fetched
        // over the network, which is what can trigger onReceivedError.
        staticMapWebview.loadDataWithBaseURL(null, page, "text/HTML", "UTF-8", null);

        mWebView = staticMapWebview;

    }

    /**
     * The print framework and WebView.createPrintDocumentAdapter need API 19.
     */
    @RequiresApi(api = 19)
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) getActivity()
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter();

        String jobName = getString(R.string.app_name) + " Document";

        // Default attributes leave paper size and printer to the user in the system print dialog.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

    }


    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        // Restores the arguments written by onSaveInstanceState when the fragment is recreated,
        // replacing any set through newInstance.
        if(savedInstanceState != null) {
            setMyArguments(savedInstanceState.getBundle("arguments"));
        }

        emptyText = "Carregando itens...";

        fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab);

        this.fragmentView = fragmentView;

        // Drag flags 0 turn off reordering, and only left swipes are recognised. onMove returning
        // false keeps rows in place.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();

                Log.e(TAG, "swipeDir:" + swipeDir + " position:" + position);

                // The adapter position is read at swipe time, so it matches the row on screen even
                // after earlier changes to the list.
                amostragensPragasAdapter.deleteDocumentAtPosition(position);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBundle("arguments", getMyArguments());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, building a fresh query and adapter. The work off the main thread
        // covers reading the arguments, looking up the view and wiring the click handler.
        AsyncTask<Object, Object, Object> mTask = new AsyncTask<Object, Object, Object >() {

            @Override protected Object doInBackground(Object... params) {
                Log.e(TAG, "doInBackground: ");


                Thread.currentThread().setName("Loading MonitoramentoPragasListFragment");

                publishProgress(10);
                if (isCancelled()) {
                    return null;
                }

                // These fields are written on the background thread and later read on the main
                // thread by the export options, the row click handler and the floating button.
                mTalhaoId = getMyArguments().getString("TalhaoId");
                mTalhao = getMyArguments().getString("Talhao");
                mProdutorId = getMyArguments().getString("ProdutorId");

                Activity activity = getActivity();
                if (activity == null) return null;
                Application application = (Application) activity.getApplication();
                Database database = application.getDatabase();
                com.couchbase.lite.View viewAmostragens = database.getView(String.format("%s/%s", "amostragem", "amostragens5"));

                publishProgress(40);
                LiveQuery lq = null;
                try {
                    lq = viewAmostragens.createQuery().toLiveQuery();
                    lq.setDescending(false);
                    // Null sorts before any other value, so this start key and the end key below
                    // cover every row whose first key element is mTalhaoId.
                    lq.setStartKey(Arrays.asList(new String[]{mTalhaoId, null}));
                    // an empty map sorts after every other key value
                    lq.setEndKey(Arrays.asList(new Serializable[]{mTalhaoId, new HashMap<>()}));

                } catch (Exception e) {
                    e.printStackTrace();
                    com.couchbase.lite.util.Log.e(TAG,
                            "Error creating liveQuery.", e);
                }

                publishProgress(60);

                final AmostragemPragasAdapter_v2 adapter =
                        new AmostragemPragasAdapter_v2(activity, lq, true, false, application.getAsh(), true);

                adapter.clickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Each row view carries its ViewHolder under R.id.view_tag. The position
                        // comes from the holder at click time, not from when the row was bound.
                        AmostragemPragasAdapter_v2.ViewHolder vh = (AmostragemPragasAdapter_v2.ViewHolder) v.getTag(R.id.view_tag);

                        int position = vh.getAdapterPosition();
                        Document amostragem;

                        amostragem = (Document) amostragensPragasAdapter.getItem(position);

                        Intent intent = new Intent();

                        intent.setClass(getActivity(),MonitoramentoDetalhesActivityV2.class);

                        // The detail screen receives the sampling id, contour id and timestamp as
                        // strings, plus the ids and names this fragment holds.
                        intent.putExtra("amostragem_id", amostragem.getProperty("_id").toString());

                        intent.putExtra("contorno_id", amostragem.getProperty("contorno_id").toString());

                        intent.putExtra("date_time", amostragem.getProperty("date_time").toString());

                        intent.putExtra("produtorId", mProdutorId);

                        intent.putExtra("talhaoId", mTalhaoId);

                        Document contornoDoc = amostragem.getDatabase().getExistingDocument(mTalhaoId);

                        // String.valueOf followed by parseFloat accepts area stored either as an
                        // integer or as a decimal. Dividing by 10000 converts m² to ha: 250000
                        // becomes 25.0. A missing area stays 0.
                        float contornoArea = 0;
                        try {
                            contornoArea = Float.parseFloat(String.valueOf(contornoDoc.getProperty("area")));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Talhão sem área: " + mTalhaoId);
                        }

                        intent.putExtra("TalhaoAreaHa", contornoArea / 10000);

                        intent.putExtra("Produtor", myArguments.getString("Produtor"));
                        intent.putExtra("Talhao", myArguments.getString("Talhao"));

                        startActivity(intent);
                    }
                };

                publishProgress(90);

                return adapter;
            }

            // Runs on the main thread, which is required to set the RecyclerView's adapter.
            @Override protected void onPostExecute(Object result) {
                Log.e(TAG, "onPostExecute: ");
                super.onPostExecute(result);

                amostragensPragasAdapter = (AmostragemPragasAdapter_v2) result;
                mRecyclerView.setAdapter(amostragensPragasAdapter);

            }
        };

        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.debounceClick(view);

                    Document last_amostragem;
                    try {

                        // Any exception here, such as an empty list or an adapter not yet
                        // installed, leaves last_amostragem null and opens the dialog with no
                        // previous sampling.
                        last_amostragem = (Document) amostragensPragasAdapter.getItem(0);
                    } catch (Exception e) {
                        Log.e(TAG, "Most likely is the first amostragem", e);
                        last_amostragem = null;
                    }

                    CulturaFaseDialogFragment cultFase = new CulturaFaseDialogFragment();

                    if (last_amostragem != null) {

                        // A copy of the properties is passed, so the dialog holds its own map
                        // rather than the document's.
                        cultFase.setAmostragemAnterior(new HashMap<>(last_amostragem.getProperties()));

                    } else {

                        cultFase.setAmostragemAnterior(null);
                    }

                    // The dialog receives this fragment's arguments, which carry the field and
                    // producer ids it needs.
                    cultFase.setExtras(getMyArguments());

                    cultFase.show(getActivity().getSupportFragmentManager(), "cultura_fase");

                    }

                });

        }

    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the adapter and query objects when the fragment is destroyed.
        amostragensPragasAdapter = null;
        liveQueryAmostragens = null;
        viewAmostragens = null;
    }

}
