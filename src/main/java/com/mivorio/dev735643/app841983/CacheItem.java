/*
 * Holds one cache entry's mutable state in volatile public fields, so a write on one thread is
 * seen by readers on others; empty() gives a fresh entry with status NONE.
 */
package com.mivorio.dev735643.app841983;

/**
 * One track's record in an AudioCacheMap: its status, whether its file is kept, the file's name in
 * the cache folder (empty when it has none) and the stored playback position.
 */
public class CacheItem
{
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public volatile Status status = Status.NONE;
    public volatile boolean downloaded;
    public volatile String fileName = ""; //NON-NLS
    public volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
