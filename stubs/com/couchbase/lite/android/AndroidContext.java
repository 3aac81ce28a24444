// Stand-in for Couchbase Lite 1.x android.AndroidContext (not served by any registry): gives the
// Manager the directory its databases live in (getFilesDir, overridable as MyContext does).
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {
    private final Context wrappedContext;

    public AndroidContext(Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }
}
