package com.evmero.agcampo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.evmero.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device's part of a run under Robolectric: starts what the app asks to start (activities,
 * services), fires due alarms, lets the main looper and background threads run, delivers GPS
 * fixes, and reads the screen (texts, PNG) and what the app shares (its chooser, the file granted).
 */
public class Host {

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The activities another covers: paused and stopped until it finishes. */
    private final Set<Activity> stopped = new HashSet<>();
    public final List<Service> services = new ArrayList<>();
    /** Intents for other apps (share, settings, browser...): kept, not started. */
    public final List<Intent> external = new ArrayList<>();

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device with the app's process new: the user has granted the permissions the app asks for,
     * shared storage is mounted, the Maps app is installed and OpenGL ES 2 is there; the statics an
     * earlier test left in this JVM are reset, and the content providers the manifest declares
     * (WorkManager's initializer among them) are created, as at the process's start.
     */
    public Host() {
        if (Boolean.getBoolean("host.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app().getPackageManager()).installPackage(maps);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        MonitoramentoPragasTabHost.viewPager = null;
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
                Robolectric.buildContentProvider(cls).create(provider);
            }
            // A device resolves the launcher entries in manifest order, so that the app's own
            // (getLaunchIntentForPackage) is the first one; Robolectric sorts equal ones by name.
            for (ActivityInfo activity : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (launcherEntry(activity.name) == null) continue;
                for (IntentFilter filter : shadowOf(app().getPackageManager()).getIntentFiltersForActivity(new ComponentName(app(), activity.name))) filter.setPriority(1);
                break;
            }
            Configuration config = new Configuration.Builder().build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The servers' stand-in on port 80 (where the app's host names lead), with the default users and version file and no documents. */
    public static StubServer server() throws Exception {
        File data = File.createTempFile("server", ".json");
        data.delete();
        return StubServer.start(80, new File("stubs/server/users.json"), data, new File("stubs/server/version.txt"));
    }

    /** Starts the app's launcher entry (the manifest's first, the welcome screen), as the launcher does. */
    public Activity launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the launcher entry of the named activity (its class name), as the launcher does when that icon is tapped. */
    public Activity launch(String activity) {
        Intent entry = launcherEntry(activity);
        if (entry == null) throw new IllegalArgumentException(activity + " has no launcher entry");
        return launch(entry);
    }

    private Activity launch(Intent entry) {
        start(entry);
        step();
        return top();
    }

    /** The launcher's intent for an activity, read from the package manager; null when it has no launcher entry. */
    private static Intent launcherEntry(String activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(activity)) {
                return main.setClassName(info.activityInfo.packageName, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return null;
    }

    /** A returning guest: the app starts with the guest flag set and its continue button is pressed; returns MainActivity_v2. */
    public Activity guestMain() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_run", false).commit();
        ((Application) app()).setGuestBoolean(true);
        launch();
        if (!welcomeOffersToContinue()) throw new AssertionError("the welcome screen never offered to continue");
        top().findViewById(R.id.continue_button).performClick();
        run(500);
        return top();
    }

    /** A returning signed-in user: the app starts and its welcome screen offers to continue. */
    public void signedIn(String user, String password) throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_run", false).commit();
        ((Application) app()).setCurrentUserId(user);
        ((Application) app()).setCurrentUserPassword(password);
        launch();
        if (!welcomeOffersToContinue()) throw new AssertionError("the welcome screen never offered to continue");
    }

    /** Runs until the welcome screen shows its continue button, for at most 30 s; returns whether it did. */
    public boolean welcomeOffersToContinue() throws Exception {
        return runUntil(30000, () -> top() instanceof WelcomeActivity
                && top().findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
    }

    public Activity start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            external.add(intent);
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity covered = top();
            if (covered != null && covered.getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                controller(covered).newIntent(intent);   // the activity on top takes the intent itself
                return covered;
            }
            ActivityController<? extends Activity> below = covered == null || stopped.contains(covered) ? null : controller(covered);
            if (below != null) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            if (below != null) {
                below.stop();
                stopped.add(covered);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == activity) return c;
        throw new IllegalStateException(activity + " was not started here");
    }

    /** Activities that finished are paused, stopped and destroyed, and the newest one left is resumed, as on a device. */
    private void destroyFinished() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isFinishing() || c.get().isDestroyed()) continue;
            if (!stopped.contains(c.get())) c.pause();
            finished.add(c);
        }
        if (finished.isEmpty()) return;
        Activity top = top();
        if (top != null && stopped.remove(top)) controller(top).restart().resume();
        for (ActivityController<? extends Activity> c : finished) {
            if (!stopped.remove(c.get())) c.stop();
            c.destroy();
        }
        activities.removeAll(finished);
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Runs the device for about ms milliseconds of clock time. */
    public void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (SystemClock.uptimeMillis() < end);
        step();
    }

    /** Runs until the condition holds, for at most ms milliseconds; returns the condition. */
    public boolean runUntil(long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        long realEnd = System.nanoTime() + ms * 1000000L; // background threads run on the real clock
        while (!condition.call()) {
            if (SystemClock.uptimeMillis() >= end && System.nanoTime() >= realEnd) return false;
            run(200);
        }
        return true;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now && alarm.operation != null) {
                app().getSystemService(AlarmManager.class).cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Intent service;
        while ((service = shadowOf((android.app.Application) app()).getNextStartedService()) != null) {
            startService(service);
        }
        Intent activity;
        while ((activity = shadowOf((android.app.Application) app()).getNextStartedActivity()) != null) {
            start(activity);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Intent next;
            while ((next = shadowOf(c.get()).getNextStartedActivity()) != null) {
                start(next);
            }
        }
        destroyFinished();
    }

    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            for (Service s : services) {
                if (s.getClass().getName().equals(name)) {
                    s.onStartCommand(intent, 0, 0);
                    return;
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 0).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GPS fix moving at speed m/s, as the device's location provider gives it. */
    public void gps(double lat, double lng, float accuracy, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last chooser the app started. */
    public Intent chooser() {
        for (int i = external.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_CHOOSER.equals(external.get(i).getAction())) return external.get(i);
        }
        throw new AssertionError("no chooser among " + external);
    }

    /** The file a share intent (chooser of ACTION_SEND/SEND_MULTIPLE) grants, read through the app's FileProvider. */
    public static File shared(Intent chooser) throws Exception {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Object stream = send.getExtras().get(Intent.EXTRA_STREAM);
        android.net.Uri uri = (android.net.Uri) (stream instanceof List ? ((List<?>) stream).get(0) : stream);
        if (!uri.getAuthority().equals(app().getPackageName() + ".provider")) throw new AssertionError(uri.toString());
        File copy = File.createTempFile("shared", ".bin");
        try (java.io.InputStream in = app().getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    /** The texts shown in a view tree, in drawing order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
