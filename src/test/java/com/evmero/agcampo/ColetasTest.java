package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.couchbase.lite.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** J17: Precisão → Coletas: a new grid over the field is moved, rotated and saved, then a sample is collected at a GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class ColetasTest {

    /** A fragment by tag, in a fragment manager or its fragments' child managers. */
    static Fragment find(FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) != null) return fm.findFragmentByTag(tag);
        for (Fragment f : fm.getFragments()) {
            Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void newGridSavedAndSampleCollectedAtGpsFix() throws Exception {
        I13Fixture.installGoogleMaps();
        Host host = new Host();
        Activity main = host.guestMain();
        Application app = (Application) main.getApplication();
        Document field = I13Fixture.field(app, -23.5, -51.0);
        host.run(2000);
        main.findViewById(R.id.tab_precisao).performClick();
        host.run(2000);

        main.findViewById(R.id.fab).performClick();
        host.run(1000);
        GridDialogFragment dialog = (GridDialogFragment) find(((FragmentActivity) main).getSupportFragmentManager(),
                "new_grid_dialog_fragment_" + field.getId());
        android.view.View view = dialog.getDialog().getWindow().getDecorView();
        TextView counter = view.findViewById(R.id.textView13);
        view.findViewById(R.id.radio1).performClick(); // 1 ha cells: 100 m spacing
        String before = counter.getText().toString();
        assertTrue(before, before.matches("[1-9]\\d* amostras"));
        view.findViewById(R.id.buttonRight).performClick();
        view.findViewById(R.id.buttonCCW).performClick();
        String after = counter.getText().toString();
        view.findViewById(R.id.buttonSave).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Grade 2026");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);

        List<Document> grids = I13Fixture.docs(app, "grid");
        assertEquals(1, grids.size());
        Map<String, Object> grid = grids.get(0).getProperties();
        assertEquals("Grade 2026", grid.get("descricao"));
        assertEquals(field.getId(), grid.get("contorno_id"));
        assertEquals(10000, ((Number) grid.get("grid_size")).intValue());
        assertEquals(5.0, ((Number) grid.get("rotationAngleDeg")).doubleValue(), 0);
        assertEquals(after, ((List) grid.get("places")).size() + " amostras");

        // the list shows it; "Coletar" opens the collection screen, which stores a sample at the fix
        RecyclerView list = main.findViewById(R.id.coletas_list);
        assertTrue(host.runUntil(10000, () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.button7) != null));
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Grade 2026"));
        list.getChildAt(0).findViewById(R.id.button7).performClick();
        host.run(1000);
        Activity coleta = host.top();
        assertTrue(coleta instanceof ColetaActivity);
        host.gps(-23.5001, -51.0002, 4f);
        coleta.findViewById(R.id.buttonColetar).performClick();
        host.run(500);
        List<Document> samples = I13Fixture.docs(app, "grid_sample");
        assertEquals(1, samples.size());
        assertEquals(grids.get(0).getId(), samples.get(0).getProperty("grid_id"));
        List coords = (List) ((Map) samples.get(0).getProperty("place")).get("coordinates");
        assertEquals(-51.0002, ((Number) coords.get(0)).doubleValue(), 1e-9);
        assertEquals(-23.5001, ((Number) coords.get(1)).doubleValue(), 1e-9);
    }
}
