/*
 * Runs Audio624507_PlaylistManager with the action intents the audio screen sends and checks the
 * result two ways. One is the local broadcasts it sends, recorded as short "NAME STATUS" strings;
 * the other is each status written to its SharedPreferences file. run handles one intent on the
 * test thread, idles the main looper so queued broadcasts are delivered, then returns and clears
 * what arrived. The manager's current playlist is static and is set or read between runs, so tests
 * set it up or clear it before each step. Saving writes FILE under the app's files directory,
 * which later loads read back.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio624507_PlaylistManager started by the intents the audio screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX followed by "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Audio624507_PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.mivorio.dev893577.app1071762.PlaylistManager.extra.";
    private static final String FILE = "Audio624507_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "NAME STATUS", the status being the STATUS extra if any. */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a listener with no
     * strong reference could be collected and stop recording.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // With DEFAULT added, the filter matches broadcasts whether or not they carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX.length() + 10 also skips "broadcast.", which is 10 characters, so PREFIX
                // + "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10)
                        + (status == null ? "" : " " + status));
            }
        }, filter);
        app.getSharedPreferences("com.mivorio.dev893577.app1071762.Audio624507.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio624507_PlaylistManager.class);
    }

    /**
     * A maxAgeMillis of 0 turns the age check off, as the freshness test shows.
     */
    private Intent load(String filename, long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Names the four track arrays and the file; SAVE_AFTER_EXPANDING makes one run both expand and
     * save.
     */
    private Intent expand() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio624507_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio624507_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio624507_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio624507_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent as the manager's worker does and gives the broadcasts it sent. */
    private List<String> run(Intent intent) {
        return run(Robolectric.buildIntentService(Audio624507_PlaylistManager.class, intent).create());
    }

    private List<String> run(IntentServiceController<Audio624507_PlaylistManager> controller) {
        controller.handleIntent();
        // LocalBroadcastManager delivers on the main looper, so the looper must be idled before
        // the recorded broadcasts are complete.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned and the shared list is cleared, so each call gives only the
        // broadcasts of its own intent.
        List<String> result = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return result;
    }

    /** The named, empty list the audio screen hands the manager before it expands. */
    private static Playlist namedList() {
        // Built with a null Context, with only the name, id and modes set.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.name = "Audio624507/playlist_1071762_893577_624507";
        expander.id = "com.mivorio.dev893577.app1071762.Audio624507";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        Playlist named = namedList();
        Audio624507_PlaylistManager.setCurrentPlaylist(named);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The same list object is handed to a running AudioService, to check that the expanded
        // list replaces it there too.
        player.get().setPlaylist(named);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        // Statuses arrive in this order, while the broadcasts report only the two end states.
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);

        Playlist expanded = Audio624507_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        // After expansion, the service holds the very object the manager reports as current; this
        // is checked as the service is destroyed.
        assertSame(expanded, player.destroy().get().getPlaylist());
        // The expander's name becomes the expanded list's folder.
        assertEquals("Audio624507/playlist_1071762_893577_624507", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        AudioItem asset = expanded.getItem(0);
        // Track URIs are bare file names, with the type taken from the track types array; item 3
        // is a live stream.
        assertEquals(Arrays.asList("track1.ogg", "Morning Tune", AudioItem.TrackType.ASSET),
                Arrays.asList(asset.uri, asset.title, asset.type));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(3).type);
        assertEquals(5, expanded.order.size());
        assertEquals(true, new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadGivesBackTheSavedListOrSaysWhyNot() {
        Audio624507_PlaylistManager.setCurrentPlaylist(namedList());
        run(expand());
        Playlist saved = Audio624507_PlaylistManager.getCurrentPlaylist();
        // Index 2 is set before SAVE, so the saved file must carry it back.
        saved.setCurrentIndex(2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));

        // Cleared so the list checked below can only have come from the file.
        Audio624507_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(FILE, 60000)));
        assertEquals(PlaylistManagerStatus.FRESH, Audio624507_PlaylistManager.readStatus(app));
        Playlist loaded = Audio624507_PlaylistManager.getCurrentPlaylist();
        // Compared field by field, with the current index included.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.items, saved.order, saved.shuffleMode,
                        saved.repeatMode, saved.updateMode, 2),
                Arrays.asList(loaded.id, loaded.name, loaded.items, loaded.order, loaded.shuffleMode,
                        loaded.repeatMode, loaded.updateMode, loaded.getCurrentIndex()));

        // An absent file gives NOT_LOADED with status NOT_FOUND; a LOAD with no filename gives
        // ERROR with ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("none.json", 60000)));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(intent("LOAD")));
    }

    /** Saves the named list and gives its file the given age (negative: saved later than now). */
    private void saveAged(long ageMillis) throws Exception {
        Audio624507_PlaylistManager.setCurrentPlaylist(namedList());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        File file = new File(app.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Rewrites the first "savedTimeMillis" number to now minus the age; a negative age, such
        // as -60000, puts it a minute ahead of now.
        Files.write(file.toPath(), json.replaceFirst("\"savedTimeMillis\":\\d+",
                "\"savedTimeMillis\":" + (System.currentTimeMillis() - ageMillis))
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void onlyAListSavedWithinTheMaxAgeIsFresh() throws Exception {
        saveAged(10000);
        // Saved 10 s ago: a 5 s maximum makes it stale, a 60 s maximum loads it, and 0 loads it
        // without checking.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(FILE, 5000)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(FILE, 60000)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(FILE, 0)));

        // Saved later than now: stale, unless the age check is off.
        saveAged(-60000);
        // Even a one-day maximum finds a list saved a minute in the future stale.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(FILE, 86400000L)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(FILE, 0)));
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        Audio624507_PlaylistManager.setCurrentPlaylist(namedList());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audio624507_PlaylistManager.setCurrentPlaylist(null);

        IntentServiceController<Audio624507_PlaylistManager> loading =
                Robolectric.buildIntentService(Audio624507_PlaylistManager.class, load(FILE, 0)).create();
        // The CANCEL reaches the service before the LOAD is handled, so the load ends with
        // CANCELLED_LOADING and no current playlist is set.
        loading.get().onStartCommand(intent("CANCEL"), 0, 2);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(loading));
        assertNull(Audio624507_PlaylistManager.getCurrentPlaylist());

        Audio624507_PlaylistManager.setCurrentPlaylist(namedList());
        IntentServiceController<Audio624507_PlaylistManager> expanding =
                Robolectric.buildIntentService(Audio624507_PlaylistManager.class, expand()).create();
        // The same holds for an expansion: the pending EXPAND ends with CANCELLED_EXPANDING.
        expanding.get().onStartCommand(intent("CANCEL"), 0, 2);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expanding));
    }
}
