/*
 * Drives the playlist managers of four screens by calling their onHandleIntent and onStartCommand
 * directly with EXPAND, LOAD and CANCEL intents. These are shaped like the screens' own, and one
 * StubWebServer serves the whole class. A receiver registered per test records the PLAYLIST_* and
 * ERROR broadcasts of all four screens. Each test checks the order of their last action words, the
 * STATUS and PLAYLIST_ID extras, and the playlist a manager and AudioService hold afterwards.
 * Since manager764 builds a new service on every call, state passes between calls only through the
 * managers' and AudioService's static playlists and the saved file FILE in the files folder.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import stubs.StubWebServer;

/** The playlist managers driven by the intents their screens send, with the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read and send, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.";
    /**
     * The one saved-playlist file name that every expand writes and every load reads.
     */
    private static final String FILE = "test_playlist.json";
    /**
     * Left null when another run already holds the port, so stopServer leaves that run's server
     * alone.
     */
    private static StubWebServer server;

    private List<Intent> received;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        try {
            server = new StubWebServer(new File("stubs/www")).start();
        } catch (BindException e) {
            server = null; // another run's stand-in already serves the same folder on this port
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // 4 screens times 5 names gives 20 actions, each like
        // "Audio548764.PlaylistManager.broadcast.PLAYLIST_SAVED" before record adds the package
        // prefix.
        for (String screen : new String[]{"Audio548761", "Audio548764", "Audio548766", "Audio548786"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(screen + ".PlaylistManager.broadcast." + name);
            }
        }
        received = ScreenHarness.record("com.Talvirex.duetrhomairamaoffline.", actions.toArray(new String[0]));
    }

    /**
     * Adds the package prefix to actions such as Audio548764.PlaylistManager.action.EXPAND.
     */
    private static Intent intent(String screen, String action) {
        return new Intent("com.Talvirex.duetrhomairamaoffline." + screen + ".PlaylistManager.action." + action);
    }

    /**
     * The four resource ids name parallel arrays of one screen's track files, titles, descriptions
     * and types. SAVE_AFTER_EXPANDING makes the manager also write FILE, which is why an expansion
     * ends with PLAYLIST_SAVED.
     */
    private static Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /**
     * The tests pass 60000 ms to find the saved file fresh, 5 ms after a 20 ms wait to find it
     * stale, and 0 in the cancel and bad-file tests.
     */
    private static Intent loadIntent(String screen, long maxAge) {
        return intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The broadcasts sent since the last call, by the last word of their actions. */
    private List<String> broadcasts() {
        // Broadcasts reach the receiver only when the main looper runs. received is not cleared
        // here, so the names cover everything since the last clear, which expand764 does itself.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Keeps the text after the last dot, e.g. ...broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        for (Intent intent : received) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /**
     * Needs at least one recorded broadcast; on an empty list get(-1) throws.
     */
    private Intent last() {
        return received.get(received.size() - 1);
    }

    /**
     * A playlist as a screen hands its manager before expansion: only the key, AUTOMATIC load mode
     * and the owner id are set.
     */
    private static Playlist screenPlaylist(String key, String owner) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = key;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistId = owner;
        return builder.build();
    }

    /**
     * A new service object on every call, so nothing carries from one call to the next but static
     * state and files.
     */
    private Audio548764_PlaylistManager manager764() {
        return Robolectric.buildService(Audio548764_PlaylistManager.class).create().get();
    }

    /**
     * Leaves a test with FILE saved, the expanded playlist held by the manager and an empty
     * record.
     */
    private Audio548764_PlaylistManager expand764() {
        Audio548764_PlaylistManager.setLoadedPlaylist(screenPlaylist("Audio548764/playlist_1", null));
        Audio548764_PlaylistManager manager = manager764();
        manager.onHandleIntent(expandIntent("Audio548764", R.array.Audio548764_track_files,
                R.array.Audio548764_track_titles, R.array.Audio548764_track_descriptions, R.array.Audio548764_track_types));
        // Idling first delivers the expansion's broadcasts, so the clear removes them instead of
        // letting them arrive during the test.
        broadcasts();
        received.clear();
        return manager;
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesTheTracks() {
        Playlist before = screenPlaylist("Audio548764/playlist_1", null);
        // The manager expands the playlist set here, so it must be set before onHandleIntent.
        Audio548764_PlaylistManager.setLoadedPlaylist(before);
        manager764().onHandleIntent(expandIntent("Audio548764", R.array.Audio548764_track_files,
                R.array.Audio548764_track_titles, R.array.Audio548764_track_descriptions, R.array.Audio548764_track_types));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("Audio548764/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio548764_PlaylistManager.getLoadedPlaylist();
        // The manager and AudioService must hold the very same expanded object, not copies.
        assertSame(expanded, AudioService.getExpandedPlaylist());
        // two assets, a remote file and a live stream, then the two files of remote.m3u
        assertEquals(6, expanded.size());
        // Index 5 is the second file listed in the expanded remote.m3u.
        assertEquals("http://localhost:18765/audio/remote2.wav", expanded.getItem(5).uri);
        assertEquals("Remote Two", expanded.getItem(5).title);
        assertTrue(expanded.getItem(5).isCacheable());
        assertTrue(expanded.getItem(3).source.isLiveStream());
        // Saving leaves FILE in the files folder, and readStatus then reports SAVED.
        assertTrue(new File(context.getFilesDir(), FILE).isFile());
        assertEquals(ExpandStatus.SAVED, Audio548764_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadOfASavedFileHandsThePlaylistOn() {
        expand764();
        Playlist expanded = Audio548764_PlaylistManager.getLoadedPlaylist();

        // 60000 ms is far above the file's age, so the load succeeds.
        manager764().onHandleIntent(loadIntent("Audio548764", 60000L));

        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals("Audio548764/playlist_1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio548764_PlaylistManager.getLoadedPlaylist();
        assertSame(loaded, AudioService.getLoadedPlaylist());
        // isSame holds for the same logical list while matches fails, since loading built a new
        // object.
        assertTrue(loaded.isSame(expanded));
        assertFalse(loaded.matches(expanded));
        assertEquals(expanded.size(), loaded.size());
        // A successful load within its maximum age moves the status from SAVED to FRESH.
        assertEquals(ExpandStatus.FRESH, Audio548764_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadWithoutAFileIsNotFound() {
        // No expand ran first, so there is no FILE to read.
        manager764().onHandleIntent(loadIntent("Audio548764", 60000L));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileOlderThanTheMaximumAgeIsStale() throws Exception {
        expand764();
        // 20 ms of sleep makes the file older than the 5 ms limit used next.
        Thread.sleep(20);

        manager764().onHandleIntent(loadIntent("Audio548764", 5L));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheExpansionAndLaterLoads() {
        Audio548764_PlaylistManager.setLoadedPlaylist(screenPlaylist("Audio548764/playlist_1", null));
        Audio548764_PlaylistManager manager = manager764();
        // The cancel arrives through onStartCommand before any work is handled, and both the
        // expansion and the load handled after it are refused.
        manager.onStartCommand(intent("Audio548764", "CANCEL"), 0, 1);

        manager.onHandleIntent(expandIntent("Audio548764", R.array.Audio548764_track_files,
                R.array.Audio548764_track_titles, R.array.Audio548764_track_descriptions, R.array.Audio548764_track_types));
        manager.onHandleIntent(loadIntent("Audio548764", 0L));

        // only errors: the cancelled expansion, then the cancelled load
        for (String name : broadcasts()) assertEquals("ERROR", name);
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio548764/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion saved nothing.
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsAnError() throws Exception {
        // A file with the right name but no playlist inside; the load reports ERROR_LOADING rather
        // than NOT_FOUND or STALE.
        java.nio.file.Files.write(new File(context.getFilesDir(), FILE).toPath(), "<html>".getBytes());

        manager764().onHandleIntent(loadIntent("Audio548764", 0L));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void manager761ExpandsAndLoads() {
        // Each manager class keeps its playlist under its own accessor names: setCurrentPlaylist
        // here, setLoadedPlaylist for 764, setLastLoadedPlaylist for 766.
        Audio548761_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio548761/playlist_0", null));
        Audio548761_PlaylistManager manager = Robolectric.buildService(Audio548761_PlaylistManager.class).create().get();
        manager.onHandleIntent(expandIntent("Audio548761", R.array.Audio548761_track_files,
                R.array.Audio548761_track_titles, R.array.Audio548761_track_descriptions, R.array.Audio548761_track_types));
        // createLoadIntent builds the LOAD intent this manager expects for FILE, in place of
        // loadIntent.
        manager.onHandleIntent(Audio548761_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        // Four tracks, as many as the arrays list in PlaylistTest, since Playlist.isExpandable is
        // false for these arrays; the manager still reports PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        assertEquals(4, AudioService.getExpandedPlaylist().size());
        Playlist loaded = Audio548761_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.size());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Audio548761/playlist_0", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void manager766ExpandsAPlsOfLiveStreamsAndLoads() {
        Audio548766_PlaylistManager.setLastLoadedPlaylist(screenPlaylist("Audio548766/playlist_0", null));
        Audio548766_PlaylistManager manager = Robolectric.buildService(Audio548766_PlaylistManager.class).create().get();
        manager.onHandleIntent(expandIntent("Audio548766", R.array.Audio548766_track_files,
                R.array.Audio548766_track_titles, R.array.Audio548766_track_descriptions, R.array.Audio548766_track_types));
        manager.onHandleIntent(Audio548766_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(4, AudioService.getExpandedPlaylist().size());
        Playlist loaded = Audio548766_PlaylistManager.getLastLoadedPlaylist();
        assertEquals(4, loaded.size());
        // Index 3 is the station the .pls expansion yields; as a live stream it is not cacheable.
        AudioItem station = loaded.getItem(3);
        assertEquals("http://localhost:18765/stream", station.uri);
        assertEquals("Stand-in Station", station.title);
        assertTrue(station.source.isLiveStream());
        assertFalse(station.isCacheable());
    }

    @Test
    public void manager786ExpandsAndLoads() {
        Audio548786_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio548786/playlist_0", null));
        Audio548786_PlaylistManager manager = Robolectric.buildService(Audio548786_PlaylistManager.class).create().get();
        manager.onHandleIntent(expandIntent("Audio548786", R.array.Audio548786_track_files,
                R.array.Audio548786_track_titles, R.array.Audio548786_track_descriptions, R.array.Audio548786_track_types));
        manager.onHandleIntent(Audio548786_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = Audio548786_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals(6, loaded.size());
        assertEquals(6, AudioService.getExpandedPlaylist().size());
        // The loaded playlist keeps the screen's key as its id.
        assertEquals("Audio548786/playlist_0", loaded.id);
        assertEquals("Remote One", loaded.getItem(4).title);
    }
}
