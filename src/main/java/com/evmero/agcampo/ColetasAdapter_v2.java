/*
 * Shows grid sampling documents from a Couchbase Lite query as cards in a RecyclerView, and also
 * creates grid and grid-sample documents and exports a grid's points as KML or as a zipped
 * shapefile. The constructor either runs the query once or listens to a LiveQuery; in live mode,
 * changes are batched on a main-looper Handler and applied through DiffUtil. The current result
 * set is held in one shared enumerator. Every position lookup goes through that enumerator,
 * reversed when the reverse flag is set. An empty result is shown as one placeholder row. Each
 * bound card offers collect, export and info actions, and delete works only for documents created
 * on this device.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmero.pojo.GeoFeature;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.GeoPT;
import com.evmero.pojo.Grid;
import com.shape.ESRIPointRecord;
import com.shape.ShapeFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.knaw.dans.common.dbflib.DbfLibException;
import nl.knaw.dans.common.dbflib.Field;
import nl.knaw.dans.common.dbflib.IfNonExistent;
import nl.knaw.dans.common.dbflib.InvalidFieldLengthException;
import nl.knaw.dans.common.dbflib.InvalidFieldTypeException;
import nl.knaw.dans.common.dbflib.NumberValue;
import nl.knaw.dans.common.dbflib.Record;
import nl.knaw.dans.common.dbflib.Table;
import nl.knaw.dans.common.dbflib.Value;
import nl.knaw.dans.common.dbflib.Version;

import org.osmdroid.bonuspack.kml.KmlDocument;

import uk.me.jstott.jcoord.LatLng;

/**
 * The row count, the view types and the item lookups are all derived from the same enumerator, so
 * they stay consistent only while it is replaced on the UI thread.
 */
public class ColetasAdapter_v2 extends RecyclerView.Adapter<ColetasAdapter_v2.ViewHolder> {
    /**
     * View type for the single placeholder row. getItemViewType picks it when getItemId returns
     * the Long.MAX_VALUE sentinel.
     */
    private static final int EMPTY_VIEW = 0;
    private static final int USUAL_VIEW = 1;
    protected static final String TAG = "ColetasADP";
    /**
     * Floats are read as BigDecimal, so the numbers that convertValue copies into Grid keep their
     * full decimal precision.
     */
    final ObjectMapper mapper = new ObjectMapper();
    /**
     * Public so callers can reach the query. invalidate stops it through this reference.
     */
    public LiveQuery query;
    public View.OnClickListener clickListener;
    /**
     * Stored only for callers through getPosition and setPosition. Nothing in this class reads it.
     */
    private int position;
    protected LayoutInflater inflater;
    private Context context;
    /**
     * The result set currently displayed. It stays null until the first run or the first debounced
     * live update, and until then the count is 0 and the list shows the placeholder.
     */
    private QueryEnumerator enumerator;
    private Database db;
    /**
     * Bound to the main looper, so the debounced runnable is queued on the UI thread's message
     * queue.
     */
    private Handler handler = null;
    /**
     * When true, adapter position 0 maps to the last row of the query result.
     */
    private final boolean reverse;
    /**
     * Both caches hold at most 80 entries, because LruCache counts each entry as size 1 by
     * default.
     */
    private LruCache<String, String> contorno_cache;
    private LruCache<String, String> cliente_cache;
    /**
     * The enumerator that was displayed before the latest update. DiffUtil compares it with the
     * new one.
     */
    private QueryEnumerator oldEnumerator;


    /**
     * In live mode the context must be an Activity, because the update runnable casts it to
     * Activity to call runOnUiThread.
     */
    public ColetasAdapter_v2(final Context ctx, final LiveQuery liveQuery, Boolean live, final boolean reverse) {
        super();
        mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        db = liveQuery.getDatabase();
        inflater = LayoutInflater.from(ctx);
        cliente_cache = new LruCache<String, String>(80);
        contorno_cache = new LruCache<String, String>(80);

        this.reverse = reverse;
        this.query = liveQuery;

        this.context = ctx;
        handler = new Handler(Looper.getMainLooper());
        // Item ids here are query sequence numbers and the Long.MAX_VALUE sentinel. The adapter
        // uses them for view-type selection, not as stable ids.
        this.setHasStableIds(false);

        /**
         * Live query changes are debounced and applied on the UI thread using DiffUtil
         */
        if (live) {
            // Reads the newest rows from the live query. On the first update, or when the new
            // result has exactly one row, it refreshes the whole list. In every other case it
            // dispatches a computed diff against the previous result.
            final Runnable updateRunnable = new Runnable() {
                public void run() {
                    enumerator = query.getRows();
                    // getItemCount reports 1 both for an empty result and for a one-row result. A
                    // one-row result therefore takes the full refresh path rather than the diff.
                    if (oldEnumerator != null && enumerator.getCount() != 1) {
                        MyDiffCallback callback = new MyDiffCallback(oldEnumerator, enumerator);
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
                        diffResult.dispatchUpdatesTo(ColetasAdapter_v2.this);
                        oldEnumerator = enumerator;
                    } else {
                        oldEnumerator = enumerator;
                        notifyDataSetChanged();
                    }
                }
            };
            // Runs on the main looper after the delay and hands the update to runOnUiThread.
            final Runnable outRunnable = new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(updateRunnable);
                }
            };

            // Each change cancels whatever is still queued and restarts a one-second wait. Five
            // changes arriving 200 ms apart therefore produce one update, about one second after
            // the last change.
            liveQuery.addChangeListener(new LiveQuery.ChangeListener() {

                @Override
                public void changed(LiveQuery.ChangeEvent changeEvent) {
                    if (handler != null) {
                        // remove any previously queued Runnable from the handler
                        handler.removeCallbacksAndMessages(null);
                    }
                    handler.postDelayed(outRunnable, 1000);
                }
            });
            // Starting the query after the listener is attached means its first result also goes
            // through the debounced update.
            liveQuery.start();
        } else {
            try {
                // A one-shot run. If it throws, the enumerator stays null and the list keeps
                // showing the placeholder.
                enumerator = liveQuery.run();
                notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Number of real query rows. It is 0 when there is no result yet, unlike getItemCount.
     */
    public int getCount() {
        return enumerator == null ? 0 : enumerator.getCount();
    }


    /**
     * In reverse mode, with 5 rows, position 0 reads row 4 and position 4 reads row 0.
     */
    public Object getItem(int position) {
        if (!reverse) {
            return enumerator != null ? enumerator.getRow(position).getDocument() : null;
        } else {
            return enumerator != null ? enumerator.getRow(getCount() - position - 1).getDocument() : null;
        }
    }


    /**
     * Returns the row's sequence number. It returns Long.MAX_VALUE when there is no result or the
     * result is empty, which marks the placeholder row.
     */
    public long getItemId(int position) {
        if (enumerator == null) {
            return Long.MAX_VALUE;
        } else if (enumerator.getCount() == 0) {
            return Long.MAX_VALUE;
        } else {
            try {
                if (!reverse) {
                    return enumerator.getRow(position).getSequenceNumber();
                } else {
                    // Same reversed mapping as getItem: with 3 rows, position 1 reads row 1, and
                    // position 0 reads row 2.
                    return enumerator.getRow((getCount() - position) - 1).getSequenceNumber();
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "getItemId: ", e);
                return 0L;
            }
        }
    }


    /**
     * Stops live updates. The change listener stays attached, but the stopped query should not
     * report further changes.
     */
    public void invalidate() {
        if (query != null) {
            query.stop();
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public int getItemCount() {
        // Reports one row when the result is empty, so the placeholder has a position to be drawn
        // in.
        return getCount() == 0 ? 1 : getCount();
    }


    @Override
    public int getItemViewType(int position) {
        // For an empty result, position 0 gets the sentinel id and becomes EMPTY_VIEW. For a
        // non-empty result, each position gets USUAL_VIEW.
        if (getItemId(position) == Long.MAX_VALUE) {
            return EMPTY_VIEW;
        } else {
            return USUAL_VIEW;
        }
    }

    /**
     * Delete the document at the current position from the Couchbase view
     */
    public void deleteDocumentAtPosition(int position) {
        // Any failure before the dialog is shown, such as a missing date_time property, falls
        // through to the outer catch. That catch logs the error and redraws the row.
        try {
            final int poz = position;
            Document doc = (Document) getItem(position);
            Map<String, Object> properties = doc.getProperties();
            // String.valueOf turns a missing device_id into the text "null". The equality with
            // this device's id is therefore what decides whether deletion is offered.
            String device_id = String.valueOf(properties.get("device_id"));

            //Verifica se o monitoramento foi criado nesse dispostivo
            if (device_id != null && Constants.getUniquePsuedoID().equals(device_id)) {

                // date_time is read as seconds through a Double, then scaled to milliseconds. A
                // double holds whole-second epoch values exactly, so no rounding occurs before
                // scaling.
                Date created_date = new Date(Double.valueOf(properties.get("date_time").toString()).longValue() * 1000L);
                //Janela de confirmação de exclusão
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // The dialog shows the creation time in the device's locale format and asks for
                // confirmation before anything is written.
                alertDialogBuilder
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Apagar monitoramento?")
                        .setMessage("Tem certeza que deseja apagar o monitoramento de:" + created_date.toLocaleString())
                        .setPositiveButton("Apagar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The row is rebound before the save runs. The live query removes
                                // it from the list once the deletion is saved; if the save throws,
                                // the error is logged and the user is told.
                                notifyItemChanged(poz);
                                try {
                                    // The new revision replaces all properties with the deletion
                                    // marker plus the current channels and owner. Every other
                                    // property is left out of it.
                                    UnsavedRevision newRevision = doc.createRevision();
                                    Map<String, Object> newProperties = new HashMap<>();
                                    newProperties.put("_deleted", true); //Marca o documento como deletado
                                    newProperties.put("channels", properties.get("channels"));
                                    newProperties.put("owner", properties.get("owner"));
                                    newRevision.setProperties(newProperties);
                                    newRevision.save();
                                    // The document of the next position is drawn again after the
                                    // save.
                                    notifyItemChanged(poz + 1);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    e.printStackTrace();
                                    new AlertDialog.Builder(context)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle("Atenção")
                                            .setMessage("Não foi possível apagar o monitoramento")
                                            .setNeutralButton("Ok", null)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling leaves the document untouched and only redraws the
                                // row from its current data.
                                notifyItemChanged(poz);
                            }
                        })
                        .show();
            } else {
                // For documents from other devices, or without a matching device id, nothing is
                // written. The row is redrawn and the user gets a notice.
                notifyItemChanged(poz);
                new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Atenção")
                        .setMessage("Só é possível apagar monitoramentos criados" +
                                " neste dispositivo e criados em uma versão maior do que 1.8.8")
                        .setNeutralButton("Ok", null).show();
            }

        } catch (Exception e) {
            Log.e(TAG, "deleteDocumentAtPosition: ", e);
            notifyItemChanged(position);
        }
    }

    /**
     * Mutates the caller's data map: it adds the description, client id, owner, type, channels,
     * timestamp and device id, then saves the map as a new document. The client map must contain
     * "cpf", or toString throws a NullPointerException. A save error is only logged, so the caller
     * gets no failure signal.
     */
    public static void createGrid(String descricao, HashMap<String, Object> cliente, HashMap<String, Object> data, Context context) {
        Object owner;
        Object cliente_id;
        String descricao1;
        String[] channels;

        // The 'Z' is a literal character, so the time is formatted in UTC to match it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateandTime = sdf.format(GregorianCalendar.getInstance().getTime());

        // The database comes from the application object, so this static method needs a context
        // whose application is this app's Application class.
        Application app = (Application) context.getApplicationContext();
        Database database = app.getDatabase();
        Document document = database.createDocument();

        descricao1 = descricao;
        data.put("descricao", descricao1);

        // The grid is linked to the client through the client's _id and inherits the client's
        // owner.
        cliente_id = cliente.get("_id");
        data.put("cliente_id", cliente_id);
        owner = cliente.get("owner");
        data.put("owner", owner);

        // The second channel is the signed-in user's id when there is one, and otherwise this
        // device's pseudo id.
        if (app.getCurrentUserId() != null) {
            channels = new String[]{cliente.get("cpf").toString(), app.getCurrentUserId()};
        } else {
            channels = new String[]{cliente.get("cpf").toString(), Constants.getUniquePsuedoID()};

        }

        data.put("type", "grid");
        data.put("channels", channels);
        data.put("created_at", currentDateandTime);
        data.put("device_id", Constants.getUniquePsuedoID());
        try {
            document.putProperties(data);
            com.couchbase.lite.util.Log.d(TAG, "Created grid with id: %s", document.getId());

        } catch (CouchbaseLiteException e) {
            com.couchbase.lite.util.Log.e(TAG, "Erro criando grid");
            e.printStackTrace();
        }
    }

    /**
     * Saves the caller's place map as a new grid_sample document. The map is first tagged with the
     * grid's client, contour (stored as talhao_id) and grid id. A save failure is only logged.
     */
    public static void createGridSample(HashMap<String, Object> place, Grid grid, Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateandTime = sdf.format(GregorianCalendar.getInstance().getTime());

        Application app = (Application) context.getApplicationContext();
        Database database = app.getDatabase();
        Document document = database.createDocument();
        String[] channels;

        place.put("cliente_id", grid.cliente_id);
        place.put("talhao_id", grid.contorno_id);
        place.put("grid_id", grid._id);

        place.put("owner", grid.owner);
        // String.valueOf turns a null grid owner into the text "null" in the first channel.
        if (app.getCurrentUserId() != null) {
            channels = new String[]{String.valueOf(grid.owner), app.getCurrentUserId()};
        } else {
            channels = new String[]{String.valueOf(grid.owner), Constants.getUniquePsuedoID()};
        }

        place.put("type", "grid_sample");
        place.put("channels", channels);
        place.put("created_at", currentDateandTime);
        place.put("device_id", Constants.getUniquePsuedoID());
        try {
            document.putProperties(place);
            com.couchbase.lite.util.Log.d(TAG, "Created grid with id: %s", document.getId());
        } catch (CouchbaseLiteException e) {
            com.couchbase.lite.util.Log.e(TAG, "Erro criando grid");
            e.printStackTrace();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Placeholder holders come from noItems, which has none of the card's child views. Every
        // ViewHolder field is therefore null for EMPTY_VIEW, and binding touches those fields only
        // for USUAL_VIEW.
        switch (viewType) {
            case EMPTY_VIEW:
                itemView = noItems("Carregando Coletas...");
                break;
            case USUAL_VIEW:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coleta_list_row, parent, false);
                break;
        }
        // create ViewHolder
        return new ViewHolder(itemView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holderRecycle, final int position) {


        // Placeholder rows need no binding. Their text is managed by the view built in noItems.
        if (holderRecycle.getItemViewType() == USUAL_VIEW) {
            Document document = (Document) getItem(position);
            // Maps the document's whole property map onto Grid. Floats arrive as BigDecimal
            // because of the mapper setting in the constructor.
            Grid grid = mapper.convertValue(document.getProperties(), Grid.class);
            if (grid != null) {
                final Context ctx = this.context;
                final String gridName = grid.descricao;
                holderRecycle.descricao.setText(gridName);
                java.text.DateFormat dF = android.text.format.DateFormat.getDateFormat(ctx.getApplicationContext());
                holderRecycle.date.setText(dF.format(grid.created_at));
                Float grid_hectares;
                // Sizes above 10 are divided by 10000 before being shown as hectares, and smaller
                // values are shown as they are. For example, 40000 shows as 4.0 and 4 shows as
                // 4.0.
                if (grid.grid_size > 10) {
                    grid_hectares = grid.grid_size / 10000.0f;
                } else {
                    grid_hectares = grid.grid_size * 1.0f;
                }
                // With 12 places and 4.0, this produces "12 amostras X 4.0 ha".
                String row2 = String.format("%d amostras X %.1f ha", grid.places.size(), grid_hectares);
                holderRecycle.row2.setText(row2);
                holderRecycle.tipoView.setBackgroundResource(R.drawable.shovel_and_ground);

                // Each button carries the grid as its tag, so the listener reads the grid bound to
                // that card at click time rather than a value captured earlier.
                holderRecycle.tipoView.setTag(grid);
                holderRecycle.tipoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Grid grid1= (Grid) view.getTag();
                        Toast.makeText(view.getContext(), String.valueOf(grid1.descricao), Toast.LENGTH_SHORT).show();
                    }
                });

                holderRecycle.coletar.setTag(grid);
                holderRecycle.coletar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Grid grid_clicked = (Grid) view.getTag();
                        Intent intent = new Intent(ctx, ColetaActivity.class);
                        // The collect screen receives only the grid id and loads the grid itself.
                        intent.putExtra("grid_id", grid_clicked._id);
                        ctx.startActivity(intent);
                    }
                });

                holderRecycle.exportar.setTag(grid);
                holderRecycle.exportar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Opens a format picker. The choice runs its export at once and then
                        // closes the dialog.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle("Selecione o formato desejado:");
                        builder.setNegativeButton("cancel", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        final String[] tipos_array = new String[2];
                        tipos_array[0] = "KML (Centros de grid)";
                        tipos_array[1] = "Shape (Centros de grid)";

                        // No item is preselected (-1), so an export starts only when the user taps
                        // a format.
                        builder.setSingleChoiceItems(tipos_array, -1, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Grid grid = (Grid) v.getTag();
                                final String contorno_id = grid.contorno_id;
                                final String cliente_id = grid.cliente_id;
                                Application app = (Application) ctx.getApplicationContext();
                                Database database = app.getDatabase();
                                // The contour and client documents are loaded only for their
                                // names, which go into the file name and the share texts.
                                final Document document = database.getExistingDocument(contorno_id);
                                final Document cliente_doc = database.getExistingDocument(cliente_id);
                                // Any choice other than the KML label falls through to the
                                // shapefile export.
                                if ("KML (Centros de grid)".equals(String.valueOf(tipos_array[which]))) {
                                    // Each grid point becomes one GeoJSON point feature that
                                    // carries its label, in the same order as grid.places.
                                    GeoFeature[] featureArray = new GeoFeature[grid.places.size()];
                                    for (int i = 0; i < grid.places.size(); i++) {
                                        Grid.GridPoint place = grid.places.get(i);
                                        LatLng point = place.getLatLng();
                                        GeoFeature feat = new GeoFeature();
                                        // GeoJSON coordinates are ordered longitude then latitude.
                                        // Both are narrowed to float here.
                                        feat.geometry = new GeoPT(new Float[]{(float) point.getLng(), (float) point.getLat()});
                                        feat.properties = new HashMap<>();
                                        feat.properties.put("label", place.getLabel());
                                        featureArray[i] = feat;
                                    }
                                    GeoFeatureCollection geoJson = new GeoFeatureCollection(featureArray);
                                    ObjectMapper mapper = new ObjectMapper();
                                    String geoJSONString = null;
                                    try {
                                        geoJSONString = mapper.writeValueAsString(geoJson);
                                    } catch (JsonProcessingException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "Erro gerando geoJSON", e);
                                    }
                                    KmlDocument kmlDocument = new KmlDocument();
                                    // The KML comes from GeoJSON text. If serialization failed
                                    // above, the string stays null.
                                    kmlDocument.parseGeoJSON(geoJSONString);

                                    // The file goes to the app's external cache directory and is
                                    // named after the contour's descricao.
                                    File outPath = new File(ctx.getApplicationContext().getExternalCacheDir() + "/"
                                            + document.getProperty("descricao") + ".kml");

                                    Log.i(TAG, "outPath: " + outPath);
                                    kmlDocument.saveAsKML(outPath);

                                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Coleta em grade:" + cliente_doc.getProperty("nome") + " - " + document.getProperty("descricao"));
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "Coleta (" + grid.descricao + ") em grade realizada em:" + android.text.format.DateFormat.format("dd/MM/yyyy", grid.created_at).toString());
                                    intent.setType("application/vnd.google-earth.kml+xml");
                                    // The authority is the package name plus ".provider". It has
                                    // to match a FileProvider declared for this app, or
                                    // getUriForFile throws.
                                    Uri u =  FileProvider.getUriForFile(ctx,ctx.getApplicationContext().getPackageName()+ ".provider",outPath);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.putExtra(android.content.Intent.EXTRA_STREAM, u);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    ctx.startActivity(Intent.createChooser(intent, "Compartilhar"));
                                } else { // Compartilhar shapefile
                                    // The shapefile set is written to the path from
                                    // ExternalStorage and named after the grid's descricao.
                                    String shapePath = ExternalStorage.getSdCardPath();
                                    String fileName = grid.descricao;

                                    ShapeFile shapeFile = null;
                                    Table table = null;
                                    try {
                                        ArrayList<File> filesShape = new ArrayList<>();

                                        // The .shp, .shx and .dbf files of any earlier export with
                                        // the same name are deleted first, so each file starts
                                        // empty. The list collects the three files for the zip.
                                        File shpFile = new File(shapePath, fileName.concat(".shp"));
                                        filesShape.add(shpFile);
                                        shpFile.delete();
                                        File shxFile = new File(shapePath, fileName.concat(".shx")); // Abre o arquivo shx
                                        filesShape.add(shxFile);
                                        shxFile.delete();
                                        File dbfFile = new File(shapePath, fileName.concat(".dbf")); // Abre o arquivo dbf
                                        filesShape.add(dbfFile);
                                        dbfFile.delete();

                                        // The ShapeFile is created on the same .shp path that was
                                        // just deleted.
                                        shapeFile = new ShapeFile(new File(shapePath, fileName.concat(".shp"))); // Abre o arquivo shp
                                        File shpDbf = new File(shapePath, fileName.concat(".dbf")); // Abre o arquivo dbf

                                        ArrayList<Field> fields = new ArrayList<>();
                                        //Adiciona valores na tabela dbf
                                        fields.add(new Field("label", nl.knaw.dans.common.dbflib.Type.NUMBER, 4, 0)); //Adiciona o label do ponto (tipo =NUMBER( 4 caracteres de tamanho + 0 caracteres decimais) )
                                        //Adiciona pontos à tabela .dbf
                                        fields.add(new Field("lat", nl.knaw.dans.common.dbflib.Type.NUMBER, 19, 14)); //Adiciona latitude e longitude (tipo =NUMBER( 19 caracteres de tamanho + 14 caracteres decimais) )
                                        fields.add(new Field("lon", nl.knaw.dans.common.dbflib.Type.NUMBER, 19, 14));
                                        // The DBF is written as dBase III with UTF-8 text, with
                                        // one column per field defined above. Four digits with no
                                        // decimals give label values up to 9999.
                                        table = new Table(shpDbf, Version.DBASE_3, fields, "utf-8");
                                        // CREATE makes a new table file, which exists after the
                                        // delete above.
                                        table.open(IfNonExistent.CREATE);

                                        // Tipo de shape: ponto
                                        shapeFile.setShapeType(1);
                                        HashMap<String, Value> recordValues;
                                        ESRIPointRecord esriPointRecord;
                                        // Each point adds one DBF record and one shape record in
                                        // the same order, so the nth attribute row belongs to the
                                        // nth point.
                                        for (Grid.GridPoint place : grid.places) {
                                            LatLng point = place.getLatLng();
                                            // Shape records take x then y, so longitude comes
                                            // first here too.
                                            esriPointRecord = new ESRIPointRecord(point.getLng(), point.getLat());
                                            recordValues = new HashMap<>();
                                            // The DBF values are stored as float, so lat and lon
                                            // keep only float precision in the 14-decimal columns.
                                            recordValues.put("label", new NumberValue((place.getLabel() )));
                                            recordValues.put("lat", new NumberValue((float) point.getLat() ));
                                            recordValues.put("lon", new NumberValue((float) point.getLng() ));
                                            table.addRecord(new Record(recordValues));
                                            shapeFile.add(esriPointRecord);
                                        }
                                        // Setting the reference to null after closing stops the
                                        // finally block from closing the table a second time.
                                        table.close();
                                        table = null;

                                        // Verifies the records, writes the .shx index and closes
                                        // the shapefile, and all of this happens before zipping,
                                        // so the zip gets complete files.
                                        shapeFile.verify(true, true);
                                        shapeFile.buildIndexFile();
                                        shapeFile.close();
                                        shapeFile = null;
                                        //Compacta os arquivos criados em um único arquivo
                                        File zipFile = new File(shapePath, fileName.concat(".zip"));
                                        // Bundles the three collected files into one zip next to
                                        // them. That zip is the only file shared.
                                        dbUtils.zip(zipFile, filesShape);

                                        Toast.makeText(ctx, "Exportação concluída", Toast.LENGTH_LONG).show();
                                        final String cliente_name = (String) cliente_doc.getProperties().get("nome");
                                        final String contorno_name = (String) document.getProperties().get("descricao");

                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Coleta em grade:" + cliente_name + " - " + contorno_name);
                                        share.putExtra(android.content.Intent.EXTRA_TEXT, "Coleta (" + grid.descricao + ") em grade realizada em:" + android.text.format.DateFormat.format("dd/MM/yyyy", grid.created_at).toString());
                                        // The message/rfc822 type steers the chooser toward email
                                        // apps.
                                        share.setType("message/rfc822");
                                        Uri u =  FileProvider.getUriForFile(ctx,ctx.getApplicationContext().getPackageName()+ ".provider",zipFile);
                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        share.putExtra(android.content.Intent.EXTRA_STREAM, u);
                                        ctx.startActivity(Intent.createChooser(share, "Escolha como compartilhar :"));

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "Erro fechando arquivo shape");
                                    } catch (InvalidFieldLengthException e) {
                                        Log.e(TAG, "Erro tamanho field");
                                        e.printStackTrace();
                                    } catch (InvalidFieldTypeException e) {
                                        Log.e(TAG, "Erro tipo field");
                                        e.printStackTrace();
                                    } catch (DbfLibException e) {
                                        Log.e(TAG, "Erro ao adicionar record pro .DBF");
                                        e.printStackTrace();
                                    } finally {
                                        // After a failure, the finally block closes whichever of
                                        // the table and shapefile is still open. The user sees no
                                        // message and nothing is shared.
                                        if (table != null) {
                                            try {
                                                table.close();
                                            } catch (Exception e) {
                                                Log.e(TAG, "Erro fechando arquivo dbf", e);
                                            }
                                        }
                                        if (shapeFile != null) {
                                            try {
                                                shapeFile.close();
                                            } catch (Exception e) {
                                                Log.e(TAG, "Erro fechando arquivo shape", e);
                                            }
                                        }
                                    }
                                }
                                // The picker closes after either export, whether it succeeded or
                                // not.
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

            }
        }
    }


    // Builds the placeholder view shown while there are no items
    private View noItems(String msg) {
        // Builds the placeholder in code instead of inflating a layout. It fills the parent and
        // centres a single message.
        LinearLayout empty_layout = new LinearLayout(context);
        empty_layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final TextView empty = new TextView(context);
        empty.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        empty.setTextColor(context.getResources().getColor(R.color.primary_dark));
        empty.setText(msg);
        // The loading text becomes the no-grids message after 5 seconds. If data arrives first,
        // this placeholder is replaced by cards before the change is seen.
        empty.postDelayed(new Runnable() {
            @Override
            public void run() {
                empty.setText("Nenhum grid de coleta encontrado");
            }
        }, 5000);

        empty.setTextSize(12);
        empty.setVisibility(View.VISIBLE);
        empty.setGravity(Gravity.CENTER);

        empty_layout.setGravity(Gravity.CENTER);
        empty_layout.addView(empty);
        return empty_layout;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Removes the click listeners from the row root before the holder is reused.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Inserts only when the key has no entry, so an existing value is never replaced. Passing a
     * null key or value makes LruCache throw.
     */
    public void addItemToMemoryCache(LruCache cache, Object key, Object value) {
        if (getItemFromMemCache(cache, key) == null) {
            cache.put(key, value);
        }
    }

    /**
     * Returns null for a missing key. A get also marks the entry as most recently used.
     */
    public Object getItemFromMemCache(LruCache cache, Object key) {
        return cache.get(key);
    }


    /**
     * Lookups for the contour and client caches. This class never fills them itself, so they hold
     * only what callers add through addItemToMemoryCache.
     */
    public Object getContornoFromMemCache(String key) {
        return contorno_cache.get(key);
    }

    public Object getClienteFromMemCache(String key) {
        return cliente_cache.get(key);
    }


    /**
     * Holds the card's child views, looked up once. For a placeholder row every lookup returns
     * null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView date;
        public TextView descricao;
        public TextView row2;
        public ImageButton tipoView;
        public TextView empty;
        public CardView background;
        public Button coletar;
        public Button exportar;
        public Grid grid;

        /**
         * The holder registers itself as the row's click listener. Its onClick does nothing, so
         * row taps have no effect.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            date = (TextView) itemView.findViewById(R.id.dateTextView);
            descricao = (TextView) itemView.findViewById(R.id.descricaoTextView);
            row2 = (TextView) itemView.findViewById(R.id.row2);
            tipoView = (ImageButton) itemView.findViewById(R.id.tipoView);
            empty = (TextView) itemView.findViewById(R.id.emptyText);
            background = (CardView) itemView.findViewById(R.id.background);
            coletar = (Button) itemView.findViewById(R.id.button7);
            exportar = (Button) itemView.findViewById(R.id.button8);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
