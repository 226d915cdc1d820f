package com.mivorio.dev893577.app1071762;

/**
 * The type of the audio screen's cacheMonitor field, which the screen clears when it unbinds from
 * the cache service. It has no members and nothing creates one.
 */
public class AudioCacheMonitor {
}
