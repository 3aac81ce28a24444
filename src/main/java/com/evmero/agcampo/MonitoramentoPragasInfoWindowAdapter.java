/*
 * Builds the Google Maps info-window content for one monitoring point, listing each pest sampled
 * there with its counts against control thresholds. getInfoContents looks up the marker's place in
 * the shared SumarioAmostragens tables and inflates one row per pest with a positive value. It
 * reads pest documents through the application's memory cache, falling back to the database.
 * getBitmapFromCache supplies row images from memory, then disk, then the Couchbase attachment.
 * Rows are sorted by pest type and common name before being added, and an owner label always
 * closes the list.
 */
package com.evmero.agcampo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.Document;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Because getInfoWindow returns null, the map draws its default frame and asks getInfoContents for
 * the body each time a marker's window opens.
 */
public class MonitoramentoPragasInfoWindowAdapter implements
        GoogleMap.InfoWindowAdapter {

    private static final String TAG = "MonInfoAdapter";
    /**
     * Shared summary: controle_table maps pest id to per-place value arrays, pragaRowIdx and
     * placeColIdx index into table, and reprodutiva chooses which set of thresholds applies.
     */
    private final SumarioAmostragens summary;
    private final Activity act;
    private final LayoutInflater inflater;
    private final Application app;
    /**
     * Application-wide helper holding the in-memory caches for pest documents and bitmaps, so
     * repeated windows skip database and disk reads.
     */
    private AmostragemPragasStatusHelper ash;

    @Override
    public View getInfoContents(Marker marker) {
        ScrollView v = (ScrollView) act.getLayoutInflater().inflate(R.layout.monitoramento_pragas_info_window, null);
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.listLayout);
        // Wrapped in MyLatLng so the position can serve as the lookup key for every per-place map
        // in the summary.
        MyLatLng p = new MyLatLng(marker.getPosition());
        String ownerId = summary.ownersByPlace.get(p);
        // Ordenar a lista antes de colocar na tela
        ArrayList<HashMap<String,Object>> sortList = new ArrayList<>();
        for(Map.Entry<String,HashMap<MyLatLng,float[]>> e : summary.controle_table.entrySet()) {
            final String pragaDbId = e.getKey();
            float[] sizeVal = e.getValue().get(p);
            if (sizeVal == null) continue; // para pragas que podem não estar aprecentes em determinado talhao, o valor é nulo.
            // Só mostra na janela quando tem alguma coisa com valor acima de 0. E valores negativos também não ajudam.
            int sum = 0;
            // The OR sets sum to 1 as soon as any size value is positive: {0, 3.5} gives 1 and the
            // pest is shown, while {0, -1} gives 0 and the pest is skipped.
            for(float sizeItem : sizeVal) sum|=(sizeItem > 0) ? 1 : 0;
            if (sum==0) continue;
            final Integer rowIdx = summary.pragaRowIdx.get(pragaDbId);
            final Integer colIdx = summary.placeColIdx.get(p);
            // The table cell at the pest's row and this place's column holds the per-size counts,
            // in the same order as the size labels.
            ArrayList<Object> countObj = (ArrayList<Object>) summary.table[rowIdx][colIdx];
            if (countObj == null) {
                continue;
            }
            View itemView = inflater.inflate(R.layout.monitoramento_pragas_info_window_item, null);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            TextView pragaComum = (TextView) itemView.findViewById(R.id.pragaComum);
            TextView pragaCientifico = (TextView) itemView.findViewById(R.id.pragaCientifico);
            TextView tamanho1TextV = (TextView) itemView.findViewById(R.id.tamanho1);
            TextView tamanho2TextV = (TextView) itemView.findViewById(R.id.tamanho2);

            // When the document is not cached, it is loaded and then cached so later windows reuse
            // it.
            Document pragaDocument = ash.getPragaFromMemCache(pragaDbId);
            if (pragaDocument==null) {
                pragaDocument = app.getDatabase().getExistingDocument(pragaDbId);
                ash.addPragaToMemoryCache(pragaDbId, pragaDocument);
            }
            Map<String, Object> pragaProps = pragaDocument.getUserProperties();
            pragaComum.setText(String.valueOf(pragaProps.get("nome_comum")));
            pragaCientifico.setText(String.valueOf(pragaProps.get("nome_cientifico")));

            int controle;
            ArrayList<Object> tamanhos = (ArrayList<Object>) pragaProps.get("tamanhos");

            // Without a "tamanhos" list, the document uses the fixed two-size layout with numbered
            // keys and a picture; otherwise the list layout further down is used.
            if (tamanhos == null) {
                imageView.setImageBitmap(getBitmapFromCache(pragaDocument));

                String tamanho1 = String.valueOf(pragaProps.get("tamanho1"));
                if (tamanho1.length()>0) {
                    // Thresholds come from the reproductive or vegetative key, depending on the
                    // summary's phase flag, and are parsed from their string form.
                    controle = (summary.reprodutiva) ? Integer.valueOf(String.valueOf(pragaProps.get("controle_reprodutivo1"))) :
                            Integer.valueOf(String.valueOf(pragaProps.get("controle_vegetativo1")));
                    // Produces text such as "Grande - 2.5/4": size label, counted value with one
                    // decimal, then the control threshold. Locale.ENGLISH keeps the decimal point
                    // as '.'.
                    tamanho1TextV.setText(String.format(Locale.ENGLISH, "%s - %.1f/%d",
                            tamanho1,
                            (countObj == null ? 0 : Double.valueOf(String.valueOf(countObj.get(0)))),
                            controle));
                } else {
                    tamanho1TextV.setVisibility(View.INVISIBLE);
                }
                String tamanho2 = String.valueOf(pragaProps.get("tamanho2"));
                if (tamanho2.length()>0) {
                    controle = (summary.reprodutiva) ? Integer.valueOf(String.valueOf(pragaProps.get("controle_reprodutivo2"))) :
                            Integer.valueOf(String.valueOf(pragaProps.get("controle_vegetativo2")));
                    tamanho2TextV.setText(String.format(Locale.ENGLISH, "%s - %.1f/%d",
                            tamanho2,
                            (countObj == null ? 0 : Double.valueOf(String.valueOf(countObj.get(1)))),
                            controle));
                } else {
                    tamanho2TextV.setVisibility(View.INVISIBLE);
                }
            } else {
                // In the list layout, entry i of the chosen thresholds matches size i and count i.
                ArrayList<Object> controles = (summary.reprodutiva) ? (ArrayList<Object>) pragaProps.get("controle_reprodutivo") :
                        (ArrayList<Object>) pragaProps.get("controle_vegetativo");
                imageView.setVisibility(View.GONE);
                String textHtml = "";
                for(int i = 0; i < tamanhos.size(); i++) {
                    // Each size becomes its own HTML paragraph, so the whole list renders as
                    // separate lines inside the single first text view.
                    textHtml+= "<p>" + String.format(Locale.ENGLISH, "%s - %.1f/%d",
                            tamanhos.get(i),
                            (countObj == null ? 0
                                    : Double.valueOf(String.valueOf(countObj.get(i)))),
                            controles.get(i)
                    ) + "</p>";
                }
                tamanho1TextV.setText(Html.fromHtml(textHtml));
                tamanho2TextV.setVisibility(View.GONE);
            }
            // The view is kept together with the pest properties so the comparator can order rows
            // by their data.
            HashMap<String, Object> record = new HashMap<>();
            record.put("view", itemView);
            record.put("praga", pragaProps);
            sortList.add(record);
        }
        // Se a versao do android for >= 24, entao aplicar o sort baseado na versao do android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Orders by numeric "tipo" ascending, breaking ties by common name. On API levels
                // below 24 no sort runs, and rows keep the iteration order of controle_table.
                sortList.sort(new java.util.Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                        Map o1Map = (Map) o1.get("praga"), o2Map = (Map) o2.get("praga");
                        int o1Tipo = ((int) o1Map.get("tipo")), o2Tipo = ((int) o2Map.get("tipo"));
                        if (o1Tipo > o2Tipo) return 1; // greater than
                        if (o2Tipo > o1Tipo) return -1; //less than
                        return ((String) o1Map.get("nome_comum")).compareTo((String) o2Map.get("nome_comum"));
                    }
                });
            } catch (Exception e) {
                // An exception thrown while sorting, such as a missing or non-integer tipo, is
                // only logged, and the rows are added in whatever order the list holds at that
                // point.
                android.util.Log.e(TAG, "Erro ordenando pragas na infoWindow", e);
            }
        }
        for(HashMap<String,Object> i : sortList) linearLayout.addView((View)i.get("view"));
        // Se vazio
        if (linearLayout.getChildCount()==0) {
            TextView labelInfoMonitor = new TextView(act);
            labelInfoMonitor.setText("Nenhuma praga");
            linearLayout.addView(labelInfoMonitor);
        }
        TextView labelInfoMonitor = new TextView(act);
        // Html.fromHtml turns the <br> into a line break before the owner's name.
        labelInfoMonitor.setText(Html.fromHtml("Monitorado por:<br>"+
                SumarizadorDeAmostragemPragas.getOwnerName(ownerId)));
        linearLayout.addView(labelInfoMonitor);
        return v;
    }

    MonitoramentoPragasInfoWindowAdapter(Activity a, SumarioAmostragens sumario){
        summary = sumario;
        act = a;
        this.inflater = act.getLayoutInflater();
        app = (Application) act.getApplication();
        ash = app.getAsh();
        ScrollView v = (ScrollView) act.getLayoutInflater().inflate(R.layout.monitoramento_pragas_info_window, null);
    }



    /**
     * Requer o documento da praga, pois é necessário verificar se a imagem está na RAM, no disco ou no CB
     */
    Bitmap getBitmapFromCache(Document pictureDOC) {
        Bitmap bitmap = null;
        try {
            bitmap = ash.getBitmapFromMemCache(pictureDOC.getId());
            if (bitmap==null) {
                File internalDir = act.getCacheDir();
                // Putting the revision id in the file name means a newer document revision looks
                // for a different file, so an image cached on disk for an older revision is not
                // reused.
                File file = new File(internalDir.getPath() + "/" + pictureDOC.getId() + pictureDOC.getCurrentRevisionId() + ".png");
                bitmap = BitmapFactory.decodeFile(String.valueOf(file));
                if (bitmap == null) {
                    Log.i(TAG, "Procurando imagem no CB:" + pictureDOC.getId());
                    Attachment att = pictureDOC.getCurrentRevision().getAttachment("image.png");
                    if (att!=null) {
                        try {
                            InputStream in = att.getContent();
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            if (bitmap != null) {
                                FileOutputStream out = new FileOutputStream(file);
                                try {
                                    // PNG is lossless, so the quality argument has no effect and
                                    // the disk copy decodes back to the same pixels.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    Log.i(TAG, "Salvando imagem no disco");
                                } finally {
                                    out.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "Achei a imagem no disco:" + pictureDOC.getId());
                }
                Log.i(TAG, "Salvando imagem na RAM:" + pictureDOC.getId());
                // This runs after the disk or attachment path, whatever its outcome, so the next
                // call for the same document is answered from memory.
                ash.addBitmapToMemoryCache(pictureDOC.getId(), bitmap);
            } else {
                Log.i(TAG, "Achei a imagem na RAM:" + pictureDOC.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Falha gerando a view da praga");
        }
        if (bitmap == null) {
            return null;
        }
        // Scales to a fixed 172x120 with filtering, ignoring the source aspect ratio. The cached
        // bitmap keeps its full size, and a scaled copy is made on every call.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, 172, 120, true);
        return resized;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null tells the Maps API to keep its default window frame and to use
        // getInfoContents for the body.
        return null;
    }
}
