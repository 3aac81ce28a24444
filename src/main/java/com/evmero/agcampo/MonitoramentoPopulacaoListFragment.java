/*
 * Lists a field's population samples and exports that field's outline in three ways: as a zipped
 * ESRI shapefile, as a KML file, or as a printed cover page with a static map. onResume reads the
 * field id from the arguments bundle on a background thread, builds a descending live query over
 * the population view for that field, and hands it to the list adapter; onPostExecute attaches the
 * adapter on the main thread. Clicking a sample queries every sample of the same day, computes
 * plants per hectare, and opens a map fragment with the results. The option menu items need the
 * field id that onResume stores in mTalhaoId.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.Contorno;
import com.evmero.pojo.GeoFeature;
import com.evmero.pojo.Polygon;
import com.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

public class MonitoramentoPopulacaoListFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private String emptyText;
    /**
     * Id of the field (talhao) document; set from the arguments in the onResume background task
     * and used both as the query key prefix and as the outline document id by the export menu
     * items.
     */
    private String mTalhaoId;
    private com.couchbase.lite.View viewAmostragens;
    private Bundle myArguments;
    private Long since;
    private int mIconId = R.drawable.graybug;
    private String mTalhao;
    private int mCounter;
    private Button resetTimer;
    private View fragmentView;
    private String mProdutorId;
    private MyPagerSlidingTabStrip tabsStrip;
    private View loadingLayout;
    private FrameLayout mapFragmentFrame;
    /**
     * Replaced on every onResume, after the previous instance is invalidated, and invalidated
     * again in onDestroy.
     */
    public AmostragemPopulacaoAdapter_v2 amostragensPopulacaoAdapter;
    private boolean firstRun = true;
    private String TAG = "MonPopList";
    /**
     * Holds the off-screen WebView from exportContornoCover while its page loads; onPageFinished
     * sets it back to null.
     */
    private WebView mWebView;
    /**
     * Set by the WebViewClient when the cover page fails to load, so the following onPageFinished
     * skips printing; exportContornoCover resets it before each new load.
     */
    boolean do_not_print = false;
    /**
     * Progress dialog shown by exportContornoCover and dismissed by the WebViewClient when the
     * page finishes or fails.
     */
    private ProgressDialog dialog;
    private View rootView;


    public Bundle getMyArguments() {
        return myArguments;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    private LiveQuery liveQueryAmostragens;

    private ToggleButton showAll;

    /**
     * Arguments go into a plain field instead of setArguments; they reach a new instance again
     * only through onSaveInstanceState and onViewCreated.
     */
    public static MonitoramentoPopulacaoListFragment newInstance(Application app, Bundle arguments) {
        MonitoramentoPopulacaoListFragment f = new MonitoramentoPopulacaoListFragment();
        f.setMyArguments(arguments);
        // A retained instance keeps myArguments and the other fields across configuration changes;
        // setHasOptionsMenu lets onPrepareOptionsMenu and onOptionsItemSelected run.
        f.setRetainInstance(true);
        f.setHasOptionsMenu(true);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.monitoramento_populacao_list_fragment, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(false);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);

        loadingLayout = rootView.findViewById(R.id.loadingLayout);

        mapFragmentFrame = (FrameLayout) rootView.findViewById(R.id.map_fragment);

        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first drops items added by the activity or earlier calls, so the menu shows
        // only this fragment's items and repeated preparation never duplicates them.
        menu.clear();

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.monitoramento_pragas_list_fragment, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each export runs only while attached to an activity; it reads mTalhaoId, so choosing an
        // item before onResume's background task has run passes a null id.
        switch(item.getItemId()) {
            case R.id.opt_export_kml: {
                if (getActivity() != null) {
                    exportContornoKml(mTalhaoId, getActivity());
                }
                break;
            }
            case R.id.opt_export_shp: {
                if (getActivity() != null) {
                    exportContornoSHP(mTalhaoId, getActivity());
                }
                break;
            }

            case R.id.opt_export_cover: {
                if (getActivity() != null) {
                    exportContornoCover(mTalhaoId, getActivity());
                }
                break;
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses in place by swapping index i with length-1-i for the first half; for [a,b,c,d,e] it
     * swaps 0 with 4 and 1 with 3, leaving c. An empty or one-element array is left unchanged.
     */
    public <T> void reverse_array(T[] array) { // generic array
        T tmp;
        for (int i = 0; i < array.length / 2; i++) {
            tmp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = tmp;
        }
    }

    /**
     * Writes the outline's polygons to .shp, .shx and .dbf files in the sd card folder, named
     * after the outline's descricao, zips them, and offers the zip through a share chooser with
     * the client name in the subject.
     */
    private void exportContornoSHP(String cnt_id, final Activity activity) {
        Application application = ((Application)activity.getApplicationContext());
        Database db = application.getDatabase();
        // The outline document must exist and have a cliente_id; getExistingDocument returns null
        // for a missing id, and nothing here checks for it.
        Document doc = db.getExistingDocument(cnt_id);
        Map<String, Object> doc_props = doc.getUserProperties();
        Contorno contorno = Contorno.ContornoFromDocument(doc);
        Document cliente = db.getExistingDocument(contorno.cliente_id);

        String folder = ExternalStorage.getSdCardPath();
        String descricao = (String) doc_props.get("descricao");

        ShapeFile writer = null;
        Table writer_dbf = null;
        try {
            // Files are listed in .shp, .shx, .dbf order for the zip; each is deleted first so
            // stale output from an earlier export with the same descricao is not reused.
            ArrayList<File> files_to_zip = new ArrayList<File>();
            File outFile = new File(folder, descricao.concat(".shp"));
            files_to_zip.add(outFile);
            outFile.delete();

            outFile = new File(folder, descricao.concat(".shx"));
            files_to_zip.add(outFile);
            outFile.delete();


            outFile = new File(folder, descricao.concat(".dbf"));
            files_to_zip.add(outFile);
            outFile.delete();

            outFile = new File(folder, descricao.concat(".shp"));
            // The shape writer reuses the .shp path; the .shx file listed above is only produced
            // later by buildIndexFile.
            writer = new ShapeFile(outFile);

            File  dbfOutFile = new File(folder, descricao.concat(".dbf"));
            ArrayList<Field> dbf_fields = new ArrayList<Field>();
            dbf_fields.add(new Field("id", Type.NUMBER, 4, 0));


            // The attribute table has one numeric column "id" of width 4 and no decimals, so ids
            // above 9999 do not fit.
            writer_dbf = new Table(dbfOutFile, Version.DBASE_3,dbf_fields, "utf-8");
            // IfNonExistent.CREATE makes the library create the .dbf, which was just deleted
            // above.
            writer_dbf.open(IfNonExistent.CREATE);

           //from here write the shapefile data into the shp and the dbf
           writer.setShapeType(5); // polygon shape type
           int records_id = 0;
           // Shape records and dbf rows are added in the same loop so row n of the table describes
           // shape record n.
           for (GeoFeature feature :  contorno.polygon.features) {
               // The class is compared exactly, so only geometries whose class is Polygon itself
               // are written; other geometry types are skipped and do not use up an id.
               if (feature.geometry.getClass() == Polygon.class) {
                   writer.add (((Polygon) feature.geometry).toESRIPolyRecord());
                   Map<String,Value> temp_values = new HashMap<String,Value>();
                   // Ids run 0, 1, 2 in the order the polygons are written; an outline with three
                   // polygons gets ids 0 to 2.
                   temp_values.put("id", new NumberValue(records_id));
                   writer_dbf.addRecord(new Record(temp_values));
                   records_id++;
               }
           }

           // Each writer is set to null right after closing so the finally block does not close it
           // a second time.
           writer_dbf.close();
           writer_dbf = null;
           // The index file is built only after the records are checked, and the shape file is
           // closed after that.
           writer.verify(true,true);
           writer.buildIndexFile();
           writer.close();
           writer = null;

           // now we zip all this shit
            outFile = new File(folder, descricao.concat(".zip"));
            // The zip is built from the three listed files; only this archive is attached to the
            // share intent.
            dbUtils.zip(outFile, files_to_zip);
            Toast.makeText(activity, "Exportação concluída",Toast.LENGTH_LONG).show();

            String cliente_nome = (String) cliente.getProperties().get("nome");
            String cnt_descricao = (String) doc.getProperties().get("descricao");

            // email the shit
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The subject joins the client's nome and the outline's descricao, for example
            // "Contorno de talhao:Ana - Norte".
            intent.putExtra(Intent.EXTRA_SUBJECT,"Contorno de talhao:" + cliente_nome + " - " + cnt_descricao);
            intent.setType("message/rfc822");
            Uri uri;
            Context context = getActivity();
            // FileProvider turns the file into a content URI; the authority is the package name
            // plus ".provider" and has to match a provider declared for the app, otherwise
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", outFile);
            // Lets the app picked in the chooser read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(intent, "Escolha como compartilhar :"));

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,"Erro fechando arquivo shape");
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } catch (InvalidFieldLengthException ee) {
            Log.e(TAG,"Erro tamanho field");
            ee.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } catch (InvalidFieldTypeException eee) {
            Log.e(TAG,"Erro tipo field");
            eee.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        }
        catch (DbfLibException dbfException) {
            Log.e(TAG,"Erro ao adicionar record pro .DBF");
            dbfException.printStackTrace();
            Toast.makeText(activity, "Falha na exportação", Toast.LENGTH_LONG).show();
        } finally {
            // Runs on both success and failure; on failure closes whichever writer is still open,
            // logging rather than rethrowing a close error so it cannot hide the original failure.
            if (writer_dbf != null) {
                try {
                    writer_dbf.close();
                } catch (Exception e) {
                    Log.e(TAG, "Erro fechando arquivo dbf", e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.e(TAG, "Erro fechando arquivo shape", e);
                }
            }
        }


    }

    /**
     * Converts the outline to GeoJSON, parses that into an osmdroid KmlDocument, saves it as a
     * .kml file in the external cache folder, and shares it. Unlike the shapefile export, no
     * errors are caught here.
     */
    private void exportContornoKml(String cnt_id, final Activity activity) {
        Application application = ((Application)activity.getApplication());
        Database db = application.getDatabase();
        Document doc = db.getExistingDocument(cnt_id);
        Contorno contorno = Contorno.ContornoFromDocument(doc);
        // GeoJSON is the only bridge from the outline object to KML; KmlDocument builds its
        // features from this string.
        String geoJSON = contorno.toGeoJSON();

        KmlDocument kmlDocument = new KmlDocument();
        kmlDocument.parseGeoJSON(geoJSON);
        // The file goes in the app's external cache folder, which has to be covered by the
        // FileProvider paths for getUriForFile to accept it.
        File cacheDirectory = getActivity().getApplicationContext().getExternalCacheDir();
        // The file name is the outline's descricao plus ".kml", so exporting the same outline
        // again overwrites the earlier file.
        String outPath = cacheDirectory+"/"+ doc.getProperty("descricao")+".kml";

        Log.i(TAG,"outPath: " + outPath);
        File outFile = new File(outPath);
        kmlDocument.saveAsKML(outFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.google-earth.kml+xml");
        Uri uri;
        Context context = getActivity();
        uri = FileProvider.getUriForFile(
                context,
               context.getApplicationContext()
                        .getPackageName() + ".provider", outFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT,"Contorno:" + doc.getProperty("descricao"));
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Started from the fragment, so the fragment must still be attached when this runs.
        startActivity(Intent.createChooser(intent,"Compartilhar"));


    }

    /**
     * Builds an HTML cover page with the outline name, area, client name and a static satellite
     * map image, loads it into an off-screen WebView and, once loading finishes without an error,
     * sends the page to the system print service.
     */
    private void exportContornoCover(String cnt_id, final Activity activity) {
        // a previous failed load must not block printing of this one
        do_not_print = false;

        // Indeterminate dialog, dismissed by the WebViewClient callbacks below.
        dialog = ProgressDialog.show(activity,
                "Carregando Mapa",
                "Isso pode levar alguns segundos...", true);


        Application application = ((Application)activity.getApplication());
        Database db = application.getDatabase();
        Document doc = db.getExistingDocument(cnt_id);
        final Contorno contorno = Contorno.ContornoFromDocument(doc);
        // The client document supplies the nome shown on the cover page.
        Document cliente = db.getExistingDocument(contorno.cliente_id);


        // The WebView is never added to a layout; it only renders the page for printing.
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG,"page finished loading " + url);
                // Dismissal happens whether or not printing follows, so the dialog closes after an
                // error as well.
                dialog.dismiss();
                // An earlier onReceivedError sets the flag, which blocks printing of a page whose
                // map did not load.
                if (do_not_print == false) {
                    createWebPrintJob(view);
                }
                // Releases the reference kept by exportContornoCover once the page is done.
                mWebView = null;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dialog.dismiss();
                Toast.makeText(activity,"Falha na conexão, impossivel baixar o mapa", Toast.LENGTH_LONG).show();
                // Setting the flag here, before the page finishes, is what lets onPageFinished
                // skip the print job.
                do_not_print = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigation itself rather than passing
                // it to another app.
                return false;
            }
        });


        // Both branches append the part unchanged, so the result is all encoded-line parts joined
        // with no separator.
        String path ="";
        // The joined parts are appended right after size=592x900 in the image URL, so each part
        // must start with its own query separator to be read as a parameter.
        for (String part : contorno.polygon.getEncodedLine()) {
            if (path.length() == 0) {
                path = path.concat(part);
            } else {
                path = path.concat(part);
            }
        }


        // The body size 595x842 px matches an A4 page at 72 px per inch. The title shows
        // area/10000 with two decimals, so an area of 25000 gives "2.50 ha"; the second line shows
        // the client nome.
        String html = "<!DOCTYPE html>\n" +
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
                "    <p style=\"font-size: 26px; text-align-last: center; font-weight: bold;\">"+String.format("%s - %.2f ha", contorno.descricao, contorno.area/10000.0f)+" </p>\n" +
                "    <p style=\"font-size: 18px; text-align-last: center; font-weight: bold;\">"+String.format("%s", cliente.getProperty("nome"))+" </p>\n" +
                "    <img src=\"http://maps.googleapis.com/maps/api/staticmap?key=YOUR_GOOGLE_MAPS_API_KEY&format=jpg-baseline&maptype=hybrid&sensor=false&size=592x900"+path+"\">\n" +
                "    </img>\n" +
                "</div>\n" +
                "</body>\n" +
                "\n" +
                "</html>\n";

        // A null base URL loads the markup as given; the map image is fetched over the network,
        // and a failed fetch reaches onReceivedError.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        // Kept until onPageFinished clears it.
        mWebView = webView;
    }

    /**
     * PrintManager and createPrintDocumentAdapter need API level 19; this runs only from
     * onPageFinished after the page has loaded.
     */
    @RequiresApi(api = 19)
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        // The job is named after the app and uses default print attributes, so paper size and
        // margins come from the print dialog and the @page rule.
        printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the bundle saved by onSaveInstanceState under "arguments", which onResume reads
        // to learn which field to show.
        if (savedInstanceState != null) {
            this.setMyArguments(savedInstanceState.getBundle("arguments"));
        }

        emptyText = "Carregando itens...";
        fragmentView = view;

        // swiping an item only logs it
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new
                ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        // Only left swipes are enabled; the position is logged and the item stays
                        // in the list.
                        final int position = viewHolder.getAdapterPosition();
                        Log.e(TAG, "swipeDir:" + swipeDir + " position:" + position);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onViewCreated reads back.
        outState.putBundle("arguments", this.getMyArguments());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Arguments are read and the query and adapter are built on a thread pool thread; only
        // onPostExecute touches the RecyclerView, since it runs on the main thread.
        AsyncTask task = new AsyncTask() {


            @Override
            protected Object doInBackground(Object[] params) {
                Log.e(TAG, "doInBackground: ");
                Thread.currentThread().setName("Loading MonitoramentoPragasListFragment");
                publishProgress(10);

                if (isCancelled()) return null;
                // Every onResume reads the ids again from the arguments, so a restored bundle is
                // picked up on the next resume.
                mTalhaoId = getMyArguments().getString("TalhaoId");
                mTalhao = getMyArguments().getString("Talhao");
                mProdutorId = getMyArguments().getString("ProdutorId");
                Activity activity = getActivity();
                // Stops if the fragment has been detached while the task waited to run.
                if (activity == null) return null;
                // This local view, not the field of the same name, is the one captured by the
                // click listener below.
                final com.couchbase.lite.View viewAmostragens = ((Application) activity.getApplication()).getDatabase().getView(String.format("%s/%s", "amostragem_populacao", "populacao_daily_sorted"));

                publishProgress(40);

                LiveQuery liveQuery = null;
                try {
                    // Descending order with start key [talhaoId, {}] and end key [talhaoId, null]
                    // spans every key that begins with this field id, since in Couchbase key
                    // collation null sorts lowest and a map highest; rows come out from the
                    // highest key down. If creation throws, liveQuery stays null and the adapter
                    // receives null.
                    liveQuery = viewAmostragens.createQuery().toLiveQuery();
                    liveQuery.setDescending(true);
                    liveQuery.setStartKey(Arrays.asList(mTalhaoId,new HashMap<String,String>()));
                    liveQuery.setEndKey(Arrays.asList(mTalhaoId,null));
                } catch (Exception e) {
                    e.printStackTrace();
                    com.couchbase.lite.util.Log.e(TAG, "Error creating liveQuery.", e);
                }

                publishProgress(60);
                //create adapter
                if (amostragensPopulacaoAdapter != null) amostragensPopulacaoAdapter.invalidate();
                amostragensPopulacaoAdapter = new AmostragemPopulacaoAdapter_v2(activity, liveQuery , true);
                //add item listener to adapter
                amostragensPopulacaoAdapter.clickListener = new AmostragemPopulacaoAdapter_v2.OnItemClickListener() {
                    @Override
                    public void onItemClick(Document document) {
                        // Makes the map container visible before the map fragment is placed into
                        // it.
                        mapFragmentFrame.setVisibility(View.VISIBLE);
                        Map<String, Object> doc_properties = document.getUserProperties();
                        Log.e(TAG, "Clicked on monitoramento populacao:" + document.getId());
                        // date_time is read as seconds and multiplied by 1000 for Date, which
                        // takes milliseconds. It is parsed through Double so that a stored decimal
                        // such as 1.5E9 is also accepted.
                        Date date = new Date(Double.valueOf(doc_properties.get("date_time").toString()).longValue() * 1000);

                        // The planting (plantio) document gives the planned spacing and population
                        // used as the reference rate.
                        Document plantio = document.getDatabase().getDocument(String.valueOf(doc_properties.get("plantio_id")));
                        Map<String, Object> plantio_properties = plantio.getUserProperties();
                        // Both values are parsed from strings; a missing key becomes "null" and
                        // makes parseFloat throw, before the try block, so the exception leaves
                        // the listener.
                        float espacamento = Float.parseFloat(String.valueOf(plantio_properties.get("espacamento")));
                        float populacao = Float.parseFloat(String.valueOf(plantio_properties.get("populacao")));
                        try{
                            // Planned plants per hectare: populacao per metre divided by row
                            // spacing in metres, times 10000 m² per hectare. For populacao 3 and
                            // espacamento 50 cm: 3 / 0.5 = 6 per m², which is 60000 per ha.
                            float pl_ha_plantio = (( populacao /  (espacamento/100) ) * 10000);

                            // Uses the view captured when the adapter was built, not the field.
                            Query query = viewAmostragens.createQuery();

                            query.setDescending(false);
                            // all samples of the talhao on the same day
                            query.setStartKey(Arrays.asList(mTalhaoId, date.getYear(),date.getMonth(),date.getDate(),null));
                            query.setEndKey(Arrays.asList(mTalhaoId,date.getYear(),date.getMonth(),date.getDate(),new HashMap<String,String>()));
                            // The day's key is built from Date.getYear (years since 1900) and the
                            // zero-based getMonth, so only rows whose keys use the same form fall
                            // in the range; null and an empty map bound all rows of that day in
                            // ascending order.
                            QueryEnumerator result = query.run();

                            ArrayList<HashMap> summary = new ArrayList<>();
                            Iterator<QueryRow> it = result.iterator();

                            String cultura="";
                            float pop_media = 0;
                            int pop_entries = 0 ;
                            String fase = "";
                            while (it.hasNext()) {
                                QueryRow row = it.next();
                                Document amostraDoc = row.getDocument();
                                Map<String, Object> amostraProps = amostraDoc.getUserProperties();
                                float lat = Float.parseFloat( String.valueOf(amostraProps.get("lat")));
                                float lon = Float.parseFloat( String.valueOf(amostraProps.get("lon")));
                                float espacamento_cm = Float.parseFloat( String.valueOf(amostraProps.get("espacamento")));
                                float plantas = Float.parseFloat( String.valueOf(amostraProps.get("plantas")));
                                float distancia = Float.parseFloat( String.valueOf(amostraProps.get("distancia")));
                                // Measured plants per metre of row: 15 plants over 5 m gives 3.
                                float pl_m = plantas / distancia;
                                // Same conversion as the planned rate: 3 per metre at 50 cm
                                // spacing gives 3 / 0.5 * 10000 = 60000 per ha; against the 60000
                                // planned above the rate is 1.00.
                                float pl_ha = ((pl_m / (espacamento_cm/100)) * 10000);
                                // Log line order: id, lat, lon, spacing, plants, distance,
                                // measured pl/ha, planned pl/ha, rate.
                                String msg = String.format("%s - (%.6f, %.6f) - %.2f - %.2f - %.2f - %.3f - %.3f - %.2f", amostraDoc.getId(),lat,lon,espacamento_cm,plantas,distancia,pl_ha, pl_ha_plantio, pl_ha / pl_ha_plantio);
                                Log.i(TAG, msg);
                                HashMap mapItem = new HashMap();
                                mapItem.put("lat", lat);
                                mapItem.put("lon", lon);
                                mapItem.put("espacamento_cm", espacamento_cm);
                                mapItem.put("plantas", plantas);
                                mapItem.put("distancia", distancia);

                                // The average passed on is of plants per metre, not per hectare;
                                // with no rows for the day it is 0 / 0, which gives NaN for a
                                // float.
                                pop_media += pl_m;
                                pop_entries+=1;

                                mapItem.put("pl_ha", pl_ha);
                                mapItem.put("rate",pl_ha / pl_ha_plantio);
                                mapItem.put("plantio_plantas",populacao);
                                mapItem.put("plantio_espacamento_cm",espacamento);
                                summary.add(mapItem);
                                // Fase and cultura are overwritten on every row, so the last row
                                // of the day supplies the values sent to the map.
                                fase = String.valueOf(amostraProps.get("fase"));
                                cultura = String.valueOf(amostraProps.get("cultura"));
                            }

                            // Formats as day/month/year, for example 07/03/2021.
                            String date_str = new SimpleDateFormat("dd/MM/yyyy").format(date);

                            // Each click replaces whatever map fragment is already in the
                            // container, so only one sample day is shown at a time.
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            FragmentTransaction trans = manager.beginTransaction();

                            Fragment fragment;
                            Bundle args = new Bundle();
                            fragment = new MonitoramentoPopulacaoMapFragmentV2();
                            args.putString("talhaoId", String.valueOf(plantio_properties.get("talhao_id")));
                            args.putString("plantioId", plantio.getId());
                            args.putString("cultura",cultura);
                            args.putString("fase",fase);
                            args.putString("data_str",date_str);
                            args.putString("date_time", String.valueOf(doc_properties.get("date_time")));
                            args.putSerializable("summary",summary);
                            // Per-sample values travel as a serializable list of maps; the average
                            // is computed here so the map fragment does not redo it.
                            args.putFloat("pop_media", pop_media / pop_entries);

                            fragment.setArguments(args);

                            trans.replace(R.id.map_fragment, fragment);
                            // Allowing state loss lets the commit go through even if the activity
                            // has already saved its state, at the cost of losing this transaction
                            // on restore.
                            trans.commitAllowingStateLoss();

                        } catch (Exception e) {
                            e.printStackTrace();
                            com.couchbase.lite.util.Log.e(TAG, "Error creating click query.", e);
                        }
                    }
                };


                publishProgress(90);
                return null;
            }


            @Override
            protected void onPostExecute(Object o) {
                Log.e(TAG, "onPostExecute: ");
                super.onPostExecute(o);
                // Attaching here, on the main thread, is the only place the new adapter reaches
                // the RecyclerView.
                mRecyclerView.setAdapter(amostragensPopulacaoAdapter);

            }
        };


        // Runs on the shared thread pool, so this load does not wait behind other AsyncTasks on
        // the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Invalidates the adapter and clears references so they are not held after the fragment is
        // destroyed.
        if (amostragensPopulacaoAdapter != null) amostragensPopulacaoAdapter.invalidate();
        amostragensPopulacaoAdapter = null;
        liveQueryAmostragens = null;
        viewAmostragens = null;
    }
}
