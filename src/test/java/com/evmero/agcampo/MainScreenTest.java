/*
 * Robolectric tests that drive MainActivity_v2 as a guest or a signed-in user, create producers
 * and fields through ProdutoresAdapter and TalhoesAdapter, and poll with Host.runUntil until the
 * spinners, the action bar and the fragments catch up, because that data arrives asynchronously.
 * The helper square builds a closed ring in {longitude, latitude} order. The helper map gets the
 * GoogleMap out of the outline fragment by idling the main looper. The helper sample writes a
 * sampling document straight to the database. The first test stores the recent-view time before it
 * opens the screen.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;
import com.evmero.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The main screen's producer and field selectors, the field's outline map and subtitle, the bottom tabs and the Recentes badge, the drawer header. The signed-in case starts StubServer on port 80. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A square field of side d degrees with its south-west corner at (lat, lng), as a recorded border gives it. */
    static GeoFeatureCollection square(double lat, double lng, double d) {
        // Points are stored as {lng, lat}. For (-23.5, -47.0, 0.001) the ring runs (-47.0, -23.5),
        // (-46.999, -23.5), (-46.999, -23.499), (-47.0, -23.499) and back to the start, so it has
        // five points, with the first repeated to close it.
        ArrayList<Float[]> ring = new ArrayList<>();
        for (double[] p : new double[][]{{0, 0}, {d, 0}, {d, d}, {0, d}, {0, 0}}) {
            ring.add(new Float[]{(float) (lng + p[0]), (float) (lat + p[1])});
        }
        ArrayList<ArrayList<Float[]>> rings = new ArrayList<>();
        rings.add(ring);
        return new GeoFeatureCollection(new Polygon(rings));
    }

    /** The Google Maps app is installed on the device (ContornoFragment_v2 asks for it). */

    static GoogleMap map(Fragment contorno) {
        // The one-element array lets the lambda store the map. getMapAsync delivers the map
        // through the main looper, so idling the looper is what fills map[0] before it is
        // returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) contorno.getChildFragmentManager().findFragmentById(R.id.map_holder)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A pest sampling of the field at date_time (seconds), as AmostragemPragasFragment stores it. */
    static void sample(Activity activity, String talhaoId, long dateTime) throws Exception {
        HashMap<String, Object> props = new HashMap<>();
        props.put("type", "amostragem");
        props.put("contorno_id", talhaoId);
        props.put("cultura", "Soja");
        props.put("fase", "V1");
        props.put("date_time", dateTime);
        props.put("monitoramentos", new ArrayList<>());
        ((Application) activity.getApplication()).getDatabase().createDocument().putProperties(props);
    }

    @Test
    public void pickingProducerAndFieldShowsOutlineSubtitleTabsAndBadge() throws Exception {
        final Host host = new Host();
        // This is one hour (3600 s) before now, in seconds, the same unit the samplings' date_time
        // uses.
        long seen = System.currentTimeMillis() / 1000 - 3600;
        Host.app().getSharedPreferences("recent_view_time", 0).edit().putLong("date_time", seen).commit();
        final Activity main = host.guestMain();
        assertTrue(main instanceof MainActivity_v2);
        assertEquals("Visitante", ((TextView) main.findViewById(R.id.nomeProdutor)).getText().toString());
        android.support.v7.app.ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        assertEquals("<-- Selecione Produtor", bar.getTitle().toString());
        FragmentManager fm = ((AppCompatActivity) main).getSupportFragmentManager();
        // There is no content fragment yet, because the bottom-tab content only appears once a
        // field is chosen.
        assertEquals(null, fm.findFragmentById(R.id.mainContent));

        final Spinner produtores = main.findViewById(R.id.produtores);
        final Spinner talhoes = main.findViewById(R.id.talhoes);
        ProdutoresAdapter.createProdutor("Fazenda Boa Vista", "111.444.777-35", main);
        // runUntil returns a boolean, so a 5 s timeout fails the assertion instead of hanging the
        // test.
        assertTrue(host.runUntil(5000, () -> produtores.getSelectedItem() != null));
        Document produtor = (Document) produtores.getSelectedItem();
        assertEquals("Fazenda Boa Vista", produtor.getProperty("nome"));

        // a field of about 1.1 ha: 0.001 degrees square near -23.5, -47.0
        TalhoesAdapter.createTalhao("Talhão 1", new HashMap<String, Object>(produtor.getProperties()), square(-23.5, -47.0, 0.001), main);
        assertTrue(host.runUntil(5000, () -> talhoes.getSelectedItem() != null));
        // The subtitle only appears once the field's lookup finishes, hence the longer wait. The
        // extra 500 ms lets the drop-down and the map settle.
        assertTrue(host.runUntil(10000, () -> String.valueOf(bar.getSubtitle()).startsWith("Talhão 1")));
        host.run(500);

        // the producer's area in the drop-down, the field's outline and its subtitle
        View row = produtores.getAdapter().getDropDownView(0, null, produtores);
        // The drop-down row shows the area with one decimal, while the subtitle regex below
        // expects two decimals starting with 1.1.
        assertEquals(Arrays.asList("Fazenda Boa Vista", "1.1 ha"), Host.texts(row));
        assertEquals("Fazenda Boa Vista", bar.getTitle().toString());
        assertTrue(bar.getSubtitle().toString(), bar.getSubtitle().toString().matches("Talhão 1 - 1\\.1\\d ha"));
        Fragment contorno = fm.findFragmentById(R.id.embedFragment);
        assertTrue(contorno instanceof ContornoFragment_v2);
        GoogleMap map = map(contorno);
        assertEquals(1, map.getPolygons().size());
        List<com.google.android.gms.maps.model.LatLng> outline = map.getPolygons().get(0).getPoints();
        assertEquals(5, outline.size());
        // Latitude was the ring's second coordinate, so -23.5 here shows that the {lng, lat} order
        // was read the right way round.
        assertEquals(-23.5, outline.get(0).latitude, 1e-4);

        // bottom tabs: MIP shows once a field is chosen, then Precisão and Recentes
        assertTrue(fm.findFragmentById(R.id.mainContent) instanceof MonitoramentoPragasTabHost);
        main.findViewById(R.id.tab_precisao).performClick();
        host.run(300);
        assertTrue(fm.findFragmentById(R.id.mainContent) instanceof PrecisaoTabHost);

        // samplings that sync brings from another device: only the one after the last look counts on the Recentes badge
        String talhao = ((Document) talhoes.getSelectedItem()).getId();
        // With seen set one hour ago, seen - 60 falls before the last look and seen + 60 after it,
        // so exactly one sampling should be counted.
        sample(main, talhao, seen - 60);
        sample(main, talhao, seen + 60);
        View recentes = main.findViewById(R.id.tab_recentes);
        assertTrue(host.runUntil(5000, () -> Host.texts(recentes).contains("1")));
        // The extra second checks that the badge still reads 1 after both documents are processed.
        host.run(1000);
        assertEquals(Arrays.asList("Recentes", "1"), Host.texts(recentes));
        recentes.performClick();
        host.run(300);
        assertTrue(fm.findFragmentById(R.id.mainContent) instanceof MonitoramentosRecentesFragment_v2);
    }

    @Test
    public void fieldsFollowTheChosenProducerWhoseAreaSumsThem() throws Exception {
        final Host host = new Host();
        final Activity main = host.guestMain();
        final Spinner produtores = main.findViewById(R.id.produtores);
        final Spinner talhoes = main.findViewById(R.id.talhoes);
        ProdutoresAdapter.createProdutor("Ana", "111.444.777-35", main);
        ProdutoresAdapter.createProdutor("Bruno", "529.982.247-25", main);
        assertTrue(host.runUntil(5000, () -> produtores.getCount() == 2));
        Document ana = (Document) produtores.getItemAtPosition(0);
        GeoFeatureCollection a1 = square(-23.5, -47.0, 0.001), a2 = square(-23.6, -47.0, 0.003);
        TalhoesAdapter.createTalhao("A1", new HashMap<String, Object>(ana.getProperties()), a1, main);
        TalhoesAdapter.createTalhao("A2", new HashMap<String, Object>(ana.getProperties()), a2, main);
        assertTrue(host.runUntil(5000, () -> talhoes.getCount() == 2));
        android.support.v7.app.ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        // the first field's lookup runs off the main thread: its subtitle comes before Bruno is picked
        assertTrue(host.runUntil(10000, () -> String.valueOf(bar.getSubtitle()).startsWith("A1 - ")));
        host.run(500);
        // getArea is divided by 10000 to give hectares and is formatted like the drop-down. a2 is
        // 0.003 degrees a side, roughly nine times a1, and Ana's row must show the sum of both
        // fields.
        String sum = String.format("%.1f ha", (a1.getArea() + a2.getArea()) / 10000);
        assertEquals(Arrays.asList("Ana", sum), Host.texts(produtores.getAdapter().getDropDownView(0, null, produtores)));
        // A producer without fields shows only its name, with no area text.
        assertEquals(Arrays.asList("Bruno"), Host.texts(produtores.getAdapter().getDropDownView(1, null, produtores)));

        // Bruno has no field: the list empties and the field selection is cleared
        produtores.setSelection(1);
        assertTrue(host.runUntil(5000, () -> talhoes.getCount() == 0));
        // The wait's result is ignored so that the assertEquals below reports the actual subtitle
        // if it never changes.
        host.runUntil(5000, () -> "<-- Selecione talhao".equals(String.valueOf(bar.getSubtitle())));
        assertEquals("<-- Selecione talhao", bar.getSubtitle().toString());
        assertFalse(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.embedFragment) instanceof ContornoFragment_v2);
    }

    @Test
    public void signedInUsersHeaderShowsTheProducerWithTheirCpf() throws Exception {
        // The stub server is stopped in finally, so a failing assertion does not leave it running.
        StubServer server = Host.server();
        try {
            final Host host = new Host();
            host.signedIn("111.444.777-35", "senha123");
            host.top().findViewById(R.id.continue_button).performClick();
            host.run(500);
            Activity main = host.top();
            assertTrue(main instanceof MainActivity_v2);

            ProdutoresAdapter.createProdutor("Bruno", "529.982.247-25", main);
            // Bruno is created first with another CPF, so the header must match the signed-in CPF
            // rather than show the first producer created.
            ProdutoresAdapter.createProdutor("Maria Souza", "111.444.777-35", main);
            TextView nome = main.findViewById(R.id.nomeProdutor);
            assertTrue(host.runUntil(5000, () -> nome.getText().length() > 0));
            assertEquals("Maria Souza", nome.getText().toString());
            assertEquals("111.444.777-35", ((TextView) main.findViewById(R.id.cpfProdutor)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
