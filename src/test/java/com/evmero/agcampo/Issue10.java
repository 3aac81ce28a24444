package com.evmero.agcampo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Issue 10's shared steps: a guest with one producer and one field, chosen on the main screen, on the MIP tab. */
class Issue10 {

    /** Returns the MIP tab's sampling list of a new field, as its user reaches it. */
    static MonitoramentoPragasListFragment_v2 mipList(Host host) throws Exception {
        final Activity main = host.guestMain();
        ProdutoresAdapter.createProdutor("Ana Souza", "111.444.777-35", main);
        QueryRow row = ((Application) main.getApplication()).getDatabase().getView("cliente/produtores").createQuery().run().getRow(0);
        TalhoesAdapter.createTalhao("Talhão 1", new HashMap<>(row.getDocument().getProperties()),
                square(), main);

        final Spinner produtores = main.findViewById(R.id.produtores);
        final Spinner talhoes = main.findViewById(R.id.talhoes);
        if (!host.runUntil(10000, () -> produtores.getCount() > 0)) throw new AssertionError("no producer listed");
        produtores.setSelection(0);
        if (!host.runUntil(10000, () -> talhoes.getCount() > 0)) throw new AssertionError("no field listed");
        talhoes.setSelection(0);
        if (!host.runUntil(10000, () -> list(main) != null && list(main).getRecyclerView().getAdapter() != null)) {
            throw new AssertionError("the MIP tab's list never showed");
        }
        return list(main);
    }

    /** A field's outline, a square of about 100 m. */
    static GeoFeatureCollection square() {
        ArrayList<Float[]> ring = new ArrayList<>(Arrays.asList(new Float[]{-50.000f, -25.000f}, new Float[]{-49.999f, -25.000f},
                new Float[]{-49.999f, -24.999f}, new Float[]{-50.000f, -25.000f}));
        ArrayList<ArrayList<Float[]>> rings = new ArrayList<>();
        rings.add(ring);
        return new GeoFeatureCollection(new Polygon(rings));
    }

    /** The list's FAB, the crop and stage dialog, OK: returns the sampling screen. */
    static Activity openSampling(final Host host, MonitoramentoPragasListFragment_v2 list, String crop, String phase) throws Exception {
        list.getView().findViewById(R.id.fab).performClick();
        host.run(300);
        Dialog dialog = ((DialogFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("cultura_fase")).getDialog();
        final Spinner culturas = dialog.findViewById(R.id.culturasSpin);
        final Spinner fases = dialog.findViewById(R.id.fasesSpin);
        if (!host.runUntil(5000, () -> culturas.getCount() == 2)) throw new AssertionError("crops not offered");
        for (int i = 0; i < culturas.getCount(); i++) {
            if (crop.equals(((Document) culturas.getItemAtPosition(i)).getProperty("nome_comum"))) culturas.setSelection(i);
        }
        if (!host.runUntil(3000, () -> fases.getCount() > 0 && crop.equals(((Document) culturas.getSelectedItem()).getProperty("nome_comum")))) {
            throw new AssertionError(crop + " not offered");
        }
        for (int i = 0; i < fases.getCount(); i++) {
            if (phase.equals(fases.getItemAtPosition(i))) fases.setSelection(i);
        }
        host.run(200);
        dialog.findViewById(R.id.OK).performClick();
        if (!host.runUntil(5000, () -> host.top() instanceof AmostragemActivity)) throw new AssertionError("no sampling screen");
        return host.top();
    }

    static MonitoramentoPragasListFragment_v2 list(Activity main) {
        Fragment mip = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MIP");
        if (mip == null || !mip.isAdded()) return null;
        for (Fragment f : mip.getChildFragmentManager().getFragments()) {
            if (f instanceof MonitoramentoPragasListFragment_v2 && f.getView() != null) return (MonitoramentoPragasListFragment_v2) f;
        }
        return null;
    }

    /** The pest page's state as the app keeps it (AmostragemPragasFragment.onSaveInstanceState); counters are added by the caller. */
    static Bundle pragasState(String talhaoId, String cultura, String fase, int comprimento) {
        Bundle b = new Bundle();
        for (String c : new String[]{"counters1", "counters2", "counters3", "counters5", "counters9"}) {
            b.putSerializable(c, new HashMap<String, Integer>());
        }
        b.putString("TalhaoId", talhaoId);
        b.putString("cultura_alvo", cultura);
        b.putString("fase", fase);
        b.putInt("comprimento_amostragem", comprimento);
        return b;
    }

    @SuppressWarnings("unchecked")
    static void count(Bundle state, String counters, String praga, int n) {
        ((HashMap<String, Integer>) state.getSerializable(counters)).put(praga, n);
    }

    /** Saves a pest sampling from that state through the pest page's own store. */
    static void storeSampling(Application app, Bundle state, long dateTime) {
        app.setPragasBundle(state);
        AmostragemPragasFragment.newInstance(app, null).storeAmostragem(-24.9995, -49.9995, dateTime);
        app.setPragasBundle(null);
    }

    static int count(MonitoramentoPragasListFragment_v2 list) {
        return ((AmostragemPragasAdapter_v2) list.getRecyclerView().getAdapter()).getCount();
    }

    static Document item(MonitoramentoPragasListFragment_v2 list, int position) {
        RecyclerView.Adapter<?> adapter = list.getRecyclerView().getAdapter();
        return (Document) ((AmostragemPragasAdapter_v2) adapter).getItem(position);
    }
}
