package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A sampling row opens its details: summary table, a pest group's interpolated map, share as JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetalhesTest {

    @Test
    public void rowOpensSummaryAndGroupMapAndSharesJpeg() throws Exception {
        Host host = new Host();
        Activity main = host.guestMain();
        String talhao = Farm.ana().getId();
        long now = System.currentTimeMillis() / 1000;
        double lat = Farm.LAT, lng = Farm.LNG;
        // Lagarta-da-soja, control 40 / 20 (vegetative)
        Samplings.pests(talhao, lat - 0.001, lng - 0.001, now - 60, "Vegetativo", 1, Samplings.LAGARTA, new int[]{40, 0});
        Samplings.pests(talhao, lat + 0.001, lng + 0.001, now, "Vegetativo", 1, Samplings.LAGARTA, new int[]{4, 2});

        MonitoramentoPragasListFragment_v2 list = (MonitoramentoPragasListFragment_v2) MipTab.page(host, main, 0);
        assertTrue(host.runUntil(10000, () -> list.getRecyclerView().getAdapter() != null && list.getRecyclerView().getAdapter().getItemCount() == 2));
        RecyclerView rv = list.getRecyclerView();
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        host.run(500);

        Activity det = host.top();
        assertTrue(det instanceof MonitoramentoDetalhesActivityV2);
        List<String> texts = Host.texts(det.findViewById(R.id.flContent));
        // per pest and size: the points' counts, their mean and the control level
        int small = texts.indexOf("< 1,5 cm"), large = texts.indexOf("> 1,5 cm");
        assertEquals("Lagarta-da-soja", texts.get(small - 1));
        assertEquals(Arrays.asList("22.00", "40.0"), texts.subList(small + 3, small + 5));
        assertEquals(Arrays.asList("1.00", "20.0"), texts.subList(large + 3, large + 5));
        // the first data row starts right under the fixed header's last row
        android.view.View headerRow = ((android.view.ViewGroup) det.findViewById(R.id.tableLayoutHeader)).getChildAt(1);
        android.view.ViewGroup data = det.findViewById(R.id.tableLayoutData);
        int first = 0;
        while (data.getChildAt(first).getVisibility() != android.view.View.VISIBLE) first++;
        int[] header = new int[2], row = new int[2];
        headerRow.getLocationOnScreen(header);
        data.getChildAt(first).getLocationOnScreen(row);
        assertTrue(headerRow.getHeight() > 0);
        assertEquals(header[1] + headerRow.getHeight(), row[1]);

        // the table's share hides the buttons for the capture and shows them again
        det.findViewById(R.id.button).performClick();
        host.run(1500);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(Host.shared(host.chooser()).getPath()));
        assertEquals(android.view.View.VISIBLE, det.findViewById(R.id.button).getVisibility());

        // the caterpillar group's map: two numbered markers, the first at its control level
        ((MonitoramentoDetalhesActivityV2) det).onNavigationItemSelected(((android.support.design.widget.NavigationView) det.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_lagartas_desfolhadoras));
        host.run(1500);
        Fragment map = ((FragmentActivity) det).getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertTrue(map instanceof MonitoramentoDetalhesMapFragmentV2);
        GoogleMap gmap = Maps.map(map);
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : gmap.getMarkers()) titles.add(m.getTitle());
        assertEquals(Arrays.asList("100.00%", "20.00%"), titles); // 40/40 + 0/20; 4/40 + 2/20
        assertEquals(1, gmap.getTileOverlays().size());
        int c = Maps.pixel(gmap.getTileOverlays().get(0).getTileProvider(), lat - 0.0009, lng - 0.0009);
        assertEquals(0xDD, Color.alpha(c));
        assertTrue(Integer.toHexString(c), Color.red(c) > 0xF0 && Color.green(c) < 0x40); // red beside the point at its control level

        // share: the header and the map as one JPEG under Pictures/Monitoramentos, through the FileProvider
        det.findViewById(R.id.button).performClick();
        host.run(1500);
        Intent chooser = host.chooser();
        File jpeg = Host.shared(chooser);
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertNotNull(android.graphics.BitmapFactory.decodeFile(jpeg.getPath()));
        assertEquals(android.view.View.VISIBLE, det.findViewById(R.id.button).getVisibility());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Monitoramentos").listFiles();
        assertTrue(saved.length > 0); // one per share, unless both shares drew the same random name
        for (File jpg : saved) assertTrue(jpg.getName().endsWith(".jpeg"));
    }
}
