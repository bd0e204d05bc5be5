/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand so they are not queued. A load
 * reads a playlist file and rejects it as STALE if it is older than the max age. An expand builds
 * a new playlist from four string-array resources on top of the static currentPlaylist. A save
 * writes currentPlaylist to a file. Each step records an ExpandStatus in a volatile field and in a
 * private SharedPreferences file, so the static query methods can read it from other components,
 * and outcomes go out as local broadcasts. Expand and save act on currentPlaylist, so a successful
 * load or setCurrentPlaylist must come first.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through local broadcasts.
 */
public class Audio548761_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long in milliseconds; when absent the load uses one day, and 0 turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Talvirex.duetrhomairamaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file where setStatus mirrors the status, so getStatus can read it from
	 * any context without the service running.
	 */
	private static final String STATUS_PREFS_NAME = "com.Talvirex.duetrhomairamaoffline.Audio548761.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
	 * main thread read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel request and never cleared, so it affects every later request handled by this
	 * same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

	public Audio548761_PlaylistManager() {
		super("Audio548761_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the stale check, because that check requires
		// maxAge > 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548761_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and the file passed the age check.
	 * Otherwise it returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or
	 * unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A new loader replaces the field so that a cancel or onDestroy reaches the loader doing
		// the current work.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// If the loader was cancelled or failed, null is returned and the status stays as it
				// was, normally LOADING.
				boolean cancelledOrFailed = playlistLoader.isCancelled() || playlistLoader.hasFailed();

				if (!cancelledOrFailed) {

					// For example, now 10,000 and timestamp 4,000 give age 6,000; with maxAge
					// 5,000 that is STALE. A negative age, from a timestamp in the future, also
					// counts as stale.
					long age = now - playlistLoader.timestamp;

					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(ExpandStatus.STALE);
					} else {
						// The body is read only after the timestamp passes the age check, and
						// AudioService is told before the playlist is returned.
						Playlist playlist = playlistLoader.read(this);
						setStatus(ExpandStatus.FRESH);
						AudioService.playlistLoaded(playlist);

						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static ExpandStatus getStatus(ContextWrapper context) {
		ExpandStatus result = ExpandStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_KEY))
			result = ExpandStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY,
					ExpandStatus.UNKNOWN.name()));

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio548761_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it sets
	 * ERROR_SAVING and sends an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(ExpandStatus.SAVING);
			// Stored in the shared field while the status is SAVING, which makes onDestroy leave
			// this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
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
	 * Updates the field first, then persists the value; every caller runs on the worker thread.
	 */
	private void setStatus(ExpandStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, ExpandStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads only the persisted status, so it works from any context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == ExpandStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = getStatus(context);
		return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		ExpandStatus status = getStatus(context);
		return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
		// set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A load in progress is cancelled unless the status is SAVING, so a save is left to
		// finish. The expander is cancelled whenever it is running or pending.
		if (status != ExpandStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(ExpandStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

				if (playlistFilename != null && !"".equals(playlistFilename)) {

					Playlist playlist = loadPlaylist(playlistFilename, maxAge);

					// Results are reported only if no cancel arrived and the loader was not cancelled;
					// otherwise the load is reported as CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !(playlistLoader.isCancelled()))
							&& (playlistExpander == null || !(playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is published only on this success path.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						}

						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// The loaded playlist is discarded and currentPlaylist stays unchanged,
						// even if loadPlaylist had already read it and notified AudioService.
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(ExpandStatus.EXPANDING);
				// Taken as a snapshot, so a later change to the static field does not affect this
				// run.
				Playlist playlist = currentPlaylist;

				String playlistId;

				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// An absent extra gives 0, and getStringArray rejects that id with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still allows saveAfter;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation is checked here only before building; a cancel during the build
					// is caught by the isCancelled check after it.
					if (cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a cancel request can reach
							// it while the build is running.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the playlist's own attributes over to the expanded copy
								playlistExpander.author = playlist.author;
								playlistExpander.created = playlist.created;
								playlistExpander.description = playlist.description;
								playlistExpander.modified = playlist.modified;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancel wins over the result, even when the build finished with a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(ExpandStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.playlistExpanded(expandedPlaylist);
					} else {
						setStatus(ExpandStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later ACTION_SAVE writes the
						// expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(ExpandStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, the save
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles cancel requests right away instead of queueing them behind the
	 * running task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is busy. It sets
		// the flag, marks the loader CANCELLED, cancels the expander and stops the service. The
		// intent is still passed to super, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id asks to stop even with requests still queued;
				// onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
