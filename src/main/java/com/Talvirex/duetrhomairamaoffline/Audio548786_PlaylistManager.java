/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Queued intents are
 * handled one at a time on a worker thread, while cancel requests take effect at once in
 * onStartCommand. Each step records an ExpandStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as getStatus and isExpanding can read progress from
 * any ContextWrapper. Outcomes go out as local broadcasts whose action names start with the action
 * prefix. The static currentPlaylist links the steps: a load sets it, an expand reads and replaces
 * it, and a save writes it to a file.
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

public class Audio548786_PlaylistManager extends IntentService {
    private static final String AUDIO_ID = "Audio548786";
    /**
     * PREFIX names the SharedPreferences file that holds the status, and it is also the root of
     * every action and broadcast name.
     */
    private static final String PREFIX = "com.Talvirex.duetrhomairamaoffline." + AUDIO_ID + ".PlaylistManager";
    /**
     * Extra keys use a prefix without AUDIO_ID, unlike the action names.
     */
    private static final String EXTRA_PREFIX = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = PREFIX + ".";
    private static final String Audio548786_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Key under which the status enum's name is stored in the PREFIX preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and read through the static
     * accessors; it outlives a single service run within the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent runs on the worker thread.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio548786_PlaylistManager() {
        super("Audio548786_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio548786_ACTION_LOAD, null, context, Audio548786_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed. In each of these cases except the last, the matching status has already
     * been recorded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        ExpandStatus status = null;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            long before = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader reports cancelled or failed, nothing is read and no status is set
            // here, so the LOADING status set by onHandleIntent remains until it classifies the
            // outcome.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long after = loader.timestamp;
                // Age is measured from the moment before loading. With maxAge one day (86,400,000
                // ms), before = 1,000,000,000 and timestamp = 900,000,000, age is 100,000,000,
                // which is more than a day, so the result is STALE. A timestamp later than before
                // gives a negative age and is also treated as stale.
                long age = before - after;
                if (maxAge > 0L && ((age < 0L) || (age > maxAge))) {
                    updateStatus(ExpandStatus.STALE);
                    return result;
                }
                result = loader.read(this);
                updateStatus(ExpandStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.playlistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            status = ExpandStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = ExpandStatus.ERROR_LOADING;
        }
        // The local status shadows the field, so both catch paths share this one update after the
        // try.
        if (status != null) updateStatus(status);
        return result;
    }

    /**
     * Reads the persisted copy rather than the field, so any component holding a ContextWrapper
     * sees the last recorded step, even after the service has stopped.
     */
    static ExpandStatus getStatus(ContextWrapper audio) {
        ExpandStatus status = ExpandStatus.UNKNOWN;
        SharedPreferences settings = audio.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not an ExpandStatus
        // name.
        if (settings != null && settings.contains(STATUS)) status = ExpandStatus.valueOf(settings.getString(STATUS, ExpandStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails at once with ERROR_SAVING and an error broadcast, without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(ExpandStatus.SAVING);
        // Replacing the loader field means a cancel request during the save targets this loader,
        // while onDestroy leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(ExpandStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(ExpandStatus status) {
        // The field is set first because broadcastError reads it, so an error broadcast always
        // carries the status just recorded.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, ExpandStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and returns only after the value is stored, so a
                // getStatus call made after this sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Sends the current field status, so every caller records the failing status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, so they reflect the last recorded step, which
     * may belong to a service run that has already ended.
     */
    static boolean isExpanding(ContextWrapper audio) {
        return getStatus(audio) == ExpandStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper audio) {
        ExpandStatus status = getStatus(audio);
        return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper audio) {
        ExpandStatus status = getStatus(audio);
        return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster is ready for every
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is in progress; a running or
        // pending expansion is cancelled in every case.
        if (status != ExpandStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within one service instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (Audio548786_ACTION_LOAD.equals(action)) {
            updateStatus(ExpandStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This one-day default applies only when the extra is absent; createLoadIntent always
            // sets it to 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                updateStatus(ExpandStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns, because a cancel request can arrive
            // from the main thread at any point during loading.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(ExpandStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed while
            // the status stayed LOADING; the broadcast carries whichever of these was recorded
            // last.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } else if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The playlist is stored before broadcasting, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            updateStatus(ExpandStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(ExpandStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each resource id must name a string array, because getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still allows saving when the flag is set, since only the empty
            // string is excluded; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded;
            // A cancel request that arrived before this point skips the expansion entirely.
            if (cancelled) {
                updateStatus(ExpandStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else expanded = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
            // This check catches a cancel that arrived while the builder was running.
            if (expander != null && expander.isCancelled()) {
                updateStatus(ExpandStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                updateStatus(ExpandStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            updateStatus(ExpandStatus.EXPANDED);
            AudioService.playlistExpanded(expanded);
            if (expanded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED);
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast and before the optional save,
                // so both use the expanded playlist.
                currentPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(broadcast);
            }
            // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, with a
            // second broadcast after the expansion broadcast.
            if (saveAfter) savePlaylist(expanded, filename);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on a valid request, or overwrites it with
            // ERROR_SAVING when the playlist or filename is missing.
            updateStatus(ExpandStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources resources = getResources();
        if (resources == null) return null;
        // The builder starts from the source id and name; the metadata fields below are copied
        // onto it before the tracks are added.
        expander = (playlist == null) ? null : new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        if (expander == null) return null;
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] trackTypes = resources.getStringArray(trackTypesId);
        expander.author = playlist.author;
        expander.created = playlist.created;
        expander.description = playlist.description;
        expander.modified = playlist.modified;
        // The four resource arrays are passed in the order files, titles, descriptions, track
        // types.
        return expander.addTracks(files, titles, descriptions, trackTypes).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a service restart, is passed straight to the superclass.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        // This runs on the main thread before the intent is queued, so cancellation reaches the
        // loader and expander even while the worker is busy with another intent.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
            // of any running loader or expander.
            stopSelf();
        }
        // The cancel intent is still queued for the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
