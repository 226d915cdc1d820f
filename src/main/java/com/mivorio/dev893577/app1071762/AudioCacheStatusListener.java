package com.mivorio.dev893577.app1071762;

/** Told each time an entry of an AudioCacheMap changes its status. */
public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
