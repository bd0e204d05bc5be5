/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records an
 * ExpandStatus both in a volatile field and in SharedPreferences under "STATUS", so other
 * components can poll progress through the static readStatus helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The last loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so a successful LOAD has to come
 * first.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548764_PlaylistManager
        extends IntentService {
    /**
     * Actions this service accepts; CANCEL takes effect in onStartCommand on the main thread, the
     * others in onHandleIntent on the worker thread.
     */
    public static interface IntentActions {
        String EXPAND = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.EXPAND";
        String LOAD = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.LOAD";
        String CANCEL = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.CANCEL";
        String SAVE = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.action.SAVE";
    }


    /**
     * Local broadcasts sent back to receivers; PLAYLIST_NOT_LOADED and ERROR carry the status name
     * under EXTRA_STATUS so a receiver can tell which outcome occurred.
     */
    public static interface BroadcastActions {
        String PLAYLIST_LOADED = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_LOADED";
        String PLAYLIST_NOT_LOADED = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        String PLAYLIST_EXPANDED = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        String PLAYLIST_SAVED = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.PLAYLIST_SAVED";
        String ERROR = "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager.broadcast.ERROR";
    }


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening; LOAD uses it as
     * the maximum age when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    public static final String EXTRA_FILENAME =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the SharedPreferences file holding the "STATUS" key, written by saveStatus and read
     * by readStatus.
     */
    static final String PREFERENCES_FILE_NAME =
            "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager";
    public static final String EXTRA_STATUS = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS";
    /**
     * Long extra for LOAD; a value of zero or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Boolean extra for EXPAND; when true, the expanded playlist is then written to EXTRA_FILENAME
     * on the same worker thread.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This and the next three int extras name string-array resources for EXPAND; each is passed to
     * getStringArray, so all four must name existing arrays.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single intent; replaced only by a successful LOAD or EXPAND or by
     * setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL and never reset, so after it every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio548764_PlaylistManager() {
        super("Audio548764_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(IntentActions.LOAD,
                null, context, Audio548764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so the file loads however
        // old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when "STATUS" was never written; otherwise parses the stored name with
     * valueOf, so the stored text must match an ExpandStatus constant.
     */
    static ExpandStatus readStatus(ContextWrapper context) {
        ExpandStatus result = ExpandStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString(
                    "STATUS", ExpandStatus.UNKNOWN.name());
            result = ExpandStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * For example, "com.Talvirex.duetrhomairamaoffline.Audio548764.PlaylistManager." with a
     * trailing dot.
     */
    public static String getPrefix() {
        return PREFERENCES_FILE_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can query progress without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == ExpandStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ExpandStatus status;
        status = readStatus(context);
        return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus status;
        status = readStatus(context);
        return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; every broadcast helper relies on it being set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != ExpandStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is pending or running is cancelled whatever the status, unlike the
        // loader above.
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here because onHandleIntent would only reach it after the current
            // job ended; raising the flag and cancelling the live loader and expander lets that
            // job stop early.
            if ((IntentActions.CANCEL).equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IntentActions.LOAD.equals(action)) {
                // LOADING is stored before any check so pollers see the load start even when the
                // filename then proves missing.
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MILLISECS_PER_DAY);
                // A null or empty filename ends at ERROR_LOADING; the ERROR broadcast then has no
                // filename extra when the value was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is neither stored nor broadcast here.
                    if (cancelled ||
                            (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BroadcastActions.PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on success, so a failed load leaves
                            // any earlier playlist in place for EXPAND and SAVE.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // loadPlaylist has already set the status (STALE, NOT_FOUND,
                        // ERROR_LOADING).
                        // EXTRA_STATUS tells receivers which one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (IntentActions.EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD; without one it falls to the outer
                // else and reports ERROR_EXPANDING with a null id.
                Playlist source = loadedPlaylist;
                String id = null;
                if (null != source) {
                    id = source.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and ends at ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL seen before building returns at once, without creating an expander
                    // or reading resources.
                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (null != source) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder is given the source's id and name and then the source's
                            // author, dates and description, so only the track list comes from the
                            // resources.
                            expander = new Playlist.PlaylistBuilder(source.id,
                                    source.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = source.author;
                                expander.created = source.created;
                                expander.description = source.description;
                                expander.modified = source.modified;
                                // The builder is already in the shared field, so a CANCEL arriving
                                // during addTracks or build can reach it and is caught by the
                                // isCancelled check below.
                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (null != expander && expander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(ExpandStatus.EXPANDED);
                        // AudioService is told of the new playlist before the broadcast and before
                        // the optional save.
                        AudioService.playlistExpanded(playlist);
                        if (null != playlist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BroadcastActions.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs within this same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or build() returned null.
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (IntentActions.SAVE.equals(action)) {
                // save the loaded playlist to file
                setStatus(ExpandStatus.SAVING);
                // Uses the static playlist, so a SAVE before any successful LOAD or EXPAND ends at
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (IntentActions.CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Every path except a completed save falls through to ERROR_SAVING plus an ERROR broadcast: a
     * null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(ExpandStatus.SAVING);
            // Kept in the shared field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(ExpandStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ExpandStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes to the field, read by broadcastError and onDestroy, and to
     * SharedPreferences, read by readStatus.
     */
    private void setStatus(ExpandStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        {
            Intent savedIntent = new Intent();
            savedIntent.setAction(BroadcastActions.PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
    }

    /**
     * commit() writes synchronously, which is acceptable because setStatus is only called from the
     * worker thread.
     */
    private void saveStatus(final String statusKey, ExpandStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (null != sharedPreferences) {
            editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failure kind from the current status name; filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BroadcastActions.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL on the main thread can mark this loader
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Captured before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with the status still LOADING; the
                // caller then reports the cancel, or sends PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // Example with the default 86,400,000 ms limit: a timestamp 90,000,000 ms before
                // now gives an age over the limit and is STALE; a timestamp 1,000 ms in the future
                // gives a negative age and is STALE too.
                long plAgeMillisecs = now - loader.timestamp;

                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs > 0 &&
                        (plAgeMillisecs < 0 || plAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(ExpandStatus.STALE);
                    return playlist;
                }
                // Content is read only after the age check passes; FRESH is set once the read
                // returns.
                playlist = loader.read(this);
                setStatus(ExpandStatus.FRESH);
                AudioService.playlistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file is reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(ExpandStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ExpandStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
