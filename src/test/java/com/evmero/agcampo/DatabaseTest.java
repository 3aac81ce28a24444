/*
 * Tests the app's document database as the app builds it. Setup opens the seeded database through
 * Application, checks that a seed document and an attachment arrived, and then creates the views.
 * One test writes four fields and checks array-key ranges in both directions and a reduce grouped
 * by client. The other follows a live query, a refused stale write and a reopen.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The document database the jobs rest on, through the app's own seed loading and view definitions. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Application app;
    private Database db;

    @Before
    public void openSeededDatabase() throws Exception {
        app = (Application) Host.app();
        app.initDatabase();
        // recreate: Application.uncanDatabase replaces it with the seed asset
        db = app.getDatabaseForName("111.444.777-35", true);
        // A seed document's field shows that the seed asset replaced the database, rather than an
        // empty one being opened.
        assertEquals("Soja", db.getExistingDocument("cultura-soja").getProperty("nome_comum"));
        // Reading the attachment's bytes checks that blob content came with the seed, not only its
        // metadata.
        assertNotNull(db.getExistingDocument("a66270620d87ca0282068bb6789c4341").getCurrentRevision()
                .getAttachment("image.png").getContent().read());
        // The view names the tests query exist only after this call, which runs once the seed
        // documents are in place.
        new CBLViewCreator(db).createAllViews();
    }

    /**
     * keyValues alternates key and value. An odd count throws at keyValues[i + 1], and a
     * non-String key throws ClassCastException.
     */
    private Document put(String id, Object... keyValues) throws CouchbaseLiteException {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) props.put((String) keyValues[i], keyValues[i + 1]);
        Document doc = db.getDocument(id);
        doc.putProperties(props);
        return doc;
    }

    /**
     * Keys are kept in enumeration order, so list equality also checks the view's sort.
     */
    private static List<Object> keys(QueryEnumerator rows) {
        List<Object> out = new ArrayList<>();
        for (QueryRow row : rows) out.add(row.getKey());
        return out;
    }

    @Test
    public void arrayKeyRangesDescendingAndGroupedReduce() throws Exception {
        put("t1", "type", "contorno", "cliente_id", "c1", "descricao", "Baixada", "area", 12.5);
        put("t2", "type", "contorno", "cliente_id", "c1", "descricao", "Alto", "area", 7.5);
        put("t3", "type", "contorno", "cliente_id", "c2", "descricao", "Sede", "area", 3);
        // Client c10 shows that the ranges compare element-wise: "c1" sorts before "c10", so
        // ["c10", "Outra"] lies past ["c1", {}] and stays out.
        put("t4", "type", "contorno", "cliente_id", "c10", "descricao", "Outra", "area", 1);

        // [id, null] .. [id, {}] holds every key that starts with id (as the field selector asks)
        Query talhoes = db.getView("contorno/produtorestalhoes5").createQuery();
        talhoes.setStartKey(Arrays.asList("c1", null));
        talhoes.setEndKey(Arrays.asList("c1", new HashMap<>()));
        assertEquals(Arrays.asList(Arrays.asList("c1", "Alto"), Arrays.asList("c1", "Baixada")), keys(talhoes.run()));
        talhoes.setDescending(true);
        // Descending swaps the bounds, so the start must be the high key.
        talhoes.setStartKey(Arrays.asList("c1", new HashMap<>()));
        talhoes.setEndKey(Arrays.asList("c1", null));
        assertEquals(Arrays.asList(Arrays.asList("c1", "Baixada"), Arrays.asList("c1", "Alto")), keys(talhoes.run()));

        Query areas = db.getView("contorno/areaCliente").createQuery();
        areas.setGroupLevel(1);
        Map<Object, Object> byCliente = new HashMap<>();
        // The value is read through Number because an integer area (3) and decimal areas reach the
        // reduce alike. Keys come back as one-element lists.
        for (QueryRow row : areas.run()) byCliente.put(row.getKey(), ((Number) row.getValue()).doubleValue());
        // 12.5 + 7.5 = 20.0, matching a sum of area per client. c10 forms the third group.
        assertEquals(20.0, byCliente.get(Arrays.asList("c1")));
        assertEquals(3.0, byCliente.get(Arrays.asList("c2")));
        assertEquals(3, byCliente.size());
    }

    @Test
    public void liveQueryStaleRevisionAndReopen() throws Exception {
        LiveQuery produtores = db.getView("cliente/produtores").createQuery().toLiveQuery();
        final List<Object> seen = new CopyOnWriteArrayList<>();
        // The listener runs off the test thread, and CopyOnWriteArrayList lets the polling loop
        // read while it appends.
        produtores.addChangeListener(event -> {
            for (QueryRow row : event.getRows()) seen.add(row.getDocumentId());
        });
        produtores.start();
        // Waits for the first result so that the put below arrives as a change.
        produtores.waitForRows();
        Document cliente = put("cliente-1", "type", "cliente", "nome", "Fazenda Boa Vista", "cpf", "52998224725");
        long end = System.currentTimeMillis() + 5000;
        while (!seen.contains("cliente-1") && System.currentTimeMillis() < end) Thread.sleep(20);
        produtores.stop();
        assertTrue("the live query saw the new producer", seen.contains("cliente-1"));

        // a write based on an older revision is refused
        Map<String, Object> stale = new HashMap<>(cliente.getProperties());
        // stale was copied before this save, so it keeps the first _rev while the document moves
        // to a second revision.
        SavedRevision second = cliente.putProperties(new HashMap<>(cliente.getProperties()));
        stale.put("nome", "Outro");
        try {
            cliente.putProperties(stale);
            fail("stale revision accepted");
        } catch (CouchbaseLiteException e) {
            assertEquals(Status.CONFLICT, e.getCBLStatus().getCode());
        }

        // a new manager on the same directory reads it back
        Manager other = new Manager(new MyContext(app, false), new ManagerOptions());
        Document again = other.getExistingDatabase(db.getName()).getExistingDocument("cliente-1");
        // The current revision is still the second one, so the refused write left nothing behind.
        assertEquals(second.getId(), again.getCurrentRevisionId());
        assertEquals("Fazenda Boa Vista", again.getProperty("nome"));
    }
}
