/*
 * Lists pest documents from a live query, one row each, with up to two stage counters, a class
 * header and a thumbnail. Each row binds its NumberPickers to counters1 and counters2 under the
 * document id. A stage whose tamanho text is empty is hidden, and the reprodutiva flag chooses the
 * reproductive or vegetative control value. A header naming the class appears whenever a row's
 * tipo differs from the row above. Thumbnails load through ImageLoadingTask from a RAM LruCache,
 * then a PNG file in the app cache directory, then the document's image.png attachment.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

@SuppressWarnings("unused")
public class PragasAdapter extends LiveQueryAdapter{

	/**
	 * Values of a document's tipo property. Each one also indexes NOME_DAS_CLASSES and is returned
	 * as the view type, so it must stay below NUMERO_DE_CLASSES.
	 */
	public static final int DESFOLHA = 0;
	public static final int LAGARTA = 1;
	public static final int DOENCAS = 2;
	public static final int VAQUINHAS = 3;
	public static final int PERCEVEJO = 4;
	public static final int OUTROS = 5;
	public static final int PREDADORES = 6;

	public static final int NUMERO_DE_CLASSES = 7;

	protected static final String TAG = "PragasAdapter";
	/**
	 * Header labels in tipo order; index 2 is the DOENCAS class.
	 */
	protected static final String[] NOME_DAS_CLASSES = {"Desfolha", "Lagartas", "Lagartas Doentes", 
									"Vaquinhas", "Sugadores", "Outros", "Predadores"};

	LayoutInflater inflater;
	/**
	 * Supplied by the caller and handed to the pickers together with the document id, one map per
	 * stage.
	 */
	public HashMap<String, Integer> counters1;
	public HashMap<String, Integer> counters2;
	private Map<String, Object> properties;
	
	private final Context context;
	private final Boolean reprodutiva;
	/**
	 * Maps a document id to its decoded thumbnail. Its size is counted in kilobytes, so eviction
	 * follows memory use rather than the number of entries.
	 */
	private final LruCache bitmapCache;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "Title clicked, row " + ((Integer) v.getTag()).intValue());
        }
    };


	@SuppressWarnings("unchecked")
	public PragasAdapter(Context context, LiveQuery query, Boolean preenche,  
			HashMap<String, Integer> counters1, HashMap<String, Integer> counters2,
			Boolean reprodutiva) {
		super(query, context, preenche);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.counters1 = counters1;
		this.counters2 = counters2;
		this.reprodutiva = reprodutiva;
		
		// Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
		
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
		
		//Do memory cache of bitmap instances between scrolls
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        
	}
	
	//
	//  Usado no doInBackground da ImageLoadingTask pra preencher a
	//  cache
	//
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Ignores null keys and bitmaps, and keeps the existing entry when the key is already
        // cached.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
        	bitmapCache.put(key, bitmap);
        }
    }

	//
	// usado no doInBackground da ImageLoadingTask pra pegar uma imagem
	// já carregada na cache
	//
    public Bitmap getBitmapFromMemCache(String key) {
        return (Bitmap) bitmapCache.get(key);
    }
    
	/**
	 * The view type is the document's tipo. A missing or non-Integer tipo makes the cast throw.
	 */
	public int getItemViewType(int position){

		Document doc = (Document)getItem(position);
		int tipo = (Integer) doc.getProperty("tipo");

		return tipo;	
	}
	
	/**
	 * One view type per pest class, matching the seven tipo constants.
	 */
	public int getViewTypeCount() {
	     return NUMERO_DE_CLASSES;
	}
	
	/**
	 * Shared by all getView calls and overwritten on each one. Each ImageLoadingTask copies the
	 * current holder, so it keeps the row it was started for.
	 */
	private ViewHolder holder;
	
	class ViewHolder {
		// Pra talbela de separação
		TextView separator;
		
		// Pra cada linha em si
		LinearLayout row;
		TextView id;
		TextView nomeComum;
		TextView nomeCientifico;
		TextView tamanho1;
		TextView tamanho2;
		NumberPicker np1;
		NumberPicker np2;
		ImageView imageView;
		ProgressBar progressBar;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pragas_list_row, null);
			
			holder = new ViewHolder();
			
			holder.row = (LinearLayout)convertView.findViewById(R.id.LinearLayout1);
			holder.separator = (TextView)convertView.findViewById(R.id.separator);
			holder.id = (TextView)convertView.findViewById(R.id.hiddenId);
			holder.nomeComum = (TextView)convertView.findViewById(R.id.nomeComum);
			holder.nomeCientifico = (TextView)convertView.findViewById(R.id.nomeCientifico);
			holder.tamanho1 = (TextView)convertView.findViewById(R.id.tamanho1);
			holder.np1 = (NumberPicker)convertView.findViewById(R.id.numberPicker1);
			holder.tamanho2 = (TextView)convertView.findViewById(R.id.tamanho2);
			holder.np2 = (NumberPicker)convertView.findViewById(R.id.numberPicker2);
			holder.imageView = (ImageView)convertView.findViewById(R.id.imageView1);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar8);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Suporte as cores intermitentes das linhas:
		if (position % 2 == 0)
			holder.row.setBackgroundColor(Color.WHITE);
		else
			holder.row.setBackgroundColor(Color.parseColor("#CCCCCC"));
		
		Document doc = (Document)getItem(position);
		
		String id = doc.getId();
		
		
		// Get from the parent the counters hashmaps
		holder.np1.setCountersArray(counters1, id);
		// Pickers are rebound on every call because a recycled row would otherwise still show the
		// previous document's counts.
		holder.np1.setValueFromArray();
		holder.np2.setCountersArray(counters2, id);
		holder.np2.setValueFromArray();
	
		properties = doc.getProperties();
		
		holder.id.setText(doc.getId());
		holder.nomeComum.setText(properties.get("nome_comum").toString());
		holder.nomeCientifico.setText(properties.get("nome_cientifico").toString());

		// Preenche o primeiro dos estágios de cada praga, se houver
		String tamanho1 = properties.get("tamanho1").toString();
		// An empty tamanho hides both the label and its picker. A recycled row shows them again
		// when the next document has text.
		if ( tamanho1.length() > 0 ){
			holder.tamanho1.setText(tamanho1);
			holder.tamanho1.setVisibility(View.VISIBLE);
			holder.np1.setVisibility(View.VISIBLE);
			// The control value is an Integer property named by phase and stage, for example
			// controle_reprodutivo1 when reprodutiva is true.
			if ( reprodutiva )
				holder.np1.setControle( (Integer) properties
										.get("controle_reprodutivo1"));
			else
				holder.np1.setControle( (Integer) properties
										.get("controle_vegetativo1"));
		}
		else{
			holder.tamanho1.setVisibility(View.GONE);
			holder.np1.setVisibility(View.GONE);
		}
		
		// Preenche o segundo dos estágios de cada praga, se houver
		String tamanho2 = properties.get("tamanho2").toString();
		// Same handling as stage one, using the second picker and the second set of control
		// properties.
		if ( tamanho2.length() > 0 ){
			holder.tamanho2.setText(tamanho2);
			holder.tamanho2.setVisibility(View.VISIBLE);
			holder.np2.setVisibility(View.VISIBLE);
			if ( reprodutiva )
				holder.np2.setControle((Integer) properties
								.get("controle_reprodutivo2"));
			else
				holder.np2.setControle((Integer) properties
						.get("controle_vegetativo2"));
		}
		else{
			holder.tamanho2.setVisibility( View.GONE);
			holder.np2.setVisibility( View.GONE );
		}
		
		// Pega a classificação, compara com a classificação da view acima, e se
		// for diferente, coloca uma split view
		int tipo = (Integer)properties.get("tipo");
		
		// Descobre se é um item novo (primeiro da lista ou primeiro pra uma classificação)
		boolean itemNovo = false;
		// Compares against the previous position's tipo, so a header marks each change between
		// neighbours. For tipos 0, 0, 1 the headers fall on positions 0 and 2 only.
		if ((position == 0) || (tipo != getItemViewType(position-1)))
			itemNovo = true;

		// Coloca a linha divisória, se o item for novo (primeiro de uma nova classificação)
		if(itemNovo){
			// tipo indexes the label array directly, so any value outside 0..6 throws.
			holder.separator.setText(NOME_DAS_CLASSES[tipo]);
			holder.separator.setVisibility(View.VISIBLE);
		}else{
			holder.separator.setVisibility(View.GONE);
		}
		
		
		// Carrega a imagem em segundo plano pra evitar lentidão
		ImageLoadingTask task = new ImageLoadingTask();
		
		task.holder = holder;
		task.position = position;
		task.praga = doc;
		
		// The tag is set before the task starts; onPostExecute compares it with the document id to
		// ignore results for a row that has since been reused.
		holder.imageView.setTag(doc.getId());
		// SERIAL_EXECUTOR runs image loads one at a time, in the order the rows were bound.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		
		return convertView;
	}
	

	
	/**
	 * Loads the thumbnail for one row. holder, praga and position are assigned before the task is
	 * executed.
	 */
	public class ImageLoadingTask extends AsyncTask {
		
		ViewHolder holder;
		Document praga;
		int position;
		
		
		/**
		 * Hides the old image and shows the spinner while the load runs.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			catch (Exception e){
				// Cold happen
			}
		}
		

		@SuppressWarnings("deprecation")
		@Override
		protected Object doInBackground(Object[] params) {
			
			try {
				// The RAM cache is keyed by document id alone.
				Bitmap bmp = getBitmapFromMemCache(praga.getId());
				if (bmp == null) {
					File appCacheDirectory = context.getCacheDir();
					// The file name joins the document id and the current revision id, so a new
					// revision does not find an older file.
					File cacheFile = new File(appCacheDirectory.getPath()+"/"+praga.getId()+praga.getCurrentRevisionId()+".png");
	
					bmp = BitmapFactory.decodeFile(String.valueOf(cacheFile));
					
					// Nothing is on disk, so the image.png attachment is decoded, re-encoded as a
					// PNG at quality 100 into the cache file, and returned. This path does not
					// fill the RAM cache; the next load finds the disk file and caches it then.
					if (bmp == null) {
						Log.i(TAG, "Procurando imagem no CB:"+praga.getId());
						Attachment a = praga.getCurrentRevision().getAttachment("image.png");
						if (a != null) {
							
							InputStream ins = null;
							FileOutputStream outStream = null;
							try {
								ins = a.getContent();
								outStream = new FileOutputStream(cacheFile);
	
								Bitmap bmp2 = BitmapFactory.decodeStream(ins);					
								bmp2.compress(Bitmap.CompressFormat.PNG, 100, outStream);
								Log.i(TAG, "Salvando imagem no disco");
								outStream.close();
								
								return bmp2;
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							finally {
								// The streams are closed again here so they are released on
								// failure too; exceptions from close are ignored.
								try { if (ins != null) ins.close(); } catch (Exception e) { }
								try { if (outStream != null) outStream.close(); } catch (Exception e) { }
							}
						}
						// Reached when there is no attachment or when decoding or writing failed.
						// The row then shows the missing-image drawable.
						return null;
					} else {
						Log.i(TAG, "Achei a imagem no disco:"+praga.getId());
						Log.i(TAG, "Salvando imagem na RAM:"+praga.getId());
						// A bitmap is put in RAM only after a disk hit.
						addBitmapToMemoryCache(praga.getId(), bmp);
						return bmp;
					}
				} else {
					Log.i(TAG, "Achei a imagem na RAM:"+praga.getId());
					return bmp;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Falha gerando a view da praga " + praga.getId());
			}
			return null;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Object myBitmap) {
			// Returns early when the ImageView now belongs to another document, leaving the
			// spinner and visibility to that document's own task.
			if (!praga.getId().equals(holder.imageView.getTag()))
				return;
			if (myBitmap == null){
				// The placeholder is set as the background and the bitmap is cleared, so a
				// recycled row does not keep the previous image.
				holder.imageView.setBackgroundResource(R.drawable.imagem_faltando);
				holder.imageView.setImageBitmap(null);
			}else{
				Bitmap bmp2 = (Bitmap) myBitmap;
				try {
					if ( ((String) holder.imageView.getTag()).equals(praga.getId()) ){
						if (bmp2!=null) {
							holder.imageView.setImageBitmap(bmp2);	
							// Clears any placeholder background left by an earlier miss on this
							// recycled view.
							holder.imageView.setBackgroundResource(0);
						}
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// Restores the visibility that onPreExecute changed.
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
		}

	}
	
}
