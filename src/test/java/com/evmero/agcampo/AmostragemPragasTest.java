/*
 * Exercises the pest sampling screen opened from the MIP tab. Counts are entered with the number
 * pickers of single pest rows, the save button stays disabled until the GPS fix is accurate
 * enough, and the stored amostragem document is checked field by field. A second sampling in the
 * same session checks that the first one's counts do not carry over. A separate test closes the
 * crop and stage dialog while its loading tasks are held back, then releases them. The static
 * helpers row and monitoramento are shared with AmostragemRegrasTest.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** From the MIP tab's FAB, crop and stage, pests counted with the pickers, saved on a good GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class AmostragemPragasTest {

    @Test
    public void countsPestsAndSavesWithGpsFix() throws Exception {
        final Host host = new Host();
        MonitoramentoPragasListFragment_v2 list = MipTab.list(host);
        final FragmentActivity main = list.getActivity();

        final Activity amostragem = MipTab.openSampling(host, list, "Milho", "V4");

        final ListView pragas = amostragem.findViewById(R.id.listView1);
        // The pest list fills after the screen opens, so the test waits for an adapter holding the
        // four pests of this crop and stage.
        assertTrue(host.runUntil(5000, () -> pragas.getAdapter() != null && pragas.getCount() == 4));
        View lagarta = row(host, pragas, "milho-lagarta-spodoptera");
        // Three taps on the first picker and one on the second end up as qtde_1 3 and qtde_2 1 in
        // this pest's stored monitoramento.
        for (int i = 0; i < 3; i++) ((NumberPicker) lagarta.findViewById(R.id.numberPicker1)).increment.performClick();
        ((NumberPicker) lagarta.findViewById(R.id.numberPicker2)).increment.performClick();
        View davis = row(host, pragas, "praga-milho-lagartas-davis");
        // For this grid pest, two taps on picker 3 and one on picker 9 give the stored qtdes_4 of
        // [0, 2, 0, 1].
        NumberPicker nota3 = davis.findViewById(R.id.numberPicker3);
        nota3.increment.performClick();
        nota3.increment.performClick();
        ((NumberPicker) davis.findViewById(R.id.numberPicker9)).increment.performClick();
        // the grid pest's help
        davis.findViewById(R.id.helpButton).performClick();
        host.run(200);
        // The help dialog is only checked to exist under its tag.
        assertNotNull(((FragmentActivity) amostragem).getSupportFragmentManager().findFragmentByTag("praga-help-dialog"));

        TextView save = amostragem.findViewById(R.id.salvarAmostragemButton);
        host.gps(-24.9995, -49.9995, 30, 0);
        assertFalse("a 30 m fix does not allow saving", save.isEnabled());
        // The 5 m fix is given only after this interval, so that the screen has asked for a fix
        // again before it arrives.
        host.run(2100); // the screen asks for a fix every 2 s
        host.gps(-24.9995, -49.9995, 5, 0);
        assertTrue(save.isEnabled());
        save.performClick();
        host.run(300);
        assertTrue(amostragem.isFinishing());

        // MipTab.count and MipTab.item read the list fragment, so the document is checked as the
        // list shows it rather than fetched by id.
        assertTrue(host.runUntil(5000, () -> MipTab.count(list) == 1));
        Document doc = MipTab.item(list, 0);
        Map<String, Object> p = doc.getProperties();
        assertEquals("amostragem", p.get("type"));
        assertEquals("Milho", p.get("cultura"));
        assertEquals("V4", p.get("fase"));
        assertEquals(-24.9995, ((Number) p.get("lat")).doubleValue(), 1e-9);
        assertEquals(-49.9995, ((Number) p.get("lon")).doubleValue(), 1e-9);
        assertEquals("public", p.get("owner"));
        // The sampling's channels must equal those of the field document named by TalhaoId.
        assertEquals(((Application) main.getApplication()).getDatabase().getExistingDocument(
                list.getMyArguments().getString("TalhaoId")).getProperty("channels"), p.get("channels"));
        Map<String, Object> cartucho = monitoramento(p, "milho-lagarta-spodoptera");
        assertEquals(3.0, ((Number) cartucho.get("qtde_1")).doubleValue(), 1e-9);
        assertEquals(1.0, ((Number) cartucho.get("qtde_2")).doubleValue(), 1e-9);
        assertEquals(Arrays.asList(0, 2, 0, 1), monitoramento(p, "praga-milho-lagartas-davis").get("qtdes_4"));

        // the list shows it under its date, crop and stage
        assertTrue(host.runUntil(5000, () -> Host.texts(list.getView()).toString().contains("Milho - V4")));

        // a second sampling in a row opens with its pests, counts its own and is stored beside the first
        final Activity second = MipTab.openSampling(host, list, "Milho", "V4");
        final ListView pragas2 = second.findViewById(R.id.listView1);
        assertTrue(host.runUntil(5000, () -> pragas2.getAdapter() != null && pragas2.getCount() == 4));
        ((NumberPicker) row(host, pragas2, "milho-lagarta-spodoptera").findViewById(R.id.numberPicker1)).increment.performClick();
        host.run(2100);
        host.gps(-24.9990, -49.9990, 5, 0);
        second.findViewById(R.id.salvarAmostragemButton).performClick();
        assertTrue(host.runUntil(5000, () -> MipTab.count(list) == 2));
        Map<String, Object> p2 = MipTab.item(list, 0).getProperties();
        // The test does not assume an order for the two samplings in the list: if the first item
        // is the earlier document, the second item is used.
        if (p2.get("_id").equals(doc.getId())) p2 = MipTab.item(list, 1).getProperties();
        assertEquals(-24.9990, ((Number) p2.get("lat")).doubleValue(), 1e-9);
        assertEquals(1.0, ((Number) monitoramento(p2, "milho-lagarta-spodoptera").get("qtde_1")).doubleValue(), 1e-9);
        assertEquals(0.0, ((Number) monitoramento(p2, "milho-lagarta-spodoptera").get("qtde_2")).doubleValue(), 1e-9);
        // A single monitoramento shows the second sampling started from empty counts, not from the
        // two pests counted in the first.
        assertEquals(1, ((List<?>) p2.get("monitoramentos")).size());   // none of the first sampling's counts
    }

    /** The crop and stage dialog is closed before its crops start loading: the load ends quietly. */
    @Test
    public void cropDialogClosedBeforeItsLoadStarts() throws Exception {
        Host host = new Host();
        MonitoramentoPragasListFragment_v2 list = MipTab.list(host);
        List<Runnable> loads = new ArrayList<>();
        // Each AsyncTask started while the FAB opens the dialog is collected in loads instead of
        // run, and the normal executor is restored right after, so the crop loads are still
        // pending when the dialog is dismissed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        list.getView().findViewById(R.id.fab).performClick();
        host.run(300);
        ShadowPausedAsyncTask.overrideExecutor(null);
        DialogFragment dialog = (DialogFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("cultura_fase");
        dialog.getDialog().findViewById(R.id.buttonBack).performClick();
        host.run(300);
        assertFalse(dialog.isAdded());
        // Running the held loads after the dialog is gone is the case under test, and the test
        // fails only if one of them throws.
        for (Runnable load : loads) load.run();
        host.run(300);
    }

    /** Scrolls the pest list to a pest, as its user does, and returns its row. */
    static View row(Host host, final ListView list, final String id) throws Exception {
        // setSelection scrolls the list to the matching position, and only rows on screen have
        // child views, so the row is searched among the children afterwards.
        for (int i = 0; i < list.getCount(); i++) {
            if (id.equals(((Document) list.getItemAtPosition(i)).getId())) list.setSelection(i);
        }
        final View[] row = new View[1];
        host.runUntil(3000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView hidden = list.getChildAt(i).findViewById(R.id.hiddenId);
                // Rows are matched by the document id in their hidden text view, because child
                // indexes stop matching adapter positions once the list has scrolled.
                if (id.equals(hidden.getText().toString())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        // This is null when no row appeared within 3 s, since the result of runUntil is not
        // checked.
        return row[0];
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> monitoramento(Map<String, Object> amostragem, String praga) {
        for (Map<String, Object> m : (List<Map<String, Object>>) amostragem.get("monitoramentos")) {
            if (praga.equals(m.get("praga_id"))) return m;
        }
        // Failing here with the pest id names the count that was not saved, instead of a null
        // pointer further on.
        throw new AssertionError(praga + " not stored");
    }
}
