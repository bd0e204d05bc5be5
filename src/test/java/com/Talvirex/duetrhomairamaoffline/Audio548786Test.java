package com.Talvirex.duetrhomairamaoffline;

import static com.Talvirex.duetrhomairamaoffline.ScreenHarness.list;
import static com.Talvirex.duetrhomairamaoffline.ScreenHarness.row;
import static com.Talvirex.duetrhomairamaoffline.ScreenHarness.shown;
import static com.Talvirex.duetrhomairamaoffline.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubs.StubWebServer;

/** Audio548786's jobs, through the screen joined to its services, its helpers and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class Audio548786Test {
    private static final String HOST = "http://localhost:" + StubWebServer.port();
    private static final String REMOTE = HOST + "/audio/remote.wav";

    private ScreenHarness h;
    private Audio548786 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        screen = h.open(Audio548786.class).get();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Waits for the track info dialog (2) and returns its view. */
    private View trackInfo() throws InterruptedException {
        return h.latestDialog(() -> screen.gettingTrackItem == null && screen.trackInfoShowing).findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsExpandedPlaylist() {
        assertEquals("Classics", screen.getTitle().toString());
        // The remote playlist entry became its two tracks
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("First Classic", text(row(screen, 0), R.id.row_title));
        assertEquals("Remote Two", text(row(screen, 5), R.id.row_title));
        assertEquals(HOST + "/audio/remote2.wav", ((AudioListAdapter) list(screen).getAdapter()).getItem(5).uri);
        assertTrue(shown(screen, R.id.play) && shown(screen, R.id.seekbar) && shown(screen, R.id.prev) && shown(screen, R.id.next));
        assertFalse(shown(screen, R.id.pause));
        assertEquals("No track", text(screen, R.id.track_title));
        // The expanded list was saved for the next start
        assertTrue(screen.getFileStreamPath(Audio548786.JSON_FILENAME).exists());
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndARestartReusesTheSavedList() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, list(screen).getAdapter().getItemCount());

        // Within a day the saved list is loaded again, without asking the server
        h.server.stop();
        screen = h.open(Audio548786.class).get();
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Remote Two", text(row(screen, 5), R.id.row_title));
    }

    @Test
    public void tapPlaysTheTrackAndControlsFollowTheService() {
        row(screen, 2).performClick();
        h.settle();
        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Remote Classic", service.getCurrentItem().title);
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(text(screen, R.id.track_title).contains("Remote Classic"));

        screen.findViewById(R.id.pause).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));

        screen.findViewById(R.id.next).performClick();
        h.settle();
        assertEquals("Classic Radio", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() {
        SharedPreferences prefs = screen.getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service(AudioService.class).getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // A new screen starts from the remembered modes: one more tap goes on to all tracks
        screen = h.open(Audio548786.class).get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Classics");
        h.choose(screen, 1, 6);
        View info = trackInfo();
        assertEquals("Second Classic", text(info, R.id.title_text));
        assertEquals("Rhoma", text(info, R.id.artist_text));
        assertEquals("Classics", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Another asset track", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        h.choose(screen, 3, 6);
        View info = trackInfo();
        assertTrue(text(info, R.id.title_text).startsWith("Classic Radio"));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("The station is online."));
        assertTrue(station, station.contains("Bitrate: 128 kbps"));
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        h.server.statusPage = false;
        h.choose(screen, 3, 6);
        View info = trackInfo();
        assertEquals("Classic Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(HOST + "/stream", screen.lastBadHtml);

        // The bad site is remembered: the next request shows at once, with no lookup
        screen.trackInfoShowing = false;
        h.choose(screen, 3, 6);
        assertNull(screen.trackInfoTask);
        assertEquals("Classic Radio", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void missingAssetShowsTitleOnlyAndNoItemEndsWithAToast() throws Exception {
        screen.gettingTrackItem = new AudioItem("missing.wav", "Lost Classic", "Not there", AudioItem.Source.ASSET);
        screen.showDialog(3);
        View info = trackInfo();
        assertEquals("Lost Classic", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));

        screen.showDialog(3);
        h.settle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAfterTheStoragePermissionBecomesTheDefaultRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        h.choose(screen, 0, 1);
        // The storage permission is asked for first, with the sound type as the request code
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        h.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused
        h.choose(screen, 3, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningToText() {
        h.choose(screen, 2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Classic " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Duet Rhoma Irama Offline",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysTheRemoteTrackOnceCached() throws Exception {
        AudioCacheService cache = h.service(AudioCacheService.class);
        AudioService service = h.service(AudioService.class);
        h.choose(screen, 2, 11);
        h.await(() -> service.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertTrue(cache.isCached(REMOTE));
        assertEquals("Remote Classic", service.getCurrentItem().title);
    }

    @Test
    public void downloadAndDeleteOfTheRemoteTrackThroughTheContextMenu() throws Exception {
        AudioCacheService cache = h.service(AudioCacheService.class);
        h.choose(screen, 2, 12);
        h.await(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.length() > 0);

        h.choose(screen, 2, 19);
        h.await(() -> !file.exists() && !cache.isCached(REMOTE));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void theCacheSyncOnReconnectDropsARecordWhoseFileIsGone() throws Exception {
        AudioCacheService cache = h.service(AudioCacheService.class);
        ActivityController<Audio548786> controller = h.open(Audio548786.class);
        screen = controller.get();
        h.choose(screen, 2, 12);
        h.await(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).delete());

        // Back on screen, the cache service is bound again and CacheSyncTask checks the files
        controller.pause().stop().restart().resume();
        h.await(() -> !cache.isCached(REMOTE));
        assertFalse(cache.isCached(REMOTE));
        assertTrue(cache.isTracked(REMOTE));
    }
}
