/*
 * Runs a signed-in user against a stub sync server on port 80. Each test starts a fresh server and
 * stops it afterwards. The first test shows both directions of continuous replication: a locally
 * created producer reaches the server, and a server document arrives locally. It then stops those
 * replications and starts WorkManager's job by hand, showing that the periodic worker pulls once
 * and stops cleanly. The second test restarts the server so the stored session is refused, and
 * waits for the authentication notification.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import androidx.work.impl.background.systemjob.SystemJobService;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.replicator.Replication;
import com.evmero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The signed-in user's database syncs both ways with the sync server, continuously and by the periodic worker. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final String USER = "111.444.777-35";
    private StubServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        // createTempFile yields a unique path. Deleting the file at once means no data file exists
        // when the server starts.
        data = File.createTempFile("server", ".json");
        data.delete();
        // The server's arguments are the port, the users file, the data file and the version file.
        server = StubServer.start(80, new File("stubs/server/users.json"), data, new File("stubs/server/version.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A returning signed-in user: the app starts and its welcome screen offers to continue. */
    private Host signedIn() throws Exception {
        final Host host = new Host();
        host.signedIn(USER, "senha123");
        return host;
    }

    private String putOnServer(String id) throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", id);
        doc.put("type", "cliente");
        doc.put("channels", Arrays.asList(USER));
        return server.putDoc(doc);
    }

    @Test
    public void documentsGoBothWaysContinuouslyAndByTheWorker() throws Exception {
        final Host host = signedIn();
        final Application app = (Application) Host.app();
        final Database db = app.getDatabase();

        ProdutoresAdapter.createProdutor("Fazenda Local", "52998224725", app);
        String localId = null;
        // The producer's id is generated, so it is found by scanning every document for its nome.
        // With no match, localId stays null and the push check looks up null.
        for (QueryRow row : db.createAllDocumentsQuery().run()) {
            if ("Fazenda Local".equals(row.getDocument().getProperty("nome"))) localId = row.getDocumentId();
        }
        final String pushed = localId;
        // The server holding the document proves the push replication sent it.
        assertTrue("pushed", host.runUntil(15000, () -> server.getDoc(pushed) != null));
        putOnServer("cliente-servidor");
        assertTrue("pulled", host.runUntil(15000, () -> db.getExistingDocument("cliente-servidor") != null));

        // the periodic worker, run by WorkManager's job as the device's job scheduler starts it;
        // the continuous replications are stopped first, so only the worker's sync can pull
        app.sync.destroyReplications();
        // This document is added after the continuous replications are destroyed, so only the
        // worker's sync can bring it down.
        putOnServer("cliente-worker");
        final JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The sync work reaches JobScheduler asynchronously, so the test waits for a pending job
        // before taking the first one.
        assertTrue("sync work scheduled", host.runUntil(10000, () -> !jobs.getAllPendingJobs().isEmpty()));
        JobInfo job = jobs.getAllPendingJobs().get(0);
        // The job is run the way the scheduler would run it. A SystemJobService is built and
        // onStartJob is called with the pending job's id and extras. The remaining JobParameters
        // arguments are null, zero or false.
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        assertTrue("worker pulled", host.runUntil(15000, () -> db.getExistingDocument("cliente-worker") != null));
        Replication pull = app.sync.getPullReplication();
        // The worker's pull is one-shot, not continuous. It must reach STOPPED with no last error,
        // showing it finished rather than failed.
        assertFalse(pull.isContinuous());
        assertTrue(host.runUntil(5000, () -> pull.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED));
        assertNull(pull.getLastError());
    }

    @Test
    public void rejectedSessionRaisesAuthenticationNotification() throws Exception {
        final Host host = signedIn();
        final NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // Notification id 172 must be absent before the restart, so its later appearance is caused
        // by the refusal.
        assertNull(shadowOf(nm).getNotification(172));
        // the server forgets its sessions: the stored cookie is refused with 401
        server.stop();
        // The server restarts on the same data and version files, so the documents remain while
        // the sessions are lost.
        server = StubServer.start(80, new File("stubs/server/users.json"), data, new File("stubs/server/version.txt"));
        assertTrue(host.runUntil(15000, () -> shadowOf(nm).getNotification(172) != null));
    }
}
