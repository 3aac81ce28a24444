/*
 * Drives the Aplicações screens end to end under Robolectric and checks two supporting behaviours.
 * The first test stores a planting task log as a remote revision with a zipped shapefile and a
 * thumbnail attached. It waits for the log in the list, opens it for navigation, picks the Taxa
 * layer and checks the legend bands. It then carries the calibration width back to the renderer
 * and reads the local value at two GPS fixes. The second test rebuilds the Precisão screen from
 * saved state twice and checks the arguments a tab created afterwards receives. The third races
 * four DBF parses against freshly cleared static state in ShapeUtils.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Precisão → Aplicações lists a field's task logs; the selected one opens as a coloured map read with GPS. */
@RunWith(RobolectricTestRunner.class)
public class AplicacaoTest {

    @Test
    public void taskLogOpensAsColouredMapWithLocalValue() throws Exception {
        Host host = new Host();
        AppCompatActivity main = (AppCompatActivity) host.guestMain();
        // RecomendacaoTest.field creates the field that RecomendacaoTest.CELLS describes; the task
        // log points at it through contorno_id.
        String contornoId = RecomendacaoTest.field();
        // a planting task log as the sync server delivers it: shape.zip and thumb.png inline
        Map<String, float[]> values = new LinkedHashMap<>();
        // One value per cell, in the order of RecomendacaoTest.CELLS; Taxa spans 40 to 100 and its
        // median is (60 + 80) / 2 = 70.
        values.put("Taxa", new float[]{40, 60, 80, 100});
        values.put("Veloc", new float[]{5, 6, 7, 8});
        File zip = Shapefiles.zip(new File(Host.app().getCacheDir(), "task"), "plantio", RecomendacaoTest.CELLS, values);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid PNG serves as the thumbnail; the list wait below only needs its drawable to
        // appear.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", "tasklog-1");
        doc.put("_rev", "1-a");
        doc.put("type", "tasklog");
        doc.put("contorno_id", contornoId);
        doc.put("task_type", "Planta");
        doc.put("date", "2026-10-01T08:00:00.000Z");
        doc.put("descricao", "Plantio-Soja");
        doc.put("area_m2", 47000);
        doc.put("raw_tag_name", "Talhão Mapa");
        doc.put("shp_filename", "plantio.shp");
        Map<String, Object> atts = new HashMap<>();
        // Attachments travel inline as Base64, so putRemoteRevision receives file contents and
        // document together.
        atts.put("shape.zip", attachment("application/zip", Files.readAllBytes(zip.toPath())));
        atts.put("thumb.png", attachment("image/png", png.toByteArray()));
        doc.put("_attachments", atts);
        ((Application) Host.app()).getDatabase().putRemoteRevision(doc);

        // The field counts as selected once the action bar subtitle starts with its name.
        assertTrue("field selected", host.runUntil(10000, () -> String.valueOf(main.getSupportActionBar().getSubtitle()).startsWith("Talhão Mapa")));
        main.findViewById(R.id.tab_precisao).performClick();
        host.run(300);
        PrecisaoTabHost.viewPager.setCurrentItem(2);   // Aplicações; its first tab is Plantio
        host.run(500);
        RecyclerView list = null;
        // The list sits two fragment levels down: the PRECISAO host's children include the
        // AplicacaoTabHost, whose first child is the Plantio list.
        for (Fragment f : ((Fragment) main.getSupportFragmentManager().findFragmentByTag("PRECISAO")).getChildFragmentManager().getFragments()) {
            if (f instanceof AplicacaoTabHost) list = f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.my_recycler_view);
        }
        final RecyclerView rv = list;
        // Waits until the first row is bound, its item loaded and its thumbnail set, since these
        // arrive asynchronously.
        assertTrue("task log listed", host.runUntil(10000, () -> rv.findViewHolderForAdapterPosition(0) != null
                && ((AplicacoesAdapter) rv.getAdapter()).getItem(0) != null
                && ((ImageView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumb)).getDrawable() != null));
        // The descricao Plantio-Soja is shown split at the hyphen onto two lines.
        assertTrue(Host.texts(rv).contains("Plantio\nSoja"));
        // The row must be selected first; the FAB beside the list then opens that selection for
        // navigation.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((ViewGroup) rv.getParent()).findViewById(R.id.fab).performClick();
        host.run(300);
        Activity nav = host.top();
        assertTrue(nav instanceof NavigateAplicacaoActivity_v2);

        // Reading the shapefile takes time; the chooser then lists the DBF's numeric fields with
        // Taxa first.
        assertTrue("map chooser", host.runUntil(20000, () -> Maps.chooser() != null));
        AlertDialog chooser = Maps.chooser();
        assertEquals("Taxa", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        ViewGroup legend = nav.findViewById(R.id.legendView);
        assertTrue("legend", host.runUntil(10000, () -> legend.getChildCount() > 0));
        // five bands around the median 70, each 14 wide
        List<String> bands = Host.texts(legend);
        // Two labels per band, upper bound then lower. Five bands 14 wide around the median 70
        // give 35–49, 49–63, 63–77, 77–91 and 91–105, so index 8 is the top band's upper bound
        // 105.
        assertEquals(10, bands.size());
        assertEquals("49.0", bands.get(0));
        assertEquals("35.0", bands.get(1));
        assertEquals("105.0", bands.get(8));

        // Ajustes opens the calibration screen; the width set there comes back to the renderer
        nav.findViewById(R.id.button2).performClick();
        host.run(300);
        Activity calib = host.top();
        assertTrue(calib instanceof RecomendationCalibrationActivity);
        // The width is stored as a string under largura, and commit rather than apply writes it
        // before the result is delivered.
        android.preference.PreferenceManager.getDefaultSharedPreferences(calib).edit().putString("largura", "12").commit();
        calib.finish();
        // Robolectric does not deliver activity results by itself, so the result for the
        // calibration intent is handed to nav by hand.
        shadowOf(nav).receiveResult(shadowOf(nav).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.run(300);
        // renderer is private, so reflection reads it; after the result its mLargura must be 12.
        java.lang.reflect.Field renderer = NavigateAplicacaoFragment.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        Fragment fragment = ((AppCompatActivity) nav).getSupportFragmentManager().getFragments().get(0);
        assertEquals(12f, ((TaskLogsRenderer) renderer.get(fragment)).mLargura, 0);

        nav.findViewById(R.id.toggleGps).performClick();
        // Middle of the north-east cell, whose Taxa is 100; with GPS toggled on, the fix updates
        // the value text without further idling.
        host.gps((RecomendacaoTest.MY + RecomendacaoTest.N) / 2, (RecomendacaoTest.MX + RecomendacaoTest.E) / 2, 3, 2);   // north-east cell
        assertEquals("Valor Local:\n100.0", RecomendacaoTest.text(nav, R.id.textViewRec));
        host.run(2000);
        // 0.002° of latitude is roughly 220 m, outside every cell, so no value is found.
        host.gps(RecomendacaoTest.S - 0.002, RecomendacaoTest.W, 3, 2);   // about 220 m south of the field
        assertEquals("Valor Local:\nFora do Mapa", RecomendacaoTest.text(nav, R.id.textViewRec));
    }

    /** The system kills the app and recreates the Precisão screen: each tab made after that still gets the field. */
    @Test
    public void tabsMadeAfterTheSystemRecreatesTheScreenGetTheField() throws Exception {
        Host host = new Host();
        Bundle arguments = new Bundle();
        arguments.putString("TalhaoId", "talhao-1");
        // A bare AppCompatActivity hosts the tab host, so nothing else from the app is restored
        // with it.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PrecisaoTabHost.newInstance((Application) Host.app(), arguments), "PRECISAO").commitNow();
        // One recreation before any page change and one after switching to Aplicações, so both the
        // outer and the nested pager rebuild their fragments from saved state.
        screen = recreated(host, screen);
        PrecisaoTabHost.viewPager.setCurrentItem(2);   // Aplicações
        screen = recreated(host, screen);
        AplicacaoTabHost.viewPager.setCurrentItem(2);   // its Colheita tab
        host.run(300);
        AplicacoesListFragment colheita = null;
        for (Fragment f : screen.get().getSupportFragmentManager().findFragmentByTag("PRECISAO").getChildFragmentManager().getFragments()) {
            // The tag FragmentPagerAdapter gives the page at position 2 of the pager whose id is
            // R.id.viewpager.
            if (f instanceof AplicacaoTabHost) colheita = (AplicacoesListFragment) f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        }
        // Colheita's list is created only after both recreations, yet it still receives its own
        // task type and the field id.
        assertEquals("Colh. grão", colheita.getMyArguments().getString("task_type"));
        assertEquals("talhao-1", colheita.getMyArguments().getString("TalhaoId"));
    }

    /** Saves the screen's state, destroys it and builds it anew from that state, as the system does after killing the app. */
    private static ActivityController<AppCompatActivity> recreated(Host host, ActivityController<AppCompatActivity> screen) {
        host.run(300);
        Bundle saved = new Bundle();
        // Pause, save, stop and destroy follow the system's order; setup(saved) then creates and
        // resumes a new activity from that bundle.
        screen.pause().saveInstanceState(saved).stop().destroy();
        return Robolectric.buildActivity(AppCompatActivity.class).setup(saved);
    }

    /** The screen loads its logs on a thread pool, all at once: each load reads every record's numbers, in a new process too. */
    @Test
    @SuppressWarnings("unchecked")
    public void parallelLoadsReadEveryRecordsNumbers() throws Exception {
        File out = new File(Host.app().getCacheDir(), "dbf");
        // A shapefile with one Taxa value per cell, so the DBF holds four records.
        dbUtils.unzip(Shapefiles.zip(new File(Host.app().getCacheDir(), "task"), "plantio", RecomendacaoTest.CELLS,
                java.util.Collections.singletonMap("Taxa", new float[]{40, 60, 80, 100})), out);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
        // Many rounds make a rare interleaving of the parses likely to show up.
        for (int round = 0; round < 2000; round++) {
            for (String name : new String[]{"mapper", "writer"}) {   // as in a new process: set up by the first load
                // mapper and writer are private statics the first parse sets up; nulling them each
                // round makes every round start like a new process.
                java.lang.reflect.Field f = ShapeUtils.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            // The latch holds all four tasks until every one is submitted, so their parses start
            // together and contend for the statics.
            java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
            List<java.util.concurrent.Future<HashMap<String, Object>>> loads = new java.util.ArrayList<>();
            // Four tasks match the pool's four threads, so all of them can run at once.
            for (int i = 0; i < 4; i++) loads.add(pool.submit(() -> {
                go.await();
                return ShapeUtils.ParseDBF(new File(out, "plantio.dbf"));
            }));
            go.countDown();
            for (java.util.concurrent.Future<HashMap<String, Object>> load : loads) {
                // Each parse must return all four records with Taxa read as a Float; the message
                // names the round that broke.
                List<MyRecord> records = (List<MyRecord>) load.get().get("records");
                assertEquals(4, records.size());
                for (MyRecord r : records) assertTrue("round " + round + ": " + r.valueMap, r.valueMap.get("Taxa") instanceof Float);
            }
        }
        pool.shutdown();
    }

    private static Map<String, Object> attachment(String type, byte[] data) {
        Map<String, Object> a = new HashMap<>();
        a.put("content_type", type);
        // Base64 text under data next to content_type is the inline attachment form stored with
        // the revision above.
        a.put("data", Base64.getEncoder().encodeToString(data));
        return a;
    }
}
