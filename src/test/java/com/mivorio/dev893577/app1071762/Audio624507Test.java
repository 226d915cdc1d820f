/*
 * Drives the audio screen under Robolectric as a user would and checks the list, the controls, the
 * dialogs, the long-press menus and the system sounds. ServiceHost hands out the running
 * AudioService and AudioCacheService, and its until waits for a condition. Each test calls open,
 * which first closes any earlier screen and then waits until the five-row list is shown and
 * playback runs. close takes the screen through pause, stop and destroy, and waits for the save
 * counted in saves. Tests that need the network start a local stream or web server and stop it
 * before the next test.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The audio screen's jobs, run as a user runs them, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class Audio624507Test {
    /**
     * The name under which the screen stores its list in the app's private files; the first test
     * reads and edits that file.
     */
    private static final String PLAYLIST_FILE = "Audio624507_playlist.json";
    /**
     * The shipped list's remote track. openWithWebTrack serves it on this port, and the menu tests
     * use it as row 4's address.
     */
    private static final String RADIO = "http://localhost:8766/radio.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio624507> controller;
    private Audio624507 screen;
    private ShoutcastServer stream;

    /**
     * Counts every playlist-saved broadcast so far. close compares against this count to know that
     * its own save has arrived.
     */
    private int saves;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // The receiver is registered once per test, before any screen opens, so it sees every save
        // that the tests cause.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves++;
            }
        }, filter(Audio624507_PlaylistManager.broadcast_PLAYLIST_SAVED));
    }

    @After
    public void tearDown() {
        if (stream != null) {
            stream.stop();
        }
    }

    /**
     * Every category on an intent must also appear in the filter. Adding DEFAULT lets broadcasts
     * that carry that category match, and broadcasts with no categories still match.
     */
    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Leaves the screen, which saves its list. */
    private void close() throws Exception {
        // The count is taken before the lifecycle calls, because destroying the screen can send
        // the save broadcast.
        int before = saves;
        controller.pause().stop().destroy();
        // Waits only for a rise in the count, so close returns once this close's save has been
        // broadcast.
        host.until(() -> saves > before);
        // Clearing the controller tells open that no screen is up.
        controller = null;
    }

    private void open() throws Exception {
        if (controller != null) {
            close();
        }
        // setup() runs create, start, resume and visible, so the screen is in front before the
        // wait below.
        controller = Robolectric.buildActivity(Audio624507.class, new Intent(app, Audio624507.class)).setup();
        screen = controller.get();
        // Each test then starts from a full list of five rows, positions 0 to 4, with the first
        // track playing.
        host.until(() -> rows() == 5 && player().isPlaying());
    }

    private int rows() {
        // Before the list loads the adapter can be null, and that counts as no rows.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int position) {
        View root = screen.getWindow().getDecorView();
        // A fixed 480 by 800 measure and layout make the RecyclerView bind the rows that fit on
        // screen. A position with no bound holder gives null, and reading itemView from it throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The long-press menu of a row, as the row builds it. */
    private Menu longPress(int position) {
        // The row fills a detached ContextMenuBuilder, as it would for a real long press, so the
        // menu's items can be read and picked without showing any window.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's long-press entry of the group, as the user does. */
    private void choose(int position, int group) throws Exception {
        Menu menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screen must report each picked entry as handled; an entry it ignores fails
                // the test here.
                assertTrue(screen.onContextItemSelected(item));
                host.run();
                return;
            }
        }
        // The failure names the group ids the menu did hold, so a menu built for the wrong state
        // is easy to see.
        throw new AssertionError("no entry of group " + group + " in " + groups(menu));
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void listShowsFromFreshInstallThenFromSavedFileAndRefreshes() throws Exception {
        open();
        // The shipped list's first title and row 3's description show that the list was built on
        // first start.
        assertEquals("Morning Tune", text(row(0), R.id.row_title));
        assertEquals("The live radio stream.", text(row(3), R.id.row_description));
        // Only the current row, the first one, shows its marker.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.current_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.current_marker).getVisibility());
        // The first start has already written the list file.
        File saved = app.getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.exists());
        close();

        // A later start loads the saved file instead of expanding the arrays again.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(1).put("title", "Saved Song");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        open();
        // The edited title shows only if the list came from the file.
        assertEquals("Saved Song", text(row(1), R.id.row_title));

        // The refresh action is run through the toolbar menu, the same way a tap on it runs.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.refresh, 0));
        // The action view stays expanded while the refresh runs, and it collapses when the refresh
        // is done; the wait below relies on that.
        assertTrue(optionsItem(R.id.refresh).isActionViewExpanded());
        host.until(() -> !optionsItem(R.id.refresh).isActionViewExpanded());
        // The refresh rebuilds the shipped list, so item 1's edited title is replaced by the
        // shipped one again.
        assertEquals("Evening Song", text(row(1), R.id.row_title));
    }

    @Test
    public void controlsPlayPauseResumeStopSkipAndSeek() throws Exception {
        open();
        assertEquals("Morning Tune", text(R.id.track_title));
        // The first track lasts 65000 ms: 65 seconds make 1 minute and 5 seconds, which formats as
        // 1:05.
        assertEquals("1:05", text(R.id.time_total));
        // The seek bar counts in milliseconds, so its maximum is the track length.
        assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        // After 600 ms of idle paused time on the main looper, the current-time text is hidden;
        // playing again shows it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Skipping forward and back each start a new track, so the test waits for playback before
        // it reads the title.
        click(R.id.next);
        host.until(() -> player().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        host.until(() -> player().isPlaying());
        assertEquals("Morning Tune", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The change listener is called by hand with fromUser set to true, as a drag to 30 s would
        // call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        // A 500 ms tolerance allows for playback that has already moved on past the seek.
        assertEquals(30000, player().getCurrentPosition(), 500);
        // 30000 ms is 0 minutes and 30 seconds, which formats as 0:30.
        assertEquals("0:30", text(R.id.time_current));

        // A tap on a row plays that row's track.
        row(2).performClick();
        host.until(() -> player().isPlaying());
        assertEquals("Night Melody", text(R.id.track_title));

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        // A stop resets the shown time to 0:00 and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptAfterRestart() throws Exception {
        open();
        // Each tap on the repeat indicator moves to the next mode and shows its toast. Starting
        // from off, three taps give one track, then all tracks, then off again.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
        }
        // A fourth tap comes round to one track again, which the indicator icon shows.
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        // The shuffle menu entry sets the mode as the indicator does.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Reopening closes the screen first, which saves the list, so the new screen must read
        // both modes back from the saved state.
        open();
        // The options menu is prepared by hand so that its check marks reflect the restored modes
        // before they are read.
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(optionsItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    /**
     * Opens a row's track-info dialog through its long-press entry and returns the dialog's scroll
     * view, which holds the info texts.
     */
    private View trackInfo(int position) throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // The entry of group 6 is the one that asks for the track info.
        choose(position, 6);
        // A load ends in one of two ways: the info dialog shows, or the screen records a bad
        // address and holds no pending track. The second way is the case of a stream that is down.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                || screen.lastBadUri != null && screen.pendingTrackItem == null);
        // Running the host once more lets the shown dialog's texts be filled in before they are
        // read.
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfAssetLiveStreamAndStreamThatIsDown() throws Exception {
        open();
        // An asset track has no stream status, so its status text is gone.
        View info = trackInfo(0);
        assertEquals("Morning Tune", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // With the local stream up, the live row's info carries the stream's status.
        stream = ServiceHost.startStream();
        info = trackInfo(3);
        assertEquals("Mivorio Live\n\nradio", text(info, R.id.title_text));
        // The failure message carries the whole status text.
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Listeners: 0"));
        ShadowDialog.getLatestDialog().dismiss();
        // Reading one byte keeps a connection to the stream open, so a fresh info load counts one
        // listener. The stream stops counting it when the try block closes the connection.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read();
            info = trackInfo(3);
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 1 (1 unique)"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Peak listeners: 1"));
        }

        // The dialog survives recreation.
        controller.recreate();
        // Recreation makes a new activity, so the test takes it again and waits for its list;
        // playback is not waited for.
        screen = controller.get();
        host.until(() -> rows() == 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog shown after recreation still holds the live row's info.
        assertEquals("Mivorio Live\n\nradio", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        stream.stop();
        // Clearing the field keeps tearDown from stopping the server a second time.
        stream = null;
        // The first ask after the stream goes down records the stream's address as the bad one.
        trackInfo(3);
        assertEquals("http://localhost:8765/stream", screen.lastBadUri);
        // Not asked again: the dialog shows the track without a status.
        info = trackInfo(3);
        // The title now shows without the stream's name line, and the status text is gone.
        assertEquals("Mivorio Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsEachSoundTypeFromAnAssetAfterThePermissionsAndRefusesTheLiveStream() throws Exception {
        // Setting a sound writes to external storage, so it has to read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> results = new ArrayList<>();
        // Every ringtone-set broadcast is kept in results, so the count shows how many sounds were
        // set.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter(SetRingtoneService.BROADCAST_RINGTONE_SET));
        open();

        // Without the storage permission it is asked for first; the sound is set once granted.
        String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Picking the entry on the first track asks for the storage permission first, and no sound
        // is set yet.
        choose(0, 1);
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, results.size());
        // The permission is granted, then the result is handed to the screen by hand with the
        // request code it used.
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.until(() -> results.size() == 1);

        // By the loop below, row i with group i + 1 sets the sound type types[i]; the first row
        // was set above.
        choose(1, 2);
        choose(2, 3);
        host.until(() -> results.size() == 3);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each default sound now points at a copy of the track, and its bytes must equal the
            // bundled asset's bytes.
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream copy = app.getContentResolver().openInputStream(sound);
                 InputStream asset = app.getAssets().open("Audio624507/playlist_1071762_893577_624507/track" + (i + 1) + ".ogg")) {
                assertTrue(Arrays.equals(asset.readAllBytes(), copy.readAllBytes()));
            }
        }

        // Row 3, the live stream, is refused with a toast, and the count of set sounds stays at
        // three.
        choose(3, 1);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(3, results.size());
    }

    private HttpServer web;

    /**
     * Serves the shipped list's remote track, as the README's web server does, but slowly, so
     * that a download can be cancelled while it runs; then opens the screen.
     */
    private String openWithWebTrack() throws Exception {
        // The served body is the stream server's default audio file.
        byte[] audio = Files.readAllBytes(new File(ShoutcastServer.DEFAULT_FILE).toPath());
        // The server binds the host and port in RADIO, so the shipped list's remote track resolves
        // to it.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        web.createContext("/radio.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The full length is sent up front, so the download knows its size from the start.
            exchange.sendResponseHeaders(200, audio.length);
            // The body goes out in 1 KiB chunks, flushed every 50 ms, so each n KiB of file take
            // about n times 50 ms to send. That leaves time to cancel the download mid-transfer.
            for (int i = 0; i < audio.length; i += 1024) {
                exchange.getResponseBody().write(audio, i, Math.min(1024, audio.length - i));
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupted handler stops sending early and then closes the exchange.
                    break;
                }
            }
            exchange.close();
        });
        web.start();
        open();
        // Tests use the returned address to look up the track in the cache.
        return RADIO;
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysFromTheLongPressMenu() throws Exception {
        String uri = openWithWebTrack();
        try {
            // After this entry the test waits for the track to be stored, and the stored path must
            // be a file.
            choose(4, 12);
            host.until(() -> cache().isStored(uri));
            File file = new File(cache().getFilePath(uri));
            assertTrue(file.isFile());

            // This entry removes the stored copy: both the file and the stored flag go.
            choose(4, 19);
            host.until(() -> !file.exists() && !cache().isStored(uri));

            // This entry plays the track, and afterwards the track is also found stored.
            choose(4, 11);
            host.until(() -> player().isPlaying() && uri.equals(player().getCurrentItem().uri));
            assertTrue(cache().isStored(uri));
            choose(4, 19);
            host.until(() -> !cache().isStored(uri));

            // The transfer is slowed so that the cancel entry comes while the status is
            // DOWNLOADING.
            choose(4, 12);
            host.until(() -> cache().getItem(uri).status == CacheItem.Status.DOWNLOADING);
            choose(4, 13);
            // The status reads CANCELLED right after the pick, with no wait.
            assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        } finally {
            // The server is stopped even when a check fails, which frees the port for the next
            // test.
            web.stop(0);
        }
    }

    @Test
    public void longPressMenuOffersTheCacheAndPlaybackEntriesByState() throws Exception {
        open();
        String uri = RADIO;
        // In a fresh state the web row offers groups 11, 12 and 14, but not 13.
        assertTrue(groups(longPress(4)).containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(groups(longPress(4)).contains(13));
        // Setting statuses by hand changes the offered entries without any download running.
        cache().setItemStatus(uri, CacheItem.Status.QUEUED);
        assertTrue(groups(longPress(4)).containsAll(Arrays.asList(13, 14, 18)));
        assertFalse(groups(longPress(4)).contains(11));
        cache().setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        cache().setPinned(uri, true);
        // A downloaded, pinned track offers group 19 and no longer offers 12.
        assertTrue(groups(longPress(4)).contains(19));
        assertFalse(groups(longPress(4)).contains(12));
        // Asset rows and the live stream offer no download.
        assertFalse(groups(longPress(3)).contains(11));

        // The first row is current and playing, so it offers 16, 17 and 18 but not 14 or 15. Once
        // playback is paused, it offers 15 in place of 16.
        List<Integer> playing = groups(longPress(0));
        assertTrue(playing.containsAll(Arrays.asList(16, 17, 18)));
        assertFalse(playing.contains(14) || playing.contains(15));
        click(R.id.pause);
        List<Integer> paused = groups(longPress(0));
        assertTrue(paused.containsAll(Arrays.asList(15, 17, 18)));
        assertFalse(paused.contains(14) || paused.contains(16));
        // A row that is not current lacks group 17.
        assertFalse(groups(longPress(1)).contains(17));
        // On the paused current row, group 15 starts playback again.
        choose(0, 15);
        assertTrue(player().isPlaying());
    }

    /**
     * Sends a local broadcast with one string extra, then lets the host run so that the screen has
     * handled it before the next check.
     */
    private void broadcast(String action, String key, String value) throws Exception {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        host.run();
    }

    @Test
    public void nowPlayingTextFollowsTheServiceAndItsState() throws Exception {
        open();
        String action = "com.mivorio.dev893577.app1071762.broadcast.NOW_PLAYING_TEXT_CHANGED";
        String extra = "com.mivorio.dev893577.app1071762.extra.NOW_PLAYING_TEXT";
        broadcast(action, extra, "Song A");
        assertEquals("Song A", text(R.id.track_title));
        // An empty text shows the "No track" placeholder.
        broadcast(action, extra, "");
        assertEquals("No track", text(R.id.track_title));
        click(R.id.stop);
        // While stopped a new text shows only over "no track"; else the title goes blank.
        broadcast(action, extra, "Song B");
        // While stopped, the first new text replaces the placeholder, and the next one blanks the
        // title.
        assertEquals("Song B", text(R.id.track_title));
        broadcast(action, extra, "Song C");
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void aNewListTakesTheTrackTheServicePlaysByItemThenByUri() throws Exception {
        open();
        // Row 1 becomes the track that the service plays; its item and list are kept for
        // comparison.
        row(1).performClick();
        host.until(() -> player().isPlaying());
        AudioItem playing = player().getCurrentItem();
        Playlist current = player().getPlaylist();
        AudioItem.Builder retitled = new AudioItem.Builder();
        // The rebuilt item's uri differs from the playing item's at most in letter case, and it
        // has a new title.
        retitled.uri = playing.uri.toUpperCase();
        retitled.title = "Renamed";
        retitled.type = playing.type;
        // The first order holds the playing item itself at index 2. The second order lacks it and
        // holds the rebuilt item at index 3.
        List<List<AudioItem>> orders = Arrays.asList(
                Arrays.asList(current.getItem(2), current.getItem(0), playing, current.getItem(3)),
                Arrays.asList(current.getItem(0), current.getItem(2), current.getItem(3), retitled.build()));
        // These are the indexes the new list must give as current, one for each order above.
        int[] expected = {2, 3};
        for (int i = 0; i < 2; i++) {
            // Each new list is built with the current list's id and name.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = current.id;
            expander.name = current.name;
            expander.items = new ArrayList<>(orders.get(i));
            Playlist list = expander.build();
            // The new list is installed as current and then announced; the broadcast's extra
            // carries nothing.
            Audio624507_PlaylistManager.setCurrentPlaylist(list);
            broadcast("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager.broadcast.PLAYLIST_LOADED", "x", null);
            // The new list's current index points at the position of the track that was playing.
            assertEquals(expected[i], list.getCurrentIndex());
            // The service takes the very list object that was built.
            assertTrue(player().getPlaylist() == list);
            assertTrue(player().isPlaying());
            // Playback continues with the original item, not with the rebuilt one.
            assertEquals(playing, player().getCurrentItem());
        }
    }
}
