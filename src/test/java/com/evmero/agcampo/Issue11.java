package com.evmero.agcampo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Shared setup of issues 11 and 12: a guest's producer, a field and samplings stored by the app's own code. */
class Issue11 {

    static final double LAT = -23.3100, LNG = -51.1600;

    final Host host;
    Application app;
    Activity main;
    String produtorId, talhaoId;

    /** Guest main screen with producer "Ana" and field "Talhao A" (a ~180 m square near Londrina). */
    Issue11() throws Exception {
        host = new Host();
        main = host.guestMain();
        app = (Application) main.getApplication();
        ProdutoresAdapter.createProdutor("Ana", "111.444.777-35", main);
        for (QueryRow row : app.getDatabase().getView("cliente/produtores").createQuery().run()) produtorId = row.getDocumentId();
        ArrayList<Float[]> ring = new ArrayList<>();
        float d = 0.0016f;
        ring.add(new Float[]{(float) LNG - d, (float) LAT - d});
        ring.add(new Float[]{(float) LNG + d, (float) LAT - d});
        ring.add(new Float[]{(float) LNG + d, (float) LAT + d});
        ring.add(new Float[]{(float) LNG - d, (float) LAT + d});
        ring.add(new Float[]{(float) LNG - d, (float) LAT - d});
        ArrayList<ArrayList<Float[]>> rings = new ArrayList<>();
        rings.add(ring);
        Document cliente = app.getDatabase().getExistingDocument(produtorId);
        TalhoesAdapter.createTalhao("Talhao A", new HashMap<>(cliente.getProperties()), new GeoFeatureCollection(new Polygon(rings)), main);
        for (QueryRow row : app.getDatabase().getView("contorno/produtorestalhoes5").createQuery().run()) talhaoId = row.getDocumentId();
    }

    /** A soy pest sampling at (lat, lng), stored by AmostragemPragasFragment.storeAmostragem: counts per pest {c1, c2}. */
    void pragas(double lat, double lng, long seconds, String fase, Map<String, int[]> counts) {
        HashMap<String, Integer> c1 = new HashMap<>(), c2 = new HashMap<>(), none = new HashMap<>();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            c1.put(e.getKey(), e.getValue()[0]);
            c2.put(e.getKey(), e.getValue()[1]);
        }
        Bundle b = new Bundle();
        b.putSerializable("counters1", c1);
        b.putSerializable("counters2", c2);
        b.putSerializable("counters3", none);
        b.putSerializable("counters5", none);
        b.putSerializable("counters9", none);
        b.putString("TalhaoId", talhaoId);
        b.putString("fase", fase);
        b.putString("cultura_alvo", "Soja");
        b.putString("id_cultura", "cultura-soja");
        b.putInt("comprimento_amostragem", 1);
        app.setPragasBundle(b);
        AmostragemPragasFragment.newInstance(app, null).storeAmostragem(lat, lng, seconds);
        app.setPragasBundle(null);
    }

    /** A population sampling with the fields AmostragemPopulacaoFragment.storeAmostragem writes. */
    void populacao(double lat, double lng, long seconds, int plantas, int distancia) throws Exception {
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
        app.getDatabase().createDocument().putProperties(props);
    }

    /** The plantio of the population samplings, with the fields NewPlantioFragment saves (spacing 50 cm, 12 plants per metre). */
    void plantio() throws Exception {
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
        app.getDatabase().getDocument("plantio-1").putProperties(p);
    }

    /** The tile (x, y) holding (lat, lng) at zoom z, as the map asks for it. */
    static int[] tileOf(double lat, double lng, int z) {
        double n = Math.pow(2, z);
        double s = Math.sin(Math.toRadians(lat));
        double px = (lng + 180) / 360 * n * 256, py = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n * 256;
        return new int[]{(int) (px / 256), (int) (py / 256), (int) (px % 256), (int) (py % 256)};
    }

    /** The colour of the tile's pixel at (lat, lng), zoom 17, from the provider the map was given. */
    static int pixel(com.google.android.gms.maps.model.TileProvider provider, double lat, double lng) {
        int[] t = tileOf(lat, lng, 17);
        com.google.android.gms.maps.model.Tile tile = provider.getTile(t[0], t[1], 17);
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        return b.getPixel(t[2], t[3]);
    }

    /** The map handed to the map view of a fragment. */
    static com.google.android.gms.maps.GoogleMap map(Fragment f) {
        final com.google.android.gms.maps.GoogleMap[] m = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.MapView) f.getView().findViewById(R.id.map_view)).getMapAsync(g -> m[0] = g);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return m[0];
    }

    /** The last chooser the app started. */
    android.content.Intent chooser() {
        for (int i = host.external.size() - 1; i >= 0; i--) {
            if (android.content.Intent.ACTION_CHOOSER.equals(host.external.get(i).getAction())) return host.external.get(i);
        }
        throw new AssertionError("no chooser among " + host.external);
    }

    /** The file a share intent (chooser of ACTION_SEND/SEND_MULTIPLE) grants, read through the app's FileProvider. */
    static java.io.File shared(android.content.Intent chooser) throws Exception {
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        Object stream = send.getExtras().get(android.content.Intent.EXTRA_STREAM);
        android.net.Uri uri = (android.net.Uri) (stream instanceof java.util.List ? ((java.util.List<?>) stream).get(0) : stream);
        if (!uri.getAuthority().equals(Host.app().getPackageName() + ".provider")) throw new AssertionError(uri.toString());
        java.io.File copy = java.io.File.createTempFile("shared", ".bin");
        try (java.io.InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    static Map<String, int[]> counts(Object... idAndCounts) {
        Map<String, int[]> m = new HashMap<>();
        for (int i = 0; i < idAndCounts.length; i += 2) m.put((String) idAndCounts[i], (int[]) idAndCounts[i + 1]);
        return m;
    }

    /** Waits until the main screen shows the MIP tab host for the field and returns its page at position. */
    Fragment mipPage(int position) throws Exception {
        if (!host.runUntil(20000, () -> MonitoramentoPragasTabHost.viewPager != null && MonitoramentoPragasTabHost.viewPager.getAdapter() != null)) {
            throw new AssertionError("the MIP tab never opened");
        }
        MonitoramentoPragasTabHost.viewPager.setCurrentItem(position, false);
        host.run(300);
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MIP").getChildFragmentManager().getFragments()) {
            if (position == 0 && f instanceof MonitoramentoPragasListFragment_v2) return f;
            if (position == 1 && f instanceof MonitoramentoPragasProgressFragment) return f;
            if (position == 2 && f instanceof MonitoramentoPopulacaoListFragment) return f;
            if (position == 3 && f instanceof MonitoramentoPopulacaoProgressFragment) return f;
        }
        throw new AssertionError("no MIP page " + position);
    }
}
