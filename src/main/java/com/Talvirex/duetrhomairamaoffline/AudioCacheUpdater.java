/*
 * Handles one queued SET_DOWNLOADED request at a time. It finds the cache map for the named file,
 * preferring the one registered in memory and otherwise loading or creating one, then marks the
 * track as downloaded and saves the map. Any IOException during load or save ends in ERROR.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY = track URL, PATH = its file) as complete in the
 * cache file AUDIO_CACHE_FILENAME that it was queued for, whether that map is in memory or only on
 * disk, and saves that file, in the foreground. Answers SAVED or ERROR echoing the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast at all.
        if ((intent == null) || !"com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.KEY");
        String path = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet means this is the first record for that cache, so a fresh map
                    // with the default capacity is used.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setPath comes first because it creates the record; setComplete ignores an untracked
            // URL.
            cache.setPath(key, path);
            cache.setComplete(key, true);
            // When the map is the registered one, its statusCallback is told of the change to
            // DOWNLOADED.
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
