/*
 * Launches the app's launcher entry against a stub server whose version file the test writes. A
 * first run lands on LoginActivity. returningRun clears first_run, serves a chosen version code,
 * and expects WelcomeActivity and ChatHeadService as the first started service. Free space
 * registered with ShadowStatFs then decides whether the lowSpace flag and its dialog appear. The
 * served version, compared with the installed 91, decides whether an update alert is shown. The
 * first test also checks that the sync worker is enqueued under its unique name.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.daimajia.slider.library.SliderLayout;
import com.evmero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The welcome screen sends a first run to login; later runs show slides and version, start the service, check space and version, schedule the sync worker. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private StubServer server;
    private File version;

    @Before
    public void startServer() throws Exception {
        File data = File.createTempFile("server", ".json");
        data.delete();
        // The server gets this file so that each run can set the version code it reports.
        version = File.createTempFile("version", ".txt");
        server = StubServer.start(80, new File("stubs/server/users.json"), data, version);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Free space on every storage, in 4 KB blocks, as the device reports it. */
    private static void freeBlocks(int blocks) {
        // The arguments are the path, total, free and available blocks. Total is twice the free
        // count, and free equals available.
        ShadowStatFs.registerStats("/", blocks * 2, blocks, blocks);
    }

    private Activity returningRun(int serverVersion) throws Exception {
        // The version JSON is written before launch, so the welcome screen's check reads this
        // run's value.
        Files.write(version.toPath(), ("{\"version_code\": " + serverVersion + ", \"content\": \"Nova versão\"}")
                .getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("first_run", false).commit();
        Host host = new Host();
        Activity welcome = host.launch();
        // This gives 2 s for the service start, the space and version checks and their dialogs.
        host.run(2000);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(host.services.get(0) instanceof ChatHeadService);
        return welcome;
    }

    @Test
    public void firstRunGoesToLoginLaterRunsShowWelcomeAndChecks() throws Exception {
        // Fresh preferences have no first_run flag set to false, so the first launch opens login.
        assertTrue(new Host().launch() instanceof LoginActivity);

        // 100000 blocks of 4 KB is about 400 MB, above the 50 MB limit, so lowSpace stays false.
        freeBlocks(100000);
        Activity welcome = returningRun(92);
        List<String> texts = Host.texts(welcome.getWindow().getDecorView());
        // The installed version code 91 and its name are shown on screen.
        assertTrue(texts.contains("[91] Versão:2.6.9"));
        SliderLayout slider = welcome.findViewById(R.id.slider);
        // The current slide's description is among the screen texts, which shows the slider is
        // populated.
        assertTrue(texts.contains(slider.getCurrentSlider().getDescription()));
        assertFalse(((Application) welcome.getApplication()).lowSpace);

        // the server's version 92 is newer than the installed 91: the update is offered
        ShadowAlertDialog update = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Uma atualização está disponível", update.getTitle().toString());

        // There is exactly one work entry under the unique name, and it is tagged with
        // CBLiteSyncWorker's class name.
        List<WorkInfo> work = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork("CBLiteSyncWorkName").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(CBLiteSyncWorker.class.getName()));
    }

    @Test
    public void lowSpaceWarnsAndCurrentVersionOffersNoUpdate() throws Exception {
        freeBlocks(1000); // 4 MB, below 50 MB
        Activity welcome = returningRun(91);
        // 1000 blocks, about 4 MB, sets the flag and shows the free-space dialog.
        assertTrue(((Application) welcome.getApplication()).lowSpace);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Para executar o MIP Soja corretamente, libere mais espaço e tente novamente", message.getText().toString());
        // A served version of 91 equals the installed one, so no update alert is offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
