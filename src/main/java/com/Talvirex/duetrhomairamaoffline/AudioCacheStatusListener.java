/*
 * AudioCacheMap calls this only when a record's status actually changes.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * Told of every status change of a cache record.
 */
public interface AudioCacheStatusListener {
    void onItemStatusChanged(String fromUrl, CacheItem.CacheItemStatus status);
}
