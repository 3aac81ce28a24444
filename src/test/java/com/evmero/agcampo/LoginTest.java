/*
 * Runs sign-in from the login screen against a stub server on port 80, started before each test
 * and stopped after it. A document in the user's channel is put on the server before the app
 * starts. A wrong password must keep the dialog open with the failure text and leave no user set.
 * The right password must set the user id and a cookie, lead back to the welcome screen with
 * continue, and pull the server document into that user's database.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.evmero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Sign-in with CPF and password at the portal; a wrong password keeps the dialog with the app's message. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInStoresCookieOpensAndSyncsUserDatabase() throws Exception {
        Map<String, Object> remote = new HashMap<>();
        remote.put("_id", "cliente-servidor");
        remote.put("type", "cliente");
        remote.put("nome", "Fazenda do Servidor");
        // The channel is the CPF with punctuation, the same form the app later reports as the
        // current user id.
        remote.put("channels", Arrays.asList("111.444.777-35"));
        server.putDoc(remote);

        final Host host = new Host();
        Activity login = host.launch();
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.basicAuthLoginButton).performClick();
        // The dialog fragment is looked up only after the host has run the click.
        host.run(200);
        LoginDialogFragment dialog = (LoginDialogFragment) login.getFragmentManager().findFragmentByTag("login-alert-dialog");
        final View form = dialog.getView();
        final TextView message = (TextView) form.findViewById(R.id.textView15);

        ((EditText) form.findViewById(R.id.editCPF)).setText("11144477735");
        ((EditText) form.findViewById(R.id.editPassword)).setText("errada");
        form.findViewById(R.id.buttonEntrar).performClick();
        // runUntil keeps stepping the host until the failure text shows, for up to ten seconds on
        // both its clocks.
        assertTrue(host.runUntil(10000, () -> message.getText().toString().equals("Falha na autenticação. Confira usuário e senha.")));
        assertTrue(dialog.getDialog().isShowing());
        final Application app = (Application) login.getApplication();
        // A failed authentication stores no user id.
        assertNull(app.getCurrentUserId());

        ((EditText) form.findViewById(R.id.editPassword)).setText("senha123");
        form.findViewById(R.id.buttonEntrar).performClick();
        assertTrue(host.runUntil(10000, () -> "111.444.777-35".equals(app.getCurrentUserId())));
        assertNotNull(app.getCurrentCookie());

        assertTrue("restarts into the welcome screen with continue", host.welcomeOffersToContinue());
        final Database db = app.getDatabase();
        // The open database must be the one the app names for this user.
        assertEquals(app.getDatabaseForName("111.444.777-35", false).getName(), db.getName());
        // Pulling the document takes time, so the check polls for up to 15 s.
        assertTrue("server document pulled", host.runUntil(15000, () -> db.getExistingDocument("cliente-servidor") != null));
        assertEquals("Fazenda do Servidor", db.getExistingDocument("cliente-servidor").getProperty("nome"));
    }
}
