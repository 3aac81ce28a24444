/*
 * Copies the app's "agcampo" database file from the package's private databases directory to the
 * root of external storage, showing a progress dialog during the copy and a toast with the
 * outcome. ctx must be set before execute, because onPreExecute and onPostExecute use it for the
 * dialog and toast. The copy runs in doInBackground, and its true or false result picks the
 * message.
 */
package com.evmero.agcampo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

class ExportDatabaseFileTask extends AsyncTask<Void, Void, Boolean> {
    // can use UI thread here
    Context ctx;
    ProgressDialog dialog;

    @Override
    protected void onPreExecute() {

        this.dialog = new ProgressDialog(ctx);
        this.dialog.setMessage("Exporting database...");
        this.dialog.show();

    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected Boolean doInBackground(final Void... args) {
        // The source path is built from this package name: <data
        // dir>/data/com.evmero.agcampofree/databases/.
        String packageName = "com.evmero.agcampofree";

        File[] databases = new File(Environment.getDataDirectory() +
                "/data/" + packageName + "/databases/").listFiles();

        // listFiles returns null when the directory is missing or unreadable; the loop only logs
        // each file's path.
        if (databases != null) {
            for (File db : databases) {
                Log.e("mypck", db.getPath());
            }
        }

        File dbFile =
                new File(Environment.getDataDirectory() +
                        "/data/" + packageName + "/databases/agcampo");  // here is your database name,
        // if it is in databases folder of your application

        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        // The copy keeps the source file name, so it lands as "agcampo" in external storage.
        File file = new File(exportDir, dbFile.getName());

        try {
            // createNewFile returns false when the file exists; the copy still overwrites it
            // because FileOutputStream truncates.
            file.createNewFile();
            copyFile(dbFile, file);
            return true;
        } catch (IOException e) {
            Log.e("mypck", e.getMessage(), e);
            // A missing source raises FileNotFoundException, a subclass of IOException, so it also
            // ends here with false.
            return false;
        }
    }

    // can use UI thread here
    @Override
    protected void onPostExecute(final Boolean success) {
        // The dialog is dismissed only if still showing, before the result toast appears.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        if (success) {
            Toast.makeText(ctx, "Export successful!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, "Export failed", Toast.LENGTH_SHORT).show();
        }
    }

    void copyFile(final File src, final File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            // Copies the whole source in one transferTo call starting at offset 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Both channels are closed in finally whether or not the transfer throws.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
