/*
 * A plain mutable record with public fields and no checks; copy() gives a separate record with the
 * same values, and empty() gives one with a blank key.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * One record of the download cache: the track URL it is kept under, the path of its cached file,
 * whether that file is complete, its status and its playback progress.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The cache key: the track URL, which getCachePath takes. */
    public String fileName;
    /** The cached file's path, or "" before one is generated. */
    public String path;
    /** True when the cached file is complete. */
    public boolean saved;
    public CacheItemStatus status;
    /**
     * progress starts at 0 and saved at false, the Java defaults.
     */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
        this.path = "";
        this.status = CacheItemStatus.NONE;
    }

    /**
     * Fields are copied one by one, so the copy can be changed without touching this record.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.path = path;
        item.saved = saved;
        item.status = status;
        item.progress = progress;
        return item;
    }

    /** A record of no track, for callers that asked about an untracked URL. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
