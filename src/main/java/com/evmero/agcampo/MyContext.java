/*
 * Gives Couchbase Lite an Android context whose files directory is on external storage unless
 * hasManager is true, in which case the wrapped context's internal files directory is used.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;

public class MyContext extends AndroidContext  {
    private final Context wrappedContext;
    private final boolean hasManager;
    public MyContext(Context context, boolean hasManager) {
        super(context);
        wrappedContext = context;
        this.hasManager = hasManager;
    }

    @Override
    public File getFilesDir() {
        if (!hasManager) {
            // Prefer the last writable external files directory
            File[] dirs = ContextCompat.getExternalFilesDirs(wrappedContext, null);
            // Scans from the last external directory back, skipping null entries for unavailable
            // volumes, creating each and returning the first writable; if none qualifies, internal
            // storage is used.
            for (int i = dirs.length - 1; i >= 0; i--) {
                File dir = dirs[i];
                if (dir == null) continue;
                dir.mkdirs();
                if (dir.canWrite()) {
                    return dir;
                }
            }
        }

        return wrappedContext.getFilesDir();
    }
}
