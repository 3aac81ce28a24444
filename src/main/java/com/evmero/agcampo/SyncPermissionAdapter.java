/*
 * Binds a list of SyncPermission items to rows that show a code label and a checkbox with the
 * description, and writes each checkbox click back into the item's selected flag. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.couchbase.lite.util.Log;

import java.util.ArrayList;

class SyncPermissionAdapter extends ArrayAdapter<SyncPermission> {

    private ArrayList<SyncPermission> permissionList;

    public SyncPermissionAdapter(Context context, int resource, ArrayList<SyncPermission> permissionList) {
        super(context, resource, permissionList);
        // The adapter reads rows from its own list, but that list holds the same SyncPermission
        // objects as the caller's, so selections made here show up in the caller's items.
        this.permissionList = new ArrayList<SyncPermission>();
        this.permissionList.addAll(permissionList);
    }

    class ViewHolder {
        TextView code;
        CheckBox name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.v("ConvertView", String.valueOf(position));

        ViewHolder holder=null;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.sync_permission_info, null);

            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
            convertView.setTag(holder);

            // The listener is attached once per inflated row and finds its item through the
            // checkbox tag. Each bind resets that tag, so a recycled row always updates the item
            // it currently shows.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v ;
                    SyncPermission perm = (SyncPermission) cb.getTag();
                    perm.setSelected(cb.isChecked());
                }
            });
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Even positions get light grey and odd ones white.
        convertView.setBackgroundColor((position % 2 == 0) ? Color.LTGRAY : Color.WHITE);

        SyncPermission permission = permissionList.get(position);
        holder.code.setText(" (" +  permission.getCode() + ")");
        holder.name.setText(permission.getDescription());
        holder.name.setChecked(permission.isSelected());
        holder.name.setTag(permission);

        return convertView;

    }

}
