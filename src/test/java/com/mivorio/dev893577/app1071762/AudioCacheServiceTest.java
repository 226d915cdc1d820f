/*
 * Checks AudioCacheService end to end under Robolectric. It covers downloads of kit.url addresses
 * and the status broadcasts they send, cancelling, deleting, and the saving, loading and merging
 * of cache files. Each test builds the service and sends it intents or calls it directly. It then
 * runs the work the service started through CacheTestKit.runStarted or run, and waits with
 * kit.await for the broadcast that ends each step. kit.got collects the broadcasts of the actions
 * listed in setUp, and tests clear it between steps so that later checks see only new ones.
 */
package com.mivorio.dev893577.app1071762;

import static com.mivorio.dev893577.app1071762.CacheTestKit.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix that every cache broadcast action shares.
     */
    private static final String B = P + "AudioCache.broadcast.";
    private final Context context = CacheTestKit.context();
    private CacheTestKit kit;

    @Before
    public void setUp() throws IOException {
        // These are the actions the kit collects in kit.got and that kit.await can wait for.
        kit = new CacheTestKit(B + "LOADED", B + "ALREADY_IN_CACHE", B + "DOWNLOADING", B + "DOWNLOADED", B + "STATUS_CHANGE",
                B + "DELETED", B + "ERROR", B + "SAVED", P + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        kit.close();
    }

    private Intent cacheIntent(String action, String uri) {
        // An intent sent straight to the service, carrying the source address as an extra.
        Intent intent = new Intent(action, null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // The service is created and then given this intent once, with start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Keeps the order in which the status-change broadcasts arrived, reading each one's status
     * extra.
     */
    private List<String> statuses() {
        kit.actions();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : kit.got)
            if (intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)) statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    /** A downloaded entry of the cache held by service. */
    private String downloaded(ServiceController<AudioCacheService> controller, String path) throws Exception {
        String uri = kit.url(path);
        // The download intent goes to the running service with start id 2, and the fetch it starts
        // is run before the wait.
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 2);
        CacheTestKit.runStarted();
        kit.await(AudioCacheService.BROADCAST_DOWNLOADED);
        // The list is cleared so that the caller's checks see only later broadcasts.
        kit.got.clear();
        return uri;
    }

    @Test
    public void downloadGoesIntoTheCacheWithNotificationAndAutoplay() throws Exception {
        String uri = kit.url("/b.ogg");
        Intent download = cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        // The autoplay extra carries an immutable pending intent for AudioService with the test
        // action. It must start once the download ends.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 0, new Intent("test.PLAY").setClassName(context, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioCacheService> controller = start(download);
        AudioCacheService service = controller.get();
        // The download runs in the foreground under the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast takes a snapshot of the download notification, so the first
        // snapshot shows the progress at the first report.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // The first work started is a FileDownloader.
        assertEquals(FileDownloader.class.getName(), CacheTestKit.runStarted().getComponent().getClassName());
        String path = kit.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(P + "extra.TO_PATH");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // The stored path is the cache directory joined with the file name that the cache map
        // creates for the address.
        assertEquals(new File(service.getCacheDirectory(), service.cacheMap.createFileName(uri)).getPath(), path);
        assertArrayEquals(CacheTestKit.LARGE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(uri));
        // The first snapshot's maximum is the full body length, and its progress is 2 MiB give or
        // take 8 KiB.
        assertEquals(CacheTestKit.LARGE.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2 * 1024 * 1024, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS), 8192);
        // Foreground is stopped when the download ends, and the autoplay intent is the next one
        // started.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", CacheTestKit.nextStarted().getAction());

        // Asking again for a stored address broadcasts the same path, starts no work, and leaves
        // foreground stopped.
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri)).startCommand(0, 2);
        assertEquals(path, kit.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(P + "extra.TO_PATH"));
        assertNull(CacheTestKit.nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void statusesFollowRefusalCancelAndNoNetwork() throws Exception {
        // An HTML page is refused: the error names its content type, and the statuses end in
        // ERROR.
        ServiceController<AudioCacheService> controller = start(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, kit.url("/page.html")));
        AudioCacheService service = controller.get();
        CacheTestKit.runStarted();
        assertTrue(kit.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        assertTrue(shadowOf(service).isForegroundStopped());

        kit.got.clear();
        String slow = kit.url("/slow/a.mp3");
        // The request is accepted, and the fetch intent it starts is fed to a downloader that the
        // test builds by hand.
        assertTrue(service.requestDownload(slow));
        Intent fetch = CacheTestKit.nextStarted();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
        downloader.onStartCommand(fetch, 0, 1);
        kit.await(AudioCacheService.BROADCAST_DOWNLOADING);
        // The cancel names the address, a timestamp and the service's current file.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", slow);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFile);
        downloader.onStartCommand(cancel, 0, 2);
        // The cancel is reported at once.
        kit.await(P + "FileDownloader.broadcast.CANCELLED");
        kit.got.clear();
        // Counting down kit.gate lets the held transfer go on. It then ends with a second
        // CANCELLED, the only broadcast after the clear.
        kit.gate.countDown();
        kit.await(P + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), kit.actions());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, requestDownload refuses, nothing is cached, and no work starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(kit.url("/a.mp3")));
        assertFalse(service.isCached(kit.url("/a.mp3")));
        assertNull(CacheTestKit.nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The earlier network is put back, so later tests see one again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void deleteRemovesTheFileOrReportsIt() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = downloaded(controller, "/a.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // A delete broadcasts the removed path, and the entry stays in the cache as READY with no
        // file.
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DELETE, uri)).startCommand(0, 3);
        assertEquals(file.getPath(), kit.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isStored(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A directory with a file inside sits at the pinned entry's path. File.delete fails on a
        // non-empty directory, so the service broadcasts the cannot-delete message with that path.
        service.cacheMap.setFileName("http://x/busy.mp3", "busy");
        service.setPinned("http://x/busy.mp3", true);
        File busy = new File(service.getFilePath("http://x/busy.mp3"));
        new File(busy, "inside").mkdirs();
        controller.withIntent(cacheIntent(AudioCacheService.ACTION_DELETE, "http://x/busy.mp3")).startCommand(0, 4);
        assertEquals(context.getString(R.string.unable_to_delete_file, busy.getPath()),
                kit.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheFileLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String uri = downloaded(first, "/a.mp3");
        String path = first.get().getFilePath(uri);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat");
        // The save runs as an AudioCacheSaver, and the SAVED broadcast names the file.
        first.withIntent(save).startCommand(0, 3);
        assertEquals(AudioCacheSaver.class.getName(), CacheTestKit.runStarted().getComponent().getClassName());
        assertEquals("saved.dat", kit.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        first.destroy();
        // The map held under the saved name is cleared, so the fresh service starts an
        // AudioCacheLoader to read the file.
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("saved.dat", true);
        assertEquals(AudioCacheLoader.class.getName(), CacheTestKit.runStarted().getComponent().getClassName());
        kit.await(AudioCacheService.BROADCAST_LOADED);
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);
        assertTrue(fresh.isStored(uri));
        // The loaded entry keeps its status, its stored flag and its path.
        assertEquals(path, fresh.getFilePath(uri));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Switching the cache starts work, which is run before the download request.
        service.switchCache("one.dat", true);
        CacheTestKit.runStarted();
        String uri = kit.url("/a.mp3");
        service.requestDownload(uri);
        Intent fetch = CacheTestKit.nextStarted();
        // The fetch is taken before the switch and only run after it, so the download ends while
        // two.dat is current.
        service.switchCache("two.dat", true);
        CacheTestKit.runStarted();
        CacheTestKit.run(fetch);
        kit.got.clear();
        // The current cache does not hold the address.
        assertFalse(service.isCached(uri));

        // An AudioCacheUpdater records the finished download in one.dat, the cache the fetch was
        // tagged with.
        assertEquals(AudioCacheUpdater.class.getName(), CacheTestKit.runStarted().getComponent().getClassName());
        assertEquals(uri, kit.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(P + "extra.FROM_URI"));
        // Read back from disk, one.dat's entry is downloaded and names the fetched file.
        try (InputStream in = new FileInputStream(context.getFileStreamPath("one.dat"))) {
            CacheItem item = AudioCacheMap.readFrom(in, 10).getItem(uri);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.downloaded);
            assertEquals(new File(fetch.getStringExtra(P + "extra.TO_PATH")).getName(), item.fileName);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeTakesInAnotherCacheFileThenDeletesAndMarksIt() throws Exception {
        // The legacy file holds address 1 as downloaded and address 2 as QUEUED.
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setFileName("http://x/1.mp3", "1.mp3");
        legacy.setDownloaded("http://x/1.mp3", true);
        legacy.setStatus("http://x/1.mp3", CacheItem.Status.DOWNLOADED);
        legacy.setStatus("http://x/2.mp3", CacheItem.Status.QUEUED);
        try (OutputStream out = context.openFileOutput("legacy.dat", Context.MODE_PRIVATE)) {
            legacy.writeTo(out);
        }
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("main.dat", true);
        CacheTestKit.runStarted();
        // The current cache already holds address 2 as ERROR and address 3 as READY.
        service.setItemStatus("http://x/2.mp3", CacheItem.Status.ERROR);
        service.setItemStatus("http://x/3.mp3", CacheItem.Status.READY);
        assertFalse(AudioCacheService.isMarkedNotFound(context, "legacy.dat"));

        Intent merge = new Intent(context, AudioCacheLoader.class);
        merge.putExtra(AudioCacheService.EXTRA_FILENAME, "legacy.dat");
        merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
        // The merge loads legacy.dat into the current cache, and the LOADED broadcast names
        // legacy.dat.
        CacheTestKit.run(merge);
        assertEquals("legacy.dat", kit.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Address 1 arrives stored, address 2 keeps the current cache's ERROR, and address 3 is
        // kept.
        assertTrue(service.isStored("http://x/1.mp3"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://x/2.mp3").status);
        assertTrue(service.isCached("http://x/3.mp3"));
        // The service keeps its own map object. The legacy name no longer has a map and is marked
        // not found.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("main.dat"));
        assertNull(AudioCacheService.getCacheMap("legacy.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(context, "legacy.dat"));
        // The file is deleted later, so the main looper is idled until it is gone.
        ServiceHost.until(() -> !context.getFileStreamPath("legacy.dat").exists(), ShadowLooper::idleMainLooper);
        assertFalse(context.getFileStreamPath("legacy.dat").exists());
    }
}
