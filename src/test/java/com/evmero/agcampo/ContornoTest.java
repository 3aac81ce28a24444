/*
 * Exercises field outlines in ContornoDialogFragment_v2. The first test records a border by
 * walking a 100 m square with simulated GPS fixes and pauses to show that a later fix is dropped.
 * It then saves the outline under a producer and checks the stored area, polygon, centre and the
 * field spinner row. The second test stores a field and three samplings of different ages and
 * reopens the outline from AmostragemActivity, where the day filter changes how many sample
 * markers appear. It also reopens it from the first main screen's Ver contorno button. The map
 * helper and the marker count read the GoogleMap the dialog draws on.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A field recorded by walking its border with GPS in ContornoDialogFragment_v2, saved under its producer. */
@RunWith(RobolectricTestRunner.class)
public class ContornoTest {

    // a square of 100 m side near 23°S 50°W: 100 m of latitude and of longitude there, in degrees
    static final double LAT = -23.0, LNG = -50.0, DLAT = 100 / 110748.0, DLNG = 100 / 102497.0;

    /** The device has the Maps app the dialog asks for. */

    static GoogleMap map(FragmentActivity a) {
        // Registers a callback on the map in R.id.map_holder and idles the main looper so it runs;
        // if no callback fires, null is returned.
        final GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map_holder)).getMapAsync(m -> out[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void walkBorderSavesFieldWithAreaUnderItsProducer() throws Exception {
        Host host = new Host();
        FragmentActivity main = (FragmentActivity) host.guestMain();
        ProdutoresAdapter.createProdutor("Maria Souza", "111.444.777-35", main);
        Spinner produtores = (Spinner) main.findViewById(R.id.produtores);
        // Waits until the new producer is the spinner's only entry and the add-field button is
        // enabled, since both follow a database query.
        assertTrue(host.runUntil(3000, () -> produtores.getCount() == 1 && main.findViewById(R.id.buttonAddTalhao).isEnabled()));

        main.findViewById(R.id.buttonAddTalhao).performClick();
        host.run(500);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_contorno_dialog_fragment_");
        View v = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Adicionar talhão", ((TextView) v.findViewById(R.id.title)).getText().toString());

        host.gps(LAT, LNG, 5, 0);                       // SW corner, before starting
        v.findViewById(R.id.buttonStart).performClick();
        // The remaining corners taken counterclockwise from the south-west start: south-east,
        // north-east, north-west. Each fix comes after 2.1 s of simulated time.
        double[][] walk = {{LAT, LNG + DLNG}, {LAT + DLAT, LNG + DLNG}, {LAT + DLAT, LNG}};
        for (double[] p : walk) {
            host.run(2100);
            host.gps(p[0], p[1], 5, 0);
        }
        v.findViewById(R.id.buttonPause).performClick();
        host.run(2100);
        host.gps(LAT + 5 * DLAT, LNG - 5 * DLNG, 5, 0);  // paused: not part of the border
        v.findViewById(R.id.buttonStop).performClick();
        // The decimal point is swapped for a comma, so the check holds under either separator; the
        // paused fix 500 m north-west did not enlarge the area.
        assertEquals("1,00 ha", ((TextView) v.findViewById(R.id.textView12)).getText().toString().replace('.', ','));
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonSave).getVisibility());

        v.findViewById(R.id.buttonSave).performClick();
        host.run(300);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Talhão Norte");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);

        // The produtorestalhoes5 view lists fields; exactly one exists after the save.
        QueryEnumerator rows = ((Application) Host.app()).getDatabase().getView("contorno/produtorestalhoes5").createQuery().run();
        assertEquals(1, rows.getCount());
        Document field = rows.getRow(0).getDocument();
        assertEquals("Talhão Norte", field.getProperty("descricao"));
        assertEquals(((Document) produtores.getSelectedItem()).getId(), field.getProperty("cliente_id"));
        // the recorded polygon's area: the 100 m square is one hectare
        assertEquals(10000, ((Number) field.getProperty("area")).doubleValue(), 150);
        Map<?, ?> polygon = (Map<?, ?>) field.getProperty("polygon");
        assertEquals("FeatureCollection", polygon.get("type"));
        // GeoJSON order is longitude first; the centre sits half a side east and north of the
        // south-west corner.
        List<?> center = (List<?>) ((Map<?, ?>) field.getProperty("center")).get("coordinates");
        assertNotNull(center);
        assertEquals(LNG + DLNG / 2, ((Number) center.get(0)).doubleValue(), 1e-5);
        assertEquals(LAT + DLAT / 2, ((Number) center.get(1)).doubleValue(), 1e-5);

        Spinner talhoes = (Spinner) main.findViewById(R.id.talhoes);
        assertTrue(host.runUntil(3000, () -> talhoes.getCount() == 1));
        View row = talhoes.getAdapter().getDropDownView(0, null, talhoes);
        List<String> texts = Host.texts(row);
        // String.format uses the default locale, so the expected text has the same decimal
        // separator as the row's.
        assertTrue(texts.toString(), texts.contains("Talhão Norte") && texts.contains(String.format("%.1f ha", 1.0)));
    }

    /**
     * Counts the sample markers on the map, which are told apart from other markers by their
     * title.
     */
    private static int samplePoints(GoogleMap map) {
        int n = 0;
        for (Marker m : map.getMarkers()) if ("".equals(m.getTitle())) n++;
        return n;
    }

    @Test
    public void savedOutlineOpensAgainWithRecentSamplesAndDayFilter() throws Exception {
        Host host = new Host();
        FragmentActivity main = (FragmentActivity) host.guestMain();
        Application app = (Application) Host.app();
        ProdutoresAdapter.createProdutor("Maria Souza", "111.444.777-35", app);
        Map<String, Object> produtor = app.getDatabase().getView("cliente/produtores").createQuery().run().getRow(0).getDocument().getProperties();
        // The four corners of the 100 m square as longitude, latitude pairs.
        ArrayList<Float[]> ring = new ArrayList<>(Arrays.asList(new Float[]{(float) LNG, (float) LAT},
                new Float[]{(float) (LNG + DLNG), (float) LAT}, new Float[]{(float) (LNG + DLNG), (float) (LAT + DLAT)}, new Float[]{(float) LNG, (float) (LAT + DLAT)}));
        TalhoesAdapter.createTalhao("Talhão Sul", new HashMap<>(produtor),
                new GeoFeatureCollection(new Polygon(new ArrayList<>(Arrays.asList(ring)))), app);
        Document field = app.getDatabase().getView("contorno/produtorestalhoes5").createQuery().run().getRow(0).getDocument();
        long now = System.currentTimeMillis() / 1000;
        for (int days : new int[]{2, 10, 30}) {          // samplings 2, 10 and 30 days old
            Map<String, Object> am = new HashMap<>();
            am.put("type", "amostragem");
            am.put("contorno_id", field.getId());
            am.put("cultura", "Soja");
            am.put("fase", "V1");
            am.put("date_time", (int) (now - days * 86400L));
            am.put("lat", LAT + DLAT / 2);
            // Each sampling sits 2/40, 10/40 or 30/40 of a side east of the west edge, so the
            // three markers are apart and all inside the square.
            am.put("lon", LNG + DLNG * days / 40);
            am.put("monitoramentos", new ArrayList<>());
            app.getDatabase().createDocument().putProperties(am);
        }

        // a new sampling (MIP tab's button, crop and stage) opens AmostragemActivity; its outline button
        assertTrue(host.runUntil(5000, () -> main.findViewById(R.id.fab) != null && main.findViewById(R.id.fab).isShown()));
        main.findViewById(R.id.fab).performClick();
        host.run(300);
        // The crop and stage dialog; the test waits for its OK button to become visible before
        // pressing it.
        DialogFragment cultFase = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("cultura_fase");
        View ok = cultFase.getDialog().findViewById(R.id.OK);
        assertTrue(host.runUntil(3000, () -> ok.getVisibility() == View.VISIBLE));
        ok.performClick();
        host.run(500);
        FragmentActivity amostragem = (FragmentActivity) host.top();
        assertTrue(amostragem instanceof AmostragemActivity);
        amostragem.findViewById(R.id.imageButton).performClick();
        host.run(500);
        // The outline dialog for an existing field is tagged with that field's id.
        DialogFragment again = (DialogFragment) amostragem.getSupportFragmentManager().findFragmentByTag("contorno_dialog_fragment_" + field.getId());
        View d = again.getDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, d.findViewById(R.id.radioGroup1).getVisibility());
        GoogleMap map = map(amostragem);
        assertEquals(1, map.getPolygons().size());
        assertEquals(1, samplePoints(map));              // last 7 days
        d.findViewById(R.id.radio14).performClick();
        // Fourteen days adds the 10-day-old sampling, and All adds the 30-day-old one.
        assertEquals(2, samplePoints(map));
        d.findViewById(R.id.radioAll).performClick();
        assertEquals(3, samplePoints(map));
        again.dismiss();
        host.run(300);

        // the first main screen's field tab: "Ver contorno"
        Activity first = host.start(new Intent(app, MainActivity.class));
        assertTrue(host.runUntil(5000, () -> first.findViewById(R.id.viewContornoButton).isEnabled()));
        first.findViewById(R.id.viewContornoButton).performClick();
        host.run(500);
        DialogFragment outline = (DialogFragment) ((FragmentActivity) first).getSupportFragmentManager().findFragmentByTag("contorno_dialog_fragment_" + field.getId());
        View v = outline.getDialog().getWindow().getDecorView();
        // The title is Talhão: followed by the field name, and the area reads 1 ha again for the
        // stored square.
        assertEquals("Talhão:Talhão Sul", ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals("1,00 ha", ((TextView) v.findViewById(R.id.textView12)).getText().toString().replace('.', ','));
        assertEquals(1, map((FragmentActivity) first).getPolygons().size());
    }
}
