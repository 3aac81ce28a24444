/*
 * Builds one text row per planting document from a live query. Each row shows the planting date as
 * dd/MM/yyyy, the crop, the cultivar and the population, with a unit picked by the tipo_populacao
 * flag. Rows are recycled through a holder kept in the view tag. The gravity chosen through
 * setGravity is applied when a row is first inflated. Query handling and item lookup come from the
 * LiveQueryAdapter parent, which receives the query, the context and the reprodutiva flag.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

import java.util.Calendar;
import java.util.Map;

public class PlantiosAdapter extends LiveQueryAdapter{
	
	protected static final String TAG = "PlantiosAdapter";

	/**
	 * Keeps the row's single TextView so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView textView;
}

LayoutInflater inflater;

private final Context context;
private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
        Log.v(TAG, "Title clicked, row " + ((Integer) v.getTag()).intValue());
    }
};
	/**
	 * Defaults to left alignment.
	 */
	private int gravity;
	{
		gravity = Gravity.LEFT;
	}
	
	public PlantiosAdapter(Context context, LiveQuery query, Boolean reprodutiva){
		super(query, context, reprodutiva);
		this.context = context;
		inflater = LayoutInflater.from(context);
		
	}
	
	/**
	 * Only rows inflated after this call use the new value; recycled rows keep the gravity they
	 * were built with.
	 */
	public void setGravity(int gravity) {
		this.gravity  = gravity;
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_small_row_text_only, null);
			holder = new ViewHolder();
			
			holder.textView = (TextView)convertView.findViewById(R.id.text1);
			holder.textView.setGravity(gravity);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Document doc = (Document)getItem(position);

		Calendar data_do_plantio = Calendar.getInstance();
		Map<String, Object> properties = doc.getProperties();
		
		// data_plantio pode vir como número real ou como inteiro
		try{
			// The stored timestamp may be a Double or an integer type. %.0f prints a Double
			// without decimals, so 1.3E12 becomes "1300000000000", but it throws for a boxed
			// integer, which the catch then formats with %d.
			data_do_plantio.setTimeInMillis(Long.parseLong(String.format("%.0f", properties.get("data_plantio"))));	
		}catch(Exception e){
			data_do_plantio.setTimeInMillis(Long.parseLong(String.format("%d", properties.get("data_plantio"))));
		}
		// Calendar months count from 0, hence the +1; month index 2 is shown as 03.
		String data_formatada = String.format("%02d/%02d/%4d", 
				data_do_plantio.get(Calendar.DAY_OF_MONTH),
				data_do_plantio.get(Calendar.MONTH) + 1,
				data_do_plantio.get(Calendar.YEAR));
		// populacao is parsed from its string form, so any numeric type works; 12.345 is shown as
		// 12.3.
		String populacao = String.format("%.1f", 
							Double.parseDouble(properties.get("populacao").toString()));
		String cultura = properties.get("cultura").toString();

		// parseBoolean gives true only for the text "true" in any case, so any other value picks
		// the kg/ha label.
		boolean tipo = Boolean.parseBoolean(properties.get("tipo_populacao").toString());
		if (tipo){
			holder.textView.setText(data_formatada
					+" - " + cultura
					+" - " + properties.get("cultivar").toString()
					+" - " + populacao + " pl/m");
		} else{
			holder.textView.setText(data_formatada
					+" - " + cultura
					+" - " + properties.get("cultivar").toString()
					+ " - " + populacao + " kg/ha");
		}
		return convertView;
	}
}
