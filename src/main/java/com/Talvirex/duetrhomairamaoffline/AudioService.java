/*
 * Runs one MediaPlayer for one playlist at a time and reports each change as a local broadcast.
 * Commands arrive in onStartCommand. A PLAY for a playlist the service lacks first sends the
 * caller's load PendingIntent, then waits with a one-shot receiver until a manager hands the list
 * over through the static loadedPlaylist field. playTrack builds a fresh player for each track
 * from an asset, from a cached file of the bound AudioCacheService, or from the network uri, and
 * prepares it asynchronously; onPrepared starts it and onCompletion asks the playlist for the next
 * track. setState is the one place where state changes: it mirrors the state into the playlist,
 * broadcasts it and moves the service in or out of the foreground.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it (action START) to read
 * its state and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; every change is sent
 * as a local broadcast (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is both the starting state and
     * the state after a stop or a failure.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.Talvirex.duetrhomairamaoffline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call reuses this id, so the one notification is replaced rather than a
     * new one added.
     */
    private static final int NOTIFICATION_ID = 5487;

    /** Handed over by the playlist managers on their worker threads, for the service to pick up. */
    private static volatile Playlist loadedPlaylist;
    /**
     * Both fields are volatile because managers write them on worker threads while the service
     * reads them on the main thread; nothing here clears them, so a later read still sees the last
     * list handed over.
     */
    private static volatile Playlist expandedPlaylist;

    /** A playlist manager has loaded this playlist from its file. */
    static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A playlist manager has expanded a playlist into this one. */
    static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static Playlist getExpandedPlaylist() {
        return expandedPlaylist;
    }

    /** Where the next track starts, in ms; used once, when that track is prepared. */
    public int startPosition = 0;
    /** False makes the next PLAY start a paused track over instead of resuming it; used once. */
    private boolean autoResume = true;
    /**
     * The list that track indices refer to; it is null until a screen sets it or a load finishes,
     * and the commands that need it do nothing while it is null.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null between tracks, because releasePlayer drops it before each new track and on a stop or
     * failure; code that calls it first checks state or isLoaded.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set for each track in playTrack; isStreaming also checks the state, so a stale value after a
     * stop reads as false.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the bind made in onCreate connects, and null again after a disconnect; while it
     * is null, every non-asset track streams.
     */
    private AudioCacheService cacheService;
    /** Waits for the playlist manager after a PLAY that sent PLAYLIST_LOAD_INTENT. */
    private BroadcastReceiver loadReceiver;
    /**
     * pendingIndex and pendingTitle hold a PLAY request while its playlist loads; a newer
     * loadPlaylist call overwrites both.
     */
    private int pendingIndex;
    private String pendingTitle;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type leaves cacheService null, so tracks stream rather than
            // fail.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on, and there a notification needs one before
        // startForeground can post it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The load receiver goes first, so a late PLAYLIST_LOADED cannot start a track on a
        // service being torn down; the player is released before the notification is removed.
        unregisterLoadReceiver();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE during Preparing is dropped, and the track
            // still starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous() moves the playlist's current index first, then the track at that index
            // plays from the start.
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL makes next skip even under ONE_TRACK repeat; past the last track with repeat
            // OFF nothing happens and the current track plays on.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // After the process is killed, the system does not recreate the service until a new
        // command is sent.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX -1 plays the playlist's current track. A PLAY for a playlist the service does not
     * hold (PLAYLIST_ID is a playlist's id or its owner's class name; none for a loaded list without
     * an owner, which the service can't tell it holds) has the playlist's manager load it first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The manager loads the list only when the caller gave both a manager prefix and a load
        // intent, and sent either no PLAYLIST_ID or an id the held list does not carry; otherwise
        // the held list is used as it is.
        if (managerPrefix != null && loadIntent != null && (playlistId == null || !holdsPlaylist(playlistId))) {
            loadPlaylist(loadIntent, managerPrefix, index, intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        // With no list and none to load, the PLAY is ignored.
        if (playlist == null) return;
        // -1 picks the list's current track, or track 0 when none is current: currentIndex -1
        // gives max(-1, 0) = 0.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming needs all four conditions: autoResume, a paused player, the requested index
        // being the current one, and the same item at it. A changed list or another index starts
        // the track over.
        if (autoResume && state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
        // Reset after every PLAY that reached the list, so setAutoResume(false) affects only the
        // next one.
        autoResume = true;
    }

    private boolean holdsPlaylist(String playlistId) {
        // Either key matches: the playlist's own id or the class name of the screen that owns it.
        return playlist != null && (playlistId.equals(playlist.id) || playlistId.equals(playlist.playlistId));
    }

    private void loadPlaylist(PendingIntent loadIntent, String managerPrefix, int index, String title) {
        // Only one load waits at a time; an earlier receiver is dropped, so its result is ignored.
        unregisterLoadReceiver();
        pendingIndex = index;
        pendingTitle = title;
        // The actions are built from the caller's manager prefix, so only that manager's
        // broadcasts are heard.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // With DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadReceiver = new PlaylistLoadReceiver();
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // The manager answers later with one of the three broadcasts; until then the PLAY does
            // nothing more.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent will never get an answer, so the receiver is removed at
            // once and an error is sent.
            unregisterLoadReceiver();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Takes the playlist the manager handed over and plays the pending track of it. */
    private class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three actions ends the wait, so the receiver fires only once.
            unregisterLoadReceiver();
            // The handed-over list is read once into a local variable, because a manager thread
            // may replace the field in the meantime.
            Playlist loaded = loadedPlaylist;
            // The suffix test tells PLAYLIST_LOADED apart from PLAYLIST_NOT_LOADED and ERROR; a
            // loaded action with no list handed over is also reported as an error.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded != null) {
                setPlaylist(loaded);
                // Same rule as play(): -1 means the current track, or track 0.
                int index = pendingIndex == -1 ? Math.max(loaded.getCurrentIndex(), 0) : pendingIndex;
                // The title picks the track again when the reloaded list has moved it.
                AudioItem item = loaded.getItem(index);
                // The title is searched only when it differs from the track at the index. With
                // several matches the last one wins; with none, the index is kept. Example:
                // pending index 2, the title at 2 differs, the title matches at 4, so track 4
                // plays.
                if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                    for (int i = 0; i < loaded.size(); i++) {
                        if (pendingTitle.equals(loaded.getItem(i).title)) index = i;
                    }
                }
                // An index outside the list makes playTrack stop rather than fail.
                playTrack(index);
            } else {
                broadcastError(getString(R.string.error_playlist_not_loaded));
            }
        }
    }

    /**
     * An asset is opened from the playlist's audio folder; a track the cache holds complete is
     * played from its cached file; anything else is streamed from its uri.
     */
    private void playTrack(int index) {
        // The old player is released first, even when the new index turns out to be invalid.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index outside the list, or no list at all, stops playback without an error broadcast.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The current index is updated before TRACK_CHANGED goes out, so listeners that read the
        // playlist see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the track plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                String folder = playlist.audioFolder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder
                // opens the uri at the root of the assets.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource throws.
                    fd.close();
                }
            } else {
                String cachedPath = getCachedPath(item.uri);
                // Streaming means no complete cached file was found; a cached path wins whenever
                // one exists.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Preparing is broadcast before prepareAsync, so screens can show it while the player
            // prepares.
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * A path counts only when the cache marks the uri as cached, the path is non-empty and a
     * regular file exists there. In every other case this returns null and the track streams.
     */
    private String getCachedPath(String uri) {
        if (cacheService != null && cacheService.isCached(uri)) {
            String path = cacheService.getCachePath(uri);
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) return path;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stored start position is applied once and then cleared, so later tracks start at 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist's repeat mode picks what follows; past the last track with repeat off, it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets ONE_TRACK repeat the same track; a false from moveToNext leaves the list
        // on its last track and ends the service through stop().
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    /**
     * Unlike stop(), a failure keeps the service running, so the next PLAY can try again.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, getNowPlayingText()));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while screens are still bound, it stays alive until
        // they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored into the playlist, so a screen holding the same Playlist object
        // sees it.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // Playing and Paused with a player keep the service in the foreground with a refreshed
        // notification. Preparing changes neither, and only Stopped takes the notification away.
        if (isLoaded()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /** Tapping the notification opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // The icon shows play while playing and pause otherwise; only a playing notification is
        // ongoing, so a paused one can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state == PlaybackState.Playing);
        // Without an owning class name, tapping the notification opens nothing.
        if (playlist != null && playlist.playlistId != null) {
            Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // intent on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries DEFAULT, so receivers whose filters list that category still get
        // it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The current track goes on playing; the next one is taken from this playlist. */
    public void setPlaylist(Playlist playlist) {
        // Only the reference changes; the running player, currentItem and state are left as they
        // are.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when it has none), or R.string.no_track. */
    public String getNowPlayingText() {
        if (currentItem == null) return getString(R.string.no_track);
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        // isLoaded guards the call, since the player is null between tracks and not yet ready
        // while preparing.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded or the track has none (a live stream). */
    public int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /** Without a loaded track the position is kept for the next track's start. */
    public void seekTo(int position) {
        // Example: seekTo(30000) with no track loaded makes the next prepared track start at 30 s,
        // and no POSITION_CHANGED is sent.
        if (!isLoaded()) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /** A track is prepared in the player (playing or paused). */
    public boolean isLoaded() {
        // Preparing does not count, because the player exists then but has no position or duration
        // to report.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Playing or about to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track is read from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        // A stopped service never reports streaming, whatever the last track was.
        return streaming && state != PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
