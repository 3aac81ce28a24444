package com.evmero.agcampo;

import android.os.Environment;

import java.io.File;

/**
 * Location of the shared external storage, where exported files are written.
 */
public class ExternalStorage {

    /**
     * The external storage root, ending with a separator. The folder is created if missing.
     */
    public static String getSdCardPath() {
        File dir = Environment.getExternalStorageDirectory();
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
