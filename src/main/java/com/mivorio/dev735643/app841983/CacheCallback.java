/*
 * Declares one callback that receives a cache key and the status just set for it.
 */
package com.mivorio.dev735643.app841983;

/**
 * Told by an AudioCacheMap of every status it sets.
 */
public interface CacheCallback
{
    void onStatusChanged(String key, CacheItem.Status status);
}
