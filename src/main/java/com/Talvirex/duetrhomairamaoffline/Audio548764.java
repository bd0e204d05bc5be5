package com.Talvirex.duetrhomairamaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio548764 extends AndromoActivity
        implements
            View.OnClickListener,
            AudioListAdapter.OnItemClickListener,
            AudioListAdapter.OnContextMenuListener
{
    // region Fields
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Used for all receiver registration; the service broadcasts handled here are only received
     * inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; kept in saved state so the fetch restarts after
     * recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * Metadata task in flight; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Volatile because it is written from metadata task callbacks; holds the URI of the last live
     * stream whose lookup failed, or null.
     */
    volatile String lastBadHtml;

    /**
     * Set when playback should start at track 0 once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu shows it later.
     */
    private boolean refreshActionPending;
    /**
     * Whether the menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF; subtracting 0x20000000 gives 0xDFFFFFFF, white at alpha 0xDF (223
     * of 255, about 87%). It stays in use when the toolbar theme attribute is missing.
     */
    private int primaryColor = Color.WHITE - 0x20000000;
    private int secondaryColor = Color.WHITE - 0x20000000;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested blocks a second bind while
     * a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private final Handler uiHandler = new Handler();
    /**
     * -1 means the label theme has not been read yet; onCreate reads it once.
     */
    int trackLabelsTheme = -1;

    private int displayRotation = -1;
    /**
     * -1 means none; otherwise the track index asked for by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * permissionRequestCode and pendingItemPosition are -1 when no sound request is pending;
     * pendingItemPosition holds a track index.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;

    private AudioService audioService;
    private String statusText;

    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound from onStart and playTrack, unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; the service is read through its
            // reference, so audioService can still be null here and every use below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
    
            // If the service is already paused on this playlist, the current time starts blinking
            // right away instead of waiting for the next state broadcast.
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (progressTimer != null)
                    progressTimer.start();
            }
    
            // Aligns the two playlists: a non-empty service playlist that matches this screen's
            // list replaces the local one, an empty or missing one is given the local list, and a
            // non-matching one is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
    
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSame(servicePlaylist))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // cursor and mode changes made here are seen by the service directly.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
    
                // An explicit track from the launching intent wins over the generic autoplay flag;
                // both are cleared once used so a rebind does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
    
            // Indicators are refreshed after the playlist swap because getShuffleMode and
            // getRepeatMode fall back to the playlist and service when nothing is saved.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the shared cache file is selected first and then the per-screen cache file
     * is merged and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
    
            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio548764_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548764.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Blinks the current time while playback is paused
    private TitleBlinker progressTimer = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn
                    ? View.VISIBLE
                    : View.INVISIBLE);

                // blinkOn flips only while the time view exists, so the blink phase resumes where
                // it stopped.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Repeats every 1000 ms only while the service reports playing; once paused or stopped it does
     * not reschedule itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();

            // A position of -1 means no position is known and shows as 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    // endregion Fields

    // region Properties
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio548764_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // endregion Properties

    // region Event Handlers
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by checkWriteSettingsAndSetSound.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Returning from the settings screen resumes the stored request only if one is
                // still pending (-1 means none).
                if ((permissionRequestCode != -1) && (pendingItemPosition != -1))
                {
                    checkPermissionAndSetSound(permissionRequestCode, pendingItemPosition);
                }
            }
            else
            {
                // If write access was not granted, the pending request is dropped so a later
                // permission result cannot act on it.
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
    
            if (id == R.id.play)
            {
                Intent intent;
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
    
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
    
                    // Plays from the playlist's current index, so a track picked with prev/next
                    // while stopped is the one that starts.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
    
                    startService(intent);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }   // end if view is the pause button
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }   // end if view is the stop button
            else if (id == R.id.prev)
            {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
    
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }   // end if view is the Previous button
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
    
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }   // end if view is the Next button
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the button turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }   // end if view is the shuffle indicator
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
    
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }   // end switch
            }   // end if view is the repeat indicator
        }   // end if the view
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        // The menu item id carries the playlist index of the pressed row, as added in
        // populateContextMenuFor; the group id selects the action.
        final int idx = item.getItemId();

        if (idx != -1)
        {
            int groupId = item.getGroupId();

            // Group ids must stay in step with those passed to menu.add; 1, 2 and 3 also double as
            // permission request codes and sound kinds in checkPermissionAndSetSound and
            // onRequestPermissionsResult.
            switch (groupId)
            {
                case 6:
                {
                    // The user selected "Track Info" for the track at the selected position
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(idx);

                        if (audioItem != null)
                        {
                            // The item is parked in pendingAudioItem; onPrepareDialog for dialog 3
                            // picks it up and starts the metadata lookup.
                            pendingAudioItem = audioItem;
                            showDialog(3);  // display progress dialog
                        }
                    }
                }   // end group 6
                break;

                case 1:
                {
                    // The user selected "Set Ringtone" for the track with the specified index
                    if (ringtoneMenuEnabled)
                    {
                        // The track index is passed as the itemPosition argument; the kind of sound
                        // is carried by the request code (1 ringtone, 2 notification, 3 alarm).
                        if (canWriteSettings())
                            checkPermissionAndSetSound(1, idx);
                        else
                            checkWriteSettingsAndSetSound(1, idx);
                    }   // end if ringtone menu is enabled
                }   // end group 1
                break;

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            checkPermissionAndSetSound(2, idx);
                        else
                            checkWriteSettingsAndSetSound(2, idx);
                    }
                }   // end group 2
                break;

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            checkPermissionAndSetSound(3, idx);
                        else
                            checkWriteSettingsAndSetSound(3, idx);
                    }
                }   // end group 3
                break;

                case 4:
                {
                    if (shareOptionEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(idx);

                            if (audioItem != null)
                            {
                                String title = formatNowPlaying(audioItem);

                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, trackLabelsTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }   // end if share options enabled
                }   // end group 4
                break;

                case 11:
                {
                    if (playlist != null)
                    {
                        // The user selected to download the track at the specified index and play it afterwards
                        AudioItem audioItem = playlist.getItem(idx);

                        // Only remote, non-live items can be downloaded; other items fall through
                        // with no message.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            // Each download gets a fresh request code, because PendingIntents that
                            // differ only in extras are treated as the same one and would
                            // overwrite each other's track index.
                            int requestCode = RequestIds.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.Talvirex.duetrhomairamaoffline.audio.action.PLAY",
                                    null,				// Uri
                                    this,				// context
                                    AudioService.class);	// service to start

                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", idx);
                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548764_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TITLE", title);
                            }

                            // A nested PendingIntent lets the receiving service reload this
                            // screen's saved playlist file before it plays the downloaded track.
                            Intent loadIntent = Audio548764_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio548764_playlist.json");
                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));

                            // This PendingIntent is fired once the download completes, so playback
                            // starts only after the file is cached.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }   // end if cache service is not null
                                else
                                {
                                    // Service is not bound, so start it with an intent
                                    Intent intent = new Intent(
                                            "com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    // Without a bound cache service the same request goes through
                                    // an intent; AUTOPLAY true plus the PendingIntent reproduce
                                    // enqueueDownload(uri, false, true, pendingIntent).
                                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }   // end if no cache service

                                getActivityEventName();
                                getActivityTitleForAnalytics();
                            }   // end if the pending intent is not null
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }   // end if the pending intent is null
                        }   // end if the audio item is remote
                    }   // end if the playlist is not null
                }   // end group 11
                break;

                case 12:
                {
                    if (playlist != null)
                    {
                        // The user selected to download the specified track
                        AudioItem audioItem = playlist.getItem(idx);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            // Downloads here do not autoplay: AUTOPLAY is false on the intent
                            // path, and the bound path calls download without a PendingIntent.
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent(
                                        "com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }   // end if service is not bound
                            else
                            {
                                audioCacheService.download(audioItem.uri);
                            }   // end if service is bound
                        }   // end if the audio item is remote
                    }   // end if the playlist is not null
                }   // end group 12
                break;

                case 13:
                {
                    // Cancelling requires a bound cache service; without one the selection is
                    // accepted and nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        // The user selected to cancel the download of the track at the specified position
                        AudioItem audioItem = playlist.getItem(idx);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }   // end if audio item is not null
                    }   // end if playlist is not null
                }   // end group 13
                break;

                // Groups 14 and 15 both start playback of the selected index.
                case 14:
                case 15:
                {
                    playTrack(idx);
                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }   // end groups 14 and 15
                break;

                case 16:
                {
                    // The user selected to pause playback
                    if ((audioService != null) &&
                        (playlist != null))
                    {
                        // Acts only when the service is on this playlist and the index passes
                        // playlist.isCurrentIndex; otherwise the item is consumed with no effect.
                        boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(idx));

                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }   // end if the track is playing
                    }
                }   // end group 16
                break;

                case 17:
                {
                    // The user selected to stop playback
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(idx));

                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }   // end if the track is playing
                    }   // end if audio service is not null
                }   // end group 17
                break;

                case 18:
                {
                    // The user selected to reset playback
                    boolean reset = false;

                    if ((audioService != null) &&
                        (playlist != null))
                    {
                        boolean isPlaying = (playlist.isSame(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(idx));

                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Resetting the service position and the cached progress to 0 together
                            // keeps the row and the player in agreement.
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemKey(idx), 0);

                            reset = true;
                        }   // end if the track is playing
                        else if (audioCacheService != null)
                        {
                            // When the service is on another playlist, only the stored progress is
                            // cleared; without a cache service nothing is reset and the list is
                            // not redrawn.
                            audioCacheService.setItemProgress(playlist.getItemKey(idx), 0);
                            reset = true;
                        }   // end if the list is not the currently playing list

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }   // end if the track was reset
                    }   // end if the audio service is not null
                }   // end group 18
                break;

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(idx);

                        if (audioItem != null)
                        {
                            // The user selected to delete the cached track
                            Intent deleteIntent;

                            // Deletion goes through an intent when the cache service is not bound,
                            // or a direct call when it is.
                            if (audioCacheService == null)
                            {
                                deleteIntent = new Intent(
                                        "com.Talvirex.duetrhomairamaoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                                audioCacheService.deleteItem(audioItem.uri);
                        }   // end if audio item is not null
                    }   // end if playlist is not null
                }   // end group 19
                break;

                default:
                {
                    // Unknown groups and items with id -1 are passed on so the base class can
                    // handle its own context items.
                    return super.onContextItemSelected(item);
                }
            }   // end switch the group ID
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true even when its guard skipped the work.
        return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548764_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();

            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }   // end if music controls view stub was found

        // Buttons are looked up only if not already cached; updatePlayPauseButtons relies on the
        // same fields.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Find more player controls
        ImageButton control = (ImageButton)findViewById(R.id.prev);
        if (control != null)
            control.setOnClickListener(this);
        control = (ImageButton)findViewById(R.id.next);
        if (control != null)
            control.setOnClickListener(this);
        control = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (control != null)
            control.setOnClickListener(this);
        control = (ImageButton)findViewById(R.id.indicator_repeat);
        if (control != null)
            control.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (trackLabelsTheme == -1)
        {
            trackLabelsTheme = TrackLabels.getLabelResId(this);
        }

        boolean isGettingTrackInfo = false;

        // A visible or pending track info dialog counts as fetching track info, which changes the
        // playlist load age below.
        if (savedInstanceState != null)
        {
            // Restore UI state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isGettingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingAudioItem != null)
                isGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the status text puts back the title shown before recreation, including
            // error messages.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }   // end if restoring instance state
        
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning no track requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay starts off; it only becomes true elsewhere.
        autoPlayPending = false;
        
        // While the playlist manager is loading or expanding, no second request is sent; the
        // result arrives through PlaylistManagerReceiver.
        if (!Audio548764_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio548764_track_types,
                R.array.Audio548764_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int. While track
                // info is shown or being fetched the age is 0 instead.
                long maxAge = (!showingTrackInfo && !isGettingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAge);
            }   // end if the playlist can be refreshed
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The key and owner name must match expandPlaylist so both paths build playlists
                // the service sees as the same list.
                builder.key = "Audio548764/playlist_1";

                builder = builder.fromResources(this,
                    R.array.Audio548764_track_files,
                    R.array.Audio548764_track_titles,
                    R.array.Audio548764_track_descriptions,
                    R.array.Audio548764_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // playlistId is the activity class name, the owner of the list.
                builder.playlistId = this.getClass().getName();

                playlist = builder.build();
                refreshList();
            }   // end if the there is no refresh option
        }   // end if the playlist is not currently loading or expanding
        else
        {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548764_track_types,
                    R.array.Audio548764_track_files);

                needRefreshAction = playlistExpandable;
            }   // end if not restoring instance state

            // An expansion already running shows the spinner; plain loading does not.
            if (Audio548764_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }   // end if expanding is already in progress
        }   // end if the playlist is currently loading or expanding

        // Makes the hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ads
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to read text colors from the toolbar theme; the palette result
        // later calls it again.
        applyToolbarTheme(-1);
    }	// end onCreate

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                // Clearing showingTrackInfo on OK or cancel stops the dialog from
                                // being restored after recreation.
                                showingTrackInfo = false;
                            }	// end onClick()
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                trackInfoDialog = dialog;
            }   // end new dialog for track info
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling stops the lookup; removeDialog makes the next showDialog(3)
                        // build and prepare a fresh dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingAudioItem = null;
                            removeDialog(3);
                        }   // end if the task is pending
                    }   // end onCancel()
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; refreshMenuItem must be null
        // when the item is removed so the spinner calls skip it.
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a spinner request made before the menu was created.
            if (refreshActionPending)
            {
                showRefreshAction();
            }   // end if a refresh action is pending
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }	// end onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }	// end onDelayedAdLoad

    @Override
    public void onDestroy()
    {
        // Cancels the metadata lookup so its callbacks do not post dialogs for a finished
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }   // end if a track task is pending

        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }	// end onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
        boolean result;

        switch (itemId)
        {
            // This option always answers with the no-current-track message.
            case R.id.goto_current_track:
            {
                // The user selected to go to the current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }   // end go to current track
            break;

            case R.id.refresh:
            {
                // The user selected Refresh
                saveListPosition();
                // The list position is saved first so refreshList can scroll back to it when the
                // expanded playlist arrives.
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                    result = false;
            }   // end submenu repeat mode all
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                    result = false;
            }   // end submenu repeat mode off
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                    result = false;
            }   // end submenu repeat mode single
            break;

            case R.id.share:
            {
                // Share the current track
                String nowPlaying;
                AudioItem audioItem = null;

                // Shares what the service has loaded, with its title unless it is the no-track
                // placeholder, plus the URI when shareable; otherwise the local current item;
                // otherwise a generic label.
                if ((audioService != null) &&
                    audioService.isLoaded())
                {
                    String audioTitle = audioService.getNowPlayingText();

                    if ((audioTitle != null) &&
                        (audioTitle.length() > 0) &&
                        !audioTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    }
                    else
                        nowPlaying = "";

                    audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) &&
                        audioItem.hasShareableUrl())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }   // end if there is a sharable audio item
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }
                else
                    nowPlaying = "";

                // An empty result falls back to the listening-to text with the theme's label, so
                // the share text is never empty.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, trackLabelsTheme));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
            }   // end submenu share
            break;

            case R.id.shuffle_mode_off:
            {
                // The user selected to disable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Leaves result false, so the base class also receives the shuffle items.
                result = false;
            }   // end submenu shuffle off
            break;

            case R.id.shuffle_mode_on:
            {
                // The user selected to enable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
            }   // end submenu shuffle on
            break;

            case R.id.stop:
            {
                // The user selected stop
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }	// end if the audio service is not null

                result = true;
            }   // end submenu stop
            break;

            default:
            {
                result = false;
            }   // end default
        }   // end switch

        // Any item not handled above goes to the base class.
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }   // end if the item was not handled

        return result;
    }	// end onOptionsItemSelected

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and current track every time the screen is left.
        saveListPosition();
        retainingInstance = false;
    }	// end onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Only fills the view when the info dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    // Each optional field hides its heading, rule line and text when empty, so the
                    // dialog shows only fields that have values.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rowView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (rowView != null)
                            rowView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (rowView != null)
                            rowView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rowView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (rowView != null)
                            rowView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (rowView != null)
                            rowView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rowView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (rowView != null)
                            rowView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (rowView != null)
                            rowView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (rowView != null)
                            rowView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (rowView != null)
                            rowView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rowView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (rowView != null)
                            rowView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posted so the scroll runs after layout; before layout the content
                            // has no height and the saved position would be lost.
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }   // end if the description text view is not null
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (rowView != null)
                            rowView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }   // end if showing the trackInfoView
            }   // end if track info dialog
            break;

            case 3:
            {
                // Dialog 3 starts the lookup for pendingAudioItem each time it is prepared and
                // closes itself when there is nothing to look up.
                final AudioItem audioItem = pendingAudioItem;

                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        // A live stream whose last lookup failed is not fetched again; the dialog
                        // opens with empty station info right away.
                        boolean differentSite = isDifferentFromLastBad(audioItem.uri);

                        if (differentSite)
                        {
                            pendingAudioItem = audioItem;

                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio548764MetadataListener(this, audioItem));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            // Returns early so the dialog stays up until the task callback removes
                            // it.
                            return;
                        }   // end if the last attempted site is not the specified site

                        // No lookup, so no track info: posted, since it removes this dialog.
                        uiHandler.post(new Audio548764TrackInfoRunnable(this, audioItem));
                        return;
                    }   // end if it's a live stream

                    pendingAudioItem = audioItem;

                    Audio548764TrackInfoListener listener = new Audio548764TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;

                        try
                        {
                            String name = audioItem.uri;
                            // A recreated screen may still be loading its playlist.
                            String audioFolder = (playlist != null) ? playlist.audioFolder : null;

                            // Assets live under the playlist's audio folder when one is set, e.g.
                            // folder "a" and name "b.mp3" open "a/b.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder))
                                name = audioFolder + "/" + name;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            return;
                        }	// end try to get the file descriptor for this item
                        catch (IOException ioex)
                        {
                            // On a missing asset the progress dialog is closed and a toast says
                            // the track info is unavailable.
                            ioex.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;

                            if (uiHandler != null)
                            {
                                // removeDialog is posted instead of called directly because this
                                // runs inside onPrepareDialog for that same dialog.
                                uiHandler.post(new Audio548764ErrorRunnable(this));
                            }	// end if the handler is not null
                            return;
                        }	// end catch an I/O exception
                    }   // end if the audio item is a local asset

                    // Anything neither live nor a local asset is read through its URI by a
                    // FileMetadataTask.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }   // end if there is a pending audio item

                // With no pending item, the dialog restored after recreation closes itself.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }	// end run()
                    });
                }	// end if the handler is not null
            }   // end if the getting track info dialog
            break;

            default:
                break;
        }   // end switch on the dialog ID
    }	// end onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem curModeItem = null;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    curModeItem = subMenu.findItem(R.id.shuffle_mode_off);
                }   // end if no shuffle mode
                else	// shuffle
                {
                    curModeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }	// end if shuffle is enabled

                if (curModeItem != null)
                    curModeItem.setChecked(true);
            }   // end if the sub-menu for shuffle mode was found
        }   // end we found the shuffle menu item

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem curModeItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int checkId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkId = R.id.repeat_mode_single;
                    }   // end submenu one track
                    break;

                    case ALL_TRACKS:
                    {
                        checkId = R.id.repeat_mode_all;
                    }   // end submenu all tracks
                    break;

                    default:
                        break;
                }   // end switch

                curModeItem = subMenu.findItem(checkId);

                if (curModeItem != null)
                    curModeItem.setChecked(true);
            }   // end if the repeat menu item has a sub-menu
        }   // end if the repeat menu was found

        return super.onPrepareOptionsMenu(menu);
    }	// end onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the context menu groups and pick ringtone, notification
        // or alarm; pendingItemPosition holds the track index.
        switch (requestCode)
        {
            case 1:
            {
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }   // end case for file write permission is requested for setting ringtone
            break;

            case 2:
            {
                // An empty grantResults array means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }   // end case for file write permission is requested for notification sound
            break;

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
            }   // end case for file write permission is requested for alarm sound
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }   // end default
        }   // end switch

        // Pending state is cleared whatever the outcome, so a later result cannot reuse the track
        // index.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }   // end onRequestPermissionsResult

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();
            ExpandStatus loadStatus = Audio548764_PlaylistManager.readStatus(this);

            // An expanded playlist is expanded again on return; a saved one is reloaded if it is
            // older than one day (86,400,000 ms).
            if (loadStatus == ExpandStatus.EXPANDED)
            {
                // Ask the playlist manager service to expand the playlist into a new playlist
                expandPlaylist();
                return;
            }   // end if expanded

            if (loadStatus == ExpandStatus.SAVED)
            {
                // Ask the playlist manager service to load the playlist
                loadPlaylist(24 * 60 * 60 * 1000);
            }   // end if saved
        }   // end if the playlist can be expanded
    }   // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }	// end onRestoreInstanceState()

    @Override
    public void onResume()
	{
        super.onResume();
    }	// end onResume

    @Override	// Activity
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change retains the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }   // end onRetainCustomNonConfigurationInstance()

    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved; onCreate treats a restored item as track info being
        // fetched.
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                // The scroll offset is read only while the dialog view still exists; otherwise the
                // last stored value is saved.
                if (scrollView != null)	// the dialog is still created
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }   // end if the dialog has been created
            }   // end if trackInfoView is not null
        }   // end if showing track info

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under the key "StartProgressWhenActionReady", which onCreate reads back into
        // refreshActionPending.
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }   // end onSaveInstanceState

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding while a bind is pending or already connected; onStop resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.Talvirex.duetrhomairamaoffline.audio.action.START",
                    null,
                    Audio548764.this,
                    AudioService.class);

            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }   // end if the audio service is not bound

        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered once per start and unregistered in onStop; the null checks keep
        // a second onStart from registering twice.
        if (audioServiceReceiver == null)
        {
            // Register the audio service receiver
            IntentFilter filter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }   // end if the audio service receiver is not registered

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }   // end if the ringtone service receiver is not registered

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }   // end if the playlist manager receiver is not registered

        // Refreshes the controls right away, before the service connection completes.
        updatePlayerUi();
    }	// end onStart

    @Override
    public void onStop()
	{
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable &&
            !Audio548764_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }   // end if the playlist can be expanded

        // The cache sync task is cancelled so it stops touching the activity after it stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }   // end if there's a cache sync task

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }   // end if the cache service is bound

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }	// end if the audio service is bound

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }   // end if the audio service receiver is registered

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }   // end if the ringtone service receiver is registered

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }   // end if the playlist manager receiver is registered

        // Views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden on stop; a running expansion shows it again through onCreate or
        // onCreateOptionsMenu.
        hideRefreshAction();
    }	// end onStop()

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int primaryBodyTextColor)
    {
        // -1 means no palette color; the controls keep their background and only text colors are
        // reapplied.
        if (paletteColor != -1)
        {
            this.toolbarColor = paletteColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }   // end if the palette retrieval was successful

        applyToolbarTheme(primaryBodyTextColor);
    }   // end onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint()
    {

    }   // end onUserLeaveHint()

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // region AudioListAdapter event handlers

    @Override
    public void populateContextMenuFor(ContextMenu menu, final int index)
	{
        // Menu item ids are set to the row index; onContextItemSelected reads them back as the
        // track index.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }   // end if we retrieved the item
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone option appears only where hasTelephony is true, i.e. no TelephonyManager
            // or a device with a phone radio.
            if (ringtoneMenuEnabled == true && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled == true)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled == true)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareOptionEnabled == true)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }   // end if the playlist has the item
	}	// end populateContextMenuFor()

    @Override
    public void onItemClick(int position)
    {   // Handle item selection
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getActivityEventName();
        getActivityTitleForAnalytics();
    }   // end onItemClick

    // endregion AudioListAdapter event handlers

    // endregion Event Handlers

    // region Callback listener classes

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }   // end onReceive()
    }   //  end SetRingtoneReceiver on Ringtone service events

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    
            // All broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist())
                return;
    
            String message;
    
            if ("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.STATE");
                intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; a null or
                // unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {   // Preparing, get the title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        showTimeCurrentView();
                        if (seekBar != null)
                            seekBar.setProgress(0);
    
                        setCurrentTimeText("0:00");
                    }
                    break;
    
                    case Stopped:
                    {   // Stopped
                        // The seek bar is looked up here because onStop clears the field.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeCurrentView();
                        // A stop blanks the title unless it already shows the no-track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
    
                    case Playing:
                    {   // Playing, set the title
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeCurrentView();
                    }
                    break;
    
                    case Paused:
                    {   // Paused, blink the current time
                        updatePlayPauseButtons(false);
    
                        // Paused starts the blinking time; Preparing, Stopped and Playing call
                        // showTimeCurrentView, which stops it.
                        if (progressTimer != null)
                            progressTimer.start();
                    }
                    break;
    
                    default:
                        break;
                }   // end switch on the state
                
                // Rows are redrawn on every state change so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }   // end if the playback state changed
            else if ("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until the seek bar has been looked up.
                if (seekBar == null)
                    return;
                int position = intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
    
                setCurrentTimeText(TimeFormat.format(position));
            } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {   // the now playing text changed
                String nowPlayingText = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.NOW_PLAYING_TEXT");
    
                // Empty now-playing text shows the no-track placeholder; while stopped with
                // another status shown, the text is blanked.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    // Do not show the text if playback has stopped and a status is already displayed
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {   // The status text is empty
                    nowPlayingText = getString(R.string.no_track);
                }
    
                setTrackTitle(nowPlayingText);
            } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED".equals(action))
            {   // The track changed
            } else if ("com.Talvirex.duetrhomairamaoffline.broadcast.ERROR".equals(action))
            {   // An error occurred
                message = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE");
    
                if (message != null)
                {
                    setTrackTitle(message);
                }   // end if there is an error message
            }   // end if there was an error
        }   // end onReceive()
    }   // end AudioServiceReceiver
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    
            if ("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   // A playlist was loaded
                // Computed before playlist is replaced, so it compares the service against the old
                // local list; a service without a playlist also counts.
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSame(playlist));
    
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548764_PlaylistManager.getLoadedPlaylist();
    
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list takes the modes in force now, not those stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back to the playlist file right away.
                    savePlaylistFile();
    
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
    
                    updatePlayerUi();
                    
                    // Starts the blink when the service is paused on the newly loaded list.
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressTimer != null)
                            progressTimer.start();
                    }   // end if the audio service is playing the current playlist and is paused
                }   // end if a playlist was loaded
            }   // end if a playlist was loaded
            else if ("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available, so it is built by expanding instead.
                expandPlaylist();
            }   // end if the playlist is not loaded
            else if ("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   // A playlist was expanded
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548764_PlaylistManager.getLoadedPlaylist();
    
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
    
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
    
                    // No save here; the expand request sets SAVE_AFTER_EXPANDING.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
    
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
    
            }   // end if a playlist was saved
            else if ("com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.ERROR".equals(action))
            {   // An operation failed
                String stringValue = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS");
    
                if (stringValue != null)
                {
                    // The status must be an ExpandStatus name; only ERROR_EXPANDING changes the
                    // UI.
                    ExpandStatus status = ExpandStatus.valueOf(stringValue);
    
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }   // end switch on the status
                }   // end if the status was returned
            }   // end if there was an error performing an operation
        }   // end onReceive()
    }   // end PlaylistManagerReceiver for playlist manager events
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }   // end onReceive()
    }   // end AudioCacheServiceReceiver

    // endregion Callback listener classes

    private String formatNowPlaying(AudioItem item)
	{
		// Builds "title (album, artist)" or a subset, adds the URI for shareable items, and wraps
		// the result in the listening_to string. Example: title "Song", album "Mix", artist "Band"
		// gives "Song (Mix, Band)".
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveYear;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				haveAlbum = (album != null) && (album.length() > 0);
				haveArtist = (artist != null) && (artist.length() > 0);
				haveYear = (year != null) && (year.length() > 0);

				if (haveAlbum || haveArtist || haveYear)
				{
					// Missing parts are skipped without empty commas, e.g. title "Song" with only
					// an artist gives "Song (Band)".
					nowPlaying = title + " (";

					if (haveAlbum)
					{
						nowPlaying += album;

						if (haveArtist)
							nowPlaying += ", " + artist;

						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveArtist)
					{
						nowPlaying += artist;

						if (haveYear)
							nowPlaying += ", " + year;
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				if (item.hasShareableUrl())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += item.uri;
				}	// end if the item is shareable

			}   // end if the audio title is not null or empty
			else
			{
				// Without a title the URI stands in; a null item leaves the text empty before
				// wrapping.
				String value = item.uri;

				if ((value != null) && (value.length() > 0))
					nowPlaying = item.uri;
			}   // end if the audio item has no title
		}   // end if the audio item is not null

		// The result is always the listening_to format, so the text is non-empty unless that
		// string resource is.
		return getString(R.string.listening_to, nowPlaying);
	}	// end formatNowPlaying

    private static String getActivityEventName()
    {
        // Always returns "audio_event".
        String lowerName = "Audio";
        lowerName = lowerName.toLowerCase();
        return lowerName + "_event";
    }	// end getActivityEventName

    private String getSoundTypeName(int ringtoneType)
    {
        String value;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                value = getString(R.string.ringtone);
            }   // end: ringtone
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                value = getString(R.string.notification_sound);
            }   // end: notification
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                value = getString(R.string.alarm_sound);
            }   // end: alarm
            break;

            default:
            {
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }   // end default
        }   // end switch

        return value;
    }	// end getSoundTypeName

    private SharedPreferences getPreferences()
    {
        // This named file holds the shuffle and repeat modes, while the
        // list position uses getPreferences(MODE_PRIVATE), the activity's own file.
        return getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist, the service and SEQUENTIAL are fallbacks used only when
     * no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            // Shuffle mode is not saved
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }   // end if the playlist is not null
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }   // end if the audio service is bound
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }   // end if there is no shuffle mode to indicate
        }	// end if shuffle mode is not saved

        return shuffleMode;
    }	// end property getShuffleMode


    /**
     * requestCode is both the Android permission request code and the sound kind (1, 2, 3);
     * itemPosition is the track index.
     */
    private void checkPermissionAndSetSound(int requestCode, int itemPosition)
    {
        permissionRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        // Storage permission is requested before handing the track to SetRingtoneService; on grant
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need the permission and allow the user
                // to approve the permission request.

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The OK button reads permissionRequestCode when pressed, not the
                            // value captured when the dialog opened.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The user clicked OK, so request the permission.
                                    ActivityCompat.requestPermissions(
                                        Audio548764.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                }   // end case: request approval
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Clear the requested permission code and the pending track
                                    permissionRequestCode = -1;
                                    pendingItemPosition = -1;
                                }   // end case: request declined
                                break;
                            }   // end switch on the selected button
                        }	// end onClick
                    },	// end OnClickListener
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });
                // Returns without clearing the pending state; the dialog buttons or the permission
                // result clear it.
                return;
            }	// end if the system decided the permission should be explained

            // requestPermissions is asynchronous and returns immediately.
            // The user's permission choice is delivered to onRequestPermissionsResult().
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }   // end if we do not have permission to write to external storage

        // Permission was already granted
        switch (requestCode)
        {
            case 1:
            {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }   // end case for setting ringtone
            break;

            case 2:
            {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }   // end case for notification sound
            break;

            case 3:
            {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }   // end case for alarm sound
            break;

            default:
                break;
        }   // end switch

        // Reached only when permission was already held; the request is finished, so pending state
        // is cleared.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }	// end checkPermissionAndSetSound()

    /**
     * Used when the app may not write system settings yet; the request is kept pending until
     * onActivityResult with code 50.
     */
    private void checkWriteSettingsAndSetSound(int requestCode, int itemPosition)
    {
        permissionRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The user clicked OK, so open the write settings screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.Talvirex.duetrhomairamaoffline"));
                                startActivityForResult(intent, 50);

                            }   // end case: request approval
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear the requested permission code and the pending track
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }   // end case: request declined
                            break;
                        }   // end switch on the selected button
                    }	// end onClick
                },	// end OnClickListener
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }   // end onCancel()
                });
    }	// end checkWriteSettingsAndSetSound()

    private boolean canWriteSettings()
	{
		boolean result;

		// Before Android 6.0 the write-settings permission is granted at install, so no check is
		// needed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}	// end we're at Android 6.0 or later
		else
		{
			result = true;
		}	// end it's an older version of Android

		return result;
    }	// end canWriteSettings()

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode value;
        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            // The stored name must be a RepeatMode constant or valueOf throws; a missing value
            // reads as OFF.
            value = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }   // end if preferences are available
        else
            value = null;

        return value;
    }	// end loadRepeatMode

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist; then restores the
     * scroll position and handles any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548764));
        }   // end if the adapter has not been set
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }   // end if the adapter is not null
        }   // end if the adapter has been set

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean matchesService = playlist.isSame(audioService.getPlaylist());

                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, so it never interrupts playback of this list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchesService))
                    playTrack(autoPlayTrack);

                // The requested track is dropped whether or not it was played.
                autoPlayTrack = -1;
            }   // end if there is a pending auto-play track
            else
            {
                // Without a pending request autoplay returns early and autoPlayPending keeps its
                // value.
                if (!autoPlayPending)
                    return;

                boolean matchesService = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesService))
                    playTrack(0);
            }   // end if auto-play is pending

            autoPlayPending = false;
        }	// end if the playlist and the audio service are not null
    }	// end refreshList()

    private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
			// Repeat mode is not saved
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}	// end if the playlist is not null
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}	// end if the audio service is bound
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}	// end if there is no repeat mode to indicate
		}	// end if repeat mode is not saved

		return repeatMode;
	}	// end property getRepeatMode

    /**
     * The stored name must be a ShuffleMode constant or valueOf throws; a missing value reads as
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode value;
        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            value = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }   // end if preferences are available
        else
            value = null;

        return value;
    }	// end loadShuffleMode

    private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Checks for telephony hardware, not call state; a missing
        // TelephonyManager also counts as true.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}	// end hasTelephony()

    private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
    }	// end isExternalStorageMounted()

    /**
     * True only when both exist and the local playlist matches the service's; most player UI
     * updates depend on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSame(audioService.getPlaylist()));
    }	// end method isPlayingCurrentPlaylist()

    /**
     * Null or empty names count as missing, as does an unbound cache service.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }   // end cachedFileExists()

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist replacementPlaylist)
    {
        // Installs replacementPlaylist in the service, carrying over the playing track's position
        // and the playback state.
        if ((audioService != null) && (replacementPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                // When the service still holds the local list itself, the current index is left as
                // it is.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing an unrelated list keeps it; the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSame(replacementPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is reused only if it still points at the item being
                    // played; otherwise the item is searched for.
                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItemPlaying = audioService.getCurrentItem();

                        if (audioItemPlaying != null)
                        {
                            // The item is first matched by indexOf, then by URI.
                            currentIndex = replacementPlaylist.indexOf(audioItemPlaying);

                            if (currentIndex == -1)
                                currentIndex = replacementPlaylist.indexOfUri(audioItemPlaying.uri);
                        }   // end if the audio item playing is not null
                        else
                            currentIndex = -1;
                    }   // end if we don't have the index of the playing item

                    // An item missing from the new list leaves the replacement's current index as
                    // it was.
                    if (replacementPlaylist.isValidIndex(currentIndex))
                        replacementPlaylist.setCurrentIndex(currentIndex);
                }   // end if the service playlist is not the current playlist

                replacementPlaylist.playbackState = audioService.getPlaybackState();
            }   // end if the audio service playlist is not null

            // startPosition is reset to 0 right after each setPlaylist, as at every other call site
            // here.
            audioService.setPlaylist(replacementPlaylist);
            audioService.startPosition = 0;
        }   // end if the audio service is not null
    }   // end updateServicePlaylist()
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * Audio548764_playlist.json.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio548764_PlaylistManager.class);

        // Uses the same key, load mode and owner name as onCreate so the expanded list matches the
        // built-in one.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio548764/playlist_1";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // The playlist is handed over directly instead of through the intent extras.
        Audio548764_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548764_track_files);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548764_track_titles);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548764_track_descriptions);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548764_track_types);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME",
                "Audio548764_playlist.json");
	    intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }	// end expandPlaylist()

    private void applyToolbarTheme(int primaryBodyTextColor)
    {
        // -1 means read the primary text color from the toolbar theme; if the attribute is
        // missing, primaryColor keeps its previous value.
        if (primaryBodyTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = primaryBodyTextColor;
            }   // end if the toolbar theme was retrieved
        }   // end if no text color was given
        else
        {
            primaryColor = primaryBodyTextColor;
        }   // end if a text color was given

        // The secondary color defaults to the primary one and is adjusted only when the toolbar
        // theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }   // end if the toolbar theme was retrieved

        ImageView playControl = (ImageView) findViewById(R.id.play);

        if (playControl != null)
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);

        if (pauseControl != null)
            pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView control = (ImageView) findViewById(R.id.prev);

        if (control != null)
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView) findViewById(R.id.next);

        if (control != null)
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // These tints are overwritten by updateShuffleIndicator and updateRepeatIndicator
        // according to the current mode.
        control = (ImageView) findViewById(R.id.indicator_shuffle);

        if (control != null)
            control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        control = (ImageView) findViewById(R.id.indicator_repeat);

        if (control != null)
            control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        currentTime = (TextView) findViewById(R.id.time_total);

        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
    }   // end applyToolbarTheme

    /**
     * Saves the current playlist to Audio548764_playlist.json; the playlist is handed over through
     * the manager, not the intent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
            "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.SAVE",
            null,
            this,
            Audio548764_PlaylistManager.class);

        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME",
                "Audio548764_playlist.json");
        // Must be set before startService so the manager sees this list when it handles SAVE.
        Audio548764_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }	// end savePlaylistFile()

    /**
     * Requires mounted external storage and a valid index; live streams are refused, and ringtones
     * also need telephony hardware. Each refusal shows a toast.
     */
    private void setAsSound(int audioIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = (playlist.isValidIndex(audioIndex)) ?
                    playlist.getItem(audioIndex) : null;

                if (selectedItem != null)
                {
                    // Can't set a live stream as a sound
                    if (selectedItem.source.isLiveStream())
                    {
                        Toast.makeText(
                                Audio548764.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }   // end if it's from a live stream
                    else if ((soundType != RingtoneManager.TYPE_RINGTONE) || hasTelephony())
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }   // end if the sound can be set
                    else
                    {
                        // A ringtone can't be set on a device without telephony
                        Toast.makeText(
                                Audio548764.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }   // end if the attempt to set the ringtone was rejected
                }   // end if the selected audio item is not null
                else
                {
                    Toast.makeText(
                            Audio548764.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }   // end if we could not get the selected item
            }   // end if the playlist is not null
            else
            {
                Toast.makeText(
                        Audio548764.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }   // end if the playlist is null
        }   // end if external storage is mounted
        else
        {
            // External storage is not mounted
            Toast.makeText(
                    Audio548764.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }   // end if external storage is not mounted
    }   // end setAsSound()

    /**
     * Applies the mode to the local and service playlists, updates the indicator, stores it and
     * shows the message if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }   // end if shuffle mode is enabled
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled separately only when hasSameOrder does not report it in the
            // local list's order, which was shuffled just above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }   // end if shuffle mode is enabled
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any following read.
                editor.commit();
            }   // end if we could retrieve an editor
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }	// end setShuffleMode()

    /**
     * The service is told directly; the playlist field is set too so both agree if they are
     * separate objects.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }   // end if the audio service is bound

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }   // end if the client playlist is not null

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }   // end if we could retrieve an editor
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }   // end setRepeatMode()

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of queuing messages.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }   // end if the toast is null

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }   // end if the toast is not null
        }   // end if the message is not null or empty
    }	// end showToast()

    /**
     * Both buttons share one listener; the which argument tells OK from Cancel.
     */
    private void showPermissionDialog(
        String requestMessage,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(Audio548764.this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }	// end showPermissionDialog()

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this screen's playlist; exactly one of play and pause is
        // visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }   // end updatePlayPauseButtons()

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                }   // end case repeat off
                break;

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                }   // end case repeat one
                break;

                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                }   // end case repeat all
                break;

                // A mode outside the three cases shows the plain icon in the secondary color and
                // returns.
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }   // end case default
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }   // end if the view was found
    }	// end updateRepeatIndicator()

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {   // No shuffle mode
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                }   // end case no shuffle mode
                break;

                // Shuffle keeps whatever icon is already set and only brightens it.
                case SHUFFLE:
                {   // Shuffle
                    color = primaryColor;
                }   // end case shuffle
                break;

                default:
                {   // Shuffle is not set
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }   // end default
            }   // end switch on the shuffle mode

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }   // end if the shuffle indicator is available

    }	// end updateShuffleIndicator

    private void restoreListPosition()
    {
        // Reads the activity's own preferences, where saveListPosition writes listIndex; 0 means
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int top = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }
    }	// end restoreListPosition()
    
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, NO_POSITION (-1) is stored as 0.
            if (listTop == RecyclerView.NO_POSITION)
                listTop = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", listTop);
                    
                    if (playlist != null)
                    {
                        // Stores the playback state and current index alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }   // end if we have a preferences editor
            }   // end if the preferences were obtained
        }   // end if the layout manager is not null
    }	// end saveListPosition()
    
    private void setTrackTitle(String trackTitle)
    {
        // statusText is kept even if the view is not found, so it can be saved and restored.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Without a service on this playlist the bar is disabled and the controls show zero
            // times and the no-track title.
            if ((audioService == null) || !isPlayingCurrentPlaylist())
            {   // There is no audio service or the audio service is not playing the current playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeCurrentView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }   // there is no service or the service is playing a different playlist
            else
            {   // We have a service and it's playing the current playlist
                seekBar.setEnabled(true);
    
                if (audioService.isLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
    
                    // The service title replaces only a missing or placeholder title, so a shown
                    // error or status stays.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }   // end if there is no current track title
    
                    int position = audioService.getCurrentPosition();
    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }   // end if the position is not -1
    
                    int duration = audioService.getDuration();
    
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText((duration != -1) ?  TimeFormat.format(duration) :"0:00");
    
                    // Starts the once-per-second position updates; progressUpdater stops itself
                    // when playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }   // end if the audio service is playing
                }   // end if the audio service has a track
                else
                {
                    seekBar.setProgress(0);
                }   // end if the audio service has no track
    
                // Only user drags seek, and only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
    
                                setCurrentTimeText(TimeFormat.format(progress));
                            }   // end if there is a service
                        }   // end if the change was from the user
                    }   // end onProgressChanged
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
    
                    }   // end onStartTrackingTouch()
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
    
                    }   // end onStopTrackingTouch()
                });
    
                updatePlayPauseButtons(audioService.isPlaying());
            }   // end if there is a service and it's playing the current playlist
        }   // end if the seek bar was found
        
    }   // updatePlayerUi()

    /**
     * Stops the blink and makes the time visible; does nothing until the time view has been looked
     * up.
     */
    private void showTimeCurrentView()
    {
        if ((progressTimer != null) && (currentTimeView != null))
        {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }   // end showTimeCurrentView()

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        }   // end if the menu item is not null
        else
        {
            // Without the menu item the request is remembered and onCreateOptionsMenu shows the
            // spinner later.
            refreshActionPending = true;
        }   // end if the menu item is null
    }   // end showRefreshAction()

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }   // end if the menu item is not null

        refreshActionPending = false;
    }   // end hideRefreshAction()

    /**
     * maxAgeMillis is passed through as MAX_AGE_MILLISECS, e.g. 86,400,000 for one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.LOAD",
            null,
            this,
            Audio548764_PlaylistManager.class);

        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME",
                "Audio548764_playlist.json");
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }	// end loadPlaylist()

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * A null site returns false, so a live item without a URI gets empty station info without a
     * lookup.
     */
    private boolean isDifferentFromLastBad(String site)
    {
        return (site != null) &&
            !site.equals(lastBadHtml);
    }   // end isDifferentFromLastBad()

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Clears the pending lookup, then on the UI thread closes the progress dialog and opens the
     * info dialog with the collected fields.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo streamInfo)
    {
        pendingTask = null;
        pendingAudioItem = null;

        if (uiHandler != null)
        {
            // Posted because the task callbacks may not run on the UI thread.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String value;

                    removeDialog(3);

                    // The != test compares references, so only the exact object returned by
                    // StationInfo.empty() counts as no station info.
                    if ((streamInfo != null) &&
                        (streamInfo != StationInfo.empty()))
                    {   // A streaming item with station information
                        String separator = System.getProperty("line.separator");

                        if (streamInfo.getDescription().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separator + separator + streamInfo.getDescription();
                        }   // end if the description is not empty
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }   // end if the description is empty

                        String status;
                        String listeners;
                        String peak;
                        String max;
                        String bitrate;

                        // Any nonzero online value counts as online.
                        int resId = (streamInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        status = getString(resId);

                        listeners = getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners);

                        peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);

                        max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);

                        bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        value = status + separator +
                                listeners + separator +
                                peak + separator +
                                max + separator +
                                bitrate;
                    }   // end if station info was found
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        value = "";
                    }   // end if no station info was found

                    trackInfoShoutcast = value;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog always opens scrolled to the top; only recreation restores the
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }   // end run()
            });
        }	// end if the UI handler is not null
    }   // end showTrackInfo()

    /**
     * Clears the pending lookup and its item.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Fills the info dialog's views from the fields, as onPrepareDialog does for dialog 2.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Moves the local cursor, hands the playlist to the service and starts playback at the given
     * index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback needs a row in the adapter at that position; otherwise only the local index
        // changes.
        final AudioItem clickedAudioItem = (adapter != null) ? adapter.getItem(position) :
            null;

        if ((clickedAudioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio548764.this,
                audioService.getClass());

            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", position);

            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, binds with the play intent; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }	// end if the audio service is not bound

            // Update the UI
            updatePlayerUi();
        }   // end if the clicked audio item and the audio service are not null
    }	// end playTrack

    /**
     * Background pass that brings cache item states in line with the playlist, the network and the
     * player; activity must be set before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio548764 activity;

        @Override
        protected void onCancelled()
        {
        }   // end onCancelled()

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ((currentPlaylist != null) &&
                (activity.audioCacheService != null))
            {
                boolean connectedByWifi = NetworkState.canUseCache();
                boolean connected = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean matchesService = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // For other playlists, AudioItem.empty() is used as the current item; the
                    // status updates below also require matchesService.
                    AudioItem currentItem = matchesService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each item so onStop can cut it short.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned item counts as complete only on Wi-Fi with its cached
                                // file present; otherwise it is marked incomplete.
                                if (cacheItem.saved)
                                {
                                    // Mark the pinned item as incomplete if its file can't be used
                                    if (!(connectedByWifi && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        cacheChanged = true;
                                    }
                                }   // end if the item is pinned
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded item is confirmed complete on Wi-Fi with its
                                    // file present, otherwise reset to NONE; either way the list
                                    // needs a redraw.
                                    if (connectedByWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    cacheChanged = true;
                                }   // end if the item is marked as downloaded

                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;

                                // Queued remote, non-live items start downloading only while
                                // online.
                                if (connected && itemStatus == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }   // end if the item is queued and we are connected
                                else if (((itemStatus == CacheItem.CacheItemStatus.PLAYING) ||
                                    (itemStatus == CacheItem.CacheItemStatus.STREAMING)) &&
                                    (!matchesService || !same))
                                {
                                    // An item still marked playing or streaming that is not the
                                    // current track is marked stopped.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    cacheChanged = true;
                                }   // end if the status is playing or streaming but it's not the current item
                            }   // end if the cache item is tracked

                            // The service's current item takes the service's state: streaming,
                            // playing or paused.
                            if (matchesService && same)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);

                                    cacheChanged = true;
                                }   // end if the audio item is playing or streaming
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    cacheChanged = true;
                                }   // end if the audio item is paused
                            }   // end if the track is the current track for the audio service
                        }   // end if the audio item is not null
                    }   // end for each audio item
                }   // end if the audio service is not null
                else
                {
                    // Without a player only pinned and downloaded items are checked; untracked
                    // ones are skipped.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved)
                                {
                                    if (connectedByWifi && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemComplete(uri, false);
                                }   // end if the item is pinned
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                        continue;

                                    if (connectedByWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }   // end if the item is not pinned

                                // The cache item was marked in a new state
                                cacheChanged = true;
                            }   // end if the item is tracked by the cache service
                        }   // end if the audio item is not null
                    }   // end for each audio item in the list
                }   // end if the audio service is null
            }   // end if the playlist and cache service are not null
            else if (activity.playlist != null)
            {
            }   // end if the playlist is not null

            return cacheChanged;
        }	// end doInBackground

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() &&
                (changed == true) &&
                    (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }	// end if there are changes
        }   // end onPostExecute
    }	// end CacheSyncTask
}
