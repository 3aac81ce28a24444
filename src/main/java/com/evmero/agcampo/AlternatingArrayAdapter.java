/*
 * Adapts a list for a spinner whose drop-down rows get a white or light grey background by
 * position. The drop-down layout id is stored by setDropDownViewResource, and getDropDownView
 * inflates that id, so the setter must be called before the list opens. Rows are recycled: each
 * inflated row keeps a ViewHolder in its tag so its text view is looked up only once.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/*
 * ArrayAdapter whose drop-down rows alternate background colours.
 */
public class AlternatingArrayAdapter<T> extends ArrayAdapter<T>
{
    int resource;

    LayoutInflater inflater;

    private static class ViewHolder
    {
        public TextView textView;
        public ProgressBar progressBar;
    }

    protected static final String TAG = "AltArrayAdapter";

    public AlternatingArrayAdapter(@NonNull Context context, @LayoutRes int resource,
                                   @NonNull List<T> objects)
    {
        super(context, resource, objects);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Stays 0 until setDropDownViewResource is called.
     */
    private int dropDownViewResource;

    @Override
    public void setDropDownViewResource(@LayoutRes @NonNull int dropDownViewResource)
    {
        super.setDropDownViewResource(dropDownViewResource);
        this.dropDownViewResource = dropDownViewResource;

    }

    private int gravity = Gravity.LEFT;
    public void setGravity(int gravity){
        this.gravity = gravity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // A new row is inflated and gets a holder as its tag; a recycled row gives back its holder
        // from the tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(dropDownViewResource, null);

            viewHolder = new ViewHolder();
            // The drop-down layout must contain a view with id spinner_item_textview.
            viewHolder.textView = (TextView) convertView.findViewById(R.id.spinner_item_textview);


            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Items are cast to String, so T must be String here; String.valueOf turns a null item
        // into "null".
        String ob = (String) getItem(position);
        String s = String.valueOf(ob);

        viewHolder.textView.setText(s);
        // Position 0 is white, 1 light grey, 2 white, and so on.
        boolean impar = position %2 == 1;
        viewHolder.textView.setBackgroundColor( (impar ? Color.LTGRAY : Color.WHITE) );

        return convertView;
    }


}
