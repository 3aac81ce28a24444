package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** J7: a field recorded by walking its border with GPS in ContornoDialogFragment_v2, saved under its producer. */
@RunWith(RobolectricTestRunner.class)
public class ContornoTest {

    // a square of 100 m side near 23°S 50°W: 100 m of latitude and of longitude there, in degrees
    static final double LAT = -23.0, LNG = -50.0, DLAT = 100 / 110748.0, DLNG = 100 / 102497.0;

    /** The device has the Maps app the dialog asks for. */
    static void installMaps() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(Host.app().getPackageManager()).installPackage(maps);
    }

    static GoogleMap map(FragmentActivity a) {
        final GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map_holder)).getMapAsync(m -> out[0] = m);
        return out[0];
    }

    @Test
    public void walkBorderSavesFieldWithAreaUnderItsProducer() throws Exception {
        Host host = new Host();
        installMaps();
        FragmentActivity main = (FragmentActivity) host.guestMain();
        ProdutoresAdapter.createProdutor("Maria Souza", "111.444.777-35", main);
        Spinner produtores = (Spinner) main.findViewById(R.id.produtores);
        assertTrue(host.runUntil(3000, () -> produtores.getCount() == 1 && main.findViewById(R.id.buttonAddTalhao).isEnabled()));

        main.findViewById(R.id.buttonAddTalhao).performClick();
        host.run(500);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_contorno_dialog_fragment_");
        View v = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Adicionar talhão", ((TextView) v.findViewById(R.id.title)).getText().toString());

        host.gps(LAT, LNG, 5);                       // SW corner, before starting
        v.findViewById(R.id.buttonStart).performClick();
        double[][] walk = {{LAT, LNG + DLNG}, {LAT + DLAT, LNG + DLNG}, {LAT + DLAT, LNG}};
        for (double[] p : walk) {
            host.run(2100);
            host.gps(p[0], p[1], 5);
        }
        v.findViewById(R.id.buttonPause).performClick();
        host.run(2100);
        host.gps(LAT + 5 * DLAT, LNG - 5 * DLNG, 5);  // paused: not part of the border
        v.findViewById(R.id.buttonStop).performClick();
        assertEquals("1,00 ha", ((TextView) v.findViewById(R.id.textView12)).getText().toString().replace('.', ','));
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonSave).getVisibility());

        v.findViewById(R.id.buttonSave).performClick();
        host.run(300);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Talhão Norte");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);

        QueryEnumerator rows = ((Application) Host.app()).getDatabase().getView("contorno/produtorestalhoes5").createQuery().run();
        assertEquals(1, rows.getCount());
        Document field = rows.getRow(0).getDocument();
        assertEquals("Talhão Norte", field.getProperty("descricao"));
        assertEquals(((Document) produtores.getSelectedItem()).getId(), field.getProperty("cliente_id"));
        // the recorded polygon's area: the 100 m square is one hectare
        assertEquals(10000, ((Number) field.getProperty("area")).doubleValue(), 150);
        Map<?, ?> polygon = (Map<?, ?>) field.getProperty("polygon");
        assertEquals("FeatureCollection", polygon.get("type"));
        List<?> center = (List<?>) ((Map<?, ?>) field.getProperty("center")).get("coordinates");
        assertNotNull(center);
        assertEquals(LNG + DLNG / 2, ((Number) center.get(0)).doubleValue(), 1e-5);
        assertEquals(LAT + DLAT / 2, ((Number) center.get(1)).doubleValue(), 1e-5);

        Spinner talhoes = (Spinner) main.findViewById(R.id.talhoes);
        assertTrue(host.runUntil(3000, () -> talhoes.getCount() == 1));
        View row = talhoes.getAdapter().getDropDownView(0, null, talhoes);
        List<String> texts = Host.texts(row);
        assertTrue(texts.toString(), texts.contains("Talhão Norte") && texts.contains(String.format("%.1f ha", 1.0)));
    }
}
