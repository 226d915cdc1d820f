/*
 * Runs on the IntentService worker thread, one intent at a time: it looks up the published map by
 * file name, serializes it with writeTo and reports back. write and broadcast are final helpers
 * that the updater subclass reuses. Because the broadcast action is built from the runtime class
 * name, each subclass gets its own result actions.
 */
package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.putCacheMap published under EXTRA_FILENAME into that file
 * of the app's private files, then broadcasts SAVED or ERROR with the starting intent's extras.
 * It is started as a foreground service, in the cache service's notification channel.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, before any intent is handled. Every intent this
        // instance handles shares this one notification.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.saving_audio_cache)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so both a missing map and a failed write report it.
        String result = "ERROR";
        // When nothing was published under that name, nothing is written.
        if (map != null) {
            try {
                write(fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }

    protected final void write(String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and the try-with-resources closes
        // the stream after writeTo's flush.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /** Broadcasts <class name>.broadcast.<result> with the starting intent's extras. */
    protected final void broadcast(String result, Intent intent) {
        // For example, the updater sends
        // "com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.SAVED".
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
