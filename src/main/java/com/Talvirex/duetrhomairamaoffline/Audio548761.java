/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends user actions as intents to a bound playback service and a bound cache service. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so code that needs a service checks audioService or audioCache for null first.
 * Playback state comes back through AudioServiceReceiver broadcasts, which update the seek bar,
 * time labels, title and play/pause buttons. A separate playlist manager service loads, expands
 * and saves the playlist, and its results arrive through PlaylistManagerReceiver. Context menu
 * choices can set a track as ringtone, notification or alarm after permission checks, share it,
 * show its metadata in a dialog, or control its caching.
 */
package com.Talvirex.duetrhomairamaoffline;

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
import android.text.format.DateUtils;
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

public class Audio548761 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    /**
     * Intent extra that names a track index to start when the screen opens. onCreate reads it into
     * autoPlayTrack, and -1 means no track was requested.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Static, so every instance of this screen uses the same helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Stays -1 until onCreate fills it from TrackLabels. The label it names becomes the share text
     * whenever the built text would otherwise be empty.
     */
    int labelResId = -1;
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved across restarts and compared with
     * the no-track string to decide whether the title needs refreshing.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Callers check it
     * for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes the result of bindService in onStart and is updated again by the cache connection
     * callbacks. onStop unbinds the cache only when this is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects, and null again after onStop or a disconnect. While it
     * is null, the cache context-menu actions fall back to startService intents.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog reads its child views,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * applies it after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. For artist, album, year, station status and
     * description, a null or empty value hides that section's heading, line and text views in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. While it is set, progress dialog 3 is waiting, and
     * onSaveInstanceState stores it so a restart can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel the task.
     */
    MetadataTask pendingTask;
    /**
     * The uri whose station status page last failed. For this uri hasNewStatus returns false, so
     * the dialog opens with no station data instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the manager service builds the playlist, rather than onCreate building it from
     * resources. It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or adapter refresh that can act on it starts track 0.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true while a non-configuration instance is retained, and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view is expanded to show progress. It is null when the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so that onCreateOptionsMenu can
     * show the progress once refreshMenuItem is found.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists
     * and saved across restarts.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to show. Its OK and cancel handlers clear it, and
     * it is saved across restarts.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The sound request waiting on a permission: 1 is ringtone, 2 is notification, 3 is alarm, and
     * -1 means none. Together with pendingItemPosition it survives the trip out to the settings
     * page or the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Kept only when applyToolbarColors receives -1 and the theme has no toolbar theme. In every
     * other case applyToolbarColors replaces it.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
     * that has not connected yet, so onStart does not bind twice and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. Each is checked both when the menu is built and again
     * when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Each blink tick flips this flag, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent. The first service connection or adapter refresh
     * that acts on it resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service reference comes from the binder's serviceRef, and the checks that follow
            // allow it to be null.
            Audio548761.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio548761.this.serviceBound = true;
            Audio548761.this.refreshPlaybackUi();
            // If the service is paused on this screen's playlist, the current-time label starts
            // blinking.
            if (Audio548761.this.audioService != null && Audio548761.this.isPlayingCurrentPlaylist()
                    && Audio548761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio548761.this.startTitleBlink();
            }
            if (Audio548761.this.playlist != null && Audio548761.this.audioService != null) {
                Playlist playlist = Audio548761.this.audioService.getPlaylist();
                // If the service holds a playlist that isSame as this one, the activity adopts the
                // service's instance, so both work on one current index and one state. If the
                // service playlist is missing or empty, it is replaced with the activity's own.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio548761.this.playlist.isSame(playlist)) {
                        Audio548761.this.playlist = playlist;
                        Audio548761.this.audioService.startPosition = 0;
                        Audio548761.this.audioService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio548761.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio548761.this.audioService.setPlaylist(Audio548761.this.playlist);
                    Audio548761.this.audioService.startPosition = 0;
                    Audio548761.this.audioService.setAutoResume(false);
                }
                // A track index from the intent takes priority over the generic auto-play of track
                // 0. Both flags are cleared afterwards, so playback is started only once per
                // launch.
                if (Audio548761.this.autoPlayTrack >= 0) {
                    Audio548761.this.playTrack(Audio548761.this.autoPlayTrack);
                    Audio548761.this.autoPlayTrack = -1;
                    Audio548761.this.autoPlayPending = false;
                } else if (Audio548761.this.autoPlayPending) {
                    Audio548761.this.playTrack(0);
                    Audio548761.this.autoPlayPending = false;
                }
            }
            // Colours the shuffle and repeat buttons from the current modes after each connection.
            Audio548761.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio548761.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it sets the cache's data file name, passes the
     * older per-screen file name to mergeAndDelete, and starts a CacheSyncTask that reconciles
     * cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio548761.this.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio548761.this.cacheBound = true;
            Audio548761.this.audioCache.setCurrentFileName("audio_cache.dat");
            Audio548761.this.audioCache.mergeAndDelete("Audio548761_cache.dat");
            // The task is an inner class, but it is also given an explicit activity reference, and
            // it reads all state through that reference.
            Audio548761.this.cacheSyncTask = Audio548761.this.new CacheSyncTask();
            Audio548761.this.cacheSyncTask.activity = Audio548761.this;
            Audio548761.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio548761.this.cacheBound = false;
            Audio548761.this.audioCache = null;
        }
    };
    /**
     * The runnable runs on each blinker tick and toggles the current-time label, so a paused track
     * shows a blinking time.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio548761.this.currentTimeView != null) {
                if (Audio548761.this.blinkVisible) {
                    Audio548761.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio548761.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio548761.this.blinkVisible = !Audio548761.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing. It copies the position into the seek bar and
     * time label, then reposts itself only if the service is still playing, so the loop ends on
     * its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio548761.this.audioService == null)
                return;
            if (Audio548761.this.seekBar != null) {
                int position = Audio548761.this.audioService.getCurrentPosition();
                // -1 means the service has no position. The bar still receives -1, which
                // ProgressBar clamps to 0, and the label shows 0:00.
                if (position != -1) {
                    Audio548761.this.seekBar.setProgress(position);
                    Audio548761.this.setCurrentTimeText(getCurrentTimeFormat(position));
                } else {
                    Audio548761.this.seekBar.setProgress(position);
                    Audio548761.this.setCurrentTimeText("0:00");
                }
                if (Audio548761.this.audioService.isPlaying()) {
                    Audio548761.this.seekBar.postDelayed(Audio548761.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. The title comes first, then any of artist, album and year in
     * parentheses, then the uri when the item has a shareable url. With no title it falls back to
     * the uri alone. The result is always wrapped in the listening_to string, even when the text
     * is empty or the item is null.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Tags are joined with a comma and a space in the order artist, album, year, and
                // absent tags are skipped. For example, title Song with only album Best and year
                // 2001 gives Song (Best, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String withTags = title + " (";
                    if (hasArtist) {
                        withTags = withTags + artist;
                        if (hasAlbum) {
                            withTags = withTags + ", " + album;
                        }
                        if (hasYear) {
                            withTags = withTags + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withTags = withTags + album;
                        if (hasYear) {
                            withTags = withTags + ", " + year;
                        }
                    } else {
                        withTags = withTags + year;
                    }
                    title = withTags + ")";
                }
                // When the item has a shareable url, the uri follows the title after one space. An
                // empty title gets no space.
                text = audioItem.hasShareableUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The last step before a sound is set. It stores the request so it outlives a permission
     * prompt, then either asks for storage write permission or, if that is already granted, calls
     * setItemAsSound with the sound type that matches the code. Only the direct path clears the
     * pending values at the end.
     */
    private void ensureStorageThenSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        // If the user refused before, a rationale dialog comes first. Otherwise the system prompt
        // opens directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Audio548761.this.pendingRequestCode = -1;
                                Audio548761.this.pendingItemPosition = -1;
                                break;
                            }
                            // Only the positive button keeps the pending values, because the
                            // result comes back later in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio548761.this.pendingRequestCode = -1;
                                Audio548761.this.pendingItemPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio548761.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548761.this.pendingRequestCode);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio548761.this.pendingRequestCode = -1;
                        Audio548761.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound type, so onRequestPermissionsResult can tell
            // from the code which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Code 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code sets nothing,
        // but the pending values are still cleared.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * maxAgeMillis is passed as MAX_AGE_MILLISECS for the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver answers the second one by calling expandPlaylist.
        Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.action.LOAD", null, this, Audio548761_PlaylistManager.class);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", "Audio548761_playlist.json");
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens dialog 2. The pending task and item
     * are cleared at once, so a later restart does not fetch again. The field updates are posted
     * to the handler, so they run on the main thread after the current callback returns, and the
     * progress dialog is removed first.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio548761.this.removeDialog(3);
                    String stationText = "";
                    // StationInfo.empty() is compared by reference. When real station data exists,
                    // its description is appended to the title after a blank line, and the status
                    // block lists online state, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        Audio548761.this.trackInfoTitle = stationInfo.getDescription().length() > 0 ? item.title + separator + separator + stationInfo.getDescription() : item.title;
                        stationText = Audio548761.this.getString(stationInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + Audio548761.this.getString(R.string.metadata_current_listeners, Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))
                                + separator + Audio548761.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners))
                                + separator + Audio548761.this.getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners))
                                + separator + Audio548761.this.getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate));
                    } else {
                        Audio548761.this.trackInfoTitle = item.title;
                    }
                    Audio548761.this.trackInfoShoutcast = stationText;
                    // Artist, album and year are cleared so that values from a previously shown
                    // track do not appear in the dialog.
                    Audio548761.this.trackInfoArtist = "";
                    Audio548761.this.trackInfoAlbum = "";
                    Audio548761.this.trackInfoYear = "";
                    Audio548761.this.trackInfoDescription = item.description;
                    Audio548761.this.trackInfoScrollY = 0;
                    Audio548761.this.showingTrackInfo = true;
                    Audio548761.this.showDialog(2);
                    Audio548761.this.hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle mode uses the accent colour and sequential mode uses the icon colour. Any other
     * value resets the drawable and uses the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, recolours the
     * button, stores the mode name under PLAYLIST_MODE, and shows the message if there is one.
     * getShuffleMode reads that stored name back before anything else.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from the activity
            // playlist, or there is no activity playlist. This skips the case where both are the
            // same instance, already shuffled just above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and other modes get the plain repeat drawable. OFF is
     * shown in the icon colour, and both repeat modes end in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like setPlaylistMode, but for repeat: service, playlist, indicator, REPEAT_MODE
     * preference, then toast. The service gets the mode even when the activity has no playlist
     * yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Returns true for any non-null uri other than the one that last failed. A null uri therefore
     * never starts a station fetch.
     */
    private boolean hasNewStatus(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Checks the file on disk for a cache key. It returns false while the cache service is unbound
     * or the key is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String key) {
        return this.audioCache != null && key != null && key.length() > 0 && new File(this.audioCache.getCachePath(key)).exists();
    }

    /**
     * One listener handles both buttons, so callers switch on the button value. Back presses and
     * outside touches go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause while playing, play otherwise. The
     * playing flag is forced to false unless the service holds this screen's playlist, so another
     * screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static helper, so the runnables and listeners share one formatter.
     */
    private static String getCurrentTimeFormat(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Explains why system settings write access is needed, and on OK opens the system page for
     * this package with request code 50. onActivityResult then continues with ensureStorageThenSet
     * if access was granted. Any other button, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio548761.this.pendingRequestCode = -1;
                        Audio548761.this.pendingItemPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.Talvirex.duetrhomairamaoffline"));
                        Audio548761.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio548761.this.pendingRequestCode = -1;
                        Audio548761.this.pendingItemPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio548761.this.pendingRequestCode = -1;
                Audio548761.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track position.
     * If the service playlist neither matches the old activity playlist nor isSame as the new one,
     * nothing changes. If it only isSame as the new one, the new list's current index is set to
     * the service's current track, found by item and then by uri. In both other cases the
     * service's playback state is copied over before the service receives the list.
     */
    private void mergePlaylistStates(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service is
                    // currently playing. Otherwise the item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace its text instead of queueing separate
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * color == -1 means no color was supplied, so the accent falls back to the toolbar theme's text
     * color. The icon color is always derived from the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The icon colour starts equal to the accent. When a toolbar theme exists, it is then
        // replaced by the theme's secondary text colour, computed against the accent.
        this.iconColor = this.accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), this.accentColor);
        }
        // Play, pause, prev, next, the title and both time labels take the accent colour. Shuffle
        // and repeat take the icon colour until their indicators recolour them for an active mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.accentColor);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks one track and hands it to SetRingtoneService. It needs mounted external storage, a
     * playlist, a valid position and a non-live source, and for ringtones also a phone radio. Each
     * failure shows a long toast naming the problem, and the sound type name appears where the
     * message takes it.
     */
    private void setItemAsSound(int position, int soundType) {
        if (Audio548761.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it. Nothing happens when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, gives the playlist to the service and sends a play
     * command for track position. When not yet bound, the same intent is used to bind, with
     * BIND_AUTO_CREATE.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter. With no item or no service, nothing is sent, although
        // the playlist's current index has already moved.
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackUi look the title view up again and replace
            // the title with the service's now-playing text.
            this.titleView = null;
            // If play is pressed before binding completes, a bind is also started with the same
            // play intent, and the UI refresh waits for onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Row tap. Negative positions mean no row and are ignored. Any other position plays that
     * track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio548761.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id holds the row position and its group
     * holds the action: 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads them back. The ringtone item appears only on devices with
     * telephony.
     */
    @Override
    public void populateContextMenuFor(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio548761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the system write-settings page. If access is now granted and a
     * request is pending, the flow continues to the storage permission step. Otherwise the pending
     * request is dropped. Every code is then passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (Audio548761.canWriteSettings(this)) {
                if (this.pendingRequestCode != -1 && this.pendingItemPosition != -1) {
                    this.ensureStorageThenSet(this.pendingRequestCode, this.pendingItemPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the activity's playlist to the service and plays
     * its current index. Pause and stop send the matching action. Prev and next go to the service
     * only when it holds this playlist; otherwise they move the local current index and redraw the
     * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Without a playlist, the track index sent is 0.
                intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio548761.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, and ids of -1 go
     * to the base class. Groups 1 to 3 first need system settings write access and then storage
     * permission. Group 4 shares, 6 opens track info, and 11 to 19 control caching and playback of
     * the row. Handled groups return true even when their checks stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // onPrepareDialog starts the info fetch for dialog 3 and reads pendingItem to know which
        // track to fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // The enabled flag is checked again here. A disabled feature still consumes the
                // selection.
                if (this.ringtoneEnabled) {
                    if (Audio548761.canWriteSettings(this)) {
                        this.ensureStorageThenSet(1, position);
                    } else {
                        this.requestWriteSettingsThenSet(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (Audio548761.canWriteSettings(this)) {
                        this.ensureStorageThenSet(2, position);
                    } else {
                        this.requestWriteSettingsThenSet(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (Audio548761.canWriteSettings(this)) {
                        this.ensureStorageThenSet(3, position);
                    } else {
                        this.requestWriteSettingsThenSet(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = this.describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.labelResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Queues a download that plays the track when it finishes. A play intent for this row,
            // with its playlist id and a pending intent that reloads the saved playlist, is
            // wrapped in a PendingIntent and given to the cache as its autoplay intent. Each
            // PendingIntent gets a fresh request code from RequestIds, so an older one with flags
            // 0 is not returned in its place.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Talvirex.duetrhomairamaoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio548761_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548761_PlaylistManager.createLoadIntent(this, "Audio548761_playlist.json");
                        playIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache gets the request directly. Otherwise a DOWNLOAD intent
                            // with AUTOPLAY set to true starts the cache service.
                            if (this.audioCache != null) {
                                this.audioCache.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio548761.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // A plain download without autoplay: a direct call when the cache is bound, otherwise
            // a DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCache == null) {
                            Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCache.download(audioItem.uri);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache. While it is unbound, this choice does nothing.
            case 13: {
                if (this.playlist != null && this.audioCache != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCache.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row, just like a tap.
            case 14:
            case 15: {
                this.playTrack(position);
                Audio548761.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the row is the current track of a playlist that
            // isSame as the service's.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restarts progress. For the row the service is on, it seeks to 0 and clears the
            // stored progress. For any other row, only the progress stored in the cache is
            // cleared, and only when the cache is bound. The list redraws when anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCache != null) {
                            this.audioCache.setItemProgress(this.playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCache != null) {
                        this.audioCache.setItemProgress(this.playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the row's cached file, directly when the cache is bound and through a DELETE
            // intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCache == null) {
                            Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCache.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Inflates the control bar from its stub, wires the button listeners and the list, and
     * restores dialog and menu state from the bundle. It then obtains a playlist: expandable ones
     * are requested from the manager service and arrive later, while fixed ones are built at once
     * from resource arrays. Finally it sets the volume stream, loads an ad and applies the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio548761_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout file, instead of
            // replacing it with another id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        if ((button = (ImageButton) this.findViewById(R.id.prev)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.next)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when item content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelResId == -1) {
            this.labelResId = TrackLabels.getLabelResId(this);
        }
        // Set when the track info dialog is showing or was being fetched before a restart
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // These key strings must match the ones written in onSaveInstanceState exactly.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager service is already loading or expanding, no new request is sent, because
        // its broadcast will deliver the playlist. A fresh start then works out expandability
        // again, and a running expansion shows progress.
        if (!Audio548761_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548761_track_types, R.array.Audio548761_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is one day, or 0 when the track info dialog was
                // showing or being fetched before the restart.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built from four parallel resource arrays under a stable key,
                // with automatic load mode, the saved modes, and this class's name as its id.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio548761/playlist_0";
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio548761_track_files, R.array.Audio548761_track_titles, R.array.Audio548761_track_descriptions, R.array.Audio548761_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548761_track_types, R.array.Audio548761_track_files);
            }
            if (Audio548761_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // STREAM_MUSIC, so the hardware volume keys change media volume
        // on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's colours until a swatch arrives in onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView, which onPrepareDialog fills, and closing it by
     * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it while a task runs cancels the task and removes the dialog, so the dialog is
     * created again the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio548761.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio548761.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio548761.this.pendingTask != null) {
                            Audio548761.this.pendingTask.cancel(true);
                            Audio548761.this.pendingTask = null;
                            Audio548761.this.pendingItem = null;
                            Audio548761.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * When shareInMenu is set, share becomes an always-visible toolbar icon; otherwise the item is
     * removed. The refresh item stays only when needRefresh is set, and a progress request made
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references before the base
     * class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, and those marked false, fall through to the base class. The repeat
     * options need a playlist. Share builds its text from the service's now-playing text plus the
     * current item's shareable url when the service has a track loaded, then from the playlist's
     * current item, then from the label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, because the adapter refresh after
                // the expansion scrolls back to the saved position.
                this.saveListPosition();
                this.expandPlaylist();
                Audio548761.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no-track placeholder text is never used as share text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.labelResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * this activity's private preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retaining = false;
    }

    /**
     * For dialog 2 it copies the stored fields into the views and hides each section whose text is
     * empty. For dialog 3 it starts the metadata fetch for pendingItem: StreamMetadataTask for
     * live streams, AssetMetadataTask for assets, and FileMetadataTask for the uri of anything
     * else. Each path ends by opening dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the no-title string instead.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView == null) return;
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is posted because the ScrollView knows its content height only after
                // layout.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio548761.this.trackInfoScrollY);
                    }
                });
                return;
            }
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView == null) return;
            textView.setVisibility(View.GONE);
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem item = this.pendingItem;
        // With no item there is nothing to fetch. The dialog's removal is posted rather than done
        // during its preparation.
        if (item == null) {
            if (this.handler == null) return;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio548761.this.removeDialog(3);
                }
            });
            return;
        }
        // A live stream whose uri failed last time skips the network fetch, and the dialog opens
        // with empty station info.
        if (item.source.isLiveStream()) {
            if (this.hasNewStatus(item.uri)) {
                this.pendingItem = item;
                StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.ResultListener() {
                    @Override
                    public void onResult(StationInfo info) {
                        Audio548761.this.showTrackInfo(item, info);
                    }

                    @Override
                    public void onError(String uri, int status) {
                        // Only these two failure codes keep the returned uri
                        if (status == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || status == StreamMetadataTask.ERROR_UNREACHABLE) {
                            Audio548761.this.lastBadHtml = uri;
                        }
                    }
                });
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            this.showTrackInfo(item, StationInfo.empty());
            return;
        }
        // pendingItem is set again so that onSaveInstanceState keeps it while the task runs.
        this.pendingItem = item;
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // Fill the track info dialog with the tags read from the file
                Audio548761.this.removeDialog(3);
                Audio548761.this.pendingTask = null;
                Audio548761.this.pendingItem = null;
                Audio548761.this.trackInfoTitle = item.title;
                Audio548761.this.trackInfoArtist = info != null ? info.artist : "";
                Audio548761.this.trackInfoAlbum = info != null ? info.album : "";
                Audio548761.this.trackInfoYear = info != null ? info.year : "";
                Audio548761.this.trackInfoShoutcast = "";
                Audio548761.this.trackInfoDescription = item.description;
                Audio548761.this.trackInfoScrollY = 0;
                Audio548761.this.showingTrackInfo = true;
                Audio548761.this.showDialog(2);
            }
        };
        if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            this.pendingTask = assetTask;
            try {
                String uri = item.uri;
                String audioFolder = this.playlist.audioFolder;
                // Asset paths get the playlist's audio folder in front when a folder is set. For
                // example, folder music and uri a.mp3 open music/a.mp3.
                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.pendingTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Tags could not be read; show what the playlist knows about the track
                            Audio548761.this.removeDialog(3);
                            Audio548761.this.trackInfoTitle = item.title;
                            Audio548761.this.trackInfoArtist = "";
                            Audio548761.this.trackInfoAlbum = "";
                            Audio548761.this.trackInfoYear = "";
                            Audio548761.this.trackInfoShoutcast = "";
                            Audio548761.this.trackInfoDescription = item.description;
                            Audio548761.this.trackInfoScrollY = 0;
                            Audio548761.this.showingTrackInfo = true;
                            Audio548761.this.showDialog(2);
                        }
                    });
                }
                return;
            }
        }
        FileMetadataTask fileTask = new FileMetadataTask(listener);
        this.pendingTask = fileTask;
        fileTask.execute(new String[]{item.uri});
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the current shuffle and
     * repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests from ensureStorageThenSet, and a grant sets the sound
     * for the stored row position. A denial, or an empty result from an interrupted prompt, does
     * nothing. The pending values are cleared on every path, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists react here. An EXPANDED status from the manager starts a fresh
     * expansion, and a SAVED status reloads the file, accepting it up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdLoader.resume();
        ExpandStatus expandStatus = Audio548761_PlaylistManager.getStatus(this);
        if (expandStatus == ExpandStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (expandStatus == ExpandStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the bundle reads in onCreate. The dialog's scroll offset is taken from the live
     * ScrollView only while the dialog shows; otherwise no offset is written, and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the playback service unless it is bound or a bind is pending,
     * binds the cache, registers the playback, ringtone and playlist receivers, and refreshes the
     * controls. Each receiver is registered only while its field is null, and onStop nulls them,
     * so each start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent with player type 0 serves as the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The return value of bindService records success. A false result leaves cacheBound
            // false, so the next onStart tries again.
            this.cacheBound = this.bindService(new Intent("com.Talvirex.duetrhomairamaoffline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and hides refresh
     * progress. titleView and seekBar are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio548761_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when the bind was only requested, because a pending bindService already
        // holds the connection.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCache = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * color == -1 means no swatch color. customWindowColor goes to applyToolbarColors, where -1 again selects the
     * theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int customWindowColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(customWindowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Compares with the MEDIA_MOUNTED state string, so a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressActive = false;
            return;
        }
        this.refreshProgressActive = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Creates the adapter on the first call or swaps its playlist, then scrolls to the saved
     * position. If the service is bound, it handles auto-play: the intent's track, or else track
     * 0, starts when the service is stopped, or paused on a different playlist. A session of this
     * same playlist is left alone. The auto-play fields are cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548761));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Uses a fixed file name rather than one per activity, unlike getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Talvirex.duetrhomairamaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and it defaults to OFF when nothing was saved. The playlist and
     * service fallbacks are used only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. A missing preference gives SEQUENTIAL, so the fallbacks are
     * used only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the listIndex saved by saveListPosition, or 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when it is NO_POSITION. When a playlist exists, it
     * also stores its playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up if it is not cached, then sets both the bar and the time label back to
     * zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSame as this screen's, whether it is
     * playing, paused or stopped. Most controls use it to ignore another screen's session.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Rebuilds the control bar from the service. If the service holds another playlist or none,
     * the controls reset to the no-track state and the list redraws. Otherwise the bar takes the
     * duration as its maximum and the current position as its progress, the title is refreshed,
     * and the once-a-second updater starts if the service is playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isLoaded()) {
            int duration;
            int position;
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when the view was dropped, the title is unset, or it
            // shows the no-track placeholder. This way a title set by a broadcast, such as an
            // error message, is kept.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            position = this.audioService.getCurrentPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormat.format(position));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
            duration = this.audioService.getDuration();
            this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // Dragging seeks the service only for this screen's playlist, but the time label follows
        // the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio548761.this.audioService != null) {
                    if (Audio548761.this.isPlayingCurrentPlaylist()) {
                        Audio548761.this.audioService.seekTo(progress);
                    }
                    Audio548761.this.setCurrentTimeText(getCurrentTimeFormat(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than
     * through the intent. The SAVE request then writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.action.SAVE", null, this, Audio548761_PlaylistManager.class);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", "Audio548761_playlist.json");
        Audio548761_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Before API 23 the manifest permission is enough, so the runtime check applies only from M
     * onward.
     */
    private static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean telephony = true;
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }
        return telephony;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * The label is forced visible, so a blink stopped mid-cycle does not leave the time hidden.
     * Without a cached label the blinker is not stopped.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lower-cases Audio and appends _event, which gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to display names. Alarm breaks out of the switch to the final
     * return, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_ALARM: {
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * statusText is updated even when the view is missing, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
     * Before the request, an empty playlist with the key, id and saved modes is placed in the
     * manager's static slot. The result arrives as PLAYLIST_EXPANDED, and progress shows until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548761_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio548761/playlist_0";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        Audio548761_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548761_track_files);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548761_track_titles);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548761_track_descriptions);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548761_track_types);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME", "Audio548761_playlist.json");
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Talvirex.duetrhomairamaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Talvirex.duetrhomairamaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both take the manager's static playlist,
     * reapply the saved modes, merge it with the service, refresh the list and indicators, and
     * hand it to the service when the service had no playlist or the same one. LOADED also saves
     * the file again and refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before this.playlist is replaced, so the comparison uses the old list.
                if (Audio548761.this.audioService == null
                        || Audio548761.this.audioService.getPlaylist() != null && !Audio548761.this.audioService.getPlaylist().isSame(Audio548761.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio548761.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548761.this.getShuffleMode();
                Playlist loadedPlaylist = Audio548761_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio548761.this.playlist = loadedPlaylist;
                    Audio548761.this.playlist.repeatMode = repeatMode;
                    Audio548761.this.playlist.shuffleMode = shuffleMode;
                    Audio548761.this.mergePlaylistStates(Audio548761.this.playlist);
                    Audio548761.this.refreshPlaylistAdapter();
                    Audio548761.this.updateModeIndicators();
                    Audio548761.this.savePlaylist();
                    if (handToService) {
                        Audio548761.this.audioService.setPlaylist(Audio548761.this.playlist);
                        Audio548761.this.audioService.startPosition = 0;
                    }
                    Audio548761.this.refreshPlaybackUi();
                    if (Audio548761.this.audioService != null && Audio548761.this.isPlayingCurrentPlaylist()
                            && Audio548761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio548761.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio548761.this.expandPlaylist();
                return;
            }
            if ("com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (Audio548761.this.audioService == null
                        || Audio548761.this.audioService.getPlaylist() != null && !Audio548761.this.audioService.getPlaylist().isSame(Audio548761.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio548761.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548761.this.getShuffleMode();
                Playlist expandedPlaylist = Audio548761_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio548761.this.playlist = expandedPlaylist;
                    Audio548761.this.playlist.repeatMode = repeatMode;
                    Audio548761.this.playlist.shuffleMode = shuffleMode;
                    Audio548761.this.mergePlaylistStates(Audio548761.this.playlist);
                    Audio548761.this.refreshPlaylistAdapter();
                    Audio548761.this.updateModeIndicators();
                    if (handToService) {
                        Audio548761.this.audioService.setPlaylist(Audio548761.this.playlist);
                        Audio548761.this.audioService.startPosition = 0;
                    }
                }
                Audio548761.this.hideRefreshProgress();
                return;
            }
            if (!"com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    ExpandStatus expandStatus = ExpandStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            Audio548761.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies playback broadcasts onto the controls, but only while the service holds this screen's
     * playlist. STATE_CHANGED sets the buttons, blinking and seek bar for each state and redraws
     * the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!Audio548761.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Talvirex.duetrhomairamaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.STATE");
                intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio548761.this.audioService != null) {
                            Audio548761.this.setTrackTitle(Audio548761.this.audioService.getNowPlayingText());
                        }
                        Audio548761.this.updatePlayPauseButtons(true);
                        Audio548761.this.stopTitleBlink();
                        if (Audio548761.this.seekBar != null) {
                            Audio548761.this.seekBar.setProgress(0);
                        }
                        Audio548761.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio548761.this.resetSeekBar();
                        Audio548761.this.updatePlayPauseButtons(false);
                        Audio548761.this.stopTitleBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // placeholder.
                        if (Audio548761.this.statusText != null && !Audio548761.this.statusText.equals(Audio548761.this.getString(R.string.no_track))) {
                            Audio548761.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio548761.this.refreshPlaybackUi();
                        Audio548761.this.updatePlayPauseButtons(true);
                        Audio548761.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio548761.this.updatePlayPauseButtons(false);
                        Audio548761.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio548761.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Talvirex.duetrhomairamaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio548761.this.seekBar != null) {
                    int position = intent.getIntExtra("com.Talvirex.duetrhomairamaoffline.extra.SEEK_POSITION", 0);
                    Audio548761.this.seekBar.setProgress(position);
                    Audio548761.this.setCurrentTimeText(getCurrentTimeFormat(position));
                }
                return;
            }
            if ("com.Talvirex.duetrhomairamaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Text that arrives after a stop is blanked unless the placeholder is showing,
                    // matching the Stopped branch. Null or empty text becomes the no-track
                    // placeholder.
                    if (Audio548761.this.audioService != null && Audio548761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio548761.this.statusText != null && !Audio548761.this.statusText.equals(Audio548761.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio548761.this.getString(R.string.no_track);
                }
                Audio548761.this.setTrackTitle(text);
                return;
            }
            if (!"com.Talvirex.duetrhomairamaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Talvirex.duetrhomairamaoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio548761.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache's records with the playlist in the background and returns whether any
     * record changed, and onPostExecute then redraws the list. Saved or downloaded records are
     * checked against their files on disk. With a bound service it also fixes play statuses: other
     * tracks marked playing or streaming become STOPPED, and the service's current track gets
     * STREAMING, PLAYING or PAUSED. Queued items start downloading when the device is online.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio548761 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCache != null) {
                boolean cacheUsable = NetworkState.canUseCache();
                boolean connected = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCache.isTracked(url)) {
                            CacheItem cacheItem = this.activity.audioCache.getCacheItem(url);
                            // A saved record whose file is missing, or whose cache cannot be used,
                            // is marked incomplete. A DOWNLOADED record becomes complete if its
                            // file exists, and is reset to NONE otherwise.
                            if (cacheItem.saved) {
                                if (!(cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                    this.activity.audioCache.setItemComplete(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCache.setItemComplete(url, true);
                                } else {
                                    this.activity.audioCache.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    this.activity.audioCache.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCache.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheItemStatus newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                newStatus = this.activity.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // status.
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            this.activity.audioCache.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run. Play statuses and queued
                    // downloads are left untouched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (this.activity.audioCache.isTracked(url)) {
                            CacheItem cacheItem = this.activity.audioCache.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCache.setItemComplete(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCache.setItemComplete(url, true);
                                } else {
                                    this.activity.audioCache.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // changed is autoboxed to Boolean, and onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task, or a result with no changes, skips the redraw.
            Boolean result = (Boolean) object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
