/*
 * Checks StreamMetadataTask against StubWebServer. A live status page must come back as
 * StationInfo, while a dead port or a missing page must give an error followed by the empty info.
 * parse must accept only a body of six numbers and a title. fetch collects the listener's calls
 * into one list, with an error adding its text and its status as two entries. The @After hook
 * stops whatever server the test started.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    /**
     * Stays null in tests that never call startServer.
     */
    private StubWebServer server;

    @After
    public void stopServer() {
        ScreenHarness.stopServer(server);
    }

    /** Runs the task on the uri and returns what its listener got, in order. */
    static List<Object> fetch(String uri) throws InterruptedException {
        final List<Object> calls = new ArrayList<>();
        new StreamMetadataTask(new StreamMetadataTask.ResultListener() {
            @Override
            public void onResult(StationInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String text, int status) {
                calls.add(text);
                calls.add(status);
            }
        }).execute(uri);
        // The fetch runs on a real background thread; its result is posted to the main looper
        for (long end = System.currentTimeMillis() + 20000;
             !(calls.size() > 0 && calls.get(calls.size() - 1) instanceof StationInfo)
                     && System.currentTimeMillis() < end; ) {
            // The loop ends only once the last call is a StationInfo. This covers the error case
            // too, because there the empty info follows the text and status. A task that never
            // delivers one returns after 20 seconds with whatever arrived.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls;
    }

    private String startServer() throws Exception {
        server = ScreenHarness.serverOnFreePort();
        return "http://localhost:" + StubWebServer.port() + "/stream";
    }

    @Test
    public void liveStreamStatusComesBackAsStationInfo() throws Exception {
        String uri = startServer();
        server.title = "Duet, Part 1 & 2";
        server.bitrate = 96;
        server.maxListeners = 50;
        HttpURLConnection listener = (HttpURLConnection) new URL(uri).openConnection();
        try {
            InputStream audio = listener.getInputStream();
            // Reading data means the stub has already counted this connection, so current, peak
            // and unique are each 1 when the status is fetched.
            audio.read(new byte[16]);

            List<Object> calls = fetch(uri);

            // Exactly one call, so no error came before the info.
            assertEquals(1, calls.size());
            StationInfo info = (StationInfo) calls.get(0);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(1, info.peakListeners);
            assertEquals(50, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(96, info.bitrate);
            // The stub sends this title escaped as &amp;, so the task must give back the plain
            // ampersand.
            assertEquals("Duet, Part 1 & 2", info.getDescription());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void noUsableStatusPageGivesErrorWithTheUriThenEmptyInfo() throws Exception {
        // A port from freePort with no server started on it.
        String down = "http://localhost:" + ScreenHarness.freePort() + "/stream";
        List<Object> calls = fetch(down);
        assertEquals(down, calls.get(0));
        assertEquals(StreamMetadataTask.ERROR_UNREACHABLE, calls.get(1));
        // assertSame: the empty info is a single shared instance.
        assertSame(StationInfo.empty(), calls.get(2));

        String uri = startServer();
        // With statusPage false, the stub answers /7.html from its file handler, which gives 404
        // when no such file exists.
        server.statusPage = false;
        calls = fetch(uri);
        assertEquals(uri, calls.get(0));
        assertEquals(StreamMetadataTask.ERROR_NOT_STATUS_PAGE, calls.get(1));
        assertSame(StationInfo.empty(), calls.get(2));
    }

    @Test
    public void onlyABodyOfSixNumbersAndATitleIsAStatusPage() {
        assertNull(StreamMetadataTask.parse("<html><body>Welcome, listener</body></html>"));
        // Rejected inputs: a non-numeric fifth field, and a body without html and body tags. The
        // last line shows that tag case does not matter and that an empty title is accepted.
        assertNull(StreamMetadataTask.parse("<html><body>1,1,2,32,x,128,Song</body></html>"));
        assertNull(StreamMetadataTask.parse("1,1,2,32,1,128,Song"));
        assertEquals("", StreamMetadataTask.parse("<HTML><BODY>0,0,0,32,0,64,</BODY></HTML>").getDescription());
    }
}
