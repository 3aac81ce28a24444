package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fertiliser recommendation map, coloured by its nutrient, read under the machine with GPS and calibration. */
@RunWith(RobolectricTestRunner.class)
public class RecomendacaoTest {

    /** The field's corners, {lon, lat}: about 214 m by 222 m. */
    static final double W = -47.9010, E = -47.8990, S = -15.8010, N = -15.7990;
    /** Four cells of the field (2 × 2), P2O5 40, 60, 80, 100; the south-west one is 40. */
    static final double MX = (W + E) / 2, MY = (S + N) / 2;
    static final double[][] CELLS = {{W, S, MX, MY}, {MX, S, E, MY}, {W, MY, MX, N}, {MX, MY, E, N}};

    /** Producer "Produtor Mapa" and its field "Talhão Mapa", the rectangle above; returns the field's id. */
    static String field() throws Exception {
        return Farm.field("Produtor Mapa", "111.444.777-35", "Talhão Mapa", W, S, E, N).getId();
    }

    @Test
    public void recommendationMapShowsRatesUnderTheMachine() throws Exception {
        Host host = new Host();
        Activity nav = open(host, 40, 60, 80, 100);
        ViewGroup legend = nav.findViewById(R.id.legendView);
        List<String> legendTexts = Host.texts(legend);
        assertEquals("40.0", legendTexts.get(1));   // the lowest class starts at the lowest rate
        assertEquals("100.0", legendTexts.get(legendTexts.size() - 2));
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < legend.getChildCount(); i++) {
            colours.add(((android.graphics.drawable.ColorDrawable) ((ViewGroup) legend.getChildAt(i)).getChildAt(0).getBackground()).getColor());
        }
        assertEquals("one colour per class", legend.getChildCount(), new java.util.HashSet<>(colours).size());

        nav.findViewById(R.id.toggleGps).performClick();
        // south-west cell's centre at 2 m/s; defaults largura 10 m, 100 kg in 30 s, teor 100 %
        host.gps((S + MY) / 2, (W + MX) / 2, 3, 2);
        assertEquals("R:    40 kg", text(nav, R.id.textViewRec));
        assertEquals("A:  1667 kg", text(nav, R.id.textViewApl));
        assertEquals("  7.2 km/h", text(nav, R.id.textViewVel));
        assertEquals("300.0 km/h", text(nav, R.id.textViewRecVel));

        // calibration: a product with 50 % of the nutrient
        nav.findViewById(R.id.button2).performClick();
        host.run(300);
        PreferenceActivity calib = (PreferenceActivity) host.top();
        EditTextPreference teor = (EditTextPreference) calib.findPreference("teor");
        calib.getListView().performItemClick(null, 2, 2);
        teor.getEditText().setText("50");
        ((AlertDialog) teor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertEquals("50", teor.getSummary());
        calib.finish();
        shadowOf(nav).receiveResult(shadowOf(nav).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.run(2000);   // the next fix, 2 s on (GPS updates come every 2 s)
        assertEquals("80.0", Host.texts(legend).get(1));
        host.gps((S + MY) / 2, (W + MX) / 2, 3, 2);
        assertEquals("R:    80 kg", text(nav, R.id.textViewRec));
        assertEquals("150.0 km/h", text(nav, R.id.textViewRecVel));
    }

    /** Rates and classes: settings and speed enter the rates, no rate 20 m or more from a cell's centre, zero rates get a class of their own. */
    @Test
    public void ratesFollowSettingsAndLegendKeepsZeroApart() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("largura", "20").putString("material30s", "150").commit();
        Host host = new Host();
        Activity nav = open(host, 0, 50, 100, 100);
        assertEquals(java.util.Arrays.asList("0.0", "0.0", "50.0", "0.0", "100.0", "50.0"),
                Host.texts(nav.findViewById(R.id.legendView)));

        nav.findViewById(R.id.toggleGps).performClick();
        host.gps((MY + N) / 2, (MX + E) / 2, 3, 3);   // north-east cell, 100 kg/ha, 3 m/s
        assertEquals("R:   100 kg", text(nav, R.id.textViewRec));
        assertEquals("A:   833 kg", text(nav, R.id.textViewApl));   // 150 kg / (3 m/s × 30 s × 20 m) per ha
        assertEquals(" 10.8 km/h", text(nav, R.id.textViewVel));
        assertEquals(" 90.0 km/h", text(nav, R.id.textViewRecVel));
        host.run(2000);
        host.gps(MY, MX, 3, 3);   // where the four cells meet, far from every centre
        assertEquals("R:     0 kg", text(nav, R.id.textViewRec));
    }

    /** A fix while no map is chosen, the chooser cancelled, gives no rate. */
    @Test
    public void fixWithNoMapChosenGivesNoRate() throws Exception {
        Host host = new Host();
        Activity nav = start(host, 40, 60, 80, 100);
        Maps.chooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        nav.findViewById(R.id.toggleGps).performClick();
        host.gps((S + MY) / 2, (W + MX) / 2, 3, 2);
        assertEquals("R:     0 kg", text(nav, R.id.textViewRec));
    }

    /** The field, the four-cell P2O5 recommendation (SW, SE, NW, NE rates) opened with the nutrient chosen; returns the screen once its legend is drawn. */
    private static Activity open(Host host, float... rates) throws Exception {
        Activity nav = start(host, rates);
        AlertDialog chooser = Maps.chooser();
        assertEquals("P2O5", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        ViewGroup legend = nav.findViewById(R.id.legendView);
        assertTrue("legend", host.runUntil(10000, () -> legend.getChildCount() > 0));
        return nav;
    }

    /** The field and the four-cell P2O5 recommendation (SW, SE, NW, NE rates) opened; returns the screen once its map chooser shows. */
    private static Activity start(Host host, float... rates) throws Exception {
        host.guestMain();
        String contornoId = field();
        // the lab's recommendation as LaudosAdapter hands it on: the unzipped shapefile of one nutrient
        File zip = Shapefiles.zip(new File(Host.app().getCacheDir(), "rec"), "rec.P2O5", CELLS,
                Collections.singletonMap("P2O5", rates));
        File out = new File(Host.app().getCacheDir(), "rec-out");
        dbUtils.unzip(zip, out);
        Intent intent = new Intent(Host.app(), NavigateRecomendacaoActivity.class)
                .putExtra("contorno_id", contornoId).putExtra("nutriente", "P2O5")
                .putExtra("shapeFile", new File(out, "rec.P2O5.dbf").getAbsolutePath());
        Activity nav = host.start(intent);
        assertTrue("map chooser", host.runUntil(20000, () -> Maps.chooser() != null));
        return nav;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
