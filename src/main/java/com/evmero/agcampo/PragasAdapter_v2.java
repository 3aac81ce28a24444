/*
 * Binds pest documents from a live query to list rows where the user enters counts, using one of
 * two layouts per document. getView picks the layout from getItemViewType and points each
 * NumberPicker at a counters map keyed by document id. It shows a class header when the type
 * differs from the row above, and starts an ImageLoadingTask for the row picture. The counter maps
 * are passed in by the caller and held by reference, so the caller reads the same maps the pickers
 * are bound to. Images are looked up in three places in turn: a memory LruCache, PNG files in the
 * app cache directory, and the document's attachment.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PragasAdapter_v2 extends LiveQueryAdapter {

    protected static final String TAG = "PragasAdapter_v2";

    /**
     * Header labels indexed by each document's "tipo" property, so tipo must lie between 0 and 6;
     * for example tipo 3 shows "Vaquinhas".
     */
    protected static final String[] NOME_DAS_CLASSES = {"Desfolha", "Lagartas", "Lagartas Doentes", "Vaquinhas", "Sugadores","Outros","Predadores"};
    LayoutInflater inflater;
    /**
     * Count maps keyed by document id. counters1 and counters2 back the two pickers of plain rows,
     * and counters1, 3, 5 and 9 back the four pickers of grid rows, so counters1 is shared by both
     * layouts.
     */
    public HashMap<String, Integer> counters1;
    public HashMap<String, Integer> counters2;
    public HashMap<String, Integer> counters3;
    public HashMap<String, Integer> counters5;
    public HashMap<String, Integer> counters9;
    private final Context context;
    /**
     * Chooses which thresholds plain rows use: the reproductive ones when true, the vegetative
     * ones when false. It is unboxed in getView, so it must not be null.
     */
    private final Boolean reprodutiva;
    /**
     * Multiplier for thresholds whose unit is not "%". It is read at bind time, so a change made
     * through setComprimentoAmostragem applies only to rows bound afterwards.
     */
    private Integer comprimento_amostragem;

    /**
     * Must cover every value getItemViewType can return (0 and 1), since the list sizes its
     * recycled-view pools from getViewTypeCount.
     */
    private static final int NUMBER_OF_VIEW_TYPES = 2;

    /**
     * Decoded row images keyed by document id, with the budget counted in kilobytes rather than
     * entries.
     */
    private final LruCache bitmapCache;

    public PragasAdapter_v2(Context context, LiveQuery liveQuery, Boolean listening, HashMap<String, Integer> counters1, HashMap<String, Integer> counters2,
                             HashMap<String, Integer> counters3, HashMap<String, Integer> counters5, HashMap<String, Integer> counters9, Boolean reprodutiva,
                             Integer comprimento_amostragem) {
        super(liveQuery, context, listening);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.counters1 = counters1;
        this.counters2 = counters2;
        this.counters3 = counters3;
        this.counters5 = counters5;
        this.counters9 = counters9;
        this.reprodutiva = reprodutiva;
        this.comprimento_amostragem = comprimento_amostragem;

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;


        // Example: a 256 MB heap gives maxMemory 262144 KB and a 65536 KB cache. A 100x100
        // ARGB_8888 bitmap of 40000 bytes counts as 39 KB, because the division truncates.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // LruCache rejects null keys and values, hence the guard. The first bitmap stored under a
        // key is kept, and later puts for the same id are ignored.
        if (key != null && bitmap != null && this.getBitmapFromMemCache(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss; a hit also marks the entry as most recently used.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return (Bitmap) bitmapCache.get(key);
    }

    /**
     * Loads one row's picture off the UI thread. holder and praga must be set before execute,
     * since onPreExecute, doInBackground and onPostExecute read them; position is stored, but the
     * stale-result check compares document ids instead.
     */
    public class ImageLoadingTask extends AsyncTask {
        ViewHolder holder;
        Document praga;
        int position;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Any failure here is swallowed, so a problem with the views never stops the load.
            try {
                // Show loading spinner
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            //Verificando se a imagem não está na RAM
            try {
                Bitmap cachedImage;

                cachedImage = getBitmapFromMemCache(praga.getId());
                if (cachedImage != null) {
                    //Achou a imagem na RAM, apenas retorna
                    Log.i(TAG, "Achei a imagem na RAM:" + praga.getId());
                    return cachedImage;
                }else {
                    File cacheloc = context.getCacheDir();
                    // The disk copy is named by document id plus current revision id, so a new
                    // revision misses the old file and is extracted again from the attachment. For
                    // example, id "p1" and revision "2-ab" map to "p12-ab.png" in the cache
                    // directory.
                    String fileName = cacheloc.getPath() + "/" + praga.getId() + praga.getCurrentRevisionId() + ".png";
                    File file = new File(fileName);
                    // decodeFile returns null when the file is absent or cannot be decoded, which
                    // falls through to the database lookup.
                    Bitmap bMap = BitmapFactory.decodeFile(String.valueOf(file));
                    if (bMap != null) {
                        //Achou a imagem no disco, enviar ela para a RAM e retornar
                        Log.i(TAG, "Achei a imagem no disco:" + praga.getId());
                        Log.i(TAG, "Salvando imagem na RAM:" + praga.getId());
                        addBitmapToMemoryCache(praga.getId(), bMap);
                        return bMap;
                    } else {
                        //Não achou a imagem no disco, procurar no banco de dados
                        Log.i(TAG, "Procurando imagem no CB:" + praga.getId());
                        // Only an attachment named exactly "image.png" on the current revision is
                        // used; without one the task returns null and the row shows the
                        // placeholder.
                        Attachment imageAtt = praga.getCurrentRevision().getAttachment("image.png");
                        if (imageAtt != null) {
                            InputStream imageStream = null;
                            FileOutputStream fos = null;
                            try {
                                imageStream = imageAtt.getContent();
                                fos = new FileOutputStream(file);
                                // The attachment is decoded and re-encoded as PNG into the cache
                                // file. This path returns the bitmap without putting it in memory,
                                // so the next bind finds it on disk and moves it into memory then.
                                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                                // Writing the bitmap to the output stream
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                Log.i(TAG, "Salvando imagem no disco");
                                fos.close();
                                return bitmap;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                return null;
                            } finally {
                                try {
                                    if (fos != null) fos.close();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                try {
                                    if (imageStream != null) imageStream.close();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }else {
                            return null;
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Falha gerando a view da praga " + praga.getId());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are recycled, and getView tags the ImageView with the id of the document it was
            // last bound to. A result from an older binding is therefore dropped here, leaving the
            // row to the newer task.
            if (!praga.getId().equals(holder.imageView.getTag()))
                return;
            Bitmap image = null;
            // Null means no image was found anywhere, so the placeholder drawable is shown as
            // background.
            if (result == null) {
                holder.imageView.setBackgroundResource(R.drawable.imagem_faltando);
                holder.imageView.setImageBitmap(null);
            }else {
                image = (Bitmap) result;
                try {
                    String imageViewTag = (String) holder.imageView.getTag();
                    if (imageViewTag.equals(praga.getId()) && image != null) {
                        holder.imageView.setImageBitmap(image);
                        // Clears any placeholder background left from an earlier binding of this
                        // recycled view.
                        holder.imageView.setBackgroundResource(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Show image and hide loading spinner
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A document with a "grid" property of any non-null value uses the four-picker grid layout
     * (1); every other document uses the two-picker row layout (0).
     */
    @Override
    public int getItemViewType(int rowPosition) {
        Document praga = (Document) getItem(rowPosition);
        Map<String, Object> pragaProps = praga.getProperties();
        return pragaProps.get("grid") == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;
        // Becomes false only when the previous item has the same "tipo", so a header appears once
        // per run of consecutive equal types.
        Boolean primeiro_da_classe = true;
        Document praga = (Document) getItem(position);
        Map<String, Object> pragaProps = praga.getProperties();
        // tipo must be an Integer; it indexes NOME_DAS_CLASSES for the header.
        int id_classe = (Integer) pragaProps.get("tipo");
        if (position >= 1) {
            Document anterior = (Document) getItem(position - 1);
            if (anterior != null ) {
                if(id_classe == (int)anterior.getProperty("tipo")){
                    primeiro_da_classe = false;
                }
            }
        }

        int rowType = getItemViewType(position);

        switch (rowType) {
            case 0:
                ViewHolderRow rowHolder;
                // A convertView comes from the pool for this row type, so its tag holds the
                // matching holder subclass.
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.pragas_list_row, null);
                    rowHolder = new ViewHolderRow();
                    rowHolder.row = (LinearLayout) rowView.findViewById(R.id.LinearLayout1);
                    rowHolder.separator = (TextView) rowView.findViewById(R.id.separator);
                    rowHolder.id = (TextView) rowView.findViewById(R.id.hiddenId);
                    rowHolder.nomeComum = (TextView) rowView.findViewById(R.id.nomeComum);
                    rowHolder.nomeCientifico = (TextView) rowView.findViewById(R.id.nomeCientifico);
                    rowHolder.tamanho1 = (TextView) rowView.findViewById(R.id.tamanho1);
                    rowHolder.np1 = (NumberPicker) rowView.findViewById(R.id.numberPicker1);
                    rowHolder.tamanho2 = (TextView) rowView.findViewById(R.id.tamanho2);
                    rowHolder.np2 = (NumberPicker) rowView.findViewById(R.id.numberPicker2);
                    rowHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView1);
                    rowHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar8);
                    rowView.setTag(rowHolder);
                } else {
                    rowHolder = (ViewHolderRow) rowView.getTag();
                }
                holder = rowHolder;
                //Preenchendo os números com as quantidades em memória
                String id_praga = praga.getId();
                //Preenchendo a linha
                String tamanho;
                rowHolder.id.setText(praga.getId());
                rowHolder.nomeComum.setText(pragaProps.get("nome_comum").toString());
                rowHolder.nomeCientifico.setText(pragaProps.get("nome_cientifico").toString());
                tamanho = pragaProps.get("tamanho1").toString();
                // An empty unit string hides the first label and picker entirely.
                if (tamanho.length()>0) {
                    rowHolder.tamanho1.setText(tamanho);
                    rowHolder.tamanho1.setVisibility(View.VISIBLE);
                    rowHolder.np1.setVisibility(View.VISIBLE);
                    Integer unidadeIndice;
                    // Percent thresholds are used as stored, and other units are scaled by the
                    // sampling length. Example: controle_vegetativo1 of 20 with
                    // comprimento_amostragem 2 gives a control value of 40, while a "%" threshold
                    // of 20 stays 20.
                    if (tamanho.equals("%")) {
                        unidadeIndice = 1;
                    } else {
                        unidadeIndice = comprimento_amostragem;
                    }
                    if (reprodutiva) {
                        rowHolder.np1.setControle((Integer) pragaProps.get("controle_reprodutivo1") * unidadeIndice);
                    } else {
                        rowHolder.np1.setControle((Integer) pragaProps.get("controle_vegetativo1") * unidadeIndice);
                    }
                    // Rebinding on every call points a recycled picker at this document's entry in
                    // counters1 before its value is loaded.
                    rowHolder.np1.setCountersArray(counters1, id_praga);
                    rowHolder.np1.setValueFromArray();
                } else{
                    rowHolder.tamanho1.setVisibility(View.GONE);
                    rowHolder.np1.setVisibility(View.GONE);
                }
                // The second unit follows the same rules, using the thresholds ending in 2 and
                // counters2.
                tamanho = pragaProps.get("tamanho2").toString();
                if (tamanho.length()>0) {
                    Integer unidadeIndice;
                    if (tamanho.equals("%")) {
                        unidadeIndice = 1;
                    } else {
                        unidadeIndice = comprimento_amostragem;
                    }
                    rowHolder.tamanho2.setText(tamanho);
                    rowHolder.tamanho2.setVisibility(View.VISIBLE);
                    rowHolder.np2.setVisibility(View.VISIBLE);
                    if (reprodutiva) {
                        rowHolder.np2.setControle((Integer) pragaProps.get("controle_reprodutivo2") * unidadeIndice);
                    } else {
                        rowHolder.np2.setControle((Integer) pragaProps.get("controle_vegetativo2") * unidadeIndice);
                    }
                    rowHolder.np2.setCountersArray(counters2, id_praga);
                    rowHolder.np2.setValueFromArray();
                } else{
                    rowHolder.tamanho2.setVisibility(View.GONE);
                    rowHolder.np2.setVisibility(View.GONE);
                }
                break;
            case 1:
                ViewHolderGrid gridHolder;
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.pragas_list_grid, null);
                    gridHolder = new ViewHolderGrid();
                    gridHolder.row = (LinearLayout) rowView.findViewById(R.id.LinearLayout1);
                    gridHolder.separator = (TextView) rowView.findViewById(R.id.separator);
                    gridHolder.id = (TextView) rowView.findViewById(R.id.hiddenId);
                    gridHolder.nomeComum = (TextView) rowView.findViewById(R.id.nomeComum);
                    gridHolder.nomeCientifico = (TextView) rowView.findViewById(R.id.nomeCientifico);
                    gridHolder.tamanho1 = (TextView) rowView.findViewById(R.id.tamanho1);
                    gridHolder.np1 = (NumberPicker) rowView.findViewById(R.id.numberPicker1);
                    gridHolder.tamanho3 = (TextView) rowView.findViewById(R.id.tamanho3);
                    gridHolder.np3 = (NumberPicker) rowView.findViewById(R.id.numberPicker3);
                    gridHolder.tamanho5 = (TextView) rowView.findViewById(R.id.tamanho5);
                    gridHolder.np5 = (NumberPicker) rowView.findViewById(R.id.numberPicker5);
                    gridHolder.tamanho9 = (TextView) rowView.findViewById(R.id.tamanho9);
                    gridHolder.np9 = (NumberPicker) rowView.findViewById(R.id.numberPicker9);
                    gridHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView1);
                    gridHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar8);
                    gridHolder.helpButton = (ImageButton) rowView.findViewById(R.id.helpButton);
                    rowView.setTag(gridHolder);
                } else {
                    gridHolder = (ViewHolderGrid) rowView.getTag();
                }
                holder = gridHolder;
                // Grid pickers get control 0, and each is bound to its own map: counters1,
                // counters3, counters5 or counters9.
                id_praga = praga.getId();
                gridHolder.np1.setCountersArray(counters1, id_praga);
                gridHolder.np1.setValueFromArray();
                gridHolder.np1.setControle(0);
                gridHolder.np3.setCountersArray(counters3, id_praga);
                gridHolder.np3.setValueFromArray();
                gridHolder.np3.setControle(0);
                gridHolder.np5.setCountersArray(counters5, id_praga);
                gridHolder.np5.setValueFromArray();
                gridHolder.np5.setControle(0);
                gridHolder.np9.setCountersArray(counters9, id_praga);
                gridHolder.np9.setValueFromArray();
                gridHolder.np9.setControle(0);
                //Preenchendo as legendas do grid
                List<String> grandezas = (List<String>)praga.getProperty("tamanhos");
                // When the "tamanhos" list is non-empty, its first four entries label the four
                // pickers in order; an empty list leaves the labels as they were.
                if (grandezas.size() > 0) {
                    gridHolder.tamanho1.setText(grandezas.get(0));
                    gridHolder.tamanho3.setText(grandezas.get(1));
                    gridHolder.tamanho5.setText(grandezas.get(2));
                    gridHolder.tamanho9.setText(grandezas.get(3));
                }
                //Preenchendo a linha
                gridHolder.id.setText(praga.getId());
                gridHolder.nomeComum.setText(pragaProps.get("nome_comum").toString());
                gridHolder.nomeCientifico.setText(pragaProps.get("nome_cientifico").toString());
                // The button is shown only when the document has "help_text". The listener
                // captures this binding's properties, and a fresh one is set on each bind of a
                // recycled view.
                if (pragaProps.get("help_text") != null) {
                    gridHolder.helpButton.setVisibility(View.VISIBLE);
                    gridHolder.helpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog needs a support FragmentManager, so clicks do nothing
                            // when the adapter was built with any other kind of context.
                            if (context instanceof FragmentActivity) {
                                FragmentActivity activity = (FragmentActivity) context;
                                String helpText = String.valueOf(pragaProps.get("help_text"));
                                new PragaHelpFragmentDialog().setHelpText(helpText)
                                        .show(activity.getSupportFragmentManager(), "praga-help-dialog");
                            }
                        }
                    });
                }
                else gridHolder.helpButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }


        // holder stays null only for a row type other than 0 or 1, which getItemViewType never
        // returns.
        if (holder != null) {

            // Alternate row background between even and odd positions
            if (position % 2 == 0) {
                // Alternates white and light gray by position parity. It is set on every bind,
                // because recycled views keep their old colour.
                holder.row.setBackgroundColor(Color.WHITE);

            } else {
                holder.row.setBackgroundColor(Color.parseColor("#e5e5e5"));
            }
            // Shows the class name above the first row of each type and hides it on recycled rows
            // that no longer start a group.
            if (primeiro_da_classe) {
                holder.separator.setText(NOME_DAS_CLASSES[id_classe]);
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            // Get image & set image to ImageView
            if (holder.imageView != null){
                ImageLoadingTask loader = new ImageLoadingTask();
                loader.holder = holder;
                loader.position = position;
                loader.praga = praga;
                // The tag must be set before the task runs, since onPostExecute compares against
                // it.
                holder.imageView.setTag(praga.getId());
                // SERIAL_EXECUTOR runs these loads one at a time in submission order, so rows
                // scrolled past still load before newer ones.
                loader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }



        }
        return rowView;
    }

    /**
     * Takes effect on the next getView; rows already on screen keep their thresholds until they
     * are rebound.
     */
    public void setComprimentoAmostragem(Integer comprimento_amostragem) {
        this.comprimento_amostragem = comprimento_amostragem;
    }

    @Override
    public int getViewTypeCount() {
        return NUMBER_OF_VIEW_TYPES;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.v(TAG, "Title clicked, row " + ((Integer) view.getTag()).intValue());
        }
    };

    /**
     * Fields common to both layouts, used after the switch in getView and by ImageLoadingTask.
     */
    class ViewHolder {
        LinearLayout row;
        TextView separator;
        TextView id;
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * Holder for pragas_list_row: two unit labels with their pickers.
     */
    class ViewHolderRow extends ViewHolder {
        TextView nomeComum;
        TextView nomeCientifico;
        TextView tamanho1;
        NumberPicker np1;
        TextView tamanho2;
        NumberPicker np2;
    }

    /**
     * Holder for pragas_list_grid: four unit labels and pickers, plus the help button.
     */
    class ViewHolderGrid extends ViewHolder {
        TextView nomeComum;
        TextView nomeCientifico;
        TextView tamanho1;
        NumberPicker np1;
        TextView tamanho3;
        NumberPicker np3;
        TextView tamanho5;
        NumberPicker np5;
        TextView tamanho9;
        NumberPicker np9;
        ImageButton helpButton;
    }

}
