/*
 * Cache operations that a bound client calls. Each but the last is keyed by a track's URI: looking
 * up an entry or its file, deleting it, and changing its pin, status and sort order.
 */
package com.mivorio.dev893577.app1071762;

/** What a bound client asks of the audio cache (AudioCacheService implements it). */
public interface AudioCacheController {
    void setPinned(String uri, boolean pinned);

    String getFileName(String uri);

    String getFilePath(String uri);

    boolean isStored(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    boolean deleteCached(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemOrder(String uri, int sortOrder);

    void setItemStatusOrder(String uri, int sortOrder, CacheItem.Status status);

    String getCacheDirectory();
}
