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

/** Precisão → Coletas: a new grid over the field is moved, rotated and saved, then a sample is collected at a GPS fix. */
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
        Host host = new Host();
        Activity main = host.guestMain();
        Document field = Farm.joao();
        host.run(2000);
        main.findViewById(R.id.tab_precisao).performClick();
        host.run(2000);

        main.findViewById(R.id.fab).performClick();
        host.run(1000);
        GridDialogFragment dialog = (GridDialogFragment) find(((FragmentActivity) main).getSupportFragmentManager(),
                "new_grid_dialog_fragment_" + field.getId());
        android.view.View view = dialog.getDialog().getWindow().getDecorView();
        TextView counter = view.findViewById(R.id.textView13);
        TextView area = view.findViewById(R.id.textView12);
        String fieldArea = area.getText().toString();
        assertTrue(fieldArea, fieldArea.matches("[1-9][\\d.,]* ha"));
        host.gps(-23.5001, -51.0002, 4f, 0);   // a fix leaves the field's area shown
        assertEquals(fieldArea, area.getText().toString());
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

        List<Document> grids = Farm.docs("grid");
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
        host.gps(-23.5001, -51.0002, 4f, 0);
        coleta.findViewById(R.id.buttonColetar).performClick();
        host.run(500);
        List<Document> samples = Farm.docs("grid_sample");
        assertEquals(1, samples.size());
        assertEquals(grids.get(0).getId(), samples.get(0).getProperty("grid_id"));
        List coords = (List) ((Map) samples.get(0).getProperty("place")).get("coordinates");
        assertEquals(-51.0002, ((Number) coords.get(0)).doubleValue(), 1e-9);
        assertEquals(-23.5001, ((Number) coords.get(1)).doubleValue(), 1e-9);
    }

    /** The lattice: spacing from the cell area, a 200 m margin round the outline's box, the points inside; and a turn of 90°. */
    @Test
    public void latticeOfSpacingPointsInsideAndRotation() throws Exception {
        // a field 350 m square in UTM (zone 22, near its central meridian)
        uk.me.jstott.jcoord.UTMRef sw = new uk.me.jstott.jcoord.LatLng(-23.5, -51.0).toUTMRef();
        java.util.ArrayList<Float[]> ring = new java.util.ArrayList<>();
        double[][] corners = {{0, 0}, {350, 0}, {350, 350}, {0, 350}, {0, 0}};
        for (double[] c : corners) {
            uk.me.jstott.jcoord.LatLng ll = new uk.me.jstott.jcoord.UTMRef(sw.getEasting() + c[0], sw.getNorthing() + c[1],
                    sw.getLatZone(), sw.getLngZone()).toLatLng();
            ring.add(new Float[]{(float) ll.getLng(), (float) ll.getLat()});
        }
        java.util.ArrayList<java.util.ArrayList<Float[]>> rings = new java.util.ArrayList<>();
        rings.add(ring);
        com.evmero.pojo.GeoFeatureCollection outline = new com.evmero.pojo.GeoFeatureCollection(new com.evmero.pojo.Polygon(rings));
        GridDialogFragment grid = new GridDialogFragment();
        grid.setPolygon(outline);

        // 1 ha cells: 100 m apart from 200 m west and south of the box; its 750 m span holds 8 × 8 points
        java.util.ArrayList<MyUTMRef> pts = grid.createPointGrid(1);
        assertEquals(64, pts.size());
        assertEquals(100, pts.get(1).getNorthing() - pts.get(0).getNorthing(), 0.01);
        assertEquals(100, pts.get(8).getEasting() - pts.get(0).getEasting(), 0.01);
        assertEquals(sw.getEasting() - 200, pts.get(0).getEasting(), 0.5);
        // 5000 m² cells: about 70.7 m apart, at 12, 83, 154, 224 and 295 m into the field: 5 × 5 inside
        pts = grid.createPointGrid(5000);
        assertEquals(70.71, pts.get(1).getNorthing() - pts.get(0).getNorthing(), 0.01);
        int inside = 0;
        for (MyUTMRef p : pts) {
            uk.me.jstott.jcoord.LatLng ll = p.toLatLng();
            if (outline.isInside(new com.google.android.gms.maps.model.LatLng(ll.getLat(), ll.getLng()))) inside++;
        }
        assertEquals(25, inside);

        // a positive angle turns counterclockwise: 10 m east of the pivot goes 10 m north of it
        java.lang.reflect.Method rotate = GridDialogFragment.class.getDeclaredMethod("applyRotation", MyUTMRef.class, MyUTMRef.class, double.class);
        rotate.setAccessible(true);
        MyUTMRef c = new MyUTMRef(sw.getEasting(), sw.getNorthing(), sw.getLatZone(), sw.getLngZone());
        MyUTMRef east = new MyUTMRef(sw.getEasting() + 10, sw.getNorthing(), sw.getLatZone(), sw.getLngZone());
        MyUTMRef turned = (MyUTMRef) rotate.invoke(grid, east, c, Math.toRadians(90));
        assertEquals(c.getEasting(), turned.getEasting(), 1e-6);
        assertEquals(c.getNorthing() + 10, turned.getNorthing(), 1e-6);
    }
}
