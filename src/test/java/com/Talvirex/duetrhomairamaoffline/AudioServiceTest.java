package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.Talvirex.duetrhomairamaoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every asset and http data source is a one-second track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(P + "extra.STATE")) states.add(intent.getStringExtra(P + "extra.STATE"));
                else texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).clearStartedServices();
        playlist = newPlaylist();
    }

    private Playlist newPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio548761_track_files,
                R.array.Audio548761_track_titles, R.array.Audio548761_track_descriptions, R.array.Audio548761_track_types);
        builder.key = "Audio548761";
        builder.playlistId = "com.Talvirex.duetrhomairamaoffline.Audio548761";
        return builder.build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index != -2) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOfAnAssetOrAnHttpTrackPreparesThenPlays() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(List.of("Second Duet"), texts);
        assertEquals("Second Duet", service.getNowPlayingText());
        assertTrue(service.isLoaded());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        send("PLAY", 2);
        assertEquals("Remote Duet", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseResumeNextPrevAndStop() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("PAUSE", -2);
        assertTrue(service.isPaused());
        send("PLAY", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        send("NEXT", -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("PREV", -2);
        assertEquals(0, playlist.getCurrentIndex());
        send("STOP", -2);
        assertTrue(service.isStopped());
        assertFalse(service.isLoaded());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistThroughItsManager() throws Exception {
        new Playlist.PlaylistLoader(newPlaylist()).save(app, "Audio548761_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "com.Talvirex.duetrhomairamaoffline.Audio548761");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio548761_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Second Duet");
        Intent load = Audio548761_PlaylistManager.createLoadIntent(app, "Audio548761_playlist.json");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(Audio548761_PlaylistManager.ACTION_LOAD, sent.getAction());
        Robolectric.buildService(Audio548761_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio548761", service.getPlaylist().id);
        assertEquals("Second Duet", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // The playlist's own id names it too: a held playlist plays without another load.
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio548761");
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("First Duet", service.getCurrentItem().title);

        // A loaded list without an owner sends no PLAYLIST_ID (Audio548764): it is loaded and played
        service.setPlaylist(null);
        play.removeExtra(P + "extra.PLAYLIST_ID");
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        service.onStartCommand(play, 0, 3);
        sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio548761_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second Duet", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void aTrackTheCacheHoldsCompleteIsPlayedFromItsFile() throws Exception {
        String remote = playlist.getItemKey(2);
        File file = new File(app.getFilesDir(), "remote.wav");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(remote, file.getAbsolutePath());
        map.setComplete(remote, true);
        AudioCacheService.registerCache("AudioServiceTest_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFileName("AudioServiceTest_cache.dat");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        service.setPlaylist(playlist);
        send("PLAY", 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
    }
}
