/*
 * Drives the Recentes tab end to end in a guest session. Two pest samplings are stored for one
 * field, and the test waits for the list and the tab badge to count them. It then resets the
 * recent-view time, switches on show-all, opens a row's monitoring screen and shares it. List and
 * badge updates arrive asynchronously, so each step advances the host's clock with run or runUntil
 * before asserting. The steps depend on their order: show-all is checked on a list the reset just
 * emptied, and the share acts on the activity that the row click opened.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The Recentes tab lists the samplings since the last reset, resets, shows all, and opens a field's monitoring screen. */
@RunWith(RobolectricTestRunner.class)
public class RecentesTest {

    @Test
    public void recentTabListsResetsShowsAllAndOpensFieldScreen() throws Exception {
        Host host = new Host();
        Activity main = host.guestMain();
        String field = Farm.joao().getId();
        // Times are seconds since the epoch. The samplings are an hour and a minute old, so any
        // reset time later than now falls after both of them.
        long now = System.currentTimeMillis() / 1000;
        // The counts {50, 0} mean 50 small and 0 large caterpillars over 1 metre. The second
        // sampling has 5 small ones.
        Samplings.pests(field, -23.5, -51.0, now - 3600, "Vegetativo", 1, Samplings.LAGARTA, new int[]{50, 0});
        Samplings.pests(field, -23.5, -51.0, now - 60, "Vegetativo", 1, Samplings.LAGARTA, new int[]{5, 0});

        // The tab click must come after this settling. Otherwise the selectors' later rebuild
        // could replace the fragment fetched below.
        host.run(2000); // the field selectors settle (their selection rebuilds the current tab)
        main.findViewById(R.id.tab_recentes).performClick();
        // After the click, mainContent holds the Recentes fragment, so it is looked up only now.
        MonitoramentosRecentesFragment_v2 recentes = (MonitoramentosRecentesFragment_v2)
                ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainContent);
        RecyclerView list = recentes.getView().findViewById(R.id.recycler_view);
        // The badge is child 1 of the tab's view group.
        TextView badge = (TextView) ((android.view.ViewGroup) main.findViewById(R.id.tab_recentes)).getChildAt(1);
        // The adapter may be set after the click returns, so the test waits up to 15 s for three
        // things: an adapter, both rows, and a badge of "2".
        assertTrue("two recent rows", host.runUntil(15000, () -> list.getAdapter() != null
                && ((AmostragemPragasAdapter_v2) list.getAdapter()).getCount() == 2 && "2".equals(badge.getText().toString())));
        assertEquals("Recentes (2)", recentes.getCustomTitle());
        assertTrue(Host.texts(list).get(0).contains("João - Talhão 1"));

        // reset: the time is stored, the main screen clears its badge, the list empties
        recentes.getView().findViewById(R.id.button3).performClick();
        // The reset empties the list, because both samplings predate the newly stored time.
        assertTrue(host.runUntil(10000, () -> ((AmostragemPragasAdapter_v2) list.getAdapter()).getCount() == 0));
        // The default 0 would fail the next check if the reset stored nothing.
        long since = main.getSharedPreferences("recent_view_time", Context.MODE_PRIVATE).getLong("date_time", 0);
        assertTrue(since > now);
        // After a reset the badge is blank, not "0".
        assertTrue(badge.getText().length() == 0);
        assertEquals("Recentes", recentes.getCustomTitle());

        // show all brings every sampling back
        recentes.getView().findViewById(R.id.checkbox).performClick();
        // The test also waits for laid-out children, so that row 0 exists to be clicked.
        assertTrue(host.runUntil(10000, () -> ((AmostragemPragasAdapter_v2) list.getAdapter()).getCount() == 2
                && list.getChildCount() > 0));

        // a row opens the field's monitoring screen with its drawer
        list.getChildAt(0).performClick();
        // This gives the monitoring activity time to start before host.top() reads it.
        host.run(1000);
        Activity mon = host.top();
        assertTrue(mon instanceof MonitoramentoActivityV2);
        assertEquals("João", ((TextView) mon.findViewById(R.id.nomeProdutor)).getText().toString());
        assertTrue(mon.findViewById(R.id.drawer_layout) instanceof DrawerLayout);

        // share writes a JPEG and hands it to another app
        shadowOf(mon).clickMenuItem(R.id.action_share);
        host.run(200);
        // host.external collects intents handed to other apps. The share's chooser is the last
        // one.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Monitoramentos");
        // The stream URI's last path segment names the file in Pictures/Monitoramentos. A non-zero
        // length shows the JPEG was written there.
        assertTrue(new File(dir, files.get(0).getLastPathSegment()).length() > 0);
    }
}
