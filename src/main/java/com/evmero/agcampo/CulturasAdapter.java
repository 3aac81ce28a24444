/*
 * Spinner adapter over the rows of a LiveQuery, through LiveQueryAdapter, that shows each
 * document's "nome_comum" property. getView builds the closed-spinner view from spinner_item with
 * a configurable text gravity, and getDropDownView builds dropdown rows from
 * spinner_large_row_text_only with alternating background colors. Both reuse recycled views
 * through a ViewHolder kept in the view's tag.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;

public class CulturasAdapter extends LiveQueryAdapter {

    private static class ViewHolder {

        public TextView textView;
        public ProgressBar progressBar;
    }

    LayoutInflater inflater;
    protected static final String TAG = "CulturasAdapter";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            int index = (Integer) view.getTag();
            Log.v(TAG, "Title clicked, row " + index);
        }
    };
    private final Context context;
    /**
     * Applied only when a closed-spinner view is first inflated, so setGravity must come before
     * views are created; recycled views keep the gravity they were built with.
     */
    private int gravity = Gravity.LEFT;


    public void setGravity(int gravity){
        this.gravity = gravity;
    }

    public CulturasAdapter(Context context, LiveQuery liveQuery, Boolean useSections) {
        super(liveQuery, context, useSections);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new view is inflated only when none is offered for reuse; otherwise its holder comes
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.spinner_item_textview);
            holder.textView.setGravity(gravity);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        Document document = (Document) getItem(position);

        // The property is turned into text with toString, so the document needs a "nome_comum"
        // value.
        String text = document.getProperty("nome_comum").toString();
        holder.textView.setText(text);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Dropdown rows use a larger layout than the closed spinner and leave the text gravity
            // at the layout's setting.
            convertView = inflater.inflate(R.layout.spinner_large_row_text_only, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.spinner_item_textview);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        Document document = (Document) getItem(position);

        String text = document.getProperty("nome_comum").toString();
        holder.textView.setText(text);
        // Odd positions get light gray and even ones white: row 0 white, row 1 gray, row 2 white.
        holder.textView.setBackgroundColor((position%2==1)?Color.LTGRAY:Color.WHITE);

        return convertView;
    }
}
