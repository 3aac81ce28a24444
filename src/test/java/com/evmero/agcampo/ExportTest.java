/*
 * Drives the MIP list pages' export menus and checks the produced files byte by byte: a zipped
 * shapefile, KML, and an HTML cover handed to printing. Each test first builds a field with two
 * pest samplings, then exports from list page 0 and again from page 2. It also exports a two-point
 * grid from the precision tab. A PrintManager shadow records print job names, so the cover test
 * can see that printing happens only after the page finishes loading and without an error. unzip
 * and dbf parse the shared archives so the shapefile's binary layout and its DBF records can be
 * checked directly.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import com.couchbase.lite.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The list menus export the field as a zipped shapefile, as KML, and as a printed cover. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.Printer.class)
public class ExportTest {

    /** The device's print service: keeps the jobs handed to PrintManager (Robolectric has none). */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Job names in call order; the cover test compares this list exactly.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No PrintJob is built; the tests look only at the recorded name.
            return null;
        }
    }

    static final double LAT = Farm.LAT, LNG = Farm.LNG, D = Farm.D; // the field's centre and half side

    private Host host;
    private Activity main;
    private Document field;

    /** Ana's field with two pest samplings, its MIP tab open on the list. */
    private void fieldWithSamplings() throws Exception {
        host = new Host();
        main = host.guestMain();
        field = Farm.ana();
        long now = System.currentTimeMillis() / 1000;
        Samplings.pests(field.getId(), LAT, LNG, now - 60, "Vegetativo", 1, Samplings.LAGARTA, new int[]{4, 2});
        // The second sampling lies 0.001 degrees north of the first and is 60 seconds later.
        Samplings.pests(field.getId(), LAT + 0.001, LNG, now, "Vegetativo", 1, Samplings.LAGARTA, new int[]{0, 1});
        MipTab.page(host, main, 0);
    }

    @Test
    public void shapefileZipHoldsTheFieldPolygonAndItsRecord() throws Exception {
        fieldWithSamplings();
        // The same export is checked from page 0 here and from page 2 below, so both menus are
        // covered.
        fieldShapefile();
        MipTab.page(host, main, 2); // the population list's menu exports the same
        host.run(500);
        fieldShapefile();

        // a grid's "Shape": its points (type 1) with label, lat and lon in the DBF
        exportGrid(1);
        // The chooser wraps the actual send intent as EXTRA_INTENT.
        Intent send = host.chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coleta em grade:Ana - Talhao A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Map<String, byte[]> zip = unzip(Host.shared(host.chooser()));
        ByteBuffer shp = ByteBuffer.wrap(zip.get("Grade 1.shp")).order(ByteOrder.LITTLE_ENDIAN);
        // Shape type 1 is Point, both in the file header at 32 and in the first record at 108,
        // which is 100 plus the 8-byte record header.
        assertEquals(1, shp.getInt(32));
        assertEquals(1, shp.getInt(108));
        // Each point record is 8 + 20 bytes, so the second starts at 128. Its type is at 136, x at
        // 140 and y at 148.
        assertEquals(LNG + 0.001, shp.getDouble(140), 1e-9); // the second point: record header 8, type 4, x, y
        assertEquals(LAT - 0.001, shp.getDouble(148), 1e-9);
        // 100-byte header plus two records of 8-byte header and 20 bytes of content (4 for type, 8
        // each for x and y), giving 156.
        assertEquals(100 + 2 * (8 + 20), zip.get("Grade 1.shp").length);
        List<Map<String, String>> records = dbf(zip.get("Grade 1.dbf"));
        assertEquals(2, records.size());
        // Labels were stored as j + 1, so the second point reads "2".
        assertEquals("2", records.get(1).get("label"));
        // A looser tolerance than the .shp's 1e-9, since these values pass through DBF text.
        assertEquals(LAT - 0.001, Double.parseDouble(records.get(1).get("lat")), 1e-5);
        assertEquals(LNG + 0.001, Double.parseDouble(records.get(1).get("lon")), 1e-5);
    }

    @Test
    public void kmlHoldsTheFieldPlacemark() throws Exception {
        fieldWithSamplings();
        fieldKml();
        MipTab.page(host, main, 2); // the population list's menu exports the same
        host.run(500);
        fieldKml();

        // a grid's "KML": one placemark per point
        exportGrid(0);
        Intent send = host.chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Host.shared(host.chooser()));
        assertEquals(2, doc.getElementsByTagName("Placemark").getLength());
        assertEquals(2, doc.getElementsByTagName("Point").getLength());
        // The second point's coordinates text is "lon,lat", so index 0 is longitude and index 1 is
        // latitude.
        String[] p2 = doc.getElementsByTagName("coordinates").item(1).getTextContent().trim().split(",");
        assertEquals(LNG + 0.001, Double.parseDouble(p2[0]), 1e-5);
        assertEquals(LAT - 0.001, Double.parseDouble(p2[1]), 1e-5);
    }

    @Test
    public void coverPageIsPrintedOnceLoaded() throws Exception {
        fieldWithSamplings();
        WebView page = cover(0);
        // The HTML the list fragment loaded into its WebView.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Talhao A - ") && html.contains("Ana </p>"));
        assertTrue(html, html.contains("&path="));
        // The shadow WebView fires no page callbacks, so the test reports the load itself;
        // printing follows it.
        shadowOf(page).getWebViewClient().onPageFinished(page, null); // the page has loaded
        host.run(300);
        assertEquals(Arrays.asList("AgCampo Document"), Printer.jobs);

        // from the population list: a cover whose map failed is not printed, and the next one is
        MipTab.page(host, main, 2);
        host.run(500);
        WebView failed = cover(2);
        // A subresource failure, since isForMainFrame is false, with only the request given and a
        // null error argument.
        shadowOf(failed).getWebViewClient().onReceivedError(failed, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://maps.example/staticmap"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, null);
        // The finish after the error must add no job; the list stays at one until the next cover.
        shadowOf(failed).getWebViewClient().onPageFinished(failed, null);
        // A fresh cover from the same page that finishes cleanly adds the second job.
        WebView next = cover(2);
        shadowOf(next).getWebViewClient().onPageFinished(next, null);
        host.run(300);
        assertEquals(Arrays.asList("AgCampo Document", "AgCampo Document"), Printer.jobs);
    }

    /** The list menu's opt_export_cover on the MIP page at position: returns the cover page while it loads. */
    private WebView cover(int position) throws Exception {
        // The menu click goes to the activity, and the page fragment that handles it then builds
        // the WebView.
        shadowOf(main).clickMenuItem(R.id.opt_export_cover);
        host.run(300);
        Object list = MipTab.page(host, main, position);
        // Reads the fragment's private mWebView by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field w = list.getClass().getDeclaredField("mWebView");
        w.setAccessible(true);
        return (WebView) w.get(list);
    }

    /** The list's opt_export_shp: the field's polygon in a zipped .shp/.shx/.dbf, offered by e-mail. */
    private void fieldShapefile() throws Exception {
        // host.external grows by one entry per export, which shows the file was written once.
        int before = host.external.size();
        shadowOf(main).clickMenuItem(R.id.opt_export_shp);
        host.run(300);
        assertEquals(before + 1, host.external.size());
        Intent chooser = host.chooser();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("Contorno de talhao:Ana - Talhao A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Map<String, byte[]> zip = unzip(Host.shared(chooser));
        // .shp, .shx and .dbf, keyed by base name.
        assertEquals(3, zip.size());

        // .shp: one polygon (type 5), five points, the field's corners in degrees, x = longitude
        ByteBuffer shp = ByteBuffer.wrap(zip.get("Talhao A.shp"));
        // The file code and the length at 24 are read big-endian, ByteBuffer's default. The length
        // counts 16-bit words, so bytes are twice it.
        assertEquals(9994, shp.getInt(0));
        assertEquals(zip.get("Talhao A.shp").length, 2 * shp.getInt(24));
        // The rest of the header and record content is little-endian.
        shp.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(5, shp.getInt(32));
        assertEquals(5, shp.getInt(108));
        // After type at 108 and a 32-byte bounding box, numParts sits at 144 and numPoints at 148.
        // One 4-byte part index follows, and points start at 156, 16 bytes each.
        assertEquals(1, shp.getInt(144));
        assertEquals(5, shp.getInt(148));
        for (int i = 0; i < 5; i++) {
            // Every ring point, the closing repeat included, lies D from the centre on both axes.
            assertEquals(D, Math.abs(shp.getDouble(156 + 16 * i) - LNG), 1e-5);
            assertEquals(D, Math.abs(shp.getDouble(164 + 16 * i) - LAT), 1e-5);
        }
        // 100 header + 8 record header + 44 (type 4, box 32, numParts 4, numPoints 4) + 4 part
        // index + 80 for five points = 236.
        assertEquals(100 + 8 + 44 + 4 + 16 * 5, zip.get("Talhao A.shp").length);
        // The .shx index is big-endian, and its entry at 100 gives the record offset in words: 50
        // words = 100 bytes, just past the header.
        assertEquals(50, ByteBuffer.wrap(zip.get("Talhao A.shx")).getInt(100)); // one record, at 50 words
        // .dbf: dBase III, one record with id 0
        List<Map<String, String>> records = dbf(zip.get("Talhao A.dbf"));
        assertEquals(1, records.size());
        assertEquals("0", records.get(0).get("id"));
    }

    /** The list's opt_export_kml: <descricao>.kml with the field's polygon placemark, shared as KML. */
    private void fieldKml() throws Exception {
        int before = host.external.size();
        shadowOf(main).clickMenuItem(R.id.opt_export_kml);
        host.run(300);
        assertEquals(before + 1, host.external.size());
        Intent send = host.chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Host.shared(host.chooser()));
        assertEquals(1, doc.getElementsByTagName("Placemark").getLength());
        assertEquals(1, doc.getElementsByTagName("Polygon").getLength());
        // The ring is whitespace-separated tuples, and five means a closed square whose last point
        // repeats the first.
        String[] coords = doc.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
        assertEquals(5, coords.length);
        String[] first = coords[0].split(",");
        assertEquals(D, Math.abs(Double.parseDouble(first[0]) - LNG), 1e-5);
        assertEquals(D, Math.abs(Double.parseDouble(first[1]) - LAT), 1e-5);
    }

    /** A grid "Grade 1" of two points saved by ColetasAdapter_v2.createGrid with the document GridDialogFragment builds; its row's export offers the format at index which. */
    private void exportGrid(int which) throws Exception {
        HashMap<String, Object> doc = new HashMap<>();
        ArrayList<Map<String, Object>> places = new ArrayList<>();
        for (int j = 0; j < 2; j++) {
            Map<String, Object> meas = new HashMap<>();
            // Point j is at {lon, lat} = (LNG + 0.001j, LAT - 0.001j), so the second point is (LNG
            // + 0.001, LAT - 0.001).
            meas.put("coordinates", new Double[]{LNG + 0.001 * j, LAT - 0.001 * j});
            meas.put("type", "Point");
            meas.put("label", j + 1);
            places.add(meas);
        }
        doc.put("offset_xy", new Double[]{0.0, 0.0});
        doc.put("rotationAngleDeg", 0f);
        doc.put("places", places);
        doc.put("contorno_id", field.getId());
        doc.put("cliente_id", field.getProperty("cliente_id"));
        doc.put("data", System.currentTimeMillis());
        doc.put("grid_size", 2);
        doc.put("type", "grid");
        // Passes a copy of the first producer document's properties together with the grid
        // document.
        ColetasAdapter_v2.createGrid("Grade 1", new HashMap<>(Farm.docs("cliente").get(0).getProperties()), doc, main);
        main.findViewById(R.id.tab_precisao).performClick();
        // The precision page builds its rows asynchronously, so this waits up to 10 s for the
        // row's export button.
        assertTrue(host.runUntil(10000, () -> main.findViewById(R.id.button8) != null));
        main.findViewById(R.id.button8).performClick();
        host.run(200);
        // which indexes the dialog's list: the tests use 0 for KML and 1 for Shape.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        host.run(300);
    }

    /**
     * Keys entries by file name without directories, so a repeated name keeps the last entry's
     * bytes.
     */
    static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of each entry, which ends the copy for that entry.
                for (int k; (k = in.read(buf)) > 0; ) b.write(buf, 0, k);
                out.put(new File(e.getName()).getName(), b.toByteArray());
            }
        }
        return out;
    }

    /** The records of a dBase III table, each field's text trimmed, read as any DBF reader does. */
    static List<Map<String, String>> dbf(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // The low three bits of the version byte are 3 for dBase III.
        assertEquals(3, b[0] & 7);
        // The record count is a 32-bit value at 4. The header length and the record length are
        // 16-bit values at 8 and 10.
        int count = buf.getInt(4), header = buf.getShort(8), size = buf.getShort(10);
        List<String> names = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        // Field descriptors are 32 bytes each, starting at 32, until the 0x0D terminator. The name
        // is 11 bytes, NUL-padded, and the length is at byte 16.
        for (int p = 32; b[p] != 0x0D; p += 32) {
            names.add(new String(b, p, 11, StandardCharsets.US_ASCII).replace("\0", ""));
            lengths.add(b[p + 16] & 0xFF);
        }
        List<Map<String, String>> records = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            // The + 1 skips the deletion-flag byte at the start of each record.
            int p = header + r * size + 1;
            Map<String, String> rec = new HashMap<>();
            for (int i = 0; i < names.size(); i++) {
                // Fields lie back to back in descriptor order and are padded, so each is trimmed.
                rec.put(names.get(i), new String(b, p, lengths.get(i), StandardCharsets.US_ASCII).trim());
                p += lengths.get(i);
            }
            records.add(rec);
        }
        return records;
    }
}
