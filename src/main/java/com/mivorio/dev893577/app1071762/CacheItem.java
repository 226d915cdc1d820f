/*
 * Holds what an AudioCacheMap keeps for one URI: the cached file's name, a status, whether the
 * file is downloaded and a sort position; empty() gives the default entry with status NONE and an
 * empty file name.
 */
package com.mivorio.dev893577.app1071762;

/**
 * One entry of an AudioCacheMap: the file a URI is cached under and its state.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file's name inside the cache directory, "" until a download is queued. */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * Set by AudioCacheMap.setDownloaded (the service's setPinned): true while the downloaded
     * file is held in the cache, false once it is gone.
     */
    public boolean downloaded;
    public int sortOrder;

    /** A fresh entry for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
