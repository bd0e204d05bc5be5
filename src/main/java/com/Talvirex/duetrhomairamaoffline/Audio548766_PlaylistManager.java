/*
 * Runs playlist work queued as intents on a single background worker: loading a playlist file,
 * rebuilding the last loaded playlist with tracks from string-array resources, and saving it. Each
 * result goes out as a local broadcast, and each step's status is also committed to shared
 * preferences so other components can poll it with readStatus and the is* helpers. The static
 * lastLoadedPlaylist carries state between intents: a load or expansion sets it, and later expand
 * and save intents read it, so one of those must run first. A cancel intent is handled on arrival,
 * setting volatile flags that the worker checks after each long step.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background
 * thread and broadcasts the results.
 *
 * @see IntentService
 */
public class Audio548766_PlaylistManager extends IntentService {

    /**
     * Used as the shared-preferences file name; getKeyPrefix appends a dot to it.
     */
    private static final String PREFS_KEY_PREFIX = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager";
    
    /**
     * The four actions accepted by onHandleIntent; any other action is ignored.
     */
    static final String ACTION_LOAD_PLAYLIST = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.action.CANCEL";
    
    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.Talvirex.duetrhomairamaoffline.Audio548766.PlaylistManager.broadcast.ERROR";
    
    // required extra to define which playlist file to read or write
    static final String EXTRA_FILENAME = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME";
    // required extras to expand a playlist
    static final String EXTRA_FILES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Together with EXTRA_FILES_RES_ID, each of these must name a string array resource; the
     * extra's default of 0 names none.
     */
    static final String EXTRA_TITLES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // optional extra saves after completing expansion
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // optional extra controls how old (in milliseconds) the cache file can be
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra value naming the playlist in broadcasts */
    static final String EXTRA_PLAYLIST_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /** Extra value for intents broadcasted on error */
    static final String EXTRA_STATUS = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS";
    
    /**
     * Static, so it outlives each service instance while the process lives; it is the only input
     * for expand and save intents.
     */
    private static Playlist lastLoadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Starts as UNKNOWN for each new instance, while the stored preference keeps the last status
     * of any earlier instance.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy,
     * on the main thread, read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    public Audio548766_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio548766_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // create reusable concurrently-accessible broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During a save the loader field holds the save loader (set in savePlaylist), so it is left
     * alone; any builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // a save in progress is left to complete
        if (status != ExpandStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;
            String filename = null;
            String failedId = null;
            Resources res = null;
            boolean saveAfterExpanding = false;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(ExpandStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day. It applies only when the
                // caller gives no max age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive through the flag, the loader or the builder; any of them
                    // suppresses the result broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING if the loader was cancelled or failed without
                            // throwing.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            broadcastPlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        // failedId is still null on the load path, so this error carries only the
                        // file name.
                        broadcastError(filename, failedId);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, failedId);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Expansion works only from a playlist already in memory; it never reads a file.
                playlist = lastLoadedPlaylist;
                if (playlist != null) {
                    failedId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that came in before the build starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // Only the id, name and the four metadata fields below are copied from
                            // the loaded playlist; its tracks come solely from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.created = playlist.created;
                                expander.description = playlist.description;
                                expander.modified = playlist.modified;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks runs, so
                    // this is checked again after the build finishes.
                    if (expander != null && expander.isCancelled()) {
                        // check cancelled after building playlist
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedId);
                    } else if (playlist != null) {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // also replaces lastLoadedPlaylist with the expanded playlist, so a later
                        // save intent writes the expanded version.
                        AudioService.playlistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The expanded-broadcast is sent even if this save then fails; the
                            // save sends its own SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, failedId);
                    }
                } else {
                    // without a playlist there is nothing to expand
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    // Neither a file name nor a playlist id is known here, so the error carries
                    // only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(ExpandStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = lastLoadedPlaylist;
                // With no playlist loaded yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // let this be handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent is delivered, before it is queued, so a
     * cancel takes effect while an earlier intent is still running on the worker. The cancelled
     * flag is never reset, so it stays set for the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // register a request to cancel as soon as intent is received
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy then repeats the cancellation of the loader and builder when the service
            // is torn down.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio548766_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a playlist file of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. A positive maxAgeMillis marks older files as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // When the loader is cancelled or fails without an exception, null is returned and the
        // status stays LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86,400,000 ms and a timestamp two days
                    // before startTime, fileAge is 172,800,000, which is over the limit, so the
                    // result is STALE and null. A negative age, meaning a timestamp after
                    // startTime, is also treated as stale.
                    long fileAge = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        playlist = null;
                        setStatus(ExpandStatus.STALE);
                    } else {
                        // Only a fresh file is read and handed to AudioService; the caller stores
                        // it in lastLoadedPlaylist by broadcasting it.
                        playlist = loader.read(this);
                        setStatus(ExpandStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(ExpandStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ExpandStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty name is rejected along with null, so nothing is written for it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(ExpandStatus.SAVING);
            // This replaces the loader field, which is why onDestroy skips cancelling the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(ExpandStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ExpandStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The status is stored before any broadcast that follows, and commit writes synchronously, so
     * a receiver that calls readStatus sees the new value.
     */
    private void setStatus(ExpandStatus value) {
        status = value;
        writeStatus("STATUS", value);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // An expanded playlist replaces the loaded one in lastLoadedPlaylist.
            lastLoadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only successful loads and expansions set lastLoadedPlaylist; failures leave the
            // previous playlist in place.
            lastLoadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The file name and id extras are added only when they are non-null, so receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }
    
    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }
    
    /**
     * Only names written by writeStatus are expected here, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static ExpandStatus readStatus(ContextWrapper context) {
        ExpandStatus result = ExpandStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_PREFIX, 
                Context.MODE_PRIVATE);
        // With no stored key, for example before the first intent runs, the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            result = ExpandStatus.valueOf(prefs.getString("STATUS", 
                    ExpandStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isLoading(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        // EXPANDING counts as loading here too, so this is true through both steps of getting a
        // playlist ready.
        return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ExpandStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
    }
    
    private void writeStatus(String key, ExpandStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                // commit blocks until the write finishes, which is acceptable because setStatus
                // runs on the worker thread, apart from its calls within onHandleIntent.
                prefEditor.commit();
            }
        }
    }
    
    public static String getKeyPrefix() {
        return PREFS_KEY_PREFIX + ".";
    }
}
