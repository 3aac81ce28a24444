/*
 * Checks a field's pest samplings list, reached through MipTab: two samplings of the same pest,
 * one from three days ago and one from an hour ago, are added. The test waits until both rows are
 * bound, checks that the newer comes first, and checks how each count colours its row and fills
 * its bar. It then swipes the older row left and confirms the dialog, after which only the newer
 * is left. The swipe is driven by calling the ItemTouchHelper's callback, read through reflection,
 * instead of by touch events.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The field's samplings newest first with their control bars; a left swipe asks and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class ListaAmostragensTest {

    private static final String LAGARTA = Samplings.LAGARTA; // Lagarta-da-soja, control 40 per metre

    @Test
    public void listsNewestFirstAndSwipeDeletes() throws Exception {
        final Host host = new Host();
        final MonitoramentoPragasListFragment_v2 list = MipTab.list(host);
        String talhao = list.getMyArguments().getString("TalhaoId");
        // Counted in seconds, because date_time is compared in seconds below.
        long now = System.currentTimeMillis() / 1000;
        // The older sampling has a count of 10 and the newer one 60, so only the newer passes the
        // control level.
        Samplings.pests(talhao, -24.9995, -49.9995, now - 3 * 86400, "Vegetativo", 1, LAGARTA, new int[]{10, 0});
        Samplings.pests(talhao, -24.9995, -49.9995, now - 3600, "Vegetativo", 1, LAGARTA, new int[]{60, 0});

        final RecyclerView rv = list.getRecyclerView();
        // bound needs a holder of the adapter's type with a visible row, so the casts and reads
        // below never meet an unbound position.
        assertTrue(host.runUntil(5000, () -> MipTab.count(list) == 2 && bound(rv, 0)));
        assertEquals(now - 3600, ((Number) MipTab.item(list, 0).getProperty("date_time")).longValue());
        // past the control level: red row, full caterpillar bar
        AmostragemPragasAdapter_v2.ViewHolder first = (AmostragemPragasAdapter_v2.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        assertEquals(0xFFFF6666, ((ColorDrawable) first.rowLayout.getBackground()).getColor());
        // A count of 60 against a level of 40 caps the bar at 100.
        assertEquals(100, first.progressBar3.getProgress());
        // below it: grey, a quarter of the bar
        rv.scrollToPosition(1);
        assertTrue(host.runUntil(3000, () -> bound(rv, 1)));
        AmostragemPragasAdapter_v2.ViewHolder second = (AmostragemPragasAdapter_v2.ViewHolder) rv.findViewHolderForAdapterPosition(1);
        assertEquals(0xFFDDDDDD, ((ColorDrawable) second.rowLayout.getBackground()).getColor());
        // A count of 10 against a level of 40 fills 25 of the bar.
        assertEquals(25, second.progressBar3.getProgress());

        // a left swipe on the older one, as ItemTouchHelper ends it
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        // The left bit of this row's swipe directions must be set, or a real left swipe would
        // never reach onSwiped.
        assertEquals(ItemTouchHelper.LEFT, ((ItemTouchHelper.SimpleCallback) callback).getSwipeDirs(rv, second) & ItemTouchHelper.LEFT);
        callback.onSwiped(second, ItemTouchHelper.LEFT);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);

        // The newer row is the one left, which shows the swiped row was the one deleted.
        assertTrue(host.runUntil(5000, () -> MipTab.count(list) == 1));
        assertEquals(now - 3600, ((Number) MipTab.item(list, 0).getProperty("date_time")).longValue());
    }

    private static boolean bound(RecyclerView rv, int position) {
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        return vh instanceof AmostragemPragasAdapter_v2.ViewHolder
                && ((AmostragemPragasAdapter_v2.ViewHolder) vh).rowLayout.getVisibility() == View.VISIBLE;
    }
}
