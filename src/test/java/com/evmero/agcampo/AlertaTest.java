package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

/** The service's alert timer raises the red alert for new samplings past the control level; boot enqueues the sync. */
@RunWith(RobolectricTestRunner.class)
public class AlertaTest {

    @Test
    public void alertOnlyForNewSamplingPastControlLevel() throws Exception {
        Host host = new Host();
        launcherWithBadges();
        Activity main = host.guestMain();
        Application app = (Application) main.getApplication();
        app.setCurrentUserId("52998224725"); // the alert is for a signed-in user
        String field = Farm.joao().getId();
        long now = System.currentTimeMillis() / 1000;
        Samplings.pests(field, -23.5, -51.0, now - 7200, "Vegetativo", 1, Samplings.LAGARTA, new int[]{80, 0}); // past the control level, but seen before the reset
        main.getSharedPreferences("recent_view_time", Context.MODE_PRIVATE).edit().putLong("date_time", now - 3600).commit();
        Samplings.pests(field, -23.5, -51.0, now - 60, "Vegetativo", 1, Samplings.LAGARTA, new int[]{10, 0});   // new, under the control level

        ChatHeadService service = null;
        for (android.app.Service s : host.services) if (s instanceof ChatHeadService) service = (ChatHeadService) s;
        service.new UpdateAlertNotification().execute(now - 3600); // what the alert timer starts
        host.run(3000);
        assertNull(alert());

        Samplings.pests(field, -23.5, -51.0, now - 30, "Vegetativo", 1, Samplings.LAGARTA, new int[]{50, 0});   // new, past the control level
        assertTrue(host.runUntil(10000, () -> alert() != null));
        Notification alert = alert();
        Intent badge = null; // the launcher's badge: the two samplings since the reset
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
        assertEquals(2, badge.getIntExtra("badge_count", 0));
        assertEquals("MIP Alerta", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("João - Talhão 1", alert.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MonitoramentosRecentesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(now - 3600, tap.getLongExtra("since", 0));
        host.start(tap);
        assertTrue(host.top() instanceof MonitoramentosRecentesActivity);
    }

    /** The device's launcher shows badges: it is the home screen and takes the badge broadcast. */
    static void launcherWithBadges() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        pm.addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    /** The posted red alert (notification id 1), or null. */
    static Notification alert() {
        NotificationManager m = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(m).getNotification(1);
    }

    @Test
    public void bootChecksFreeSpaceThenEnqueuesSync() throws Exception {
        new Host(); // the device's content providers (WorkManager's initializer)
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Application app = (Application) Host.app();
        assertTrue(app.lowSpace); // no storage reported: the space notice instead of the sync
        assertTrue(WorkManager.getInstance().getWorkInfosForUniqueWork("CBLiteSyncWorkName").get().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000); // about 4 GB free
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(app.lowSpace);
        List<WorkInfo> work = WorkManager.getInstance().getWorkInfosForUniqueWork("CBLiteSyncWorkName").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("CBLiteSyncTag"));
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
