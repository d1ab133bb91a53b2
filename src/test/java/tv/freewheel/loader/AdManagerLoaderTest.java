/*
 * Exercises AdManagerLoader end to end under Robolectric. Each test starts a load with handlers
 * that drop their message data into one-slot boxes, then idles the main looper until the loaded
 * box fills. It then checks success flags, messages and the version string of the ad manager
 * built. Fpk files come from FpkAssembler, and upgrades are served by a local HttpServer. setUp
 * resets static loader state because it outlives each loader instance and would otherwise leak
 * between tests.
 */
package tv.freewheel.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.freewheel.loader.fpk.FpkAssembler;

/**
 * Jobs 1 to 5, through AdManagerLoader as a host app calls it, with the example app's assets
 * (built-in version 6.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdManagerLoader loader;
    private final Bundle[] loaded = new Bundle[1];
    private final Bundle[] upgraded = new Bundle[1];

    @Before
    public void setUp() {
        // Restoring the JVM default handler undoes whatever an earlier loader installed, so the
        // crash test sees only the current loader's handling.
        AdManagerLoader.customUEH = null;
        Thread.setDefaultUncaughtExceptionHandler(AdManagerLoader.defaultUEH);
        AdManagerLoader.upgradedAdManagerBuilder = null;
        loader = new AdManagerLoader(Robolectric.buildActivity(Activity.class).setup().get());
        loader.resetAdManagerBuilder();
        loader.clearMockBuiltInFpkPath();
    }

    @After
    public void tearDown() {
        loader.clearMockBuiltInFpkPath();
    }

    private Handler keepInto(Bundle[] box) {
        // Clearing happens before loadAdManager runs, so a stale message from the previous load
        // cannot satisfy the next waitFor.
        box[0] = null;
        return new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                box[0] = msg.getData();
            }
        };
    }

    private Bundle waitFor(Bundle[] box) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms sleep, roughly ten seconds plus idling time, and
        // then returns null.
        for (int i = 0; box[0] == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box[0];
    }

    private Bundle load(String location) throws InterruptedException {
        loader.loadAdManager(location, keepInto(loaded), keepInto(upgraded));
        return waitFor(loaded);
    }

    private void assertLoaded(String location, String version) throws InterruptedException {
        Bundle msg = load(location);
        assertTrue(msg.getString("message"), msg.getBoolean("success"));
        // The version check relies on the stub AdManager's toString, which prints "version="
        // followed by the version it was given.
        assertTrue(loader.newAdManager().toString(), loader.newAdManager().toString().contains("version=" + version));
    }

    private void assertRefused(String location, String reason) throws InterruptedException {
        Bundle msg = load(location);
        assertFalse(msg.getBoolean("success"));
        assertTrue(msg.getString("message"), msg.getString("message").contains(reason));
    }

    @Test
    public void loadsTheBuiltInAdManager() throws Exception {
        loader.loadAdManager(keepInto(loaded));
        Bundle msg = waitFor(loaded);
        assertTrue(msg.getBoolean("success"));
        assertTrue(msg.containsKey("totalLoadTime"));
        assertTrue(loader.newAdManager().toString().contains("version=6.0.0, apiVersion=6.0"));
        assertTrue(new File(loader.getBuiltInFpkPath()).exists());
    }

    @Test
    public void localFpkIsUsedOnceTheLoaderVersionIsRecorded() throws Exception {
        // The first load of a new local fpk still yields the built-in 6.0.0; only the second load
        // of the same path gets 6.1.0.
        String path = FpkAssembler.write(tmp.newFile("x.fpk"), "6.1.0").getPath();
        assertLoaded(path, "6.0.0");
        assertLoaded(path, "6.1.0");
    }

    @Test
    public void upgradesFromAServer() throws Exception {
        // notes that gzip leaves at over a thousand bytes
        String xml = FpkAssembler.versionXML("6.1.0", "apiVersion", FpkAssembler.APK).replace("</product>",
                "<notes>" + new BigInteger(8000, new Random(1)).toString(36) + "</notes></product>");
        byte[] fpk = Files.readAllBytes(FpkAssembler.write(tmp.newFile("x.fpk"), xml, FpkAssembler.APK).toPath());
        // Counts requests without a Range header; only the first of them is cut off.
        int[] downloads = { 0 };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // honours Range, sends each body in two parts as a slow link does, and breaks off the first download
            String range = exchange.getRequestHeaders().getFirst("Range");
            // For "bytes=0-N" the handler sends N+1 bytes, capped at the file size, so
            // "bytes=0-99" gives 100; only ranges starting at 0 parse correctly.
            int length = range == null ? fpk.length
                    : Math.min(fpk.length, Integer.parseInt(range.substring("bytes=0-".length())) + 1);
            // The post-increment makes only the first plain request cut; later plain requests
            // complete.
            boolean cut = range == null && downloads[0]++ == 0;
            // For a cut response, length 0 selects chunked encoding, so the client has no declared
            // length and the break shows as a lost connection.
            exchange.sendResponseHeaders(range == null ? 200 : 206, cut ? 0 : length);
            OutputStream body = exchange.getResponseBody();
            // Ten bytes are flushed, then the handler pauses 200 ms, so the client is mid-download
            // when the cut happens.
            body.write(fpk, 0, 10);
            body.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            if (cut)
                throw new IOException("connection lost");
            body.write(fpk, 10, length - 10);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/AdManager.fpk";
            // The first load from a URL still gives the built-in 6.0.0; the download runs in the
            // background and reports on the upgraded handler.
            assertLoaded(url, "6.0.0");
            Bundle msg = waitFor(upgraded);
            assertTrue(msg.getString("message"), msg.getString("message").startsWith("downloadFpk failed"));
            assertLoaded(url, "6.0.0"); // wakes the downloader for another try
            // The retry can resume with a Range request, which the handler answers with 206;
            // either way the upgraded manager must then be 6.1.0.
            msg = waitFor(upgraded);
            assertTrue(msg.getString("message"), msg.getBoolean("success"));
            assertTrue(loader.newUpgradedAdManager().toString().contains("version=6.1.0"));
            assertTrue(new File(loader.getDownloadedFpkPath()).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void crashFromFreeWheelCodeDropsTheLoadedVersion() throws Exception {
        String path = FpkAssembler.write(tmp.newFile("x.fpk"), "6.1.0").getPath();
        assertLoaded(path, "6.0.0");
        assertLoaded(path, "6.1.0");
        // The uncaught exception on a fresh thread reaches the loader's handler. That handler
        // deletes the downloaded fpk and records 6.1.0 as the bad version.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("ad manager crashed");
        });
        crashing.start();
        crashing.join();
        assertFalse(new File(loader.getDownloadedFpkPath()).exists());
        assertEquals("6.1.0", loader.getBadFpkVersion());
        // With 6.1.0 recorded as bad, loading the same path falls back to the built-in 6.0.0.
        assertLoaded(path, "6.0.0");
    }

    @Test
    public void refusesBadLocationsAndFallsBackFromABrokenFpk() throws Exception {
        // The suffix and scheme checks refuse a location before any loading, and the message text
        // is asserted.
        assertRefused(tmp.newFile("x.txt").getPath(), "should have .fpk suffix");
        assertRefused("ftp://127.0.0.1/x.fpk", "not supported fpk location schema");
        File broken = tmp.newFile("broken.fpk");
        Files.write(broken.toPath(), new byte[] { 1, 0, 9, 0, 9, 1, 2, 3 });
        // A broken fpk makes the loader fall back to the built-in one, and that is reported as
        // success.
        assertLoaded(broken.getPath(), "6.0.0");
        // Pointing the built-in path at a missing file removes the fallback, so the same broken
        // fpk now fails; tearDown clears this mock.
        loader.setMockBuiltInFpkPath(tmp.getRoot() + "/missing/builtin.fpk");
        assertRefused(broken.getPath(), "load built-in fpk also failed");
    }
}
