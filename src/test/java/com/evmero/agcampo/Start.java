package com.evmero.agcampo;

import android.app.Activity;

import com.evmero.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * Starts the app as a device would: `mvn -q test -Dtest=Start` (see README). Not one of the tests
 * (surefire runs *Test classes only). Starts the servers' stand-in on port 80, launches the
 * manifest's first launcher entry (or the one of -Dstart.activity, a class name), lets the app run,
 * saves target/screen.png and prints the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = Host.server();
        try {
            Host host = new Host();
            String entry = System.getProperty("start.activity");
            if (entry == null) host.launch();
            else host.launch(entry);
            host.run(Long.getLong("run.ms", 5000));
            Activity screen = host.top();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " -> " + Host.shot(screen, "screen.png"));
            for (String text : Host.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
        } finally {
            server.stop();
        }
    }
}
