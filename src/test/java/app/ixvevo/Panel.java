/*
 * A JUnit rule that, before each test, copies three data files into a temporary folder, starts a
 * PanelServer on that folder and publishes its address in the panel.url system property. After the
 * test it stops the server, clears the property and deletes the folder. Because the server works
 * on copies, a test can change passwords without touching the files under stubs/panel/data.
 * password reads the copied accounts file, and waitFor drives the main looper for tests that wait
 * on answers from other threads.
 */
package app.ixvevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stub.PanelServer;

/**
 * Starts the panel stand-in on a copy of its data and points the app's requests at it.
 */
public class Panel extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private PanelServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        for (String name : new String[]{"servers.json", "payloads.json", "accounts.properties"}) {
            Files.copy(Path.of("stubs/panel/data", name), folder.getRoot().toPath().resolve(name));
        }
        server = new PanelServer(0, folder.getRoot().toPath());
        // Set only after the server has started, so the app never reads a URL before something is
        // listening there.
        System.setProperty("panel.url", server.url());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("panel.url");
        folder.delete();
    }

    /** The password the stand-in holds for email now. */
    public String password(String email) throws Exception {
        Properties accounts = new Properties();
        // Reread on each call so it sees changes the server wrote during the test; getProperty
        // gives null for an email with no entry.
        try (Reader reader = Files.newBufferedReader(folder.getRoot().toPath().resolve("accounts.properties"))) {
            accounts.load(reader);
        }
        return accounts.getProperty(email);
    }

    /** Runs the main looper until condition holds: requests answer on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds. Each round idles the main looper so that posted callbacks
        // run, then checks the condition, then sleeps 20 ms to give worker threads time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, so the loop ends here once time is up.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
