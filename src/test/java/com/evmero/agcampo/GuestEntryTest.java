package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evmero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The guest button restarts the app by its alarm, which opens the guest's seed database and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuestEntryTest {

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
    public void guestButtonRestartsIntoMainScreenWithSeedData() throws Exception {
        final Host host = new Host();
        Activity login = host.launch();
        assertTrue(login instanceof LoginActivity);

        login.findViewById(R.id.guestLoginButton).performClick();
        final Application app = (Application) login.getApplication();
        assertTrue(app.getGuestBoolean());

        assertTrue("welcome shows continue", host.welcomeOffersToContinue());
        assertNotNull(app.getDatabase().getExistingDocument("cultura-soja"));
        // the guest database is the one a restarted app opens again
        assertEquals(app.getDatabase().getName(), app.getDatabaseForGuest().getName());

        host.top().findViewById(R.id.continue_button).performClick();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity_v2);
    }
}
