/*
 * Replaces GraphView's on-canvas legend with a RecyclerView list. The constructor reads the
 * graph's series list, lays the recycler out as a staggered grid with the given column count and
 * orientation, and attaches an adapter over that list. draw is overridden with an empty body so
 * nothing is painted on the graph itself. Each item shows a series title next to a square filled
 * with the series color, and tapping an item shows its title in a toast.
 */
package com.evmero.agcampo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.Series;

import java.util.List;

public class ExternalLegendRenderer extends LegendRenderer {

    public ExternalLegendRenderer(GraphView graphView, RecyclerView recycler, int numColumns, int orientation)  {
        super(graphView);

        // The series are read once here, so the graph must already hold its series when this
        // renderer is built.
        List<Series> series =  graphView.getSeries();
        // numColumns is the span count; orientation is StaggeredGridLayoutManager.VERTICAL or
        // HORIZONTAL.
        recycler.setLayoutManager(new StaggeredGridLayoutManager(numColumns,orientation));
        LegendRecyclerViewAdapter adapter = new LegendRecyclerViewAdapter(series);
        recycler.setAdapter(adapter);

    }

    @Override
    public void draw(Canvas canvas) {
        // Do nothing: the legend is shown in the RecyclerView
    }

    /**
     * Holds one legend item's title text and color marker; clicks on the whole item go to onClick.
     */
    private class LegendViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final LegendRecyclerViewAdapter adapter;
        public TextView text;
        public ImageView marker;

        public LegendViewHolders(View itemView, LegendRecyclerViewAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            itemView.setOnClickListener(this);

            text = (TextView)itemView.findViewById(R.id.text);
            marker = (ImageView) itemView.findViewById(R.id.marker);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition finds the series at click time, so the toast matches the item's
            // current position.
            Toast.makeText(view.getContext(),adapter.itemList.get(getAdapterPosition()).getTitle(),Toast.LENGTH_SHORT).show();
        }
    }

    public class LegendRecyclerViewAdapter extends RecyclerView.Adapter<LegendViewHolders> {

        private List<Series> itemList;

        public LegendRecyclerViewAdapter(List<Series> series) {
            this.itemList = series;
        }

        @Override
        public LegendViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.legend_item, null);
            return new LegendViewHolders(layoutView, this);
        }

        @Override
        public void onBindViewHolder(LegendViewHolders holder, int position) {
            Series s = itemList.get(position);
            holder.text.setText(s.getTitle());
            // Marker side is 0.8 times the text size in pixels, truncated: 20 px text gives a 16
            // px square, 19 px gives 15.
            int rad = (int) (0.8f*holder.text.getTextSize());
            // RGB_565 stores no alpha, so any transparency in the series color is lost in the
            // marker.
            Bitmap bitmap = Bitmap.createBitmap(rad, rad, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(s.getColor());
            holder.marker.setImageBitmap(bitmap);
            holder.text.setTag(s.getTitle());
        }

        @Override
        public int getItemCount() {
            // One legend item per series in the list read at construction.
            return itemList.size();
        }
    }
}
