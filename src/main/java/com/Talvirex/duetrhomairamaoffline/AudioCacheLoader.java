/*
 * Runs on the IntentService worker thread. It reads one saved cache file, hands the resulting map
 * to AudioCacheService under the file's name, then reports the outcome as a local broadcast whose
 * action ends in the result word.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's files and registers its map with
 * AudioCacheService.registerCache under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, each
 * echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only when load returns, so a missing or unreadable file
            // never replaces what AudioCacheService holds for that name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra back lets the receiver see which file this was and whether
        // MERGE_AND_DELETE was asked.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
