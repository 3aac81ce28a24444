/*
 * Checks two rules using data built inside the test. The first is how Samplings.pests stores
 * counts for a sample length of 3. The second is how
 * AmostragemPragasStatusHelper.algumMonitoramentoAtingiuControle scores pest rows against the
 * control level for a crop and phase. Each score is a pest's count divided by its level and added
 * up per class. Slot 7 of the result becomes 1 once a level is reached.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules the samplings rest on: counts per metre, control levels per phase. */
@RunWith(RobolectricTestRunner.class)
public class AmostragemRegrasTest {

    private static final String DESFOLHA = "b09a5ae46c21331ca31e3b2d76af0159"; // size "%"
    private static final String LAGARTA = Samplings.LAGARTA; // Lagarta-da-soja: 40 / 20
    private static final String SPODOPTERA = "soja-spodoptera-frugiperda"; // vegetative 40, reproductive 20
    private static final String PERCEVEJO = "3228773fe460cb623bbd02655e8e7c1b"; // no vegetative level, reproductive 2
    private static final String DAVIS = "praga-milho-lagartas-davis"; // grid, levels 20, 10, 5, 1

    @Test
    public void countsAreDividedBySampleLengthExceptPercentSizes() throws Exception {
        new Host().guestMain();
        String talhao = Farm.ana().getId();
        Samplings.pests(talhao, Farm.LAT, Farm.LNG, 1700000000L, "Vegetativo", 3, DESFOLHA, new int[]{12, 0}, LAGARTA, new int[]{12, 6});

        Map<String, Object> amostragem = Farm.docs("amostragem").get(0).getProperties();
        Map<String, Object> desfolha = AmostragemPragasTest.monitoramento(amostragem, DESFOLHA);
        Map<String, Object> lagarta = AmostragemPragasTest.monitoramento(amostragem, LAGARTA);
        assertEquals(12.0, ((Number) desfolha.get("qtde_1")).doubleValue(), 1e-6);
        // The Lagarta counts 12 and 6 over a 3 m sample give 4 and 2, while the percent size keeps
        // its 12.
        assertEquals(4.0, ((Number) lagarta.get("qtde_1")).doubleValue(), 1e-6);
        assertEquals(2.0, ((Number) lagarta.get("qtde_2")).doubleValue(), 1e-6);
        // qtdes_4 keeps the first count undivided, as 12.
        assertEquals(Arrays.asList(12, 0, 0, 0), lagarta.get("qtdes_4")); // raw counts
        assertEquals(3, ((Number) amostragem.get("comprimento_amostragem")).intValue());
    }

    @Test
    public void pestPastItsControlLevelForThePhase() throws Exception {
        Application app = (Application) new Host().guestMain().getApplication();
        AmostragemPragasStatusHelper ash = app.getAsh();

        float[] below = ash.algumMonitoramentoAtingiuControle(rows(row(LAGARTA, 39, 0)), "Soja", "Vegetativo");
        // 39 over the vegetative level of 40 gives 0.975, short of 1, so the flag slot stays 0.
        assertEquals(39f / 40, below[AmostragemPragasStatusHelper.LAGARTA], 1e-6);
        assertEquals(0f, below[AmostragemPragasStatusHelper.NUMERO_DE_CLASSES], 0);
        // the same count reaches the reproductive level, not the vegetative one
        assertEquals(0f, ash.algumMonitoramentoAtingiuControle(rows(row(SPODOPTERA, 20, 0)), "Soja", "Vegetativo")[7], 0);
        // 20 is only half the vegetative level of 40 but equals the reproductive level of 20, so
        // only Floração sets slot 7.
        assertEquals(1f, ash.algumMonitoramentoAtingiuControle(rows(row(SPODOPTERA, 20, 0)), "Soja", "Floração")[7], 0);
        // a class adds up its pests and sizes: 30/40 + 5/20
        float[] sum = ash.algumMonitoramentoAtingiuControle(rows(row(LAGARTA, 30, 5)), "Soja", "Vegetativo");
        // 30/40 + 5/20 = 0.75 + 0.25 = 1, exactly at the level.
        assertEquals(1f, sum[AmostragemPragasStatusHelper.LAGARTA], 1e-6);
        assertEquals(1f, sum[7], 0);
        // a level of 0 is never reached
        assertEquals(0f, ash.algumMonitoramentoAtingiuControle(rows(row(PERCEVEJO, 50, 50)), "Soja", "Vegetativo")[7], 0);
        // In Floração the level is 2, so a count of 2 gives 2/2 = 1.
        assertEquals(1f, ash.algumMonitoramentoAtingiuControle(rows(row(PERCEVEJO, 2, 0)), "Soja", "Floração")[7], 0);
        // grid pests: each score against its own level
        HashMap<String, Object> grid = row(DAVIS, 0, 0);
        grid.put("qtdes_4", Arrays.asList(10, 0, 0, 1));
        float[] davis = ash.algumMonitoramentoAtingiuControle(rows(grid), "Milho", "V4");
        // 10/20 + 0/10 + 0/5 + 1/1 = 1.5 for the Lagarta class, well past 1.
        assertEquals(10f / 20 + 1f, davis[AmostragemPragasStatusHelper.LAGARTA], 1e-6);
        assertEquals(1f, davis[7], 0);
    }

    /**
     * Builds a pest row with only praga_id, qtde_1 and qtde_2; for grid rows the caller adds
     * qtdes_4.
     */
    private static HashMap<String, Object> row(String praga, double qtde1, double qtde2) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("praga_id", praga);
        m.put("qtde_1", qtde1);
        m.put("qtde_2", qtde2);
        return m;
    }

    /**
     * Wraps the one row in a mutable List<Object>, the form the helper is called with.
     */
    private static List<Object> rows(HashMap<String, Object> row) {
        return new ArrayList<Object>(Arrays.asList(row));
    }
}
