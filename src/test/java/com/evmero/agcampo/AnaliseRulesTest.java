/*
 * Checks three calculations behind the sampling analysis against hand-worked numbers. The first is
 * the per-point pest control summarised from one day's samplings. The second is the colour the
 * tile provider paints between two data points. The third is UTM conversion, both through the
 * jcoord library and through the app's GeoUtil. Each test builds its own input with the Farm and
 * Samplings helpers and reads results straight from the objects under test, so no screen is
 * involved beyond the map view the tile provider needs.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.GeoFeatureCollection;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

/** Rules the sampling analysis rests on: the day's per-point control, the interpolated tile colour, UTM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnaliseRulesTest {

    @Test
    public void summaryHoldsTheDaysPointsWithTheirControlPerSize() throws Exception {
        // Starting the guest main screen yields the Application whose database the samplings are
        // written to and whose view is queried below.
        Application app = (Application) new Host().guestMain().getApplication();
        String talhao = Farm.ana().getId();
        double lat = Farm.LAT, lng = Farm.LNG;
        long now = System.currentTimeMillis() / 1000;
        String lagarta = Samplings.LAGARTA, percevejo = "3228773fe460cb623bbd02655e8e7c1b";
        // reproductive stage: caterpillar control 40 / 20, stink bug 2 / 2
        Samplings.pests(talhao, lat, lng, now - 120, "Floração", 1, lagarta, new int[]{10, 5}, percevejo, new int[]{1, 3});
        // Second flowering point on the same day: 30 of the second size against its control of 20
        // gives 1.5, above the level.
        Samplings.pests(talhao, lat + 0.001, lng, now - 60, "Floração", 1, lagarta, new int[]{0, 30});
        Samplings.pests(talhao, lat - 0.001, lng, now, "Vegetativo", 1, lagarta, new int[]{99, 99}); // another stage
        Samplings.pests(talhao, lat, lng + 0.001, now - 3 * 86400, "Floração", 1, lagarta, new int[]{99, 99}); // another day
        Document doc = null;
        // The sampling written at now − 60 becomes the document the summary is built from.
        for (QueryRow row : app.getDatabase().getView("amostragem/amostragens5").createQuery().run()) {
            if (Long.valueOf(now - 60).equals(((Number) row.getDocument().getProperty("date_time")).longValue())) doc = row.getDocument();
        }
        SumarioAmostragens s = new SumarizadorDeAmostragemPragas(app, doc).sumario;
        // Two places only, because the other-stage and other-day samplings with their 99 counts
        // are left out of the summary.
        assertEquals(2, s.placeColIdx.size());
        MyLatLng a = new MyLatLng(lat, lng), b = new MyLatLng(lat + 0.001, lng);
        // Each entry is the count divided by the stage's control for that size: 10 / 40 = 0.25 and
        // 5 / 20 = 0.25. Only two sizes are sampled, so the last two slots stay 0.
        assertArrayEquals(new float[]{0.25f, 0.25f, 0, 0}, s.controle_table.get(lagarta).get(a), 1e-6f);
        assertArrayEquals(new float[]{0, 1.5f, 0, 0}, s.controle_table.get(lagarta).get(b), 1e-6f);
        // Stink bug with control 2 / 2: 1 / 2 = 0.5 and 3 / 2 = 1.5.
        assertArrayEquals(new float[]{0.5f, 1.5f, 0, 0}, s.controle_table.get(percevejo).get(a), 1e-6f);
        // Raw counts averaged over the two points: (10 + 0) / 2 = 5 and (5 + 30) / 2 = 17.5.
        assertArrayEquals(new float[]{5, 17.5f, 0, 0}, s.averages.get(lagarta), 1e-6f);
        // Mean of the per-point ratios, (0.25 + 0) / 2 = 0.125 and (0.25 + 1.5) / 2 = 0.875, which
        // here equals each average divided by its control.
        assertArrayEquals(new float[]{0.125f, 0.875f, 0, 0}, s.controle_medio.get(lagarta), 1e-6f);
    }

    @Test
    public void tilePixelMidwayBetweenSamplesIsTheMeanColour() throws Exception {
        double lat = Farm.LAT, lng = Farm.LNG, d = Farm.D;
        MapView view = new MapView(Host.app());
        final GoogleMap[] map = new GoogleMap[1];
        // The callback only runs once the main looper is idled, so map[0] stays null until then.
        view.getMapAsync(m -> map[0] = m);
        view.onCreate(null);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // control 0 to the west, at the level (1) to the east: half way it is yellow, between green and red
        ISQTileProvider provider = new ISQTileProvider().setPolygon(new GeoFeatureCollection(Farm.polygon(lng - d, lat - d, lng + d, lat + d)))
                .setDataPoints(new ArrayList<>(Arrays.asList(new MyLatLng(lat, lng - 0.001), new MyLatLng(lat, lng + 0.001))),
                        new ArrayList<>(Arrays.asList(0f, 1f)))
                .setMap(map[0]);
        // Midway in longitude between the two samples and 0.0005° north of the line joining them.
        int c = Maps.pixel(provider, lat + 0.0005, lng);
        // Painted pixels carry alpha 0xDD; on failure the hex string shows the whole colour.
        assertEquals(Integer.toHexString(c), 0xDD, Color.alpha(c));
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        // Hue 60 lies halfway between green at 120 and red at 0, allowed 4 degrees either way.
        assertEquals(60, hsv[0], 4);
        // The pixel just west of the western sample keeps value 0 and so stays green, while the
        // eastern pixel is expected to be fully transparent.
        int west = Maps.pixel(provider, lat, lng - 0.0011), outside = Maps.pixel(provider, lat, lng + 0.0017);
        Color.colorToHSV(west, hsv);
        assertEquals(120, hsv[0], 4);
        assertEquals(0, Color.alpha(outside));
    }

    @Test
    public void utmRoundTripInBrazil() {
        // Londrina, zone 22 south: reference from the Krüger series (WGS84)
        UTMRef utm = new LatLng(-23.31, -51.16).toUTMRef();
        // Latitude −23.31, longitude −51.16 falls in zone 22, band K.
        assertEquals(22, utm.getLngZone());
        assertEquals('K', utm.getLatZone());
        // Library results are held to 5 cm in both easting and northing.
        assertEquals(483640.62, utm.getEasting(), 0.05);
        assertEquals(7422153.61, utm.getNorthing(), 0.05);
        LatLng back = new UTMRef(483640.62, 7422153.61, 'K', 22).toLatLng();
        assertEquals(-23.31, back.getLat(), 1e-6);
        assertEquals(-51.16, back.getLng(), 1e-6);
        // the app's own projection, used by the tiles and the navigation maps, gives the same point
        GeoUtil geoUtil = new GeoUtil(-51.16, -23.31);
        float[] en = geoUtil.Latlon2UTM(new com.google.android.gms.maps.model.LatLng(-23.31, -51.16));
        assertEquals(483640.62, en[0], 0.5);
        assertEquals(7422153.61, en[1], 1);
        double[] latLon = geoUtil.UTMtoLatLon(483640.62, 7422153.61);
        assertEquals(-23.31, latLon[0], 1e-6);
        assertEquals(-51.16, latLon[1], 1e-6);
    }
}
