package com.mivorio.dev893577.app1071762;

/**
 * Watches the audio cache on behalf of a screen while it is bound to the cache service. The audio
 * screen holds one only while bound and drops it with the binding; nothing more is asked of it.
 */
public class AudioCacheMonitor {
}
