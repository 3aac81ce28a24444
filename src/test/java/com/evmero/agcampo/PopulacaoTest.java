/*
 * A Robolectric test, run with native graphics so that overlay tiles decode to real pixels, seeds
 * a planting plan and three population samplings, then opens MIP page 2 and clicks list rows. It
 * inspects the resulting MonitoramentoPopulacaoMapFragmentV2: its texts, its markers, the colours
 * Maps.pixel reads from the tile overlay, and the share intent returned by Host.chooser.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The population list opens the day's map with its means, the labelled interpolation overlay, and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopulacaoTest {

    @Test
    public void rowOpensDayMapWithMeansAndShares() throws Exception {
        Host host = new Host();
        Activity main = host.guestMain();
        String talhao = Farm.ana().getId();
        double lat = Farm.LAT, lng = Farm.LNG;
        Samplings.planting(talhao); // 12 plants per metre planned at 50 cm
        long now = System.currentTimeMillis() / 1000;
        // Counts over 2 m give plants per metre: 26/2 = 13, 24/2 = 12 and 18/2 = 9. The first
        // sampling is eight days old, so the two recent ones make up today's map, with mean (12 +
        // 9) / 2 = 10.50.
        Samplings.population(talhao, lat, lng - 0.001, now - 8 * 86400, 26, 2); // 13 pl/m: above plan
        Samplings.population(talhao, lat, lng - 0.001, now - 60, 24, 2); // 12 pl/m: as planned
        Samplings.population(talhao, lat, lng + 0.001, now, 18, 2); // 9 pl/m: 75% of it

        MonitoramentoPopulacaoListFragment list = (MonitoramentoPopulacaoListFragment) MipTab.page(host, main, 2);
        assertTrue(host.runUntil(10000, () -> list.getRecyclerView().getAdapter() != null && list.getRecyclerView().getAdapter().getItemCount() == 3));
        RecyclerView rv = list.getRecyclerView();
        // The list is measured and laid out by hand so that it has child rows to click.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        host.run(1000);

        Fragment map = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        assertTrue(map instanceof MonitoramentoPopulacaoMapFragmentV2);
        List<String> texts = Host.texts(map.getView());
        assertTrue(texts.toString(), texts.contains("Média: 10.50 pl/m") || texts.toString().contains("10.50 pl/m"));
        assertTrue(texts.toString(), texts.toString().contains("12.00 pl/m") && texts.toString().contains("50.00 cm"));

        GoogleMap gmap = Maps.map(map);
        List<String> titles = new ArrayList<>();
        for (Marker m : gmap.getMarkers()) titles.add(m.getTitle());
        // Only today's two samplings get markers, in the order 12 then 9 pl/m. The one from eight
        // days ago is not on this map.
        assertEquals(Arrays.asList("12.00 pl/m", "9.00 pl/m"), titles);
        com.google.android.gms.maps.model.TileProvider provider = gmap.getTileOverlays().get(0).getTileProvider();
        // Pixels are read 0.0009 degrees west and east of the centre, just inside each sampling's
        // point at 0.001. The 12 pl/m point sits at rate 12/12 = 1 and the 9 pl/m point at 9/12 =
        // 0.75.
        int planned = Maps.pixel(provider, lat, lng - 0.0009), low = Maps.pixel(provider, lat, lng + 0.0009);
        assertTrue(Integer.toHexString(planned), Color.green(planned) > 0xF0 && Color.blue(planned) < 0x40); // rate 1: green
        assertTrue(Integer.toHexString(low), Color.blue(low) > 0xF0 && Color.green(low) < 0x40); // rate 0.75: blue

        map.getView().findViewById(R.id.button).performClick();
        host.run(1500);
        // The share goes out as a chooser wrapping the real intent, whose type is checked, and the
        // file that intent points to must decode as an image.
        Intent chooser = host.chooser();
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(android.graphics.BitmapFactory.decodeFile(Host.shared(chooser).getPath()) != null);

        // the earlier day, all above plan: painted on the red side, shared with its own date
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        // Row 2 is the sampling from eight days ago, whose 13 pl/m exceeds the plan.
        rv.getChildAt(2).performClick();
        host.run(1000);
        Fragment earlier = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        int above = Maps.pixel(Maps.map(earlier).getTileOverlays().get(0).getTileProvider(), lat, lng - 0.0009);
        assertTrue(Integer.toHexString(above), Color.red(above) > 0xF0 && Color.blue(above) < 0x40);
        earlier.getView().findViewById(R.id.button).performClick();
        host.run(1500);
        // The earlier day's date is converted from seconds to milliseconds, formatted in the
        // default time zone, and must end the share text just before the closing bracket.
        String day = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date((now - 8 * 86400) * 1000));
        Intent send = host.chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(send.getExtras().get(Intent.EXTRA_TEXT)), String.valueOf(send.getExtras().get(Intent.EXTRA_TEXT)).endsWith(day + "]"));
    }
}
