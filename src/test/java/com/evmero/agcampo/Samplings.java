package com.evmero.agcampo;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A field's samplings and planting, stored with the fields the app's own code writes. */
class Samplings {

    /** The seed's Lagarta-da-soja: control level 40 / 20 per metre (small / large) in the vegetative phase. */
    static final String LAGARTA = "a66270620d87ca0282068bb6789c4341";

    /**
     * A soy pest sampling at (lat, lng), stored by AmostragemPragasFragment.storeAmostragem from the pest page's
     * state (as onSaveInstanceState keeps it): over comprimento metres, counts {small, large} per pest id.
     */
    static void pests(String talhaoId, double lat, double lng, long seconds, String fase, int comprimento, Object... idAndCounts) {
        HashMap<String, Integer> c1 = new HashMap<>(), c2 = new HashMap<>(), none = new HashMap<>();
        for (int i = 0; i < idAndCounts.length; i += 2) {
            c1.put((String) idAndCounts[i], ((int[]) idAndCounts[i + 1])[0]);
            c2.put((String) idAndCounts[i], ((int[]) idAndCounts[i + 1])[1]);
        }
        Bundle b = new Bundle();
        b.putSerializable("counters1", c1);
        b.putSerializable("counters2", c2);
        for (String c : new String[]{"counters3", "counters5", "counters9"}) b.putSerializable(c, none);
        b.putString("TalhaoId", talhaoId);
        b.putString("fase", fase);
        b.putString("cultura_alvo", "Soja");
        b.putString("id_cultura", "cultura-soja");
        b.putInt("comprimento_amostragem", comprimento);
        Application app = (Application) Host.app();
        app.setPragasBundle(b);
        AmostragemPragasFragment.newInstance(app, null).storeAmostragem(lat, lng, seconds);
        app.setPragasBundle(null);
    }

    /** A population sampling of planting "plantio-1" with the fields AmostragemPopulacaoFragment.storeAmostragem writes. */
    static void population(String talhaoId, double lat, double lng, long seconds, int plantas, int distancia) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("type", "amostragem_populacao");
        props.put("contorno_id", talhaoId);
        props.put("cultura", "Soja");
        props.put("plantio_id", "plantio-1");
        props.put("date_time", seconds);
        props.put("fase", "Emergência");
        props.put("lat", lat);
        props.put("lon", lng);
        props.put("device_id", Constants.getUniquePsuedoID());
        props.put("plantas", plantas);
        props.put("distancia", distancia);
        props.put("espacamento", 50.0); // copied from the plantio, in cm
        props.put("owner", "public");
        props.put("channels", Arrays.asList("111.444.777-35", "public"));
        ((Application) Host.app()).getDatabase().createDocument().putProperties(props);
    }

    /** Planting "plantio-1" of the field, with the fields NewPlantioFragment saves (spacing 50 cm, 12 plants per metre). */
    static void planting(String talhaoId) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("type", "plantio");
        p.put("talhao_id", talhaoId);
        p.put("cultura_id", "cultura-soja");
        p.put("cultura", "Soja");
        p.put("cultivar", "BRS 1010");
        p.put("populacao", 12.0);
        p.put("tipo_populacao", true);
        p.put("espacamento", 50.0);
        p.put("aduboBase", 300.0);
        p.put("data_plantio", System.currentTimeMillis() - 20L * 86400000L);
        p.put("channels", Arrays.asList(Constants.getUniquePsuedoID()));
        p.put("owner", Constants.getUniquePsuedoID());
        ((Application) Host.app()).getDatabase().getDocument("plantio-1").putProperties(p);
    }
}
