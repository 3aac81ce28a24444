/*
 * Shows population samples from a live query as list rows, each with the sample time and plant
 * density in plants per metre and per hectare. Rows are grouped under a header built by
 * getItemType, which joins the sample's date with details read from the planting document that
 * plantio_id points to. getView compares the header of each row with that of the row before it to
 * decide whether to show the separator.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

import java.util.Date;

public class AmostragensPopulacaoAdapter extends LiveQueryAdapter{

    private final Context context;
    LayoutInflater inflater;
    protected static final String TAG = "AmostragensPopulacaoADP";

    public AmostragensPopulacaoAdapter(Context context, LiveQuery liveQuery, Boolean contornosLoaded,AmostragemPragasStatusHelper ash) {
        super(liveQuery, context, contornosLoaded);
        this.context = context;
        inflater = LayoutInflater.from(context);
        
    }
	
    /**
     * Builds the group header: sample date, then culture, cultivar and row spacing, then planting
     * population, planting date and phase. Any missing property, failed parse or missing planting
     * document falls back to "Plantio".
     */
    private String getItemType(int position){
		String itemText = "Plantio";
		
		try {

				Document doc = (Document) getItem(position);
				Document plantio = doc.getDatabase().getExistingDocument(doc.getProperty("plantio_id").toString());
				
				String cultura = doc.getProperty("cultura").toString();
				String fase = doc.getProperty("fase").toString();
				String cultivar = plantio.getProperty("cultivar").toString();
				float populacao = Float.parseFloat(plantio.getProperty("populacao").toString());
				float espacamento = Float.parseFloat(plantio.getProperty("espacamento").toString());
	            CharSequence tdata = android.text.format.DateFormat.format("dd/MM/y", dateUtils.getDateFromMSObject(plantio.getProperty("data_plantio")));
				
				// Example: espacamento 45 and populacao 12.5 produce " - 45 cm" and "\n12.50 pl/m
				// - ..." around the culture, cultivar, date and phase.
				itemText = cultura + " - " + cultivar + 
						            String.format(" - %.0f cm", espacamento) +
									String.format("\n%.2f pl/m - %s - %s", populacao,tdata,fase);
				
				
				Date date = new Date();
	            Object da =  doc.getProperty("date_time");
                // date_time holds seconds and may arrive as Double or Integer. A Double is
                // truncated to int before being scaled to milliseconds. Any other type fails the
                // Integer cast.
                if (da.getClass().equals(Double.class)) da = ((Double)da).intValue();
                date.setTime(((Integer)da).longValue()*1000);

				itemText = android.text.format.DateFormat.format("dd/MM/y", date).toString() + " - " + itemText;
				
			} catch (Exception e) {
				itemText = "Plantio";
			}
			
			return itemText;
	}

    private static class ViewHolder{
        public TextView textView;
        public TextView separator;
        public LinearLayout rowLayout;
        public TextView text1;


    }

    /**
     * Only logs the row index that getView stored under the R.id.rowLayout tag key.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.rowLayout);
            Log.v(TAG, "Title clicked, row " + position);

        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        // The first inflation caches the child views in a ViewHolder tag. Recycled views reuse
        // that holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.monitoramento_populacao_list_item, null);

            vh = new ViewHolder();
            vh.textView = (TextView) convertView.findViewById(R.id.textView);
            vh.text1 = (TextView)convertView.findViewById(R.id.text1);
            vh.separator = ((TextView)convertView.findViewById(R.id.separator));
            vh.rowLayout = ((LinearLayout)convertView.findViewById(R.id.rowLayout));

            convertView.setTag(vh);

        }else{
            vh = (ViewHolder) convertView.getTag();
            vh.textView.setTextColor(Color.BLACK);
        }

        Document doc = (Document) getItem(position);
        Date date = new Date();
        Object da =  doc.getProperty("date_time");
        if (da.getClass().equals(Double.class)) da = ((Double)da).intValue();
        date.setTime(((Integer)da).longValue()*1000);

        CharSequence odata = android.text.format.DateFormat.format("dd/MM/y", date);
        String ohora = android.text.format.DateFormat.format("HH:mm", date).toString();

        // If the formatter returns the HH pattern letters unformatted, they are replaced by
        // Date.getHours(), which is not zero-padded.
        if (ohora.contains("HH")) ohora = ohora.replace("HH",date.getHours()+"");


        vh.separator.setVisibility(View.GONE);
        String anterior = "Plantio";
        // The separator shows on row 0, or when this header differs from the previous row's
        // header. That costs a second document lookup for position-1.
        String atual = getItemType(position);
        if (position == 0) {
            vh.separator.setText(atual);
            vh.separator.setVisibility(View.VISIBLE);
        } else {
            anterior = getItemType(position-1);
            if (!anterior.equals(atual)){
                vh.separator.setText(atual);
                vh.separator.setVisibility(View.VISIBLE);
            } else {
                vh.separator.setVisibility(View.GONE);
            }

        }

        Document pop = (Document) getItem(position);

        // Example: 30 plantas over distancia 2 gives 15 pl/m. An espacamento of 50 cm is 0.5 m, so
        // 15/0.5 = 30 pl/m², and times 10000 that is 300000 pl/ha. A distancia of 0 gives
        // Infinity.
        float pl1m = Float.parseFloat(pop.getProperty("plantas").toString()) / Float.parseFloat(pop.getProperty("distancia").toString());
        float esp  = Float.parseFloat(pop.getProperty("espacamento").toString()) / 100;
        float pl10k = (pl1m/esp)*10000;
        vh.text1.setText(String.format("%.2f pl/m - %.0f pl/ha", pl1m, pl10k));

        vh.textView.setText(ohora);

        // The position is stored under a keyed tag so mOnClickListener can read it without
        // disturbing the ViewHolder tag.
        convertView.setTag(R.id.rowLayout, position);
        convertView.setOnClickListener(mOnClickListener);

        return convertView;

    }

}
