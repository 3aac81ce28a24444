/*
 * Robolectric tests open the new-producer dialog from the main screen's add button, type a name
 * and a CPF one digit at a time, and press OK. They then check the toast, whether the dialog stays
 * open, and what the cliente/produtores database view and the produtores spinner hold. Each test
 * sets host and main before calling the helpers.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The selector's "+" opens NewProdutorDialog; a valid name and masked CPF become a producer in the spinner. */
@RunWith(RobolectricTestRunner.class)
public class ProdutorTest {

    private Host host;
    private Activity main;

    private Dialog openDialog() {
        main.findViewById(R.id.buttonAddProdutor).performClick();
        host.run(300);
        DialogFragment f = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("fragmentDialogNewProdutor");
        return f.getDialog();
    }

    /** Types as the user does: the CPF field's mask formats the digits. */
    private void fill(Dialog d, String name, String cpfDigits) {
        ((EditText) d.findViewById(R.id.nomeProdutor)).setText(name);
        EditText cpf = (EditText) d.findViewById(R.id.cpfProdutor);
        // Appending one character at a time lets the field's mask react to each keystroke, so
        // 11144477735 ends up as 111.444.777-35.
        for (char c : cpfDigits.toCharArray()) cpf.append(String.valueOf(c));
        d.findViewById(R.id.OK).performClick();
        host.run(300);
    }

    /**
     * Producers are read from the database view rather than from the spinner, so the result shows
     * what was saved whether or not the UI updated.
     */
    private List<String> produtores() throws Exception {
        List<String> names = new ArrayList<>();
        QueryEnumerator rows = ((Application) Host.app()).getDatabase().getView("cliente/produtores").createQuery().run();
        for (QueryRow row : rows) names.add(String.valueOf(row.getDocument().getProperty("nome")));
        return names;
    }

    @Test
    public void validProducerIsSavedAndShownInSpinner() throws Exception {
        host = new Host();
        main = host.guestMain();
        Dialog d = openDialog();
        fill(d, "João Silva", "11144477735");
        assertEquals("111.444.777-35", ((EditText) d.findViewById(R.id.cpfProdutor)).getText().toString());
        // A valid entry closes the dialog, while the rejected cases below keep it open.
        assertTrue(!d.isShowing());

        QueryEnumerator rows = ((Application) Host.app()).getDatabase().getView("cliente/produtores").createQuery().run();
        assertEquals(1, rows.getCount());
        Document doc = rows.getRow(0).getDocument();
        assertEquals("cliente", doc.getProperty("type"));
        assertEquals("111.444.777-35", doc.getProperty("cpf"));

        Spinner spinner = (Spinner) main.findViewById(R.id.produtores);
        assertTrue(host.runUntil(3000, () -> spinner.getCount() == 1));
        assertEquals("João Silva", ((Document) spinner.getItemAtPosition(0)).getProperty("nome"));
        assertTrue(Host.texts(spinner).contains("João Silva"));
    }

    @Test
    public void shortNameOrInvalidCpfShowsMessageAndSavesNothing() throws Exception {
        host = new Host();
        main = host.guestMain();
        Dialog d = openDialog();
        // "Joao" has exactly four letters, one short of the more-than-four rule, so it is
        // rejected.
        fill(d, "Joao", "11144477735");
        assertEquals("Nome do produtor precisa ter mais de 4 letras", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.cpfProdutor)).setText("");
        // These are the same digits as the valid CPF except the last one, which the validity check
        // rejects.
        fill(d, "João Silva", "11144477736");
        assertEquals("O CPF parece ser inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Neither rejected attempt saved a producer.
        assertTrue(produtores().isEmpty());
    }
}
