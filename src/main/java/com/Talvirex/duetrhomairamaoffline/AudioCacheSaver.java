/*
 * A foreground IntentService that writes one registered in-memory cache map to its file and
 * reports the result by local broadcast. It never loads a map, so a name with no registered map
 * yields ERROR and writes nothing.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME (getCache) to that file in the
 * app's files, in the foreground. Answers SAVED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going to the foreground on every start, before the intent is queued, meets the deadline
        // that applies to a service started with startForegroundService.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Started with startForegroundService, so the saver and updater go to the foreground at once. */
    static void startForeground(Service service) {
        // The saver and the updater share this notification id, so whichever one is running shows
        // the same saving notification on the audio_cache channel.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.Talvirex.duetrhomairamaoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras tells the receiver which file the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
