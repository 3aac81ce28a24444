/*
 * Seeds the guest's database with a lab report, its book and two recommendations, all as if pulled
 * from the sync server, then drives the Precisão tab's report list through its three outputs. Each
 * document is built with map and wrapped by fromServer with an id, a first revision, the public
 * channel and base64 inline attachments before putRemoteRevision takes it. The test then clicks
 * the report row's book button and its recommendation button twice, reading the started activity
 * or the latest dialog after each click. Each opened screen is finished before the next click, so
 * the next host.run destroys it and host.top() finds the new one.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.couchbase.lite.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Precisão → Análises lists the field's lab reports; the book opens as HTML, a recommendation as HTML or as a nutrient shapefile. */
@RunWith(RobolectricTestRunner.class)
public class LaudosTest {

    /** A document as the sync server delivers it, with inline attachments (name → bytes). */
    static void fromServer(Application app, String id, Map<String, Object> props, Object... atts) {
        // The props are copied, so the caller's map is left unchanged; the id, revision and
        // channel then overwrite any such keys it held.
        Map<String, Object> doc = new HashMap<>(props);
        doc.put("_id", id);
        // Every document gets the same first-generation revision; they differ only by id.
        doc.put("_rev", "1-a1");
        doc.put("channels", Arrays.asList("public"));
        Map<String, Object> attachments = new HashMap<>();
        // atts alternates name and bytes and is read in pairs: ("page.html", html, "shapes.zip",
        // zip) gives two attachments, and an odd count fails on atts[i + 1].
        for (int i = 0; i < atts.length; i += 2) {
            Map<String, Object> a = new HashMap<>();
            // The content type follows only the name's ending: a name ending in zip gets
            // application/zip, and any other gets text/html.
            a.put("content_type", ((String) atts[i]).endsWith("zip") ? "application/zip" : "text/html");
            // Attachment bodies travel inline as base64 under data.
            a.put("data", Base64.getEncoder().encodeToString((byte[]) atts[i + 1]));
            attachments.put((String) atts[i], a);
        }
        // With no attachment pairs the key is left out rather than sent empty, so laudo-1 carries
        // no _attachments.
        if (!attachments.isEmpty()) doc.put("_attachments", attachments);
        app.getDatabase().putRemoteRevision(doc);
    }

    /**
     * Keys and values alternate; a repeated key keeps its last value, and an odd count fails on
     * kv[i + 1].
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Builds a zip of two one-byte entries under rec/shapes, one for K and one for P; the test
     * checks only their names, through the path it expects to end in rec.P.shp.
     */
    static byte[] shapesZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"rec/shapes/rec.K.shp", "rec/shapes/rec.P.shp"}) {
                zip.putNextEntry(new ZipEntry(name));
                // write(int) stores the single byte 1, so no entry is empty.
                zip.write(1);
                zip.closeEntry();
            }
        }
        // The bytes are read only after the try, because closing the stream is what writes the
        // zip's central directory.
        return bytes.toByteArray();
    }

    @Test
    public void labReportBookAndRecommendations() throws Exception {
        Host host = new Host();
        // guestMain returns whatever is on top after the welcome screen's continue button is
        // pressed.
        Activity main = host.guestMain();
        Application app = (Application) main.getApplication();
        Document field = Farm.joao();
        String f = field.getId();
        // The report is tied to the field through contorno_id and carries one sample point, whose
        // Data property is the date the list must show.
        fromServer(app, "laudo-1", map("type", "laudo_lab", "contorno_id", f, "grid_id", "sem-grid",
                "Data", Arrays.asList(map("geo", map("type", "Point", "coordinates", Arrays.asList(-51.0, -23.5)),
                        "properties", map("Data", "10/11/2026", "Tipo", "Folha")))));
        // The book names its report through lab_id and carries its page as page.html.
        fromServer(app, "book-1", map("type", "book", "contorno_id", f, "lab_id", "laudo-1"),
                "page.html", "<h1>Laudo</h1>".getBytes(StandardCharsets.UTF_8));
        // The two recommendations differ only in their target, VDesejado 70 here and pHDesejado 6
        // below; both carry page.html and the same shapes zip.
        fromServer(app, "rec-1", map("type", "recomendacao", "contorno_id", f, "lab_id", "laudo-1", "cultura", "Soja",
                "rendimento", 3.5, "cultivo", 1, "VDesejado", 70, "PRNT", 80),
                "page.html", "<h1>Rec</h1>".getBytes(StandardCharsets.UTF_8), "shapes.zip", shapesZip());
        fromServer(app, "rec-2", map("type", "recomendacao", "contorno_id", f, "lab_id", "laudo-1", "cultura", "Soja",
                "rendimento", 3.5, "cultivo", 1, "pHDesejado", 6, "PRNT", 80),
                "page.html", "<h1>Rec pH</h1>".getBytes(StandardCharsets.UTF_8), "shapes.zip", shapesZip());
        // Steps the host for two seconds, so the looper and background work settle before the tab
        // is clicked.
        host.run(2000);
        main.findViewById(R.id.tab_precisao).performClick();
        host.run(1000);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager holds the reports list; the wait polls between 200 ms host runs
        // until a bound row shows the sample's date.
        RecyclerView list = main.findViewById(R.id.laudos_list);
        assertTrue(host.runUntil(10000, () -> list.getChildCount() > 0 && Host.texts(list).contains("10/11/2026")));

        // the book opens its page.html
        list.getChildAt(0).findViewById(R.id.bookButton).performClick();
        // The click only requests the activity; host.run steps the host, which starts it and makes
        // it top.
        host.run(500);
        Activity book = host.top();
        assertTrue(book instanceof NavigateMapActivity);
        assertEquals("Book", book.getTitle().toString());
        // html_book_path holds a file URI, so it goes through java.net.URI before File can read
        // it.
        String page = book.getIntent().getStringExtra("html_book_path");
        assertEquals("<h1>Laudo</h1>", new String(java.nio.file.Files.readAllBytes(new File(java.net.URI.create(page)).toPath()), StandardCharsets.UTF_8));
        // Finished here, the book is destroyed on the next host.run, which resumes the main
        // activity below it.
        book.finish();

        // recommendation as HTML
        String label = "Soja - 3.5 T/ha - 1º Cultivo - (V% 70 PRNT 80)";
        list.getChildAt(0).findViewById(R.id.recomendacaoButton).performClick();
        // The recommendation button opens a list dialog with one item per recommendation, rec-1
        // first and rec-2 second.
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choose.getListView();
        assertEquals(label, items.getAdapter().getItem(0).toString());
        assertEquals("Soja - 3.5 T/ha - 1º Cultivo - (pH 6 PRNT 80)", items.getAdapter().getItem(1).toString());
        // Choosing item 0 opens a further dialog, whose positive button opens the recommendation
        // as HTML.
        shadowOf(items).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        assertTrue(host.top() instanceof NavigateMapActivity);
        assertEquals("Recomendação", host.top().getTitle().toString());
        // Only the extension is checked, because the app chooses the file's path.
        assertTrue(host.top().getIntent().getStringExtra("html_book_path").endsWith(".html"));
        host.top().finish();

        // the pH recommendation as a nutrient shapefile
        list.getChildAt(0).findViewById(R.id.recomendacaoButton).performClick();
        // Item 1 is the pH recommendation; the negative button of the dialog that follows takes
        // the shapefile route instead of HTML.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper is enough to show the nutrient list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView nutrients = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The zip holds rec.K.shp before rec.P.shp, and P is expected at position 1.
        assertEquals("P", nutrients.getAdapter().getItem(1).toString());
        shadowOf(nutrients).performItemClick(1);
        // Only the looper is moved on, 1.1 s of its clock; host.run would take the started intent
        // off main's shadow and start it, leaving nothing for getNextStartedActivity below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals(NavigateRecomendacaoActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals(f, nav.getStringExtra("contorno_id"));
        assertEquals("P", nav.getStringExtra("nutriente"));
        // The shapefile passed on is the P entry from the attachment's zip.
        assertTrue(nav.getStringExtra("shapeFile").endsWith("rec.P.shp"));
    }
}
