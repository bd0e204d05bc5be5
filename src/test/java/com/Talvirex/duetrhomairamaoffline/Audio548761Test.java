/*
 * Drives a real Audio548761 under Robolectric at a 360 by 1000 dp screen size. Tests click rows
 * and buttons or pick context and options menu items, then read the outcome back from
 * AudioService, shared preferences, toasts, started intents, RingtoneManager and the track-info
 * dialog's views. Each test starts from the screen opened in setUp.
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

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubWebServer;

/** Audio548761's jobs, through the screen joined to its services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class Audio548761Test {
    /**
     * Built from the server's port so it equals the uri the remote row carries; the share and
     * download tests compare against it.
     */
    private static final String REMOTE = "http://localhost:" + StubWebServer.port() + "/audio/remote.wav";

    private ScreenHarness h;
    private Audio548761 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        screen = h.open(Audio548761.class).get();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * The condition passed is that pendingItem is cleared and showingTrackInfo is set, meaning the
     * lookup has finished and its result has been put up.
     */
    private Dialog dialogShowing() throws InterruptedException {
        return h.latestDialog(() -> screen.pendingItem == null && screen.showingTrackInfo);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals("Duets", screen.getTitle().toString());
        assertEquals("First Duet", text(row(screen, 0), R.id.row_title));
        // Row 3 is the live stream, used again by the stream, refusal and status-page tests.
        assertEquals("A live stream", text(row(screen, 3), R.id.row_description));
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        assertTrue(shown(screen, R.id.seekbar) && shown(screen, R.id.prev) && shown(screen, R.id.next));
        assertEquals("0:00", text(screen, R.id.time_current));
        // No parent screen exists, so there is no Up arrow
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tapPlaysTheTrackAndControlsFollowTheService() {
        // Playback state is read from the AudioService itself, then the play and pause buttons and
        // the title line are checked to follow it.
        row(screen, 1).performClick();
        h.settle();
        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Second Duet", service.getCurrentItem().title);
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(text(screen, R.id.track_title).contains("Second Duet"));

        screen.findViewById(R.id.pause).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        // While paused the time blinks
        boolean before = shown(screen, R.id.time_current);
        // 500 ms equals TitleBlinker's beat, so one toggle is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!before, shown(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() {
        // The preferences file is named after AudioActivity, not this class, and Audio548764Test
        // reads the same name, so the modes live in one shared file.
        SharedPreferences prefs = screen.getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps end at ALL_TRACKS, and the service's repeat mode is checked to match the stored
        // one.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service(AudioService.class).getRepeatMode());
        // The options menu sets ONE_TRACK directly, which the new screen below must start from.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // A new screen starts from the remembered modes: one more tap goes on to all tracks
        screen = h.open(Audio548761.class).get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Shuffle was left at SHUFFLE by the first screen, so one tap here gives SEQUENTIAL.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Tags are registered for the data source "asset" before the menu choice; album is left
        // unregistered, and the dialog is expected to hide its view rather than show it empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        // Group 6 is the same group that Audio548766Test's trackInfo helper sets for track info.
        h.choose(screen, 0, 6);
        View info = dialogShowing().findViewById(R.id.scrollview);
        assertEquals("First Duet", text(info, R.id.title_text));
        assertEquals("Rhoma", text(info, R.id.artist_text));
        assertEquals("1977", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("An asset track", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        h.choose(screen, 3, 6);
        View info = dialogShowing().findViewById(R.id.scrollview);
        // startsWith, because the current song may follow the station name, as Audio548764Test
        // shows.
        assertTrue(text(info, R.id.title_text).startsWith("Duet Radio"));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("The station is online."));
        assertTrue(station, station.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void ringtoneWithPermissionsBecomesTheDefaultRingtone() {
        // Storage permission, mounted storage and a GSM phone type are all set first; the null
        // check before the choice shows the ringtone was unset until then.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        h.choose(screen, 0, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    private List<Integer> groups(int position) {
        // Inflates the row's context menu into a builder and returns each item's group id in
        // order.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void cacheActionsOnlyForARemoteFileAndRingtoneOnlyWithTelephony() {
        // Row 2 is the remote file and alone gets groups 11 to 19 (without 15) ahead of the shared
        // ones; with no phone type, group 1 drops out, and the ringtone test shows group 1 sets
        // the ringtone.
        assertEquals(Arrays.asList(11, 12, 13, 14, 16, 17, 18, 19, 6, 1, 2, 3, 4), groups(2));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(0));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(3));
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(6, 2, 3, 4), groups(0));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted, so the refusal can only come from the item being a live
        // stream.
        h.choose(screen, 3, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        // With no status page the stream's url is recorded in lastBadHtml; the second lookup, made
        // with the page back, still shows no station text because that url is not asked again.
        h.server.statusPage = false;
        h.choose(screen, 3, 6);
        View info = dialogShowing().findViewById(R.id.scrollview);
        assertEquals("Duet Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://localhost:18765/stream", screen.lastBadHtml);

        ShadowDialog.getLatestDialog().dismiss();
        h.server.statusPage = true;
        h.choose(screen, 3, 6);
        info = dialogShowing().findViewById(R.id.scrollview);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToText() {
        h.choose(screen, 2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 2's share text is its title followed by its uri.
        assertEquals("Listening to Remote Duet " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // From the options menu with nothing played, the text names the app's label instead of a
        // track.
        assertEquals("Listening to Duet Rhoma Irama Offline",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadOfARemoteTrackLandsInTheCache() throws Exception {
        AudioCacheService cache = h.service(AudioCacheService.class);
        h.choose(screen, 2, 12);
        // The cache is awaited before its file is checked, and the file must be non-empty, not
        // merely present.
        h.await(() -> cache.isCached(REMOTE));
        assertTrue(cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).length() > 0);
    }
}
