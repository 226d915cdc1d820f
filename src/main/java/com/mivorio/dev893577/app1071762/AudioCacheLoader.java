/*
 * Reads a saved audio cache map on the IntentService worker thread, one intent at a time, and
 * reports the outcome by a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files, publishes its map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR carrying the
 * starting intent's extras (so MERGE_AND_DELETE goes back with them).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // openFileInput reads from the app's private files directory, and the try-with-resources
        // closes the stream whichever way the block ends.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the starting intent, so the receiver can tell which
        // request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
