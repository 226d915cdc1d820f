/*
 * Drives AudioService under Robolectric the way the audio screen does, by creating the service and
 * taking its instance back from the binder. setUp fakes media playback and records every local
 * broadcast the service sends as one compact string. Each test gives the service a playlist built
 * from the app's string-array resources. It then sends action intents through run, which advances
 * the main looper by a set number of milliseconds and drains the recorded events. Assertions
 * compare whole event lists, so the exact order of broadcasts is part of what is tested.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService bound and started as the audio screen does, with its broadcasts in order. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix that action, extra and broadcast names are built from; its length also tells
     * the receiver where to cut each action name.
     */
    private static final String APP = "com.mivorio.dev893577.app1071762.";
    private static final String STREAM = "http://localhost:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp on the main looper, and emptied by run after each
     * step.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: each track is 2 s long and prepares in 100 ms; the live stream is down.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Setting the stream as a data source throws, so the fourth playlist entry can never be
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcasts carrying it still match; a filter
        // lacking one of an intent's categories rejects that intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix plus the 10 characters of "broadcast.", so a broadcast ending
                // in "broadcast.TRACK_CHANGED" with an index extra of 1 is recorded as
                // "TRACK_CHANGED 1".
                String event = intent.getAction().substring(APP.length() + 10);
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    // Player-type extras are left out so that the expected strings hold only
                    // values that differ from step to step.
                    if (!key.endsWith("PLAYER_TYPE")) {
                        event += " " + extras.get(key);
                    }
                }
                events.add(event);
            }
        }, filter);
        Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        // Only create runs here; onStartCommand is not called until a test sends an action through
        // run.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Reads the running service back through the binder's serviceReference, as a bound client
        // would, so tests can call setPlaylist, seekTo and the getters directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    /** The shipped list's first tracks: three asset tracks, then the live stream. */
    private Playlist list(int tracks, Playlist.RepeatMode repeatMode) {
        Resources res = app.getResources();
        // The first argument is the same class name that the notification's tap intent is later
        // checked against.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(APP + "Audio624507", null);
        expander.name = "Audio624507/playlist_1071762_893577_624507";
        expander.repeatMode = repeatMode;
        // Arrays.copyOf keeps only the first tracks entries of each array. With 4 that is three
        // asset tracks and the stream, and the four arrays stay aligned by index.
        expander.expand(Arrays.copyOf(res.getStringArray(R.array.Audio624507_track_files), tracks),
                Arrays.copyOf(res.getStringArray(R.array.Audio624507_track_titles), tracks),
                Arrays.copyOf(res.getStringArray(R.array.Audio624507_track_descriptions), tracks),
                Arrays.copyOf(res.getStringArray(R.array.Audio624507_track_types), tracks));
        return expander.build();
    }

    private Intent action(String action, int index) {
        Intent intent = new Intent(APP + "audio.action." + action, null, app, AudioService.class);
        // A negative index leaves out the track extra; PAUSE, NEXT, PREVIOUS and STOP are sent
        // that way.
        return index < 0 ? intent : intent.putExtra(APP + "extra.TRACK_INDEX", index);
    }

    /** Sends the action, lets ms of playback pass and gives the broadcasts since the last call. */
    private List<String> run(Intent intent, long ms) {
        if (intent != null) {
            // Every command uses flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Advances the fake clock, running whatever the service posted in that span. Examples are
        // the 100 ms prepare completion, or the end of a 2000 ms track when 2100 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Copying before clearing makes each call return only the broadcasts since the previous
        // call.
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    /**
     * The four broadcasts of a track starting: Preparing comes first, and Playing follows once the
     * 100 ms prepare has elapsed.
     */
    private static List<String> track(int index, String title) {
        return Arrays.asList("TRACK_CHANGED " + index, "NOW_PLAYING_TEXT_CHANGED " + title,
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        service.setPlaylist(list(4, Playlist.RepeatMode.OFF));
        // Waiting exactly the 100 ms prepare time is enough for the Playing broadcast to arrive.
        assertEquals(track(1, "Evening Song"), run(action("PLAY", 1), 100));
        assertEquals(2000, service.getDuration());
        // The foreground notification's content intent is a PendingIntent; its shadow gives back
        // the intent it wraps.
        Intent tap = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(APP + "Audio624507", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Half a second passes while paused, and no broadcast comes but Paused.
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), run(action("PAUSE", -1), 500));
        // PLAY for the track already loaded resumes it: there is no TRACK_CHANGED or Preparing,
        // and no time needs to pass.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), run(action("PLAY", 1), 0));
        // seekTo is called on the instance directly, so run gets no intent and only flushes the
        // queued broadcast.
        service.seekTo(1500);
        assertEquals(Arrays.asList("POSITION_CHANGED 1500"), run(null, 0));
        assertEquals(track(2, "Night Melody"), run(action("NEXT", -1), 100));
        assertEquals(track(1, "Evening Song"), run(action("PREVIOUS", -1), 100));
        // After STOP, foreground is ended and the position reads -1.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), run(action("STOP", -1), 0));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void anUnplayableSourceIsReportedAndSkippedOnlyWhenReachedByItself() {
        service.setPlaylist(list(4, Playlist.RepeatMode.ALL_TRACKS));
        String error = "ERROR Unable to play Mivorio Live";
        // Chosen directly, the failing stream ends in Stopped plus an error, and playback does not
        // move on.
        assertEquals(Arrays.asList("TRACK_CHANGED 3", "NOW_PLAYING_TEXT_CHANGED Mivorio Live",
                "STATE_CHANGED Preparing", "STATE_CHANGED Stopped", error), run(action("PLAY", 3), 100));

        // The events of this step are dropped; only what follows the end of track 2 is checked.
        run(action("PLAY", 2), 100);
        List<String> expected = new ArrayList<>(Arrays.asList("TRACK_CHANGED 3",
                "NOW_PLAYING_TEXT_CHANGED Mivorio Live", "STATE_CHANGED Preparing", error));
        expected.addAll(track(0, "Morning Tune"));
        // 2100 ms covers the 2000 ms of track 2 plus the 100 ms prepare of track 0. Reaching track
        // 3 on its own reports the error without Stopped, and ALL_TRACKS then wraps round to index
        // 0.
        assertEquals(expected, run(null, 2100));
    }

    @Test
    public void aPlayIntentForAListItNoLongerHoldsGetsTheListBackThroughItsLoadIntent() throws Exception {
        Playlist saved = list(4, Playlist.RepeatMode.OFF);
        new Playlist.PlaylistStore(saved).save(app, "Audio624507_playlist.json");
        Intent load = Audio624507_PlaylistManager.createLoadIntent(app, "Audio624507_playlist.json");
        Intent play = action("PLAY", 2)
                .putExtra(APP + "extra.PLAYLIST_ID", saved.id)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio624507_PlaylistManager.getPackagePrefix())
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // setPlaylist was never called, so the service holds no list with this id and has to use
        // the load intent.
        controller.withIntent(play).startCommand(0, 1);

        // Sending the load PendingIntent shows up as a started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Audio624507_PlaylistManager.action_LOAD_PLAYLIST, started.getAction());
        // Running the manager synchronously hands the saved list back to the service, which then
        // starts index 2.
        Robolectric.buildIntentService(Audio624507_PlaylistManager.class, started).create().handleIntent();
        assertEquals(track(2, "Night Melody"), run(null, 100));
        assertTrue(saved.isSameAs(service.getPlaylist()));
    }
}
