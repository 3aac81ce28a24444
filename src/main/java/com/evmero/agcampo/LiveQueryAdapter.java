/*
 * Serves a list's rows from a Couchbase Lite query result held in enumerator. With live updates, a
 * change listener is registered and the query is started, and each change reads the rows and posts
 * the swap plus notifyDataSetChanged to the main looper. Without live updates, the query runs
 * once, synchronously, inside the constructor. Items are row documents, item ids are row sequence
 * numbers, and invalidate stops the query.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;

/**
 * Implementation of BaseAdapter that gets its data from a LiveQuery instead of a static array. 
 */
public class LiveQueryAdapter extends BaseAdapter
{
    private static final String TAG = "LiveQueryAdapter";

    /**
     * The context argument is ignored; construction goes entirely through the two-argument
     * constructor.
     */
    public LiveQueryAdapter(LiveQuery query, Context context, Boolean liveUpdates) {
        this(query, liveUpdates);
    }

    private Handler mainHandler = null;

    /**
     * liveUpdates is unboxed in the if test, so it must not be null.
     */
    public LiveQueryAdapter(final LiveQuery query, Boolean liveUpdates) {

        this.query = query;
        if(liveUpdates) {
            query.addChangeListener(new LiveQuery.ChangeListener() {
                @Override
                public void changed(LiveQuery.ChangeEvent event) {
                    // The change listener can be called off the UI thread, so the row swap and
                    // the adapter notification are posted to the main looper together.
                    final QueryEnumerator rows = query.getRows();
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    enumerator = rows;
                                    notifyDataSetChanged();
                                }
                            });
                }
            });
            // The listener is added before start, so the first result also arrives through it.
            query.start();
        }
        else {
            try {
                // run blocks the calling thread; on failure enumerator stays null and getCount
                // reports 0.
                enumerator = query.run();
                notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are row sequence numbers, as getItemId returns them.
        return true;
    }

    @Override
    public int getCount() {
        return enumerator == null ? 0 :enumerator.getCount();
    }

    @Override
    public Object getItem(int position) {
        if(enumerator == null) return null;
        // An empty result gives null instead of asking the enumerator for a row.
        return (enumerator.getCount() == 0) ? null : enumerator.getRow(position).getDocument();
    }

    @Override
    public long getItemId(int position) {
        try {
            // Any failure here, such as a null enumerator or a position outside the rows, is
            // logged and yields id 0.
            return enumerator.getRow(position).getSequenceNumber();
        }
        catch (Exception e) {
            Log.e(TAG, "getItemId: ", e);
            return 0;
        }
    }

    public LiveQuery query = null;

    QueryEnumerator enumerator;

    /**
     * Stops the LiveQuery if it is running.
     */
    public void invalidate(){
        if(this.query != null){
            this.query.stop();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
