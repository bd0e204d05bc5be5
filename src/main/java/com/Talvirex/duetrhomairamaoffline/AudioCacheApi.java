/*
 * Declares the operations screens call on the download cache: choosing the current cache file and
 * folding one into it, queueing, running, cancelling and deleting downloads, and reading or
 * changing a tracked record's completeness, status and progress.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache (AudioCacheService). Keys are track URLs.
 */
public interface AudioCacheApi {
    void setCurrentFileName(String fileName);

    void mergeAndDelete(String fileName);

    String getCachePath(String fromUrl);

    boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent onPlayIntent);

    boolean download(String fromUrl);

    void cancelDownload(String fromUrl);

    boolean deleteItem(String fileName);

    boolean isTracked(String fromUrl);

    CacheItem getCacheItem(String fromUrl);

    void setItemComplete(String fromUrl, boolean complete);

    void setItemStatus(String fromUrl, CacheItem.CacheItemStatus status);

    void setItemProgress(String fromUrl, int progress);
}
