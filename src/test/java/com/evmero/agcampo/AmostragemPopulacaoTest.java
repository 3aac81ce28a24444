/*
 * Drives the population page of a sampling from start to finish. It opens a Soja sampling and
 * turns to the second page, then creates a planting through its dialog with a fertiliser formula
 * and a date. It chooses that planting, counts plants and distance with the pickers and saves on a
 * 5 m fix. It then checks the stored planting and population documents and the figure the list
 * screen's third tab shows for them. The planting and fertiliser dialogs are found by their
 * fragment tags, so renaming those tags or the view ids breaks the test before any assertion.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Page POPULAÇÃO: a new planting with its fertiliser formula and date, plants and distance, saved on a good fix. */
@RunWith(RobolectricTestRunner.class)
public class AmostragemPopulacaoTest {

    @Test
    public void createsPlantingAndSavesPopulationSample() throws Exception {
        final Host host = new Host();
        MonitoramentoPragasListFragment_v2 list = MipTab.list(host);
        final FragmentActivity amostragem = (FragmentActivity) MipTab.openSampling(host, list, "Soja", "Vegetativo");
        ((ViewPager) amostragem.findViewById(R.id.pager)).setCurrentItem(1);
        host.run(300);
        // The population page's fragment is read from the application's storedObjects under the
        // key AmostragemPopulacao rather than from the pager, so it must be stored there by the
        // time the page is shown.
        final View page = ((AmostragemFragment) ((Application) amostragem.getApplication()).storedObjects.get("AmostragemPopulacao")).getView();

        page.findViewById(R.id.button1).performClick(); // Novo plantio
        host.run(300);
        // The dialog's root view is reached through its save button, so every later field lookup
        // searches the whole dialog window.
        final View form = ((DialogFragment) amostragem.getSupportFragmentManager().findFragmentByTag("new_plantio_dialog_fragment")).getDialog()
                .findViewById(R.id.buttonSalvarPlantio).getRootView();
        ((EditText) form.findViewById(R.id.editTextCultivar)).setText("BRS 284");
        ((EditText) form.findViewById(R.id.editTextPopulacao)).setText("300000");
        ((EditText) form.findViewById(R.id.editTextEspacamento)).setText("50");
        ((EditText) form.findViewById(R.id.editTextKgHa)).setText("350");
        form.findViewById(R.id.showAduboDialog).performClick();
        host.run(300);
        View adubo = ((DialogFragment) amostragem.getSupportFragmentManager().findFragmentByTag("adubo_dialog_fragment_plantio")).getView();
        ((EditText) adubo.findViewById(R.id.editTextN)).setText("");
        // The N field is left empty first, and the same adubo view is then refilled and confirmed
        // below, which relies on this click leaving the dialog open.
        adubo.findViewById(R.id.OK).performClick();   // a field left empty keeps the dialog open
        host.run(300);
        ((EditText) adubo.findViewById(R.id.editTextN)).setText("4");
        ((EditText) adubo.findViewById(R.id.editTextP2O5)).setText("14");
        ((EditText) adubo.findViewById(R.id.editTextK2O)).setText("8");
        adubo.findViewById(R.id.OK).performClick();
        host.run(300);
        // Each nutrient is written with two digits, so 4, 14 and 8 become 04-14-08, and the
        // sulphur that was never entered shows as 00S.
        assertEquals("04-14-08 + 00S", ((TextView) form.findViewById(R.id.formulaView)).getText().toString());
        form.findViewById(R.id.showDatePicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero based, so OCTOBER is the tenth month and the date view shows it
        // day first as 05/10/2026.
        date.getDatePicker().updateDate(2026, Calendar.OCTOBER, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertEquals("05/10/2026", ((TextView) form.findViewById(R.id.dateView)).getText().toString());
        form.findViewById(R.id.buttonSalvarPlantio).performClick();
        host.run(300);

        // the new planting is offered and chosen
        final Spinner plantios = page.findViewById(R.id.spinner);
        // The spinner is polled for up to 5 s until it offers exactly the one planting just saved,
        // instead of being read at once.
        assertTrue(host.runUntil(5000, () -> plantios.getCount() == 1));
        plantios.setSelection(0);
        host.run(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.controlsWrapper).getVisibility());
        // Twelve taps on the first picker and five on the second give the plantas 12 and distancia
        // 5 asserted below.
        for (int i = 0; i < 12; i++) ((NumberPicker) page.findViewById(R.id.numberPicker1)).increment.performClick();
        for (int i = 0; i < 5; i++) ((NumberPicker) page.findViewById(R.id.numberPicker2)).increment.performClick();

        host.gps(-24.9995, -49.9995, 5, 0);
        amostragem.findViewById(R.id.salvarAmostragemButton).performClick();
        host.run(300);
        assertTrue(amostragem.isFinishing());

        Document plantio = (Document) plantios.getSelectedItem();
        Map<String, Object> pl = plantio.getProperties();
        assertEquals("Soja", pl.get("cultura"));
        // Stored numbers are read through Number, so the checks hold whether the database hands
        // back integers or doubles.
        assertEquals(50.0, ((Number) pl.get("espacamento")).doubleValue(), 1e-6);
        Map<String, Object> formula = new HashMap<>();
        // S is stored as 0 and Micro as false although neither was set in the fertiliser dialog.
        formula.put("N", 4); formula.put("P2O5", 14); formula.put("K2O", 8); formula.put("S", 0); formula.put("Micro", false);
        assertEquals(formula, pl.get("adubo"));
        Calendar planted = Calendar.getInstance();
        planted.setTimeInMillis(((Number) pl.get("data_plantio")).longValue());
        assertEquals(5, planted.get(Calendar.DAY_OF_MONTH));

        // The sample points back to the planting by id and to the field by the list fragment's
        // TalhaoId argument, and it carries the planting's spacing of 50.
        Map<String, Object> sample = Farm.docs("amostragem_populacao").get(0).getProperties();
        assertEquals(plantio.getId(), sample.get("plantio_id"));
        assertEquals(list.getMyArguments().getString("TalhaoId"), sample.get("contorno_id"));
        assertEquals(12, ((Number) sample.get("plantas")).intValue());
        assertEquals(5, ((Number) sample.get("distancia")).intValue());
        assertEquals(50.0, ((Number) sample.get("espacamento")).doubleValue(), 1e-6);
        assertEquals("public", sample.get("owner"));
        assertEquals(-24.9995, ((Number) sample.get("lat")).doubleValue(), 1e-9);

        // the População tab: 12 plants in 5 m at 50 cm spacing are 2.4 per metre, 48000 per hectare
        MonitoramentoPragasTabHost.viewPager.setCurrentItem(2);
        final View main = list.getActivity().getWindow().getDecorView();
        // 2.4 plants per metre over a row spacing of 0.5 m is 4.8 per square metre, and times
        // 10000 square metres that gives 48000 per hectare.
        assertTrue(host.runUntil(5000, () -> Host.texts(main).contains("2.40 pl/m - 48000 pl/ha")));
    }
}
