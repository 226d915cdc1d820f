/*
 * Handles one intent at a time on the inherited worker thread and reuses the saver's write and
 * broadcast, so its results go out under AudioCacheUpdater's own class name.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * action.SET_DOWNLOADED: records the file EXTRA_PATH as the downloaded entry EXTRA_KEY of the cache
 * file EXTRA_AUDIO_CACHE_FILENAME (its published map, else the file, else a new map) and writes
 * that file as AudioCacheSaver writes one. Broadcasts SAVED or ERROR with the starting intent's
 * extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.PATH");
        String result = "ERROR";
        try {
            // When a published map exists, the changes go straight into the map that others hold.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    // A malformed line makes readFrom throw IOException, so the result is ERROR
                    // and nothing is written.
                    map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map, so the first recorded download creates
                    // the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is kept, for example "abc.mp3" from ".../audio/abc.mp3".
            // getFilePath joins it back onto getDirectory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The status is set last, so a listener on a published map hears DOWNLOADED with the
            // file name and the downloaded flag already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            write(fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(result, intent);
    }
}
