/*
 * Runs an Android service that keeps a map from audio URIs to cached files, downloads URIs into
 * that cache, and saves and loads the map as named cache files. Requests arrive as start intents
 * in onStartCommand or as direct AudioCacheController calls, and the work is handed to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services
 * report back by local broadcast to four inner receivers registered in onCreate. The receivers
 * update the current map, the pending-download set and the active-download count, and re-broadcast
 * the outcome under this class's BROADCAST_ actions. The service stays in the foreground while
 * activeDownloads is above zero; when the count reaches zero, the map is saved if it changed since
 * the last save and the notification is removed. A static collection keyed by cache file name
 * holds maps: the service puts a map there before starting the saver and reads one back after a
 * load.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All four receivers are registered with LocalBroadcastManager, which delivers on the main thread,
 * the same thread as the lifecycle callbacks, so the receivers and callbacks read and write these
 * instance fields from one thread.
 */
public class AudioCacheService extends Service implements AudioCacheController   {
    /**
     * Obtained in onCreate, and used for every receiver registration and every broadcast helper
     * below, so results stay inside this app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download has started and whose final result has not yet been handled. The set is
     * held as null rather than empty, because each removal sets it back to null once it empties;
     * isPending therefore checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that cacheMap belongs to, empty until switchCache sets it. Each
     * download is tagged with this name, so a receiver can tell whether a result still belongs to
     * the current file.
     */
    String currentFile = "";
    /**
     * Name of a cache load that waits for a save to end; each saver outcome that matches
     * savingFilename starts it and then clears it.
     */
    private String queuedFile = "";
    /**
     * Count of foreground holds. showForeground adds one for each download started. Each finished,
     * cancelled or failed download that is current or pending takes one away. On reaching zero the
     * count is clamped to zero, the map is saved if changed, and the foreground notification is
     * removed.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Compared by hasChangedSinceSave. For example, a change at 1000 and a save started at 1200
     * that completes leave lastSavedTime at 1200, so 1000 > 1200 is false and there is nothing to
     * save. A change at 1300 made during that save leaves 1300 > 1200, so the map still counts as
     * unsaved.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    private long savingStartedTime;
    /**
     * The file the saver is writing now, or empty when no save is running. startSaver refuses a
     * second save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Attached to each map this service adopts. When the map removes an entry, it reports whether
     * the entry's file was deleted; a deletion becomes a DELETED broadcast, and a failure becomes
     * an error message that names the path.
     */
    private AudioCacheMap.RemovalListener mapRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Current map, created with the default size at construction. onCreate replaces it only when
     * it is null or the shared EMPTY instance, and switchCache or a merge load swaps in a map from
     * the static collection. onDestroy sets it to null, which is why the controller methods below
     * check for null before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapRemovalListener);
    /**
     * Capacity passed to every AudioCacheMap this class constructs, at construction, in onCreate
     * and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Controller-side shortcut that asks download for no overwrite, no autoplay and no autoplay
     * intent, and returns download's result unchanged.
     */
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Each call adds one holder of the foreground state. startForeground with the same id replaces
     * the shown notification instead of adding another, so every download and every PROGRESS
     * update share one notification id.
     */
    private void showForeground(Notification note) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
    }
    /**
     * Static, so it outlives any one service instance; it is created on the first put, and its
     * keys are cache file names. A ConcurrentHashMap rejects null values, which is why putCacheMap
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * A null or empty file name is ignored. A non-null map is stored under the name, and a null
     * map removes the entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (map != null)
                    audioCacheMaps.put(fileName, map);
                else
                    audioCacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the file name. An empty name
     * or a missing key gives false, and fileName must not be null because its length is read
     * directly.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }
    private String loadingFilename;
    private AudioCacheStatusListener listener;
    /**
     * Attached to the current map. Each change stamps lastChangedTime, so the next saveIfChanged
     * writes the map out, then broadcasts STATUS_CHANGE and forwards the change to listener when
     * one is set.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Handles AudioCacheLoader results, which come in two modes chosen by EXTRA_MERGE_AND_DELETE.
     * A merge folds another cache file's map into the current one and deletes that file. A normal
     * load makes the loaded map current, but only if it is still for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    boolean broadcast = false;
                    if (merge) {
                        // Merging the current file into itself is skipped, and no LOADED broadcast
                        // is sent for it.
                        if (!filename.equals(currentFile)) {
                            // Reads the map that the load left in the static collection under
                            // filename. If there is none, nothing is merged, deleted or broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.removalListener = mapRemovalListener;
                                    map.statusListener = statusListener;
                                    // The old current map is passed to merge on the loaded map,
                                    // which then becomes current. It is stored under currentFile,
                                    // not under filename, so the current file name now points at
                                    // the merged result.
                                    if (map != cacheMap && cacheMap != null)
                                        map.merge(cacheMap);
                                    cacheMap = map;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                //Delete the merged cache file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted on a background
                                // task, and the result of that delete is not acted on.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flags the merged name so that isMarkedNotFound reports it from
                                // now on. Its map is then removed from the static collection, so
                                // getCacheMap no longer returns it.
                                markNotFound(AudioCacheService.this, filename);
                                //Remove the AudioCacheMap from the static collection
                                if (filename.length() > 0 && audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Merge results always return here and never reach the normal-load
                        // handling below.
                        return;
                    }
                    // A normal load counts only if currentFile still names the file; otherwise it
                    // is dropped and loadingFilename is left set. switchCache with
                    // loadExistingCache true finds the loaded map, merges the old map into it and
                    // makes it current. If no map was left, switchCache creates an empty map and
                    // calls startLoader, which returns at once because loadingFilename still
                    // equals filename.
                    if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) queuedFile = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Loader failures. CANCELLED and ERROR matter only for the load tracked in
            // loadingFilename, while FILE_NOT_FOUND for a merge marks the name as not found.
            if ("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.CANCELLED".equals(action)
                    || "com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.ERROR".equals(action)
                    || "com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                    return;
                }
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if ("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    // A failed merge is silent: nothing is broadcast and loadingFilename is not
                    // touched.
                    if (merge) return;
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                        return;
                    }
                    return;
                }

                // For a merge, the missing file is recorded by markNotFound, which ignores a null
                // or empty name. For a normal load it is reported like an error, but only if it is
                // the load being tracked.
                if (merge) markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save started by startSaver. Each outcome that
     * matches savingFilename clears it and then starts any load that was held in queuedFile, and
     * clears queuedFile. Results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started counts. lastSavedTime takes the time that
                // save started, so a status change made while it ran still counts as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = savingStartedTime;
                    broadcastSave(filename);
                    savingFilename = "";
                    //Process any pending file load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }

                }
                return;
            }

            if ("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.CANCELLED".equals(action)
                    || "com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSavedTime unchanged, so the map still counts as
                // changed and the next saveIfChanged tries again.
                if ("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        //Process any pending file load
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                    return;
                }
                // The same holds for a failed save: lastSavedTime stays behind lastChangedTime, so
                // the changes are not treated as saved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    //Process any pending file load
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. Each download carries the cache file name it was started
     * for, and matchesCurrent is true when that name is still currentFile. An event is also
     * handled when the URI is in the current map, even if the name differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromIntentFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean matchesCurrent = (fromIntentFile != null && fromIntentFile.equals(currentFile));

            // There is no return after this block, but the later action checks cannot match the
            // same action. Adding a URI that is already pending changes nothing, because
            // pendingDownloads is a set.
            if ("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            // setDownloaded marks the item as stored before its status moves to DOWNLOADED. If
            // autoplay was requested, the PendingIntent passed through the downloader is fired,
            // and a cancelled PendingIntent is ignored.
            if ("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //ignore
                                }
                            }
                        }

                        // Whether this download holds a foreground slot must be read before the
                        // URI leaves the pending set. If it were tested after the removal,
                        // isPending would be false and the count would never drop for a download
                        // that is not current.
                        boolean releaseActive = false;
                        if (matchesCurrent || isPending(uri)) releaseActive = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);

                        //Release the foreground slot held by this download
                        if (releaseActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater so
                    // that file's map can record it. This runs even when the block above also
                    // handled the URI through the current map. All extras from the downloader are
                    // copied, and then the file name, key and path are set on top of them.
                    if (!matchesCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((fromIntentFile != null && fromIntentFile.length() > 0) && (uri != null && uri.length() > 0) && (path != null && path.length() > 0)) {
                            //Update the cache map for the given file name
                            Intent i = new Intent("com.mivorio.dev893577.app1071762.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) i.putExtras(intent.getExtras());
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fromIntentFile);
                            i.putExtra(EXTRA_KEY, uri);
                            i.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }

            // Updates the progress notification only for downloads this service tracks. Only the
            // last path segment is shown: '/' is tried first and '\\' only if there is no '/'. For
            // example, "/cache/audio/a.mp3" becomes "a.mp3", and a null path gives empty text.
            if ("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(uri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String file = "";
                        if (filePath != null) {
                            file = filePath;
                            int slash = file.lastIndexOf('/');
                            if (slash < 0) slash = file.lastIndexOf('\\');
                            if (slash >= 0) file = file.substring(slash + 1);
                        }
                        // Reuses the single cached builder, so the title, icon and ongoing flag
                        // stay as set. It notifies under the foreground notification's id,
                        // replacing that notification's content. The long byte counts are cast to
                        // int for setProgress.
                        Notification note = getNotificationBuilder().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
                return;
            }

            // The status becomes CANCELLED in all handled cases. A foreground slot is released
            // only when the URI is current or pending, and that test is made before the URI is
            // removed from the set.
            if ("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        if (matchesCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A message from the downloader is sent in EXTRA_FILE of an ERROR broadcast. Without a
            // message, broadcastError sends the same action with an empty EXTRA_FILE. In both
            // cases the foreground slot is then released as for a cancel.
            if ("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (matchesCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errMessage != null && errMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();

                        if (matchesCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for another cache file. When
     * the URI was not in the current map, the DOWNLOADED handler left it pending and kept its
     * foreground slot, and this is where the slot is released. SAVED broadcasts DOWNLOADED whether
     * or not the key is pending, while CANCELLED and ERROR only release the slot of a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) return;
                if (!isPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service, which gives a bound client the
     * AudioCacheController calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up what every other path relies on: the broadcast manager, the notification manager
     * and, on Android O and later, the "audio_cache" channel that getNotificationBuilder posts to.
     * The channel is low importance, hidden on the lock screen, and has no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The service is being created
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map already in place is kept; only null or the shared EMPTY instance is replaced. The
        // status listener is attached in either case, so changes from the start stamp
        // lastChangedTime.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapRemovalListener);
        cacheMap.statusListener = statusListener;

        // Register for broadcast from FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with savingFilename empty means no save is considered in progress, so
                // the first startSaver call for any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, an empty loadingFilename lets the first startLoader call proceed and
                // stops a stray loader CANCELLED or ERROR with an empty name from matching.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev893577.app1071762.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives after the map is released. Clearing
     * savingFilename here also means a save still running for currentFile does not block the final
     * save. The map is saved while cacheMap still points to it, and only after that are its
     * listeners detached and the reference dropped.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save the cache - if changed - as the service is about to quit
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Always writes to currentFile. startSaver returns without saving when currentFile is empty or
     * the map is null, and lastChangedTime then stays ahead, so a later call tries again.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Android is low on resources
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service on its own
     * after killing it. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting due to a call from startService()
        String action = intent.getAction();
        if (action.equals(ACTION_START))
            return START_NOT_STICKY;
        // With no file name, the current file is used. EXTRA_ONLY_IF_CHANGED set to true skips the
        // save when nothing changed since the last completed save; otherwise the save is requested
        // anyway, subject to startSaver's own checks.
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
            return START_NOT_STICKY;
        }
        // With no name given and no current file, startLoader receives null or an empty name and
        // does nothing.
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoader(filename);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }
        // Carries the same options as the controller download call; the autoplay PendingIntent may
        // be absent, and then it is null.
        if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A repeated request for the file that is already loading is dropped. loadingFilename is set
     * before startService so the loader receiver can match the result, and it stays set until a
     * matching result clears it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFilename))
                return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(intent);
            //Clear the queued file name if it matches
            if (fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Puts the map in the static collection under fileName before starting the saver, so the map
     * can be found by name. savingStartedTime is stamped when the save starts, not when it
     * completes, for the reason given in the saver receiver. A second save of the name already
     * being saved is dropped.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;
        if (fileName.equals(savingFilename))
            return;
        Intent saver = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        saver.putExtra(EXTRA_FILENAME, fileName);
        savingFilename = fileName;
        savingStartedTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or a download was started.
     * Returns false for a null or empty URI, a null map, or no connectivity. Without overwrite, a
     * stored URI whose file still exists only gets status READY and an ALREADY_IN_CACHE broadcast;
     * if the file is gone, it is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            //Already downloaded and still on disk
            if (!overwrite && cacheMap.isStored(uri)) {
                String path = cacheMap.getFilePath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (ConnectivityCheck.isAvailable()) {
                // Each started download adds one to activeDownloads here, and the downloader's
                // final broadcast, or the updater's, takes it back. The URI is also added to the
                // pending set, which is what lets a download for another cache file release its
                // slot.
                showForeground(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any parent directories, then gives the item a
                // file name created by the map before the target path is read from the map.
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, uri);
                downloader.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                downloader.putExtra("com.mivorio.dev893577.app1071762.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file, so that when it finishes the
                // receiver can tell whether the service has since switched files.
                downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloader.putExtra("com.mivorio.dev893577.app1071762.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                downloader.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev893577.app1071762.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloader);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    // Local broadcast methods

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        // CATEGORY_DEFAULT is added to every outgoing broadcast. A receiver's filter that lists
        // categories must include it, because each category on an Intent has to be present in the
        // filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirmed a save that matched savingFilename.
     */
    void broadcastSave(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message. broadcastErrorMessage, by contrast, sets the URI
     * in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the name string of the enum constant, under EXTRA_STATUS, with the URI
     * in EXTRA_FILE.
     */
    void broadcastStatus(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused by both download starts and progress updates. It posts to the
     * "audio_cache" channel created in onCreate; setOnlyAlertOnce stops repeated progress updates
     * from alerting again, and setOngoing keeps the notification from being dismissed by the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Created on first use, because each removal sets the set back to null once it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or when nothing is pending, so callers need no checks of their
     * own.
     */
    final boolean isPending(String uri) {
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * The comparison is strict: a change stamped in the same millisecond as a save start counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }
    @Override
    public final void setPinned(String uri, boolean pinned) {
        // Pinning is stored as the item's downloaded flag, the same flag that a DOWNLOADED result
        // sets and a successful deleteCached clears.
        if (cacheMap != null) cacheMap.setDownloaded(uri, pinned);
    }

    @Override
    final public String getFileName(String uri) {
        // After onDestroy sets cacheMap to null, these accessors return an empty string, false or
        // CacheItem.empty() instead of reaching the map.
        return (cacheMap != null) ? cacheMap.getFileName(uri) : "";
    }
    @Override
    final public String getFilePath(String uri) {
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    final public boolean isStored(String uri) {
        return (cacheMap != null) && cacheMap.isStored(uri);
    }


    @Override
    final public boolean isCached(String uri) {
        return (cacheMap != null) && cacheMap.contains(uri);
    }
    @Override
    final public CacheItem getItem(String uri) {
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Returns true for any URI that the map holds as stored, even when its path is empty and
     * nothing is done. Returns false for a null map or for an empty or unstored URI. The file is
     * deleted on a background task, and only a successful delete resets the item to not downloaded
     * with status READY and broadcasts DELETED. A file that is already gone is reset at once,
     * without a broadcast.
     */
    @Override
    final public boolean deleteCached(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (cacheMap.isStored(uri)) {
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }
    @Override
    public final void setItemOrder(String uri, int sortOrder) {
        if (cacheMap != null)
            cacheMap.setSortOrder(uri, sortOrder);
    }
    @Override
    public final void setItemStatusOrder(String uri, int sortOrder, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setSortOrderAndStatus(uri, sortOrder, status);
    }
    @Override
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Makes fileName the current cache file. If no map is registered under the name, a new empty
     * map becomes current, is put in the collection, and a load is started to fill it; the old map
     * is not merged. Otherwise the existing map gets this service's listeners and, with
     * loadExistingCache true, merges the old current map before becoming current.
     */
    final void switchCache(String fileName, boolean loadExistingCache) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null) {
            newCacheMap = new AudioCacheMap(defaultCacheSize(), mapRemovalListener);
            cacheMap = newCacheMap;
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            newCacheMap.removalListener = mapRemovalListener;
            newCacheMap.statusListener = statusListener;
            if (newCacheMap != cacheMap && cacheMap != null && loadExistingCache)
                newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFile = fileName;
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null)
                return audioCacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Saves the current map under whatever name is passed, which need not be currentFile.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }


    /**
     * Holds the not-found flags, one boolean per file under the key "notfound_" plus the file
     * name.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag immediately. A null or empty name is ignored.
     */
    private static void markNotFound(final Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Actions this service sends over the local broadcast manager to report loads, downloads,
     * status changes, deletions, errors, cancels and saves.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev893577.app1071762.extra.STATUS";
    public static final String BROADCAST_DELETED = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev893577.app1071762.AudioCache.broadcast.SAVED";
    /**
     * Actions that onStartCommand accepts in start intents.
     */
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev893577.app1071762.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev893577.app1071762.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev893577.app1071762.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev893577.app1071762.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev893577.app1071762.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FILENAME = "com.mivorio.dev893577.app1071762.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev893577.app1071762.extra.ONLY_IF_CHANGED";
    /**
     * Starting the service with this action only brings it up; onStartCommand returns at once.
     */
    private static final String ACTION_START = "com.mivorio.dev893577.app1071762.AudioCache.action.START";
    private static final String EXTRA_FILE = "com.mivorio.dev893577.app1071762.extra.FILE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev893577.app1071762.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev893577.app1071762.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev893577.app1071762.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev893577.app1071762.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev893577.app1071762.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev893577.app1071762.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev893577.app1071762.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev893577.app1071762.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev893577.app1071762.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev893577.app1071762.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev893577.app1071762.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev893577.app1071762.extra.MERGE_AND_DELETE";
    /**
     * Held so that onCreate registers each receiver only once and onDestroy can unregister it.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

}
