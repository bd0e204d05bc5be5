/*
 * Exercises Audio548764, whose playlist holds an entry expanded from the server into tracks and
 * saved to Audio548764_playlist.json, with its state readable through
 * Audio548764_PlaylistManager.readStatus. Besides playback, modes, track info, ringtones, sharing
 * and the cache, the tests cover failed lookups, recreation while dialog 3 is up, and a service
 * holding another playlist. The controller from setUp is kept so one test can recreate the
 * activity.
 */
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

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubs.StubWebServer;

/**
 * Audio548764's jobs, through the screen joined to its services, its manager and the stand-in server.
 * Robolectric's removeDialog forgets a dialog without closing it, so a closed dialog 3 is checked
 * as one the screen no longer holds. The screen is tall enough for all six rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Audio548764Test {
    /**
     * Base url shared by REMOTE and by the stream url the unreachable-station test expects in
     * lastBadHtml.
     */
    private static final String SERVER = "http://localhost:" + StubWebServer.port();
    private static final String REMOTE = SERVER + "/audio/remote.wav";

    private ScreenHarness h;
    private ActivityController<Audio548764> controller;
    private Audio548764 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        controller = h.open(Audio548764.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private String rowTitle(int position) {
        return text(row(screen, position), R.id.row_title);
    }

    /** Dialog 2 once the lookup is over, as its text views show it. */
    private View infoShown() throws InterruptedException {
        // The condition is the same as in Audio548761Test, but this screen names its pending field
        // pendingAudioItem.
        return h.latestDialog(() -> screen.pendingAudioItem == null && screen.showingTrackInfo).findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsPlaylistExpandedFromTheServerSavedAndReloaded() {
        assertEquals("Songs", screen.getTitle().toString());
        // The remote playlist entry became its two tracks
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("First Song", rowTitle(0));
        assertEquals("Song Radio", rowTitle(3));
        assertEquals("Remote Two", rowTitle(5));
        assertTrue(shown(screen, R.id.play) && shown(screen, R.id.prev) && shown(screen, R.id.next) && shown(screen, R.id.seekbar));
        assertFalse(shown(screen, R.id.pause));
        assertEquals("No track", text(screen, R.id.track_title));
        // Opening alone saved the expanded list and left the status at SAVED.
        File saved = screen.getFileStreamPath("Audio548764_playlist.json");
        assertEquals(ExpandStatus.SAVED, Audio548764_PlaylistManager.readStatus(screen));
        assertTrue(saved.exists());

        // Refresh expands and saves again
        assertTrue(saved.delete());
        // The file was deleted first, so its reappearance proves refresh saved anew rather than
        // the old file surviving.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        h.settle();
        assertTrue(saved.exists());

        // Without the server, a new screen within the day still shows the saved list
        h.stop();
        // Opened after the server is gone, so the six rows and row 4's title can only come from
        // the saved file.
        screen = h.open(Audio548764.class).get();
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Remote One", rowTitle(4));
    }

    @Test
    public void tapPlaysTheTrackAndControlsFollowTheService() {
        row(screen, 1).performClick();
        h.settle();
        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Second Song", service.getCurrentItem().title);
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(text(screen, R.id.track_title).contains("Second Song"));

        // Next from row 1 plays row 2, the remote song, so the order follows the list.
        screen.findViewById(R.id.next).performClick();
        h.settle();
        assertEquals("Remote Song", service.getCurrentItem().title);

        screen.findViewById(R.id.pause).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() {
        SharedPreferences prefs = screen.getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity", 0);
        // Same shared preferences file as Audio548761Test, under the AudioActivity name.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service(AudioService.class).getRepeatMode());
        // The options menu sets OFF directly; only shuffle is checked on the new screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // A new screen starts from the remembered modes: one more tap turns shuffle off
        screen = h.open(Audio548764.class).get();
        // SHUFFLE was stored by the first screen, so one tap on the new one gives SEQUENTIAL.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Artist and album are registered; year is not, and this screen shows it as empty text
        // where Audio548761 hides a missing tag's view.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Duets");
        h.choose(screen, 0, 6);
        View info = infoShown();
        assertEquals("First Song", text(info, R.id.title_text));
        assertEquals("Rhoma", text(info, R.id.artist_text));
        assertEquals("Duets", text(info, R.id.album_text));
        assertEquals("", text(info, R.id.year_text));
        assertEquals("An asset track", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        h.choose(screen, 3, 6);
        View info = infoShown();
        // The title joins the station name and the current song with a blank line.
        assertEquals("Song Radio\n\nStand-in Song, live", text(info, R.id.title_text));
        // The station text starts with the online status and ends with the bitrate.
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("The station is online."));
        assertTrue(station, station.contains("Maximum listeners: 32"));
        assertTrue(station, station.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnreachableStationGivesTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // The station cannot be reached from here on, so the lookup fails; title and an empty
        // station text still show, and the stream url is kept in lastBadHtml.
        h.stop();
        h.choose(screen, 3, 6);
        View info = infoShown();
        assertEquals("Song Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals(SERVER + "/stream", screen.lastBadHtml);

        // The second time no task starts: the fallback shows the same fields at once
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        assertFalse(screen.showingTrackInfo);
        h.choose(screen, 3, 6);
        // No task is started for the recorded url; the description comes from the item itself.
        assertNull(screen.pendingTask);
        assertEquals("A live stream", text(infoShown(), R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetEndsWithTheFailureToast() {
        // The item is set by hand and dialog 3 is shown directly, skipping the menu; the asset
        // name is one that does not exist.
        screen.pendingAudioItem = new AudioItem("missing.wav", "Gone", "", AudioItem.Source.ASSET);
        screen.showDialog(3);
        h.settle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // Both the dialog and pendingTask are gone, so a failed lookup leaves nothing behind for
        // the next one.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingTask);
    }

    @Test
    public void recreatedWhileTheInfoOfAnAssetIsFetchedAndItsListIsLoading() {
        // Row 0's item is taken from the adapter so the lookup matches a real asset.
        screen.pendingAudioItem = ((AudioListAdapter) list(screen).getAdapter()).getItem(0);
        screen.showDialog(3);
        // recreate() hands back a new instance, and the old screen is not read again.
        screen = controller.recreate().get();
        // The system shows the restored dialog 3 again, before the list is back
        screen.showDialog(3);
        h.settle();
        assertEquals(6, list(screen).getAdapter().getItemCount());
        // Once the list is back, dialog 3 is gone instead of staying up with no lookup behind it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void ringtoneWithPermissionsBecomesTheDefaultRingtone() {
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // Row 1 with group 1 sets the ringtone; row 3 with group 3 is refused with the alarm-sound
        // toast below.
        h.choose(screen, 1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused
        h.choose(screen, 3, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsListeningToText() {
        h.choose(screen, 2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Song " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Row 0 is played first, so the options share names that track, where Audio548761Test with
        // nothing played gets the app label.
        row(screen, 0).performClick();
        h.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Song",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThroughTheContextMenuLandsInTheCacheAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = h.service(AudioCacheService.class);
        // Group 12 downloads and group 19 deletes; each step waits on the cache before checking
        // the file.
        h.choose(screen, 2, 12);
        h.await(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).length() > 0);

        h.choose(screen, 2, 19);
        h.await(() -> !cache.isCached(REMOTE));
        assertFalse(new File(cache.getCachePath(REMOTE)).exists());
    }

    @Test
    public void downloadAndPlayFromAServiceOnAnotherListReloadsThisScreensList() throws Exception {
        AudioService service = h.service(AudioService.class);
        // The service is handed a playlist under the key other, so it no longer plays this
        // screen's list.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.key = "other";
        service.setPlaylist(other.build());
        // Group 11 on row 2 must still reach Remote Song playing, so this screen's list is put
        // back into the service first.
        h.choose(screen, 2, 11);
        h.await(() -> service.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertEquals("Remote Song", service.getCurrentItem().title);
    }
}
