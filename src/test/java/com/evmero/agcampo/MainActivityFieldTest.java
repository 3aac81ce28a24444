/*
 * Drives MainActivity's field screen. openFieldScreen sets up a returning guest: it seeds a
 * producer, a field and optional task logs, clears the app's database and manager fields and its
 * storedObjects, and launches the MainActivity entry, waiting until the field is selected. One
 * test saves a Milho planting and checks it both in the plantio/plantios view and in the planting
 * list. Another opens the applications screen, whose spray page must list only the two
 * Pulverizador logs. A third starts from a first run and follows the Login button.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The field screen of the first main activity (MainActivity → FieldFragment): plantings and applications. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFieldTest {

    /**
     * These fields are set by each test or by openFieldScreen; JUnit makes a new instance for each
     * test, so no test sees another's values.
     */
    private Host host;
    private Activity main;
    private Document field;

    /**
     * The launcher entry that Host.launch(String) looks up by this class name; the launch throws
     * if the manifest gives it none.
     */
    static final String ENTRY = "com.evmero.agcampo.MainActivity";

    /**
     * A returning guest, whose earlier run left one producer and one field (made by the app's own
     * code) in the guest's database, starts the app from MainActivity's launcher entry: both are selected.
     */
    private void openFieldScreen(Map<String, Object>... tasklogs) throws Exception {
        host = new Host();
        // Written before launch, so the first_run preference already reads false when the app
        // starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("first_run", false).commit();
        Application app = (Application) Host.app();
        app.setGuestBoolean(true);
        field = Farm.field("Maria Souza", "111.444.777-35", "Talhão Sede", -50, -23, -49.99, -22.99);
        Document produtor = Farm.docs("cliente").get(0);
        // Each log gets the field's id before it is saved, which changes the map the caller passed
        // in.
        for (Map<String, Object> log : tasklogs) {      // task logs come from the server
            log.put("contorno_id", field.getId());
            app.getDatabase().createDocument().putProperties(log);
        }
        app.database = null;   // the earlier run's process is gone; its database stays on disk
        app.manager = null;
        app.storedObjects = null;
        main = host.launch(ENTRY);
        // The field's activities layout turns visible once the field is selected; the wait allows
        // up to 5 s.
        assertTrue("field selected", host.runUntil(5000, () -> main.findViewById(R.id.atividadesTalhaoLayout).getVisibility() == View.VISIBLE));
        assertEquals(produtor.getId(), ((Document) ((Spinner) main.findViewById(R.id.produtores)).getSelectedItem()).getId());
        assertEquals(field.getId(), ((Document) ((Spinner) main.findViewById(R.id.talhoes)).getSelectedItem()).getId());
    }

    /** On a first run (no user yet) the entry opens the screen, and its Login button leads to the login screen. */
    @Test
    public void firstRunOpensAndLeadsToLogin() throws Exception {
        host = new Host();
        Activity first = host.launch(ENTRY);
        assertTrue(first instanceof MainActivity);
        first.findViewById(R.id.button4).performClick();
        // host.run steps the host, so the requested LoginActivity is started and becomes top.
        host.run(300);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void newPlantingIsSavedAndListed() throws Exception {
        openFieldScreen();
        main.findViewById(R.id.newPlantioButton).performClick();
        host.run(500);
        Activity plantio = host.top();
        assertTrue(plantio instanceof PlantioActivity);
        ViewPager pager = plantio.findViewById(R.id.pager);
        // Page 0 lists the plantings and page 1 is the new-planting form; the list must start
        // empty.
        assertEquals("LISTA", pager.getAdapter().getPageTitle(0));
        assertEquals("NOVO", pager.getAdapter().getPageTitle(1));
        assertEquals(0, ((ListView) plantio.findViewById(R.id.plantiosList)).getCount());

        pager.setCurrentItem(1);
        Spinner culturas = plantio.findViewById(R.id.culturasSpin);
        // The test waits for the crop spinner's two entries and selects Milho by nome_comum,
        // whatever its position.
        assertTrue(host.runUntil(3000, () -> culturas.getCount() == 2));
        for (int i = 0; i < culturas.getCount(); i++) {
            if ("Milho".equals(((Document) culturas.getItemAtPosition(i)).getProperty("nome_comum"))) culturas.setSelection(i);
        }
        host.run(200);
        ((EditText) plantio.findViewById(R.id.editTextCultivar)).setText("AG 8088");
        ((EditText) plantio.findViewById(R.id.editTextPopulacao)).setText("6.5");
        ((ToggleButton) plantio.findViewById(R.id.togglePopulacao)).setChecked(true);
        ((EditText) plantio.findViewById(R.id.editTextEspacamento)).setText("0.45");
        // After saving, this PlantioActivity is finishing, and once the host has run a
        // PlantioActivity is again on top.
        plantio.findViewById(R.id.buttonSalvarPlantio).performClick();
        host.run(500);

        Database db = ((Application) Host.app()).getDatabase();
        QueryEnumerator rows = db.getView("plantio/plantios").createQuery().run();
        assertEquals(1, rows.getCount());
        Document doc = rows.getRow(0).getDocument();
        assertEquals(field.getId(), doc.getProperty("talhao_id"));
        assertEquals("Milho", doc.getProperty("cultura"));
        // populacao is compared as a number within 1e-6, whatever numeric type the document holds.
        assertEquals(6.5, ((Number) doc.getProperty("populacao")).doubleValue(), 1e-6);

        assertTrue(plantio.isFinishing());
        Activity again = host.top();
        assertTrue(again instanceof PlantioActivity);
        ListView list = again.findViewById(R.id.plantiosList);
        assertTrue(host.runUntil(3000, () -> list.getCount() == 1));
        // Row 0 is inflated through the adapter directly, and its visible texts are joined to
        // serve as the failure message.
        String row = String.valueOf(Host.texts(list.getAdapter().getView(0, null, list)));
        // The population may show with a point or a comma, so either form is accepted.
        assertTrue(row, row.contains("Milho - AG 8088 - 6.5 pl/m") || row.contains("Milho - AG 8088 - 6,5 pl/m"));
    }

    /**
     * All the logs share the same date, area and machine; only task_type and descricao vary, and
     * shp_filename comes from descricao, so Fungicida gives Fungicida.shp.
     */
    private static Map<String, Object> tasklog(String type, String descricao) {
        Map<String, Object> log = new HashMap<>();
        log.put("type", "tasklog");
        log.put("task_type", type);
        log.put("date", 1790000000);
        log.put("descricao", descricao);
        log.put("area_m2", 95000);
        log.put("raw_tag_name", "Máquina 1");
        log.put("shp_filename", descricao + ".shp");
        return log;
    }

    @Test
    public void applicationsScreenListsTaskLogsByType() throws Exception {
        // Two Pulverizador logs and one Planta log are seeded, and the spray page must show only
        // the first two.
        openFieldScreen(tasklog("Pulverizador", "Fungicida"), tasklog("Pulverizador", "Inseticida"), tasklog("Planta", "Semeadura"));
        assertTrue(main.findViewById(R.id.openNavigateApplicationSHAPEWindow).isEnabled());
        main.findViewById(R.id.openNavigateApplicationSHAPEWindow).performClick();
        host.run(500);
        Activity aplicacao = host.top();
        assertTrue(aplicacao instanceof AplicacaoActivity);
        ViewPager pager = aplicacao.findViewById(R.id.pager);
        // The pager's adapter is set only after the activity starts, so the test waits for it.
        assertTrue(host.runUntil(3000, () -> pager.getAdapter() != null));
        assertEquals(Arrays.asList("PULVERIZAÇÃO", "PLANTIO", "COLHEITA"), Arrays.asList(
                pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
        assertTrue(host.runUntil(3000, () -> ((Spinner) aplicacao.findViewById(R.id.culturasSpin)).getCount() == 2));

        // Page 0 is the spray page, and its recycler is found under the pager's first child.
        RecyclerView sprays = pager.getChildAt(0).findViewById(R.id.my_recycler_view);
        assertTrue(host.runUntil(3000, () -> sprays.getAdapter() != null && sprays.getAdapter().getItemCount() == 2));
        // The recycler is measured and laid out at 480 × 800 by hand, so its rows are bound before
        // their texts are read.
        sprays.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sprays.layout(0, 0, 480, 800);
        String shown = String.valueOf(Host.texts(sprays));
        // Semeadura is the Planta log, so it must not show among the sprays.
        assertTrue(shown, shown.contains("Fungicida") && shown.contains("Inseticida") && !shown.contains("Semeadura"));
    }
}
