/*
 * Runs FileDownloader as an IntentService under Robolectric and reads back what it did: the
 * broadcasts CacheTestKit records and the files left in a downloads folder under the app's files
 * directory. A request carries FROM_URI, built by the kit for a path, and TO_PATH, which may be a
 * folder or a full file path. Most tests handle a request on the test thread. The cancel test
 * instead starts the service through onStartCommand, so the download runs on the service's worker
 * while cancels arrive.
 */
package com.mivorio.dev893577.app1071762;

import static com.mivorio.dev893577.app1071762.CacheTestKit.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every broadcast action the tests wait for is B followed by a name such as DOWNLOADED.
     */
    private static final String B = P + "FileDownloader.broadcast.";
    private CacheTestKit kit;
    private File folder;

    @Before
    public void setUp() throws IOException {
        kit = new CacheTestKit(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        folder = new File(CacheTestKit.context().getFilesDir(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        kit.close();
    }

    private Intent request(String path, String to) {
        Intent intent = new Intent(CacheTestKit.context(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", kit.url(path));
        intent.putExtra(P + "extra.TO_PATH", to);
        return intent;
    }

    private IntentServiceController<FileDownloader> run(Intent intent) {
        return Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        // With a folder as TO_PATH, the file is named after the URL's last segment, which is why
        // the saved-file check below expects b.ogg.
        run(request("/b.ogg", folder.getPath()));

        Intent done = kit.await(B + "DOWNLOADED");
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), kit.actions());
        Intent progress = kit.got.get(1);
        // One PROGRESS broadcast is expected, near the 2 MiB floor of the chunk size; the
        // 8192-byte tolerance lets the reported count land that far either side of the boundary.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0), 8192);
        assertEquals(CacheTestKit.LARGE.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File saved = new File(folder, "b.ogg");
        // DOWNLOADED reports the absolute path of the file written, not the folder that was
        // requested.
        assertEquals(saved.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(CacheTestKit.LARGE, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void missingExtraHttpFailureRefusedTypeAndExistingFile() throws Exception {
        Intent noPath = request("/a.mp3", null);
        run(noPath);
        assertEquals(CacheTestKit.context().getString(R.string.error_invalid_parameters),
                kit.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Clearing the recorded broadcasts before each case means each case's assertions see only
        // that case's broadcasts.
        kit.got.clear();
        run(new Intent(CacheTestKit.context(), FileDownloader.class));
        kit.await(B + "ERROR");

        kit.got.clear();
        run(request("/missing.mp3", new File(folder, "missing.mp3").getPath()));
        assertTrue(kit.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(folder, "missing.mp3").exists());

        kit.got.clear();
        Intent html = request("/page.html", new File(folder, "page.mp3").getPath());
        // The page is refused because its type is on the UNACCEPTABLE_MIME_TYPES list; the error
        // names that type and nothing is written.
        html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        run(html);
        assertTrue(kit.await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(folder, "page.mp3").exists());

        kit.got.clear();
        File existing = new File(folder, "a.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        int requests = kit.requests.get();
        Intent keep = request("/a.mp3", folder.getPath());
        keep.putExtra(P + "extra.OVERWRITE", false);
        run(keep);
        assertEquals(existing.getAbsolutePath(), kit.await(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // With OVERWRITE false and the target already present, no request reaches the source. The
        // count is unchanged, DOWNLOADED carries the existing path and the file keeps its three
        // bytes.
        assertEquals(requests, kit.requests.get());
        assertEquals(3, existing.length());
    }

    @Test
    public void cancelMatchesTheRunningUrlAndANewerTimestamp() throws Exception {
        Intent start = request("/slow/a.mp3", new File(folder, "slow.mp3").getPath());
        start.putExtra(P + "extra.TIMESTAMP", 1000L);
        // Started as Android starts it: the download runs on the service's own worker thread.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        kit.await(B + "DOWNLOADING");
        // Three cancels must not stop the download: another URL with a newer timestamp, the
        // running URL with an older one (999 against 1000), and an empty URL.
        String[][] ignored = {{kit.url("/b.ogg"), "2000"}, {start.getStringExtra(P + "extra.FROM_URI"), "999"}, {"", "2000"}};
        // Start ids rise with each onStartCommand: 2, 3 and 4 for the ignored cancels, then 5 for
        // the matching one.
        int startId = 2;
        for (String[] cancel : ignored) service.onStartCommand(cancel(cancel[0], Long.parseLong(cancel[1])), 0, startId++);
        assertFalse(kit.actions().contains("FileDownloader.broadcast.CANCELLED"));

        // The matching cancel uses the same URL and the same timestamp 1000, so an equal timestamp
        // is enough to match.
        service.onStartCommand(cancel(start.getStringExtra(P + "extra.FROM_URI"), 1000L), 0, startId);
        kit.await(B + "CANCELLED");
        // kit.gate is released only after the cancel has been broadcast, so the download was still
        // running when every cancel arrived. A second CANCELLED is then expected.
        kit.gate.countDown();
        kit.got.clear();
        kit.await(B + "CANCELLED");
        // Copied into a final local because startId changed in the loop, and the lambda needs an
        // effectively final variable.
        int last = startId;
        // Waits until the service's last stopSelf id is the final cancel's start id, idling the
        // main looper between checks.
        ServiceHost.until(() -> shadowOf(service).getStopSelfId() == last, ShadowLooper::idleMainLooper);
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), kit.actions());

        // A cancel with no extras stops whatever runs.
        kit.got.clear();
        // A fresh service with nothing running still answers a bare CANCEL with CANCELLED.
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, CacheTestKit.context(), FileDownloader.class), 0, 1);
        kit.await(B + "CANCELLED");
    }

    private Intent cancel(String uri, long timestamp) {
        Intent intent = new Intent(P + "FileDownloader.action.CANCEL", null, CacheTestKit.context(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.TIMESTAMP", timestamp);
        return intent;
    }

    @Test
    public void progressComesEveryFivePercentButAtLeastTwoMiB() throws Exception {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        FileDownloader.ProgressBroadcaster broadcaster = downloader.new ProgressBroadcaster("u", new Intent());
        broadcaster.setTotalBytes(100_000_000L);
        // 5% of 100,000,000 is 5,000,000, which is above the 2 MiB floor of 2,097,152, so it is
        // kept.
        assertEquals(5_000_000, broadcaster.getChunkSize());
        broadcaster.setTotalBytes(10_000_000L);
        // 5% of 10,000,000 is 500,000, which is below the floor, so 2,097,152 is used instead.
        assertEquals(2 * 1024 * 1024, broadcaster.getChunkSize());
        broadcaster.setTotalBytes(0);
        assertEquals(2 * 1024 * 1024, broadcaster.getChunkSize());
    }
}
