package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * action.SET_DOWNLOADED: records the file EXTRA_PATH as the downloaded entry EXTRA_KEY of the cache
 * file EXTRA_AUDIO_CACHE_FILENAME (its published map, else the file, else a new map) and writes
 * that file. Broadcasts SAVED or ERROR with the starting intent's extras. It is started as a
 * foreground service, in the cache service's notification channel.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.saving_audio_cache)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
