// Stand-in for WVersionManager (com.winsontan520.wversionmanager.library, not served by any registry).
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks for a newer version of the app. checkVersion fetches the content URL on a background
 * thread and, on the main thread, hands status and body to the OnReceiveListener. If there is no
 * listener or it returns true, and the body is JSON {"version_code": N, "content": "..."} with N
 * above the installed versionCode (and not ignored), it shows a dialog with content as its
 * message and three buttons: update now (opens the update URL), remind me later (no check until
 * the reminder timer, in minutes, has run out) and ignore this version.
 */
public class WVersionManager {
    private static final String TAG = "WVersionManager";
    private static final String PREFS = "w.versionmanager";
    private static final String REMINDER_UNTIL = "reminder_until";
    private static final String IGNORED_VERSION = "ignored_version_code";

    private final Activity activity;
    private final SharedPreferences prefs;
    private String versionContentUrl;
    private String updateUrl;
    private String title = "New Update Available";
    private String updateNowLabel = "Update now";
    private String remindMeLaterLabel = "Remind me later";
    private String ignoreThisVersionLabel = "Ignore this version";
    private int reminderTimer = 60;
    private OnReceiveListener onReceiveListener;

    public WVersionManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.updateUrl = "market://details?id=" + activity.getPackageName();
    }

    public void setVersionContentUrl(String url) {
        versionContentUrl = url;
    }

    public void setUpdateUrl(String url) {
        updateUrl = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateNowLabel(String label) {
        updateNowLabel = label;
    }

    public void setRemindMeLaterLabel(String label) {
        remindMeLaterLabel = label;
    }

    public void setIgnoreThisVersionLabel(String label) {
        ignoreThisVersionLabel = label;
    }

    /** Minutes that "remind me later" puts off the next check. */
    public void setReminderTimer(int minutes) {
        reminderTimer = minutes;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        onReceiveListener = listener;
    }

    /** The installed versionCode (0 if unknown). */
    public int getCurrentVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void checkVersion() {
        final String url = versionContentUrl;
        if (url == null || System.currentTimeMillis() < prefs.getLong(REMINDER_UNTIL, 0)) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String body = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    try {
                        status = c.getResponseCode();
                        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                        body = in == null ? null : read(in);
                    } finally {
                        c.disconnect();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Version check failed: " + url, e);
                }
                final int s = status;
                final String b = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        received(s, b);
                    }
                });
            }
        }, TAG).start();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void received(int status, String body) {
        if (onReceiveListener != null && !onReceiveListener.onReceive(status, body)) {
            return;
        }
        if (status != HttpURLConnection.HTTP_OK || body == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            int code = json.getInt("version_code");
            if (code > getCurrentVersionCode() && code != prefs.getInt(IGNORED_VERSION, -1)) {
                showDialog(code, json.optString("content", ""));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad version content", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void showDialog(final int code, String content) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(content))
                .setPositiveButton(updateNowLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Nothing opens " + updateUrl);
                        }
                    }
                })
                .setNeutralButton(remindMeLaterLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(REMINDER_UNTIL, System.currentTimeMillis() + reminderTimer * 60000L).apply();
                    }
                })
                .setNegativeButton(ignoreThisVersionLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(IGNORED_VERSION, code).apply();
                    }
                });
        try {
            builder.show();
        } catch (RuntimeException e) {
            // The activity's window is gone (e.g. it moved on while the check ran).
            Log.w(TAG, "Cannot show the update dialog", e);
        }
    }
}
