package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

/** "Progresso MIP" plots one line per pest group, one point per day; "Progresso População" plots max/mean/min plants per hectare, or its empty text. */
@RunWith(RobolectricTestRunner.class)
public class ProgressoTest {

    @Test
    public void progressGraphsPlotOnePointPerDay() throws Exception {
        Host host = new Host();
        Activity main = host.guestMain();
        String talhao = Farm.ana().getId();
        double lat = Farm.LAT, lng = Farm.LNG;
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400 + 15 * 3600, before = today - 7 * 86400;
        String lagarta = Samplings.LAGARTA; // control 40 / 20 (vegetative)
        // a week ago one point at the control level; today two points, 4/40+2/20 and 0 (means 2/40, 1/20)
        Samplings.pests(talhao, lat, lng, before, "Vegetativo", 1, lagarta, new int[]{40, 0});
        Samplings.pests(talhao, lat - 0.001, lng, today, "Vegetativo", 1, lagarta, new int[]{4, 2});
        Samplings.pests(talhao, lat + 0.001, lng, today + 60, "Vegetativo", 1, lagarta, new int[]{0, 0});

        // population graph first, with no population samplings: its empty text
        MonitoramentoPopulacaoProgressFragment pop = (MonitoramentoPopulacaoProgressFragment) MipTab.page(host, main, 3);
        host.run(1000);
        assertEquals(View.VISIBLE, pop.getView().findViewById(R.id.emptyText).getVisibility());

        MonitoramentoPragasProgressFragment mip = (MonitoramentoPragasProgressFragment) MipTab.page(host, main, 1);
        GraphView graph = mip.getView().findViewById(R.id.graph);
        assertTrue(host.runUntil(10000, () -> graph.getSeries().size() > 0));
        assertEquals(View.VISIBLE, mip.getView().findViewById(R.id.graphCard).getVisibility());
        LineGraphSeries lagartas = null;
        for (Series s : graph.getSeries()) if ("Lagartas Desfolhadoras".equals(s.getTitle())) lagartas = (LineGraphSeries) s;
        Iterator<DataPoint> pts = lagartas.getValues(lagartas.getLowestValueX(), lagartas.getHighestValueX());
        // a week ago 40/40 (the size with no count is left out); today the day's means 2/40 and 1/20: (5% + 5%) / 2
        assertEquals(100.0, pts.next().getY(), 0.01);
        assertEquals(5.0, pts.next().getY(), 0.01);
        assertTrue(!pts.hasNext());

        // population samplings on two days: 24 and 18 plants in 2 m at 50 cm, then 20 in 2 m
        Samplings.population(talhao, lat, lng, before, 24, 2);
        Samplings.population(talhao, lat + 0.001, lng, before + 60, 18, 2);
        Samplings.population(talhao, lat, lng, today, 20, 2);
        assertTrue(pop.getView() == null); // two pages away its view was dropped; coming back loads again
        MipTab.page(host, main, 3);
        GraphView popGraph = pop.getView().findViewById(R.id.graph);
        assertTrue(host.runUntil(10000, () -> popGraph.getSeries().size() == 3));
        double[][] expected = {{240000, 200000}, {210000, 200000}, {180000, 200000}}; // max, mean, min per day
        for (int i = 0; i < 3; i++) {
            LineGraphSeries s = (LineGraphSeries) popGraph.getSeries().get(i);
            Iterator<DataPoint> p = s.getValues(s.getLowestValueX(), s.getHighestValueX());
            assertEquals(s.getTitle(), expected[i][0], p.next().getY(), 1);
            assertEquals(s.getTitle(), expected[i][1], p.next().getY(), 1);
        }
    }
}
