/*
 * Runs a music list screen. On creation it asks the Audio548766_PlaylistManager service to load
 * the saved playlist, and PlaylistManagerReceiver takes the manager's broadcasts, which either
 * deliver a playlist or lead to an expansion from the track resource arrays. AudioService is bound
 * in onStart and unbound in onStop. Playback commands go out as startService intents, and
 * AudioServiceReceiver uses the service's local broadcasts to drive the seek bar, times, buttons
 * and now-playing text, but only while the service holds this screen's playlist. Track info uses
 * managed dialogs: the context menu sets pendingAudioItem and shows dialog 3, whose
 * onPrepareDialog starts a lookup task whose result fills the fields shown in dialog 2.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio548766 screen: its track list, loaded or expanded and saved by
 * Audio548766_PlaylistManager, played through AudioService with the music controls, and the track
 * info of a row from its context menu (dialog 3 while looking up, then dialog 2).
 */
public class Audio548766 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    /**
     * Every service action, extra key and broadcast action used below is built from this prefix,
     * so the filters only match broadcasts whose action strings start with it.
     */
    private static final String PREFIX = "com.Talvirex.duetrhomairamaoffline.";
    /**
     * loadPlaylist and expandPlaylist both pass this file name, so the list saved after an
     * expansion is the one the next load reads.
     */
    private static final String PLAYLIST_FILE = "Audio548766_playlist.json";
    /**
     * Set as the builder key for every playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_KEY = "Audio548766/playlist_0";
    /** A saved playlist is reused for one day (86,400,000 ms). */
    private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    // Track info; the helper classes (TrackMetadataListener, TrackInfoCallback, TrackInfoRunnable)
    // fill these fields, dialog 2 shows them.
    /** Written from the stream task's callback: the uri of the stream whose last status lookup failed. */
    volatile String metadataError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /** Station status of a live stream; only showTrackInfo sets it, resetTrackInfo clears it. */
    String trackStation;
    /**
     * True while dialog 2 is open. Its OK button and cancel both clear it, and it is carried
     * across recreation in the saved state.
     */
    boolean showingTrackInfo;
    /** The item whose info dialog 3 looks up, and the running lookup. */
    AudioItem pendingAudioItem;
    MetadataTask pendingTask;
    /**
     * The content view of dialog 2, inflated once in onCreateDialog. It is null before that, so
     * refreshTrackInfoViews and prepareTrackInfoDialog do nothing until then.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /** Set when the spinner was asked for before the menu existed. */
    private boolean refreshActionPending;

    private AudioService audioService;
    /**
     * serviceBound becomes true when the binder arrives. bindRequested covers the time between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The text last passed to setNowPlaying, also saved in the instance state. updatePlayerUi
     * reads it so that a shown error message is not overwritten by the service title.
     */
    private String statusText;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The result is checked for null below, and every other use checks audioService before
            // calling it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Shows the list again now that the service is known, so a list the service is already
            // playing picks up its current track and live controls.
            showPlaylist(playlist);

            // A service that was left paused on this list starts the blink straight away, without
            // waiting for a new Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                progressTimer.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private final TitleBlinker progressTimer = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily in setCurrentTimeText, so ticks that come before
            // that lookup change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Repeats every 1000 ms while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the service or the seek bar is gone.
            if ((audioService == null) || (seekBar == null))
                return;

            showPosition(audioService.getCurrentPosition());

            // It reschedules itself only while the service is playing, so after a pause or stop
            // the loop ends after at most one more tick.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected void setContentView() {
        // Called from the base onCreate, before the action bar is read.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548766_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // its own id, so the findViewById calls below find the controls by their own ids.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            musicControls.inflate();
        }

        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);

        // Controls that the layout lacks are skipped rather than failing.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            View control = findViewById(id);

            if (control != null)
                control.setOnClickListener(this);
        }

        // This screen has no shuffle or repeat modes.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View indicator = findViewById(id);

            if (indicator != null)
                indicator.setVisibility(View.GONE);
        }

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only user drags seek, and only while the service plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser excludes the setProgress calls made by showPosition, so progress
                    // updates coming from the service do not seek it back to where it already is.
                    if (fromUser && isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }

        // recyclerView is used from here on without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            // The lookup in progress is not kept: a restored dialog 3 reports it could not finish.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key matches the one written in onSaveInstanceState.
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackGenre = savedInstanceState.getString("TrackGenre");
            trackComment = savedInstanceState.getString("TrackComment");
            trackPath = savedInstanceState.getString("TrackPath");
            trackStation = savedInstanceState.getString("TrackStation");
            statusText = savedInstanceState.getString("StatusText");
        }

        // While the manager is loading or expanding, its result arrives through the receiver.
        if (!Audio548766_PlaylistManager.isLoading(this))
            loadPlaylist(MAX_AGE_MILLIS);
        else if (Audio548766_PlaylistManager.isExpanding(this))
            showRefreshAction();

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The same content ad request is made again from onDelayedAdLoad after the first start.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding here and unbinding in onStop ties the connection to the time the screen is
        // visible. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters it and
        // sets it back to null, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
            filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
            filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
            filter.addAction(PREFIX + "broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, a broadcast matches whether it carries no
            // category or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio548766_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio548766_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio548766_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio548766_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the list and the controls up to date even before the binding completes; the
        // connection callback refreshes them again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdLoader.resume();

        // An expanded playlist is expanded again on return; a saved one is loaded again, and
        // expanded anew when it is older than one day.
        ExpandStatus loadStatus = Audio548766_PlaylistManager.readStatus(this);

        // Any other status leaves the list that is already shown as it is.
        if (loadStatus == ExpandStatus.EXPANDED)
            expandPlaylist();
        else if (loadStatus == ExpandStatus.SAVED)
            loadPlaylist(MAX_AGE_MILLIS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The running lookup and its item are not saved, so a recreated screen cannot resume one.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackTitle", trackTitle);
        outState.putString("TrackArtist", trackArtist);
        outState.putString("TrackAlbum", trackAlbum);
        outState.putString("TrackGenre", trackGenre);
        outState.putString("TrackComment", trackComment);
        outState.putString("TrackPath", trackPath);
        outState.putString("TrackStation", trackStation);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // bindRequested also covers a bind whose connection has not arrived yet, which still needs
        // unbindService.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The playlist receiver that would collapse the spinner is now unregistered, so the
        // spinner is collapsed here and its pending flag cleared.
        progressTimer.stop();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callbacks do not post dialogs for a finished activity.
        if (pendingTask != null)
            pendingTask.cancel(true);

        resetTrackInfo();
        // With the reference gone, isPlayingCurrentPlaylist is false for anything that still runs
        // afterwards.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A second request for the same layout, made after the first start once the base class has
        // posted it.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only the refresh and stop items belong to this screen.
        for (int i = menu.size() - 1; i >= 0; i--) {
            // The loop runs from the last index down, so removing an item does not shift the items
            // still to be visited.
            int itemId = menu.getItem(i).getItemId();

            if ((itemId != R.id.refresh) && (itemId != R.id.stop))
                menu.removeItem(itemId);
        }

        // Null when the menu resource has no refresh item; showRefreshAction then only sets its
        // pending flag.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // A spinner that was asked for in onCreate, before the menu existed, is shown now.
        if (refreshActionPending)
            showRefreshAction();

        // Search is turned off for this screen's menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always rebuilds the list from the resources; it never reloads the saved
            // file.
            expandPlaylist();
            return true;
        }

        if ((item.getItemId() == R.id.stop) && (audioService != null)) {
            // Stop is handled only once the service is bound; otherwise it falls through to the
            // default handling.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void populateContextMenuFor(ContextMenu menu, int index) {
        // The item id carries the row index; onContextItemSelected reads it back.
        AudioItem audioItem = (playlist != null) ? playlist.getItem(index) : null;

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 marks this screen's track info item, and onContextItemSelected checks the
            // group before reading back the index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item.getGroupId() == 6) && (playlist != null)) {
            // When no item exists at that index, nothing is shown, but the selection still counts
            // as handled.
            AudioItem audioItem = playlist.getItem(item.getItemId());

            if (audioItem != null) {
                // onPrepareDialog for dialog 3 picks the item up and starts the lookup.
                pendingAudioItem = audioItem;
                showDialog(3);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.play) {
            // Plays the current track, resuming it when paused.
            if (playlist != null)
                sendPlay(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // While the service plays this list, prev and next go to the service; otherwise only
            // the local cursor moves.
            if (isPlayingCurrentPlaylist()) {
                String action = (id == R.id.prev) ? audioService.getPrevAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                // Only the rows are redrawn to move the highlight; nothing is sent to the service.
                refreshList();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
            playTrack(position);
    }

    /** Starts the given track from its beginning. */
    private void playTrack(int position) {
        // playTrack differs from the play button only in clearing the service's auto-resume before
        // it calls sendPlay.
        if (audioService != null)
            audioService.setAutoResume(false);

        sendPlay(position);
    }

    /** Moves the local cursor, hands the playlist to the service and asks it to play the track. */
    private void sendPlay(int position) {
        // With no playlist, or an index with no item, nothing is sent and the UI stays as it is.
        if ((playlist == null) || (playlist.getItem(position) == null))
            return;

        playlist.setCurrentIndex(position);

        if (audioService != null) {
            // The service gets this screen's playlist object before the play intent, so the index
            // in the intent refers to this list.
            audioService.setPlaylist(playlist);
            // Every track started from here starts from position 0.
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", position);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            startService(intent);
        }

        // Runs even without a bound service, so the list still shows the moved cursor.
        updatePlayerUi();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Every service-driven UI path checks this first. It is false while unbound and before a
        // playlist has loaded.
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    private void updatePlayerUi() {
        // The rows are refreshed even when the layout has no player controls.
        refreshList();

        if (seekBar == null)
            return;

        // When the service is unbound or plays another list, the controls are reset to an idle
        // state with times of 0:00.
        if (!isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setNowPlaying(getString(R.string.no_track));
            showTimeCurrentView();
        } else {
            seekBar.setEnabled(true);

            if (audioService.isLoaded()) {
                int duration = audioService.getDuration();
                // A negative duration from the service is clamped to 0, so the seek bar maximum is
                // never negative.
                seekBar.setMax(Math.max(duration, 0));

                // The service title replaces only a missing or placeholder title, so a shown error
                // stays.
                if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setNowPlaying(audioService.getNowPlayingText());

                showPosition(audioService.getCurrentPosition());
                // A duration of -1 shows as 0:00 instead of being passed to TimeFormat.
                setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                // Starts the one-second progress loop when playback is already running.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Exactly one of play and pause shows; pause only while this list plays. */
    private void updatePlayPauseButtons(boolean playing) {
        // The list is checked again here, so true passed in while another list plays still shows
        // the play button.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /** A position of -1 means none is known and shows as 0:00. */
    private void showPosition(int position) {
        position = Math.max(position, 0);
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormat.format(position));
    }

    /** Stops the blink and makes the time visible. */
    private void showTimeCurrentView() {
        progressTimer.stop();

        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setNowPlaying(String text) {
        // The text is recorded even when the view is missing, so it is still saved with the
        // instance state.
        statusText = text;

        // The view is looked up lazily because it belongs to the controls inflated from the stub;
        // when it is missing the text is not shown.
        if (nowPlayingView == null)
            nowPlayingView = (TextView) findViewById(R.id.track_title);

        if (nowPlayingView != null)
            nowPlayingView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Shows the given playlist; a service playing this list (the same id) is handed it, at the
     * track it plays.
     */
    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;

        if (isPlayingCurrentPlaylist() && (audioService.getCurrentItem() != null)) {
            // After a reload, the cursor moves to the service's current uri, so the list
            // highlights the track that is actually playing.
            playlist.setCurrentIndex(playlist.indexOfUri(audioService.getCurrentItem().uri));
            // The service is then given the new instance, so its later track changes move this
            // list's cursor.
            audioService.setPlaylist(playlist);
        }

        updatePlayerUi();
    }

    /** Shows the playlist in the list, creating the adapter on first use. */
    private void refreshList() {
        // The adapter is created once; later calls only swap its playlist, which is still null
        // while the first load has not arrived.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548766));
        else
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /** Asks the manager for the saved playlist; one older than maxAgeMillis is not loaded. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio548766_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this,
                Audio548766_PlaylistManager.class);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // A NOT_LOADED reply makes PlaylistManagerReceiver call expandPlaylist, so a file older
        // than the limit ends in a fresh expansion.
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track arrays, fetching the remote playlist
     * entry, and to save it; the spinner shows until the result arrives.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = PLAYLIST_KEY;
        // The class name is the playlist id, so every list this screen builds carries the same id.
        builder.playlistId = getClass().getName();
        // The manager expands the playlist it was last given.
        Audio548766_PlaylistManager.setLastLoadedPlaylist(builder.build());

        Intent intent = new Intent(Audio548766_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this,
                Audio548766_PlaylistManager.class);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio548766_track_files);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio548766_track_titles);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio548766_track_descriptions);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio548766_track_types);
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expanded list is written to PLAYLIST_FILE, so a load within the next day can reuse
        // it.
        intent.putExtra(Audio548766_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Expansion ends in BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR, and the receiver
        // collapses the spinner on both.
        showRefreshAction();
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else
            refreshActionPending = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // The pending flag is cleared as well, so a spinner asked for before the menu existed is
        // never shown later.
        refreshActionPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in trackInfoView so that the lookup helpers can fill it through
                // refreshTrackInfoViews before showDialog(2).
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // The OK button and cancelling both clear showingTrackInfo.
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onOk)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the lookup; the next showDialog(3) builds a fresh dialog.
                        if (pendingTask != null)
                            pendingTask.cancel(true);

                        resetTrackInfo();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled again from the fields each time it is shown.
        if (id == 2) {
            refreshTrackInfoViews();
            return;
        }

        if (id != 3)
            return;

        // Dialog 3 starts the lookup for pendingAudioItem each time it is prepared.
        final AudioItem audioItem = pendingAudioItem;

        if (audioItem == null) {
            // Nothing to look up (a restored dialog): posted, since this runs while dialog 3 is
            // being prepared.
            uiHandler.post(new UnableToGetInfoRunnable(this));
            return;
        }

        // Items split three ways: a live stream asks its server for station data, an asset reads
        // tags from the APK, and any other item goes to FileMetadataTask with its uri.
        if (audioItem.source.isLiveStream()) {
            // The station status comes from the stream's server; a stream whose last lookup failed
            // (metadataError holds its uri) is not asked again.
            if (audioItem.uri.equals(metadataError)) {
                showTrackInfo(audioItem, StationInfo.empty());
                return;
            }

            // pendingTask keeps the running task so that cancelling dialog 3 or destroying the
            // activity can stop it.
            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackMetadataListener(this, audioItem));
            pendingTask = streamTask;
            streamTask.execute(new String[] {audioItem.uri});
            return;
        }

        if (audioItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoCallback(this, audioItem));
            pendingTask = assetTask;

            try {
                // Assets live under the playlist's audio folder when one is set.
                String name = audioItem.uri;
                String audioFolder = playlist.audioFolder;

                // Example: uri song.mp3 with audioFolder audio opens audio/song.mp3, while a null
                // or empty folder opens song.mp3.
                if ((audioFolder != null) && !"".equals(audioFolder))
                    name = audioFolder + "/" + name;

                // openFd throws IOException for a missing asset or one stored compressed in the
                // APK; the catch below handles both.
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(name)});
            } catch (IOException ioex) {
                // The tags cannot be read: the dialog shows the title and path only.
                ioex.printStackTrace();
                // Drops the task that was just created and never ran, along with the pending item.
                resetTrackInfo();
                uiHandler.post(new TrackInfoRunnable(this, audioItem));
            }
            return;
        }

        // pendingTask is replaced for every prepare, so only the newest lookup can be cancelled.
        FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoCallback(this, audioItem));
        pendingTask = fileTask;
        fileTask.execute(new String[] {audioItem.uri});
    }

    /**
     * Ends the lookup: forgets the running task and its item, and the station status of an earlier
     * stream.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingAudioItem = null;
        // The station text is set to empty, not null, which showTrackInfoField hides just the
        // same.
        trackStation = "";
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        // Resets the scroll of a dialog that is reused from an earlier showing.
        if (trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    /**
     * Fills dialog 2 from the fields; a field without a value hides with its heading. The helpers
     * call it before showDialog(2), which (under Robolectric) prepares a reused dialog no more.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null)
            return;

        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A missing or empty title shows the no-title string instead of hiding the line.
        titleView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle :
                getString(R.string.track_has_no_title));

        showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showTrackInfoField(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
        showTrackInfoField(R.id.comment_heading, R.id.comment_line, R.id.comment_text, trackComment);
        showTrackInfoField(R.id.path_heading, R.id.path_line, R.id.path_text, trackPath);
        // trackStation has text only after showTrackInfo ran for a stream that reported a status.
        showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackStation);
        // This screen shows no year or description.
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, null);
    }

    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Example: a null or empty value makes the heading, its divider line and the text all
        // GONE.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * Shows dialog 2 for a live stream: its title with the stream title, and the station status
     * when the server gave one (not the StationInfo.empty() instance).
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo streamInfo) {
        // Cleared at once on the calling thread, before the post, so a cancel in between finds no
        // task to stop.
        pendingTask = null;
        pendingAudioItem = null;

        // Posted because the task callbacks may not run on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed rather than dismissed, so the next lookup builds a fresh
                // progress dialog.
                removeDialog(3);
                trackTitle = audioItem.title;
                trackStation = "";

                // The check is by identity: only the shared empty instance is skipped, so a result
                // whose counts are all zero still shows its status lines.
                if ((streamInfo != null) && (streamInfo != StationInfo.empty())) {
                    String separator = System.getProperty("line.separator");

                    if (streamInfo.getDescription().length() > 0)
                        trackTitle = audioItem.title + separator + separator + streamInfo.getDescription();

                    // A streamStatus of 0 shows offline and any other value shows online. The five
                    // parts are joined with the platform line separator.
                    trackStation = getString((streamInfo.streamStatus != 0) ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }

                // The tag fields are blanked, so values from an earlier file track do not show for
                // a stream.
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                trackComment = "";
                trackPath = audioItem.uri;
                refreshTrackInfoViews();
                prepareTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Follows the service's state while it plays this screen's list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that concern another screen's playlist are ignored entirely.
            if (!isPlayingCurrentPlaylist())
                return;

            String action = intent.getAction();

            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new track's text, switches to the pause button and
                        // resets the time to 0:00 before playback begins.
                        setNowPlaying(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeCurrentView();
                        showPosition(0);
                        break;

                    case Stopped:
                        showPosition(0);
                        updatePlayPauseButtons(false);
                        showTimeCurrentView();
                        break;

                    case Playing:
                        updatePlayerUi();
                        showTimeCurrentView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position on screen and starts the blink; Preparing,
                        // Playing and Stopped stop it through showTimeCurrentView.
                        progressTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change also redraws the rows so that the highlighted track follows
                // the service.
                refreshList();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                showPosition(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlayingText = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string, which updatePlayerUi treats as
                // replaceable by the service title.
                setNowPlaying(((nowPlayingText != null) && (nowPlayingText.length() != 0)) ?
                        nowPlayingText : getString(R.string.no_track));
            } else if ((PREFIX + "broadcast.TRACK_CHANGED").equals(action)) {
                refreshList();
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");

                // The message stays in statusText, so updatePlayerUi does not replace it with the
                // service's title.
                if (message != null)
                    setNowPlaying(message);
            }
        }
    }

    /** Takes the loaded or expanded playlist; a missing or stale saved one is expanded instead. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio548766_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) ||
                    Audio548766_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The broadcast does not carry the playlist; it is read from the manager's static
                // last-loaded slot.
                Playlist loadedPlaylist = Audio548766_PlaylistManager.getLastLoadedPlaylist();

                if (loadedPlaylist != null)
                    showPlaylist(loadedPlaylist);

                // Collapsed for both loaded and expanded results; for a plain load the spinner was
                // never shown, so this does nothing.
                hideRefreshAction();
            } else if (Audio548766_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or stale file leads to an expansion, which shows the spinner until the
                // manager replies.
                expandPlaylist();
            } else if (Audio548766_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                hideRefreshAction();
            }
        }
    }
}
