/*
 * Binds laudo (lab report) documents from a Couchbase Lite database to RecyclerView rows for one
 * talhão. Each row shows a label and a type icon. The label comes from the linked grid document,
 * or from the first lab point's "Data" property when no grid can be read; the icon comes from the
 * point's "Tipo". The book and recommendation buttons appear only when dbUtils finds matching
 * entries for the talhão id and the laudo document id. The recommendation button starts a chain of
 * dialogs: pick a date, then open either its HTML ("Laudo") or a nutrient shapefile taken from an
 * unzipped archive ("Shape"). An empty list still yields one row that shows only the empty text.
 */
package com.evmero.agcampo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmero.pojo.Grid;
import com.evmero.pojo.LabPoint;
import com.evmero.pojo.LaudoLab;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeMap;

public class LaudosAdapter extends
        RecyclerView.Adapter<LaudosAdapter.LaudosViewHolder> {

    /**
     * getItemViewType returns this when the list is empty, but onCreateViewHolder ignores the type
     * and always inflates the same layout, so the empty state is made only by toggling visibility
     * in onBindViewHolder.
     */
    private static final int EMPTY_VIEW = 1;
    private static final int NORMAL_VIEW = 0;
    private final String talhaoId;
    /**
     * Documents in the order the caller passed them; an adapter position indexes this list
     * directly.
     */
    private ArrayList<Document> itemList;
    private final Activity act;
    private static final String TAG = "LaudosAdapter";
    private final Application app;
    /**
     * Shared by every bind to turn a document's property map into a LaudoLab or Grid object.
     */
    final ObjectMapper mapper = new ObjectMapper();

    public LaudosAdapter(final Activity act, final String talhaoId,
                         final ArrayList<Document> itemList) {
        this.itemList = itemList;
        this.talhaoId = talhaoId;
        this.act = act;
        // The host activity's application must be this package's Application class, or the cast
        // throws when the adapter is built.
        this.app = (Application) act.getApplication();
    }

    @Override
    public LaudosViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // With a null parent, the row root's layout_* attributes are not applied; the lint
        // annotation silences the warning about inflating without a parent.
        @SuppressLint("InflateParams") final View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.laudo_list_row, null);
        return new LaudosViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final LaudosViewHolder holder, final int position) {
        // getItemCount reports 1 for an empty list, so position 0 is bound with no backing
        // document; this check must come before itemList.get, or that call would throw.
        if (this.itemList.size() == 0) {
            holder.empty.setVisibility(View.VISIBLE);
            holder.background.setVisibility(View.GONE);
        } else {
            holder.empty.setVisibility(View.GONE);
            holder.background.setVisibility(View.VISIBLE);
            final Document document = itemList.get(position);
            final LaudoLab laudoLab = mapper.convertValue(document.getProperties(), LaudoLab.class);
            // The grid document is looked up by the laudo's grid_id in the same database the laudo
            // came from.
            final Document gridDoc = document.getDatabase().getDocument(laudoLab.grid_id);
            Grid grid = null;

            // If the grid lookup or conversion throws, grid stays null and the label falls back to
            // the point's date.
            try {
                grid = mapper.convertValue(gridDoc.getProperties(), Grid.class);
            } catch (Exception e) {
                // Laudo sem grid; usa a data do ponto
            }
            if (laudoLab != null) {
                if (laudoLab.Data.size() > 0) {
                    // Only the first lab point is read, both for the label and for the type icon.
                    final LabPoint p = laudoLab.Data.get(0);
                    if(p.properties.size() > 0) {
                        String labtext;
                        try {
                            if (grid == null) {
                                // A missing "Data" entry makes get return null, so toString throws
                                // and the catch below shows "Sem data".
                                labtext = p.properties.get("Data").toString();
                            } else {
                                // The size is divided by 10000 to give the hectares shown; for
                                // example, grid_size 25000 with descricao "Norte" ends in "Norte -
                                // Grid: 2.5 ha". String.format uses the default locale, so the
                                // decimal separator can be a comma.
                                labtext = String.format("%s - %s - Grid: %.1f ha", new SimpleDateFormat("dd/MM/yyyy").format(grid.created_at), grid.descricao, grid.grid_size * 1.0 / 10000);
                            }
                            holder.date.setText(labtext);
                            // The same text is stored as the row tag so that a tap on the row
                            // toasts it.
                            holder.itemView.setTag(labtext);
                        } catch (Exception e) {
                            holder.date.setText("Sem data");
                            holder.itemView.setTag("Sem data");
                            android.util.Log.e(TAG, "Falha ao pegar o tipo do laudo");
                        }
                        try {
                            // String.valueOf turns a missing "Tipo" into "null", which matches no
                            // case, so the default icon set next stays.
                            final String tipo = String.valueOf(p.properties.get("Tipo"));
                            // Rows are recycled, so the default icon is set before the switch;
                            // without it, a row could keep the leaf icon from an earlier binding.
                            holder.tipoView.setBackgroundResource(R.drawable.shovel_and_ground);
                            // Mudando o ícone conforme o tipo do laudo
                            switch (tipo.toLowerCase()) {
                                case "solo":
                                    holder.tipoView.setBackgroundResource(R.drawable.shovel_and_ground);
                                    break;
                                case "folha":
                                    holder.tipoView.setBackgroundResource(R.drawable.leaf);
                                    break;
                            }
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Falha ao pegar o tipo do laudo");
                            // On failure, the foreground image is set to transparent.
                            holder.tipoView.setImageResource(android.R.color.transparent);
                        }
                    }
                }
                // This check runs on every bind, and the listener is set again each time, so a
                // recycled row never keeps a handler that points at another document.
                if (dbUtils.hasBookFromTalhaoLaudo(app, talhaoId, document.getId())) {
                    holder.bookButton.setVisibility(View.VISIBLE);
                    holder.bookButton.setEnabled(true);
                    holder.bookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The book is fetched again at click time, using the document captured
                            // at bind time.
                            Document book = dbUtils.getBookFromTalhaoLaudo(app, talhaoId, document.getId());
                            final Intent navigate = new Intent(act,
                                    NavigateMapActivity.class);
                            navigate.putExtra("html_book_path", dbUtils.getPathFromBook(app, book));
                            navigate.putExtra("style", "Book");
                            // CLEAR_TOP means that if NavigateMapActivity is already in the task,
                            // the activities above it are finished and it is brought to the front.
                            navigate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            act.startActivity(navigate);
                            // startActivity returns at once, so this log is written right after
                            // the launch request.
                            Log.d(TAG, "Voltando da NavigateMapActivity.class");
                        }
                    });
                } else {
                    // INVISIBLE, unlike GONE, keeps the button's space, so every row keeps the
                    // same layout whether or not a book exists.
                    holder.bookButton.setEnabled(false);
                    holder.bookButton.setVisibility(View.INVISIBLE);
                    holder.bookButton.setOnClickListener(null);
                }
                if(dbUtils.hasRecomendacaoFromTalhaoLaudo(app, talhaoId, document.getId())) {
                    holder.recomendacaoButton.setVisibility(View.VISIBLE);
                    holder.recomendacaoButton.setEnabled(true);
                    holder.recomendacaoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // A TreeMap keeps the date keys in ascending string order, which
                            // becomes the order of the dialog items.
                            final TreeMap<String, URI> recomendacoes = dbUtils.getRecomendacoesFromTalhaoLaudo(app, talhaoId, document.getId());
                            final Object[] items = recomendacoes.keySet().toArray();
                            // datas mirrors the key order, so the index passed to the item
                            // listener maps back to the same key.
                            final CharSequence datas[] = new CharSequence[items.length];
                            int i = 0;
                            for (i = 0; i < items.length; i++) {
                                datas[i] = String.valueOf(items[i]);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle("Selecione a recomendação:");
                            builder.setNegativeButton("cancel",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // A checked index of -1 preselects nothing; with no confirm button,
                            // tapping an item acts at once.
                            builder.setSingleChoiceItems(datas, -1,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            final String data = String.valueOf(datas[which]);
                                            final URI selectedRecomendacao = recomendacoes.get(data);
                                            // After the chosen URI is saved, it is removed so the
                                            // map holds only the other dates; the Laudo branch
                                            // passes that remainder to dbUtils.deleteFiles and
                                            // keeps the chosen entry.
                                            recomendacoes.remove(data);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                            builder.setIcon(R.drawable.ic_launcher);
                                            builder.setTitle("Tipo de Recomendação:");
                                            builder.setMessage("Escolha o tipo de recomendação");
                                            // The positive button opens the chosen
                                            // recommendation's HTML in NavigateMapActivity, in the
                                            // same way as the book button.
                                            builder.setPositiveButton("Laudo", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog,
                                                                    final int which) {
                                                    final Intent navigate = new Intent(act,
                                                            NavigateMapActivity.class);
                                                    dbUtils.deleteFiles(recomendacoes);
                                                    navigate.putExtra("html_book_path", selectedRecomendacao.toString());
                                                    navigate.putExtra("style", "Recomendação");
                                                    navigate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    act.startActivity(navigate);
                                                    Log.d(TAG, "Voltando da NavigateMapActivity.class");
                                                    dialog.dismiss();
                                                }
                                            });
                                            // The negative button reads a separate map of shape
                                            // archives and picks the one stored under the same
                                            // date string the user chose.
                                            builder.setNegativeButton("Shape", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog,
                                                                    final int which) {
                                                    final TreeMap<String, URI> recomendacoes = dbUtils.getRecomendacoesSHAPEFromTalhaoLaudo(app, talhaoId, document.getId());
                                                    final Object[] items = recomendacoes.keySet().toArray();
                                                    final CharSequence datas[] = new CharSequence[items.length];
                                                    int i = 0;
                                                    for (i = 0; i < items.length; i++) {
                                                        datas[i] = String.valueOf(items[i]);
                                                    }
                                                    final URI uri = recomendacoes.get(data);
                                                    try {
                                                        File file = new File(uri);
                                                        // The folder name is the archive path with "-folder"
                                                        // added, so ".../rec.zip" extracts into
                                                        // ".../rec.zip-folder".
                                                        File out = new File(uri.getPath().toString() + "-folder");
                                                        // mkdir returns false when the folder already
                                                        // exists, so an existing folder is reused and the
                                                        // archive is extracted into it again. If the folder
                                                        // can't be created, only the error is logged.
                                                        if (out.isDirectory() || out.mkdir()) {
                                                            // The archive is expected to hold a folder whose
                                                            // first child folder holds the shape files; only the
                                                            // first entry at each level is used, and listFiles
                                                            // returns no guaranteed order.
                                                            dbUtils.unzip(file, out);
                                                            File[] dirs = out.listFiles();
                                                            File[] subdirs = (dirs == null || dirs.length == 0) ? null : dirs[0].listFiles();
                                                            if (subdirs == null || subdirs.length == 0) {
                                                                Log.e(TAG, "Pasta ausente ou vazia:" + out.getAbsolutePath());
                                                                Toast.makeText(act, "Recomendação sem arquivos.", Toast.LENGTH_LONG).show();
                                                                // An extraction with no second-level folder or no
                                                                // files shows a toast and leaves the handler early.
                                                                return;
                                                            }
                                                            File folder = subdirs[0];
                                                            final TreeMap<String, File> shapes = new TreeMap<>();
                                                            // If two .shp files give the same nutrient key, the
                                                            // one listed later replaces the earlier one in the
                                                            // map.
                                                            for (File f : folder.listFiles()) {
                                                                // The nutrient key is the second-to-last
                                                                // dot-separated part of the name: "rec.P.shp" gives
                                                                // "P". Only .shp files are kept.
                                                                String[] tag = f.getName().split("\\.");
                                                                if (f.getName().toLowerCase().endsWith(".shp"))
                                                                    shapes.put(tag[tag.length - 2],
                                                                            f);
                                                            }
                                                            // The nutrient names are in TreeMap order, so the
                                                            // dialog index maps back to the same key; the outer
                                                            // counter i is reused here.
                                                            final CharSequence shapesList[] = new CharSequence[shapes.size()];
                                                            final Object[] itemsShape = shapes.keySet().toArray();
                                                            for (i = 0; i < itemsShape.length; i++) {
                                                                shapesList[i] = String.valueOf(itemsShape[i]);
                                                            }
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                                            builder.setIcon(R.drawable.ic_launcher);
                                                            builder.setTitle("Selecione um nutriente:-");
                                                            builder.setNegativeButton("cancel",
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });

                                                            builder.setSingleChoiceItems(shapesList, -1,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            final Intent navigation = new Intent(
                                                                                    act,
                                                                                    NavigateRecomendacaoActivity.class);
                                                                            final String key = String.valueOf(shapesList[which]);
                                                                            File shape = shapes.get(key);
                                                                            // As with the dates, the chosen shape is removed
                                                                            // first, so only the unchosen shapefiles go to
                                                                            // dbUtils.deleteFiles.
                                                                            shapes.remove(key);
                                                                            dbUtils.deleteFiles(shapes);
                                                                            navigation.putExtra("contorno_id", talhaoId);
                                                                            navigation.putExtra("nutriente", key);
                                                                            navigation.putExtra("shapeFile", shape.getAbsolutePath());
                                                                            navigation.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            final Application app = (Application) act.getApplication();
                                                                            // A wait dialog is shown through the Application
                                                                            // before the launch.
                                                                            app.replacePublicDialog(act, "Aguarde",
                                                                                    "Carregando recomendações...");
                                                                            // The Handler posts to this thread's looper, which
                                                                            // is the UI thread in a click listener; the
                                                                            // one-second delay lets the wait dialog appear
                                                                            // before the recommendation activity starts.
                                                                            new Handler().postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    act.startActivity(navigation);
                                                                                    // Atividade aberta, fecha o diálogo de espera
                                                                                    app.replacePublicDialog(null, "", "");
                                                                                }
                                                                            }, 1000);

                                                                            Log.d(TAG, "Voltando da NavigateRecomendacaoActivity.class");
                                                                            dialog.dismiss();
                                                                        }

                                                                    });
                                                            // The Laudo/Shape choice dialog is closed before the
                                                            // nutrient list opens.
                                                            dialog.dismiss();
                                                            builder.show();
                                                            Log.d(TAG, "Arquivos do shape:" + out.listFiles().toString());
                                                        } else {
                                                            android.util.Log.e(TAG, "Erro criando:" + out.getAbsolutePath().toString());
                                                        }
                                                    } catch (IOException e) {
                                                        // An IOException from the extraction is only
                                                        // printed, and the handler goes on to dismiss its
                                                        // dialog.
                                                        e.printStackTrace();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                            // The date list is closed before the Laudo/Shape
                                            // choice dialog is shown.
                                            dialog.dismiss();
                                            builder.show();
                                        }

                                    });
                            builder.show();
                        }
                    });
                } else {
                    // As with the book button, the listener is cleared so that a recycled row
                    // cannot open another laudo's recommendations.
                    holder.recomendacaoButton.setEnabled(false);
                    holder.recomendacaoButton.setVisibility(View.INVISIBLE);
                    holder.recomendacaoButton.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.itemList.size() == 0) {
            return EMPTY_VIEW;
        } else {
            return NORMAL_VIEW;
        }
    }

    @Override
    public int getItemCount() {
        // Reporting 1 for an empty list gives one placeholder row, which onBindViewHolder turns
        // into the empty message.
        if (this.itemList.size() == 0) {
            return 1;
        } else {
            return itemList.size();
        }
    }

    /*********** Create ViewHolder class inner class ***********/

    public class LaudosViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private final LaudosAdapter adapter;
        public View itemView;
        public TextView date;
        public Button bookButton;
        public Button recomendacaoButton;
        public ImageView marker;
        public ImageView tipoView;
        public TextView empty;
        public CardView background;

        public LaudosViewHolder(View itemView, final LaudosAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.itemView = itemView;
            // The whole row is clickable; each tap toasts the text of the tag set during binding.
            itemView.setOnClickListener(this);
            date = (TextView) itemView.findViewById(R.id.dateTextView);
            marker = (ImageView) itemView.findViewById(R.id.marker);
            tipoView = (ImageView) itemView.findViewById(R.id.tipoView);
            bookButton = (Button) itemView.findViewById(R.id.bookButton);
            recomendacaoButton = (Button) itemView.findViewById(R.id.recomendacaoButton);
            empty = (TextView) itemView.findViewById(R.id.emptyText);
            background = (CardView) itemView.findViewById(R.id.background);
        }

        @Override
        public void onClick(View v) {
            // String.valueOf shows "null" for a row whose tag was never set, such as the empty
            // placeholder.
            Toast.makeText(v.getContext(), String.valueOf(this.itemView.getTag()), Toast.LENGTH_SHORT).show();
        }
    }
}
