/*
 * Runs FileDownloader's work directly on the test thread against a StubWebServer on a free port.
 * Each download is judged by the local broadcasts it sends, which ScreenHarness.record captures.
 * Each test builds a start intent with the source URI and target path extras and calls
 * onHandleIntent. It then idles the main looper so the queued broadcasts reach the recorder before
 * the latest one of an action is checked. The cancel test adds its own slow HttpServer and a
 * worker thread, so a cancel can arrive while a download is still reading.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "com.Talvirex.duetrhomairamaoffline.";
    /**
     * The served file's URL, built in setUp once the server's port is known.
     */
    private String remote;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private StubWebServer server;
    private FileDownloader downloader;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Must come before remote is built: serverOnFreePort sets the port setting that
        // StubWebServer.port() then reports, and tearDown restores it.
        server = ScreenHarness.serverOnFreePort();
        remote = "http://localhost:" + StubWebServer.port() + "/audio/remote.wav";
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // All four outcome actions share the FileDownloader.broadcast. prefix, e.g. P +
        // "FileDownloader.broadcast.ERROR".
        broadcasts = ScreenHarness.record(P + "FileDownloader.broadcast.", "DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED");
    }

    @After
    public void tearDown() {
        ScreenHarness.stopServer(server);
    }

    /**
     * Builds a start intent the way a caller of the service would; the extra keys carry the full
     * package prefix.
     */
    private Intent download(String uri, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        return intent;
    }

    /**
     * Gives the most recent recorded broadcast of the action, or null when none came.
     */
    private Intent last(String action) {
        // LocalBroadcastManager hands broadcasts over on the main looper, so without idling it the
        // list would still lack them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent i : broadcasts) if (i.getAction().equals(P + "FileDownloader.broadcast." + action)) found = i;
        return found;
    }

    @Test
    public void downloadsServedFileAndBroadcastsDownloaded() throws Exception {
        File to = new File(tmp.getRoot(), "track.wav");
        downloader.onHandleIntent(download(remote, to));

        Intent done = last("DOWNLOADED");
        assertNotNull(done);
        assertEquals(remote, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        // The download must be exactly as long as the file in the served folder.
        assertEquals(new File("stubs/www/audio/remote.wav").length(), to.length());
    }

    @Test
    public void refusedContentTypeAndMissingFileEndInError() throws Exception {
        Intent intent = download(remote, new File(tmp.getRoot(), "refused.wav"));
        // Listing the served file's own type as unacceptable turns an otherwise good download into
        // an error whose message names that type.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("audio/wav")));
        downloader.onHandleIntent(intent);
        Intent error = last("ERROR");
        assertNotNull(error);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("audio/wav"));
        assertFalse(new File(tmp.getRoot(), "refused.wav").exists());

        // Clearing the record keeps the first half's ERROR from satisfying the second half's
        // checks.
        broadcasts.clear();
        // Replacing "remote" turns the URL into .../audio/missing.wav, a path the server has no
        // file for.
        downloader.onHandleIntent(download(remote.replace("remote", "missing"), new File(tmp.getRoot(), "x")));
        assertNotNull(last("ERROR"));
        assertEquals(null, last("DOWNLOADED"));
    }

    @Test
    public void cancelOfRunningDownloadEndsCancelled() throws Exception {
        // A server that sends more than one progress step of a file and then holds the connection open.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch sending = new CountDownLatch(1);
        // Port 0 takes any free port, and backlog 0 leaves the queue length to the system default.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 5 MiB (5 << 20 bytes) but sends only 3 MiB before waiting, so the client
            // sees a body that is still incomplete.
            exchange.sendResponseHeaders(200, 5 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3 << 20]);
            out.flush();
            sending.countDown();
            try {
                // Holds the connection open for up to 10 s, until the test has sent its cancel and
                // releases it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            try {
                out.write(new byte[2 << 20]);
                out.close();
            } catch (java.io.IOException ignored) {
                // the cancelled download has hung up
            }
        });
        slow.start();
        try {
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            // onHandleIntent blocks while reading, so it runs on its own thread and the test
            // thread stays free to cancel.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download(uri, new File(tmp.getRoot(), "slow.wav"))));
            worker.start();
            // Waits until the first 3 MiB are out, so the cancel hits a download already in
            // progress.
            assertTrue(sending.await(10, TimeUnit.SECONDS));

            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
            cancel.putExtra(P + "extra.FROM_URI", uri);
            // Sent through onStartCommand, the path a start request takes on arrival, rather than
            // queued behind the onHandleIntent that is still running.
            downloader.onStartCommand(cancel, 0, 2);
            // Releasing the server lets it write the rest or fail on the closed connection, so the
            // worker's read ends.
            release.countDown();
            worker.join(10000);

            assertNotNull(last("CANCELLED"));
            assertEquals(null, last("DOWNLOADED"));
            // No part of the file is left, or the next download would take it as complete
            assertFalse(new File(tmp.getRoot(), "slow.wav").exists());

            // The service goes on to the download queued behind it; the queued cancel is no job
            downloader.onHandleIntent(cancel);
            downloader.onHandleIntent(download(remote, new File(tmp.getRoot(), "next.wav")));
            assertNotNull(last("DOWNLOADED"));
            assertEquals(null, last("ERROR"));
        } finally {
            // stop(0) shuts the server without waiting for open exchanges.
            slow.stop(0);
        }
    }

    @Test
    public void glideStartedWithTheManifestAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // PREFER_ARGB_8888 here shows the app's Glide configuration was applied when Glide.get
        // built the instance.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
