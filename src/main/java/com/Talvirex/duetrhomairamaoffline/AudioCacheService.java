/*
 * Keeps an in-memory audio cache map, queues downloads of audio URLs into it, and coordinates
 * separate downloader, loader, saver and updater services through local broadcasts. Requests
 * arrive either as action intents in onStartCommand or as calls to the public methods that bound
 * clients reach through the binder. Each request ends by starting another service with an intent
 * whose extras carry the cache file name, URL or target path. The replies come back as local
 * broadcasts to the four receivers registered in onCreate, which update item status, release the
 * foreground slot held for each queued download, and rebroadcast the outcome under this service's
 * own actions. Shared state includes a static registry of maps keyed by cache file name, the names
 * of the current, loading and saving files, the set of pending URLs, and the change and save
 * timestamps that decide whether a save is owed.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the ServiceBinder returned by onBind, and started
 * clients send action intents to onStartCommand; both paths work on the same instance fields, so
 * one instance serves both.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so entries outlive a single service instance; it maps a cache file name to its
     * in-memory map and is created lazily by registerCache as a ConcurrentHashMap. Because
     * onDestroy leaves entries in place, code that takes a map from here attaches this instance's
     * callbacks before using it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity used for every AudioCacheMap built here: in the field initializer, in onCreate and
     * in selectCache.
     */
    static int getDefaultCapacity() { return 1024; }

    // Binding hands out a binder that wraps this service
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, holding a reference to this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    // Application service lifecycle
    @Override
    public void onCreate ()
    {
        // Call the superclass method first
        super.onCreate();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The connectivity checks and the cache folder need the app's context
        NetworkState.init(this);
        // directory is a static field of AudioCacheMap, so this sets the folder for every map,
        // including the one already built by the field initializer; it points at an audio_cache
        // folder inside the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        // Prepare to show status bar notification messages
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // If Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Then create a notification channel for the notification builder
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel shows no lock screen content, badge, lights or vibration and has low
            // importance; its id audio_cache is the one getNotificationBuilder passes to the
            // builder, so the download notification lands on this channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Creating a channel with an id that already exists updates that channel instead of
            // adding a second one, so a later onCreate can run this again.
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // If we have not yet constructed the audio cache
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            // Then construct the audio cache
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(),
                    this.evictListener);
        }

        // The status callback is attached here because statusBroadcaster is declared after cache
        // and is still null when the cache field initializer runs; without it, item status changes
        // would neither stamp lastChangeTime nor be rebroadcast.
        this.cache.statusCallback = this.statusBroadcaster;

        // Listen for status messages broadcast by the file downloader service (if not already registered)
        if (this.downloaderReceiver == null) {
            // Each action added to this filter is matched again by its string in
            // FileDownloaderReceiver.onReceive; an action left out of the filter never reaches the
            // receiver even if a branch exists for it.
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process and
                // calls receivers on the main thread, the same thread that runs the lifecycle
                // methods, so the receivers and the service methods do not run at the same time.
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // Listen for status messages broadcast by the audio cache saver service (if not already registered)
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starting from empty means no save is treated as running, so the first
                // startSaving for any name proceeds.
                this.savingFileName = "";
            }
        }

        // Listen for status messages broadcast by the audio cache loader service (if not already registered)
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starting from empty means no load is treated as running, so loadCache does not
                // skip the first request for any name.
                this.loadingFileName = "";
            }
        }

        // Listen for status messages broadcast by the audio cache updater service
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

        return;
    }
    @Override
    public void onDestroy ()
    {
        // Stop listening for status messages broadcast by the file downloader
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Stop listening for status messages broadcast by the audio cache saver service
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        // Stop listening for status messages broadcast by the audio cache loader service
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        // Stop listening for status messages broadcast by the audio cache updater service
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The receivers are already unregistered at this point, so the SAVED reply for this last
        // save is not handled by this instance and lastSaveTime is not updated by it.
        this.saveIfModified();

        // Clear any callback references held by the cache
        if (this.cache != null) {
            // The map can remain in the static registry after this instance ends; clearing its
            // callbacks stops it from calling back into a destroyed service, and a later instance
            // sets its own when it selects the map.
            this.cache.statusCallback = null;
            this.cache.evictCallback = null;
        }
        // With cache null, the public query and update methods take their fallback paths: false,
        // an empty string or an empty item, and no change for the setters.
        this.cache = null;

        super.onDestroy();
    }
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Each branch below is picked by the exact action string; an action that matches none
        // falls through to the return without doing anything.
        String action = intent.getAction ();
        if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.START"))
        {
            // Nothing to do beyond starting the service
        }
        else if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME extra falls back to currentFileName; if that is empty
            // too, the name stays null or empty and startSaving ignores the request.
            String fileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
            if ((fileName == null) || (fileName.length () == 0)) {
                if ((this.currentFileName != null) && (this.currentFileName.length () > 0)) {
                    fileName = this.currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, a save starts only when hasUnsavedChanges reports a change
            // newer than the last acknowledged save; without it the save is always requested,
            // though startSaving still skips a name whose save is running.
            if (intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.ONLY_IF_CHANGED", false)) {
                if (this.hasUnsavedChanges()) this.saveCache(fileName);
            } else {
                this.saveCache(fileName);
            }
        } else if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadCache then ignores an empty name and a name that is
            // already loading.
            String fileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
            if ((fileName == null) || (fileName.length () == 0)) {
                if ((this.currentFileName != null) && (this.currentFileName.length () > 0)) {
                    fileName = this.currentFileName;
                }
            }
            this.loadCache(fileName);
        } else if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DOWNLOAD"))
        {
            // The extras map one to one onto the parameters of enqueueDownload; absent booleans
            // default to false and an absent autoplay intent is null, so nothing is played on
            // completion.
            String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", false);
            PendingIntent onPlayIntent = intent.getParcelableExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUrl, overwrite, autoPlay, onPlayIntent);
        }
        else if (action.equals ("com.Talvirex.duetrhomairamaoffline.AudioCache.action.DELETE"))
        {
            // The FROM_URI extra is the cache key, passed to deleteItem as its fileName argument.
            this.deleteItem(intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI"));
        }

        // Request that the service not be restarted if killed
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        // Call the superclass method first
        super.onTaskRemoved (rootIntent);
    }
    @Override
    public void onLowMemory ()
    {
        // Call the superclass method first
        super.onLowMemory ();
    }

    // Local broadcast management
    LocalBroadcastManager localBroadcastManager;

    // Audio cache file name
    private String currentFileName = "";
    /**
     * Name of a cache file whose load waits for a running save; each saver reply starts it through
     * loadCache, and loadCache clears it once that name is loaded.
     */
    private String pendingLoadFileName = "";

    // List of file URL's that are currently downloading
    private Set<String> pendingUrls;

    /**
     * Sent by the loader receiver once the current cache holds the entries of fileName, after a
     * normal load or after a merge.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports a cancel for the file name this service is tracking.
     */
    void broadcastCancelled (String fileName)
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Error without a message: the FILE extra is empty. Used for saver errors, loader errors and
     * downloader errors that carry no text.
     */
    void broadcastError ()
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast (intent);
        return;
    }

    /**
     * Unlike broadcastError, this one carries the message in ERROR_MESSAGE and the URL in FILE; it
     * is used when removing a cached file fails.
     */
    void broadcastErrorMessage (String fromUrl, String errorMessage)
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast (intent);
        return;
    }

    /**
     * Sent by enqueueDownload in place of a download when the item is cached and its file exists,
     * so listeners still learn the path it is stored at.
     */
    private void broadcastAlreadyInCache (String fromUrl, String toPath)
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
        return;
    }

    /**
     * Rebroadcast of a finished download under this service's own action, with the source URL and
     * the path the file was written to.
     */
    void broadcastDownloaded (String fromUrl, String toFileName)
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", toFileName);
        localBroadcastManager.sendBroadcast (intent);
        return;
    }

    /**
     * Reports a removed file, both after an eviction by the cache and after deleteItem.
     */
    void broadcastDeleted (String fromUrl, String toFileName)
    {
        Intent intent = new Intent ();
        intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
        intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", toFileName);
        localBroadcastManager.sendBroadcast (intent);
        return;
    }

    // Pending download tracking
    private void addPendingUrl(String fromUrl)
    {
        // Add the specified URL to the pending URL collection
        if (this.pendingUrls == null)
        {
            // The set is created on first use and put back to null by the receivers once it is
            // empty, which is why isPending and every receiver check for null.
            this.pendingUrls = new ArraySet<String> ();
        }
        // ArraySet holds each URL once, so adding a URL that is already pending changes nothing.
        this.pendingUrls.add (fromUrl);
        return;
    }

    // Listener to be notified of cache eviction
    private AudioCacheMap.EvictListener evictListener = new AudioCacheMap.EvictListener() {
        // Turns the cache's eviction report into a DELETED broadcast on success, or an ERROR
        // carrying the path in its message on failure. The listener is declared before the cache
        // field because field initializers run in textual order; declared after it, the cache
        // would be built with a null listener.
        @Override
        public final void onEvict (String fileName, String path, boolean successful)
        {
            if (successful)
            {
                broadcastDeleted(fileName, path);
            }
            else
            {
                broadcastErrorMessage(fileName, getString (R.string.unable_to_delete_file, path));
            }
            return;
        }
    };

    // Audio cache object
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), evictListener);

    /**
     * Like the other setters below, this forwards to the in-memory cache and does nothing once
     * onDestroy has set cache to null.
     */
    public final void setItemProgress(final String fromUrl, final int progress)
    {
        // If an audio cache is in memory
        if (cache != null) {
            // Then update it with the supplied item progress amount
            cache.setProgress(fromUrl, progress);
        }
    }

    public final void setItemProgressStatus(final String fromUrl, final int progress,
                                            final CacheItem.CacheItemStatus status)
    {
        // If an audio cache is in memory
        if (cache != null) {
            // Then update it with the supplied item progress amount and status
            cache.setProgressStatus(fromUrl, progress, status);
        }
    }

    /**
     * Callers use this to flag whether an item's file is fully present, as the downloader and
     * delete paths do with setComplete.
     */
    public final void setItemComplete(final String fromUrl, final boolean complete)
    {
        // If an audio cache is in memory
        if (cache != null) {
            // Then update it with the supplied item completion status
            cache.setComplete(fromUrl, complete);
        }
    }

    public final void setItemStatus(final String fromUrl, final CacheItem.CacheItemStatus status)
    {
        // If an audio cache is in memory
        if (cache != null) {
            // Then update it with the supplied item download status
            cache.setStatus(fromUrl, status);
        }
    }

    /**
     * Returns false both when the cache is gone and when the URL is not tracked, so a caller
     * cannot tell those two cases apart.
     */
    public final boolean isTracked(final String fromUrl)
    {
        // Declare a flag that indicates whether the item is tracked by the audio cache or not
        boolean result = false;

        // If an audio cache is in memory
        if (cache != null) {
            // Then ask
            result = cache.isTracked(fromUrl);
        }

        return result;
    }

    /**
     * Same fallback as isTracked: a missing cache reads as not cached.
     */
    public final boolean isCached(final String fromUrl)
    {
        // Declare a flag that indicates whether the item is available from the audio cache or not
        boolean result = false;

        // If an audio cache is in memory
        if (cache != null) {
            // Then ask
            result = cache.isCached(fromUrl);
        }

        return result;
    }

    /**
     * The no-cache branch returns CacheItem.empty() instead of null, so callers can use the result
     * without a null check on that path.
     */
    public final CacheItem getCacheItem(final String fromUrl)
    {
        // Declare a variable for the desired audio item
        CacheItem result;

        // If an audio cache is in memory
        if (cache != null) {
            // Then get the desired item from it
            result = cache.getItem(fromUrl);
        }
        // Otherwise, supply an empty item
        else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * An empty string means there is no cache in memory; callers that build paths from it must
     * handle that case.
     */
    public final String getCacheDirectory()
    {
        // Declare a result
        String result = "";

        // If an audio cache is in memory
        if (cache != null) {
            // Then get the directory that contains the cache items
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Returns an empty string when there is no cache, with the cache's own result otherwise.
     */
    public final String getCachePath(final String fromUrl)
    {
        // Declare a variable to hold the path of the specified item
        String result = "";

        // If an audio cache is in memory
        if (cache != null) {
            // Then get the path of the specified item
            result = cache.getPath(fromUrl);
        }

        return result;
    }

    /**
     * Reverse lookup from a file path to its key; it returns an empty string when there is no
     * cache in memory.
     */
    public final String getCacheKey(final String filepath)
    {
        // Declare a variable to hold the key of the specified item
        String result = "";

        // If an audio cache is in memory
        if (cache != null) {
            // Then get the key of the specified item
            result = cache.getKey(filepath);
        }

        return result;
    }

    // Broadcasting
    private AudioCacheStatusListener statusBroadcaster = new AudioCacheStatusListener()
    {
        // Every item status change stamps lastChangeTime, which hasUnsavedChanges compares with
        // lastSaveTime; this is how a download or status change makes the next saveIfModified
        // write the cache. The status travels as its enum name in the STATUS extra and the URL in
        // FILE.
        @Override
        public final void onItemStatusChanged(String fromUrl, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent ();
            intent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.STATUS", status.name());

            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(intent);

            // The broadcast goes out before the in-process listener is called, and the listener is
            // skipped while it is unset.
            if (statusListener != null) {
                statusListener.onItemStatusChanged(fromUrl, status);
            }
        }
    };

    private AudioCacheStatusListener statusListener;

    // Number of downloads that are holding the foreground notification
    private int activeDownloads;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis; lastChangeTime is also stamped by the
     * loader receiver after a load or merge so the result is saved.
     */
    private long lastChangeTime;
    /**
     * Takes saveStartTime only when the saver reports SAVED for the tracked name; cancels and
     * errors leave it as it was.
     */
    private long lastSaveTime;
    /**
     * Start time of the running save; copying it instead of the reply time means a change stamped
     * after the save began still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Name of the file being saved, or empty; startSaving skips a second save of the same name,
     * and the saver receiver reacts only to replies for this name.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or empty; loadCache skips a name that is already loading, and
     * loader cancel and error replies for other names are ignored.
     */
    private String loadingFileName;

    // Notification objects used to indicate that a download is in progress
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used by the PROGRESS branch to post updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * Each call adds one slot to activeDownloads and calls startForeground again; with the same id
     * each call replaces the shown notification instead of adding another. The receivers subtract
     * slots and call stopForeground(true), which also removes the notification, once the count
     * drops to zero or below.
     */
    private void showForegroundNotification (Notification notification) {

        this.activeDownloads += 1;

        // Put a file download in progress indicator in the notification area
        this.startForeground(R.id.audio_download_notification, notification);
    }

    // BEGIN static cache map management
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored. A null map removes any entry under the name, so
        // registerCache(name, null) unregisters it.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else if (cacheMaps.containsKey(fileName)) {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }
    /**
     * If no map is registered under fileName, a new one is registered and filled asynchronously
     * by loadCache. The cache then holds none of the file's records until the LOADED broadcast
     * arrives. With addExistingEntries, the entries of the cache being replaced are merged into the
     * selected one so they are not lost.
     */
    private void selectCache(String fileName, boolean addExistingEntries) {
        AudioCacheMap selectedCache = getCache(fileName);
        if (selectedCache == null) {
            // The outgoing map is kept so its entries can be merged into the new one after cache
            // has been replaced.
            AudioCacheMap existingCache = cache;
            cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), evictListener);
            if (addExistingEntries && (existingCache != null)) cache.mergeFrom(existingCache);
            cache.statusCallback = statusBroadcaster;
            // Registering before the load lets a later selectCache for the same name find this map
            // in the registry instead of building another.
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            // A map taken from the registry may carry no callbacks, since onDestroy clears them,
            // so both are set before it becomes the current cache.
            selectedCache.evictCallback = evictListener;
            selectedCache.statusCallback = statusBroadcaster;
            // The identity check keeps a map from merging into itself when the selected map is
            // already the current one.
            if (addExistingEntries && (cache != null) && (selectedCache != cache)) selectedCache.mergeFrom(cache);
            cache = selectedCache;
        }
        // Set after the switch in both branches, so receivers comparing AUDIO_CACHE_FILENAME with
        // currentFileName see the new name from now on.
        currentFileName = fileName;
    }
    /**
     * Records in private shared preferences that fileName has no cache file to merge, under a key
     * made of notfound_ followed by the name; apply writes the change asynchronously. It is set
     * after a merge deletes the file and when a merge load finds no file, and mergeAndDelete skips
     * a marked name.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }
    /**
     * Defaults to false for an unknown, null or empty name, so a file is merged unless it was
     * marked.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }
    // END static cache map management

    // BEGIN helper command implementations

    final void loadCache(String fileName) {
        // The loader starts for a name only if that name is not already loading; for example, two
        // LOAD_CACHE commands for the same file start one loader, and a third starts another only
        // after a reply has cleared loadingFileName.
        if ((fileName != null) && (fileName.length() > 0) &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A deferred load for this name is now running, so its mark is dropped to keep the
            // saver receiver from starting it a second time.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // Skips a null or empty name, a missing map, and a name whose save is still running. A
        // save of a different name replaces savingFileName, so after that only the newer save is
        // acknowledged.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the file name goes into the intent, so the map is registered under that name
            // before the saver starts.
            registerCache(fileName, cacheMap);
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later ContextCompat starts this as a foreground service; on earlier
            // versions it is a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    private void saveCache(String fileName) {
        // Saves the current map under the given name, which can differ from currentFileName when a
        // SAVE_CACHE command names another file.
        this.startSaving(fileName, this.cache);
    }
    private void saveIfModified() {
        if (this.hasUnsavedChanges()) {
            // Uses currentFileName, so nothing is saved while that name is empty even when changes
            // are owed.
            this.startSaving(currentFileName, cache);
        }
    }
    private void saveCurrentCache() {
        // Registering first keeps the outgoing map reachable by its name after setCurrentFileName
        // switches cache to another map.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    private boolean hasUnsavedChanges() {
        // A save is owed when the latest change is newer than the start of the latest completed
        // save. For example, a change at 2000 ms after a save at 1500 ms returns true, and a save
        // started at 2500 ms makes it false again once the saver reports it. Both start at zero,
        // so a service with no changes yet reports nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so every call returns the same builder and settings made
        // through it carry into later notifications; for example the text and progress set during
        // a PROGRESS broadcast stay until changed again, and enqueueDownload resets only the text.
        if (this.notificationBuilder == null) {
            // Prepare a notification builder as the basis for notification changes
            this.notificationBuilder = new NotificationCompat.Builder ( getApplicationContext(),
                    "audio_cache")
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return this.notificationBuilder;
    }
    /**
     * Returns true when the URL is already pending, when a cached copy exists on disk, or when a
     * download was queued. It returns false when the cache is gone, when the URL is null or empty,
     * or when the device is offline and no usable cached file exists.
     */
    public final boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent onPlayIntent)
    {
        // If a download of this URL is already pending
        if (this.isPending(fromUrl))
        {
            // A repeat request for a pending URL is accepted without queuing again, so it takes no
            // second foreground slot; its autoPlay and onPlayIntent are not used.
            return true;
        }

        // If there is a cache in memory and a valid URL has been provided
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {

            // If the file is held in the cache
            // (and the caller has not requested overwriting the pre-existing cache entry)
            if (!overwrite && cache.isCached (fromUrl)) {

                // Verify that the file is really there
                String filepath = cache.getPath(fromUrl);
                // An entry marked cached whose file is gone falls through and is downloaded again,
                // as is every item when overwrite is set.
                if (new File (filepath).exists()) {

                    // Then mark the item as having already completed whatever download may be pending
                    cache.setStatus (fromUrl, CacheItem.CacheItemStatus.READY);
                    this.broadcastAlreadyInCache (fromUrl, filepath);
                    // Download and play of a track already in the cache plays it at once
                    if (autoPlay && (onPlayIntent != null)) {
                        // A cancelled PendingIntent is ignored; the request still counts as served
                        // from the cache and returns true.
                        try { onPlayIntent.send (); } catch (PendingIntent.CanceledException e) {}
                    }

                    return true;
                }
            }

            // Prepare to download the requested file from the provided url
            // If there is currently a usable network connection
            if (NetworkState.isOnline()) {

                // Then mark the item as being queued for download
                cache.setStatus (fromUrl, CacheItem.CacheItemStatus.QUEUED); // The file download is about to begin

                // Make sure the cache directory exists
                new File (cache.getDirectory ()).mkdirs ();

                // Then generate a path in the cache directory to hold the file contents
                String filepath = cache.generatePath (fromUrl);
                // The generated path is stored before the intent is built, so the TO_PATH extra
                // below reads it back from the cache.
                cache.setPath(fromUrl, filepath);

                // Request a download of the specified URL
                Intent intent = new Intent (this, FileDownloader.class);
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", cache.getPath(fromUrl));
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", autoPlay);
                // The current cache file name goes out with the download and comes back in each
                // downloader broadcast; FileDownloaderReceiver compares it with currentFileName to
                // decide whether the reply belongs to the cache in memory.
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra
                    ("com.Talvirex.duetrhomairamaoffline.extra.TIMESTAMP", System.currentTimeMillis ());
                if (onPlayIntent != null) {
                    intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT", onPlayIntent);
                }
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html replies are listed as unacceptable for this audio download.
                unacceptableMimeTypes.add ("text/html");
                intent.putStringArrayListExtra
                    ("com.Talvirex.duetrhomairamaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Every download that is queued takes one foreground slot, counted in
                // activeDownloads, which its terminal broadcast releases.
                showForegroundNotification
                    (getNotificationBuilder ()
                        .setContentText ("")
                        .build ());
                // The foreground notification is shown before the downloader starts, and the URL
                // is marked pending after it.
                this.startService (intent);

                // Add the provided URL to the pending URL collection
                this.addPendingUrl(fromUrl);

                // We were able to successfully queue the download
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUrl)
    {
        // If there is a cache in memory
        if (cache != null) {

            // If a valid URL has been provided
            if (fromUrl != null && fromUrl.length() > 0) {

                // If the item is queued or presently downloading
                CacheItem.CacheItemStatus status = cache.getStatus(fromUrl);
                // Only queued or downloading items get a cancel request; the downloader's
                // CANCELLED reply then sets the status and releases the foreground slot in
                // FileDownloaderReceiver.
                if ((status == CacheItem.CacheItemStatus.QUEUED) ||
                        (status == CacheItem.CacheItemStatus.DOWNLOADING)) {

                    Intent intent = new Intent (
                            "com.Talvirex.duetrhomairamaoffline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
        return;
    }

    /**
     * Returns true whenever the device is online and the item is cached, even when its path is
     * empty and nothing is removed; it returns false for a missing cache, an empty name, no
     * network, or an item that is not cached. Removal runs asynchronously, so true does not mean
     * the file is gone yet.
     */
    public final boolean deleteItem(String fileName) {
        boolean result = false;
        if (cache != null) {
            if ((fileName != null) && (fileName.length() > 0)) {
                if (NetworkState.isOnline()) {
                    if (cache.isCached(fileName)) {
                        final String path = cache.getPath(fileName);
                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                // On success the entry stays in the cache, marked incomplete and
                                // READY so it can be downloaded again; on failure only an error
                                // broadcast is sent and the entry is unchanged.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean successful) {
                                        if (successful) {
                                            cache.setComplete(fileName, false);
                                            cache.setStatus(fileName, CacheItem.CacheItemStatus.READY);
                                            broadcastDeleted(fileName, path);
                                        } else {
                                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                                ).execute(path);
                            } else {
                                // A file that is already missing is reset the same way at once,
                                // without a DELETED broadcast.
                                cache.setComplete(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheItemStatus.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final void setCurrentFileName(String fileName)
    {
        // Three cases: the same name does nothing; with no current name the in-memory entries are
        // merged into the selected map; otherwise the current map is registered and saved under
        // its own name and the new one is selected without merging. For example, switching from a
        // to b starts a save of a and leaves only b's entries in memory.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With no current file, carry the in-memory entries over to the selected cache
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    selectCache(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            // With no cache in memory the switch still happens, because selectCache builds and
            // registers a fresh map when none is registered under the name.
            selectCache(fileName, false);
        }
    }

    final boolean isPending(String fromUrl)
    {
        // Handles both a null set, which means nothing is pending, and a null URL.
        return ((this.pendingUrls != null) && (fromUrl != null) && (this.pendingUrls.contains (fromUrl)));
    }

    public final boolean download(String fromUrl)
    {
        // Plain download: no overwrite, no autoplay and no play intent.
        return this.enqueueDownload(fromUrl, false, false, null);
    }
    public final void mergeAndDelete(String fileName)
    {
        // Asks the loader to read fileName with MERGE_AND_DELETE set; the LOADED reply merges the
        // current entries into that map, makes it the current cache and removes the file. A name
        // marked not found, or equal to the current name, is skipped.
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
                    intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // Listener for status messages broadcast by the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();

            String audioCacheFileName = intent.getStringExtra
                ("com.Talvirex.duetrhomairamaoffline.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME holds the name that was current when the download was queued;
            // if the current file has changed since, isCurrent is false and a reply is applied
            // here only when the new cache tracks the URL.
            boolean isCurrent = (audioCacheFileName != null) && (audioCacheFileName.equals (currentFileName));

            if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                // Replies without a URL are dropped in every branch, since status, pending set and
                // slot count are all keyed by it.
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isCurrent || cache.isTracked(fromUrl)) {
                        // Mark the item as being downloaded
                        String toFileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH");
                        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Any downloading URL this cache handles is put in pendingUrls, so its
                        // final reply counts as pending; re-adding a URL that enqueueDownload
                        // already added changes nothing.
                        addPendingUrl(fromUrl);
                        Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", toFileName);
                        localBroadcastManager.sendBroadcast (broadcastIntent);
                    }
                }
            }

            if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isCurrent || cache.isTracked(fromUrl)) {
                        String toFileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH");

                        // Mark the item as downloaded
                        cache.setComplete (fromUrl, true);
                        cache.setStatus (fromUrl, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Autoplay runs from the extras the downloader echoes back, so the play
                        // intent given to enqueueDownload fires only after the file is complete.
                        if (intent.getBooleanExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent onPlayIntent = intent.getParcelableExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT");
                            if (onPlayIntent != null)
                            {
                                try
                                {
                                    onPlayIntent.send ();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // A reply for the current file always counts as holding a foreground slot;
                        // for another file it counts only if the URL is still pending. The check
                        // comes before the URL is removed below, because isPending would be false
                        // afterwards.
                        boolean pending = isCurrent;
                        if (!pending) {
                            pending = isPending(fromUrl);
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded (fromUrl, toFileName);
                        // For example, with two downloads queued activeDownloads is 2; the first
                        // completion drops it to 1 and the notification stays, the second drops it
                        // to 0, starts a save if changes are owed and removes the notification. A
                        // count that falls below zero is reset to 0.
                        if (pending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to AudioCacheUpdater
                    // so it is recorded in that file, with all original extras plus KEY and PATH;
                    // this runs whether or not the branch above also applied it to the map in
                    // memory.
                    if (!isCurrent) {
                        // Let the audio cache updater record the download in the cache it belongs to
                        String toFileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) &&
                                (fromUrl != null) && (!fromUrl.isEmpty()) &&
                                (toFileName != null) && (!toFileName.isEmpty())) {
                            Intent updaterIntent = new Intent(
                                    "com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Transfer all parameters to the new intent
                                updaterIntent.putExtras (intent.getExtras ());
                            }
                            updaterIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.KEY", fromUrl);
                            updaterIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.PATH", toFileName);
                            // The updater's SAVED, CANCELLED and ERROR replies are handled by
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isCurrent || cache.isTracked(fromUrl)) {
                        // Update the notification progress bar
                        long progressAmount = intent.getLongExtra ("com.Talvirex.duetrhomairamaoffline.extra.PROGRESS_BYTES", 0);
                        long totalAmount = intent.getLongExtra ("com.Talvirex.duetrhomairamaoffline.extra.TOTAL_BYTES", 0);

                        // Extract relative file name
                        String path = "";
                        String toFileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH");
                        if (toFileName != null) {
                            path = toFileName;
                            // The file name is taken after the last forward slash, or after the
                            // last backslash if there is none; for example /x/audio_cache/t1.mp3
                            // shows t1.mp3, and a path with neither separator is shown whole.
                            int sep = path.lastIndexOf ('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf ('\\');
                            }
                            if (sep >= 0) {
                                sep += 1;
                                path = path.substring (sep);
                            }
                        }

                        // Update notification progress bar
                        Notification notification =
                            getNotificationBuilder ()
                                .setContentText (path)
                                .setProgress ((int) totalAmount, (int) progressAmount, false)
                                .build ();

                        // Same id as startForeground, so this replaces the foreground
                        // notification's content instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isCurrent || cache.isTracked(fromUrl)) {
                        // Mark the item as having been cancelled in mid-download
                        cache.setStatus (fromUrl, CacheItem.CacheItemStatus.CANCELLED);

                        // Same slot release as for DOWNLOADED, but this branch sends no broadcast
                        // of its own and plays nothing.
                        boolean pending = isCurrent;
                        if (!pending) {
                            pending = isPending(fromUrl);
                        }

                        // Remove the specified item from the pending downloads list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        if (pending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isCurrent || cache.isTracked(fromUrl)) {

                        // Mark the item as being error
                        cache.setStatus (fromUrl, CacheItem.CacheItemStatus.ERROR);

                        // Extract the error message from the provided intent
                        String errorMessage = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE");

                        // If a line of text was provided
                        if (errorMessage != null && errorMessage.length () > 0) {

                            // Then broadcast it
                            Intent errorIntent = new Intent ();
                            errorIntent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Here the message text is placed in the FILE extra, with no
                            // ERROR_MESSAGE extra.
                            errorIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast (errorIntent);
                        }

                        // Otherwise, broadcast an error status
                        else {

                            // Without a message the generic error is sent, whose FILE extra is
                            // empty.
                            broadcastError ();
                        }

                        boolean pending = isCurrent;
                        if (!pending) {
                            pending = isPending(fromUrl);
                        }

                        // Remove the specified item from the pending downloads list
                        if (pendingUrls != null) {
                            pendingUrls.remove (fromUrl);
                            if (pendingUrls.isEmpty ()) {
                                pendingUrls = null;
                            }
                        }
                        // The slot is released on error too, so a failed download cannot keep the
                        // service in the foreground.
                        if (pending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }

        }   // End onReceive
    }
    /**
     * Set in onCreate and cleared in onDestroy; non-null means the receiver is registered, which
     * keeps onCreate from registering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // Only the save started by startSaving is acknowledged; broadcasts for other file
                // names are ignored. lastSaveTime takes the time the save was started, once the
                // saver reports success, so a change made while it ran is still owed a save.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent ();
                    savedIntent.setAction ("com.Talvirex.duetrhomairamaoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra ("com.Talvirex.duetrhomairamaoffline.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast (savedIntent);
                    savingFileName = "";
                    // A load deferred while this save ran starts now that savingFileName is clear,
                    // so loadCache is not blocked by the save.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes stay owed and the
                // next saveIfModified tries again.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled (fileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // An error is handled like a cancel: changes stay owed, the name is cleared so a
                // new save of it can start, and any deferred load runs.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError ();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length () > 0))
                    {
                        loadCache (pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and cleared in onDestroy, like the other receiver fields.
     */
    private AudioCacheSaverReceiver saverReceiver;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();

            if ("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Merge replies come from mergeAndDelete and are handled apart from normal
                    // loads; they never read or clear loadingFileName.
                    if (intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if ((fileName != null) && (fileName.length() > 0)) {
                            if (!fileName.equals(currentFileName)) {
                                // The merged file's map is looked up in the static registry under
                                // its own name; if none is there, nothing is merged and no LOADED
                                // broadcast is sent.
                                AudioCacheMap loadedCache = getCache(fileName);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        loadedCache.evictCallback = evictListener;
                                        loadedCache.statusCallback = statusBroadcaster;
                                        // The current entries go into the loaded map, which then
                                        // becomes the current cache and is registered under the
                                        // current name. For example, with current file a and
                                        // mergeAndDelete(b), the map loaded from b receives a's
                                        // entries and is registered as a, and b's registry entry
                                        // and file are removed.
                                        if ((loadedCache != cache) && (cache != null))
                                            loadedCache.mergeFrom(cache);
                                        cache = loadedCache;
                                        registerCache(currentFileName, cache);
                                    }
                                    // Delete the merged cache file
                                    File cacheFile = getFileStreamPath (fileName);
                                    final String filepath = cacheFile.getAbsolutePath();

                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public final void onDeleteResult(boolean successful) {
                                                if (successful) {
                                                } else {
                                                }
                                            }
                                        }
                                        ).execute(filepath);
                                    }

                                    // Marked so that later mergeAndDelete calls for this name are
                                    // skipped.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
                                        cacheMaps.remove(fileName);

                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // cache is written back by the next saveIfModified or ONLY_IF_CHANGED
                            // save.
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (fileName);
                        }

                    } else {
                        // A normal load is applied only while its file is still current;
                        // selectCache with merging folds the in-memory map into the registered one
                        // when they are different maps, so entries added during the load are kept.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // The load ended after a switch to another file.
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // Only the tracked load's cancel is reported and cleared; cancels for other names
                // are ignored.
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // For a merge request a missing file is only recorded, so the name is not
                // requested again; no error is broadcast.
                if (intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError ();
                        loadingFileName = "";
                    }
                }
            } else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
                // Errors during a merge load are dropped without a broadcast; only errors of the
                // tracked normal load are reported.
                if (!intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError ();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and cleared in onDestroy, like the other receiver fields.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            // Reply for a download that FileDownloaderReceiver handed to AudioCacheUpdater; KEY
            // and PATH carry the URL and file path set there.
            if ("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String toFileName = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.PATH");
                    // For handed-over downloads autoplay runs here, from the AUTOPLAY extras
                    // copied into the updater intent.
                    if (intent.getBooleanExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY", false))
                    {
                        PendingIntent onPlayIntent = intent.getParcelableExtra ("com.Talvirex.duetrhomairamaoffline.extra.AUTOPLAY_INTENT");
                        if (onPlayIntent != null)
                        {
                            try
                            {
                                onPlayIntent.send ();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Unlike the downloader receiver, only membership in pendingUrls decides
                    // whether a slot is released; it is read before the URL is removed.
                    boolean isPending = isPending(fromUrl);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                    }
                    broadcastDownloaded (fromUrl, toFileName);
                    if (isPending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    // Cancel and error replies from the updater only release the pending URL and
                    // its slot; no status change or broadcast is sent.
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra ("com.Talvirex.duetrhomairamaoffline.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and cleared in onDestroy; it must stay registered while handed-over
     * downloads are running so their slots are released.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
};
