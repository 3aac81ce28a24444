package com.evmero.agcampo;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;

import com.couchbase.lite.Document;

/** The main screen's MIP tab: its pages, the pest sampling list and the way from its FAB to a new sampling. */
class MipTab {

    /** The tab's pages, by position: pest samplings, their progress, population samplings, their progress. */
    private static final Class<?>[] PAGES = {MonitoramentoPragasListFragment_v2.class, MonitoramentoPragasProgressFragment.class,
            MonitoramentoPopulacaoListFragment.class, MonitoramentoPopulacaoProgressFragment.class};

    /** A guest's producer "Ana Souza" and field "Talhão 1" (about 100 m a side) chosen on the main screen: returns the tab's sampling list. */
    static MonitoramentoPragasListFragment_v2 list(Host host) throws Exception {
        Activity main = host.guestMain();
        Farm.field("Ana Souza", "111.444.777-35", "Talhão 1", -50.000, -25.000, -49.999, -24.999);
        Spinner produtores = main.findViewById(R.id.produtores), talhoes = main.findViewById(R.id.talhoes);
        if (!host.runUntil(10000, () -> produtores.getCount() > 0)) throw new AssertionError("no producer listed");
        produtores.setSelection(0);
        if (!host.runUntil(10000, () -> talhoes.getCount() > 0)) throw new AssertionError("no field listed");
        talhoes.setSelection(0);
        if (!host.runUntil(10000, () -> shown(main, 0) != null && ((MonitoramentoPragasListFragment_v2) shown(main, 0)).getRecyclerView().getAdapter() != null)) {
            throw new AssertionError("the MIP tab's list never showed");
        }
        return (MonitoramentoPragasListFragment_v2) shown(main, 0);
    }

    /** Waits until the main screen shows the tab for its field and returns its page at position. */
    static Fragment page(Host host, Activity main, int position) throws Exception {
        if (!host.runUntil(20000, () -> MonitoramentoPragasTabHost.viewPager != null && MonitoramentoPragasTabHost.viewPager.getAdapter() != null)) {
            throw new AssertionError("the MIP tab never opened");
        }
        MonitoramentoPragasTabHost.viewPager.setCurrentItem(position, false);
        host.run(300);
        if (shown(main, position) == null) throw new AssertionError("no MIP page " + position);
        return shown(main, position);
    }

    /** The tab's page at position once it shows, else null. */
    private static Fragment shown(Activity main, int position) {
        Fragment mip = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MIP");
        if (mip == null || !mip.isAdded()) return null;
        for (Fragment f : mip.getChildFragmentManager().getFragments()) {
            if (PAGES[position].isInstance(f) && f.getView() != null) return f;
        }
        return null;
    }

    /** The list's FAB, the crop and stage dialog, OK: returns the sampling screen. */
    static Activity openSampling(Host host, MonitoramentoPragasListFragment_v2 list, String crop, String phase) throws Exception {
        list.getView().findViewById(R.id.fab).performClick();
        host.run(300);
        Dialog dialog = ((DialogFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("cultura_fase")).getDialog();
        Spinner culturas = dialog.findViewById(R.id.culturasSpin), fases = dialog.findViewById(R.id.fasesSpin);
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

    /** How many samplings the list holds. */
    static int count(MonitoramentoPragasListFragment_v2 list) {
        return ((AmostragemPragasAdapter_v2) list.getRecyclerView().getAdapter()).getCount();
    }

    /** The list's sampling at position. */
    static Document item(MonitoramentoPragasListFragment_v2 list, int position) {
        return (Document) ((AmostragemPragasAdapter_v2) list.getRecyclerView().getAdapter()).getItem(position);
    }
}
