/*
 * Drives one MediaPlayer from the main thread. onStartCommand turns actions into play, pause, stop
 * and skip. startTrack builds a fresh player and prepares it asynchronously; onPrepared starts it,
 * onCompletion moves on through advance, and errors go to failed. setState is the single place
 * where the state changes: it mirrors the state into the playlist, broadcasts it and picks the
 * notification. Playlist managers hand lists over through the static instance and loadedPlaylist,
 * and loadPlaylistAndPlay waits for their broadcast.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: an asset track from the list's folder in the app's assets, any
 * other from its URL. Clients bind it (LocalBinder), hand it a list with setPlaylist and send it
 * the actions below; it reports on the local broadcast manager. While playing it runs in the
 * foreground with a notification that opens the audio screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * setState copies every value into playlist.state and broadcasts it by name.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev893577.app1071762.";
    public static final String action_START = PREFIX + "audio.action.START";
    public static final String action_PLAY = PREFIX + "audio.action.PLAY";
    public static final String action_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String action_STOP = PREFIX + "audio.action.STOP";
    public static final String action_NEXT = PREFIX + "audio.action.NEXT";
    public static final String action_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Used both for the index a PLAY intent asks for and for the index a TRACK_CHANGED broadcast
     * reports.
     */
    public static final String extra_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Taken from each PLAY intent, or kept when the intent lacks it, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public static final String extra_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String extra_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String extra_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String extra_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String broadcast_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String broadcast_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String broadcast_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String broadcast_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String broadcast_ERROR = PREFIX + "broadcast.ERROR";
    public static final String extra_STATE = PREFIX + "extra.STATE";
    public static final String extra_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String extra_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String extra_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    /**
     * One id serves the foreground notification and the paused one, so each replaces the other.
     */
    private static final int NOTIFICATION_ID = 624507;
    /**
     * The activity the notification opens, named as a string for setClassName.
     */
    private static final String AUDIO_SCREEN = PREFIX + "Audio624507";

    /**
     * Lets onPlaylistExpanded, called from a worker thread, touch instance and its fields only on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, if any; set and cleared on the main thread. */
    private static AudioService instance;
    /** The list a playlist manager loaded last, handed over before its PLAYLIST_LOADED broadcast. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Tracks the service has moved on to by itself since a track last started to play; clients
     * reset it when they hand over a list. A track reached this way that cannot play is skipped,
     * until a whole round of the list has failed.
     */
    public int autoAdvanceCount;
    /** Whether the service goes on to another track when one ends; a play action turns it on. */
    private boolean autoAdvance;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer runs, and player is never null while it is
     * set. The position, duration and seek calls check it.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private int playerType;

    /** A play request waiting for its list to be loaded again by a playlist manager. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    /**
     * Non-null while a load is awaited; at most one receiver is ever registered.
     */
    private BroadcastReceiver managerReceiver;

    /** Called by a playlist manager on its worker thread with a list it has loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread with a list it has expanded. A stopped
     * service holding the same list takes the expanded one in its place.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a stopped service takes the expanded list. A playing or paused one keeps
                // the list it is using.
                if (instance != null && playlist.isSameAs(instance.playlist) &&
                    instance.state == State.Stopped) {
                    instance.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onPlaylistExpanded finds the running service through this field.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (action_PLAY.equals(action)) {
            playerType = intent.getIntExtra(extra_PLAYER_TYPE, playerType);
            // -1 means no index was given, which sends play down its resume or current-track path.
            int index = intent.getIntExtra(extra_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(extra_PLAYLIST_ID);
            // A load is needed only when an id is given that differs from the held list's id. A
            // PLAY without an id always uses the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylistAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (action_PAUSE.equals(action)) {
            pause();
        } else if (action_STOP.equals(action)) {
            stop();
        } else if (action_NEXT.equals(action)) {
            // next with MANUAL or previous returns -1 at an end of the list, which skip ignores.
            skip(playlist == null ? -1 : playlist.next(Playlist.AdvanceMode.MANUAL));
        } else if (action_PREVIOUS.equals(action)) {
            skip(playlist == null ? -1 : playlist.previous());
        }
        // The system will not recreate the service after killing it, so the service is not
        // restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and any pending receiver before removing the notification.
        releasePlayer();
        stopWaitingForPlaylist();
        stopForeground(true);
        // The field is cleared only if it still points here, so a newer service that set itself is
        // not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return action_PLAY;
    }

    public String getPauseAction() {
        return action_PAUSE;
    }

    public String getStopAction() {
        return action_STOP;
    }

    public String getNextAction() {
        return action_NEXT;
    }

    public String getPreviousAction() {
        return action_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The new list is played from the next play action on; a playing track goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list is given the service's current state right away, since setState only
            // updates the list it holds at the time.
            playlist.state = state;
        }
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list these report sequential play and no repeat; setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether a track is ready to play or playing: its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /** The track being played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The current track's title, else its uri; "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /** Reports the new position with POSITION_CHANGED once the player has got there. */
    public void seekTo(int millisecs) {
        if (prepared) {
            // POSITION_CHANGED is sent later, from onSeekComplete. When no track is prepared the
            // request is dropped.
            player.seekTo(millisecs);
        }
    }

    /**
     * Plays the track at index; an index outside the list resumes a paused track, else plays the
     * list's current track or its first in play order. The current track, when paused, resumes.
     */
    private void play(int index) {
        // Set before the empty-list check, so even a PLAY that plays nothing turns moving on back
        // on.
        autoAdvance = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, while paused, a PLAY without an index resumes. While stopped, it plays the
        // list's current track, or the first track in play order when there is no valid current
        // index.
        if (!playlist.isValidIndex(index)) {
            if (state == State.Paused) {
                resume();
                return;
            }
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = playlist.next(Playlist.AdvanceMode.MANUAL);
            }
        } else if (state == State.Paused && playlist.isCurrentIndex(index) &&
                   AudioItem.isSame(playlist.getItem(index), currentItem)) {
            resume();
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // The previous player is released first, so only one MediaPlayer ever exists and prepared
        // is false until this track prepares.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        // Listeners learn the new track and its text before the Preparing state arrives.
        Intent trackChanged = new Intent(broadcast_TRACK_CHANGED);
        trackChanged.putExtra(extra_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(broadcast_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(extra_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running during playback; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "tours" and uri "intro.mp3" give the asset path
                    // "tours/intro.mp3".
                    path = playlist.folder + "/" + path;
                }
                // openFd works only for assets stored uncompressed in the package; any other asset
                // throws, and the track fails.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The start offset and length locate the asset inside the package file.
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The player no longer needs the caller's descriptor once setDataSource
                    // returns, so it is closed right away.
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; either onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(e.getMessage());
        }
    }

    private void pause() {
        // A track that is still preparing cannot be paused.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Called only from play when the state is Paused, so the player exists.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        // No STATE_CHANGED is sent when the service was already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // Ends the started service; clients still bound keep it alive.
        stopSelf();
    }

    /** Plays the track a next or previous action chose; -1 (an end of the list) changes nothing. */
    private void skip(int index) {
        if (index != -1) {
            autoAdvance = true;
            startTrack(index);
        }
    }

    /** Goes on by the list's repeat mode and play order, else stops. */
    private void advance() {
        int index = -1;
        if (autoAdvance && playlist != null) {
            // AUTOMATIC lets the list apply its repeat mode. When moving on is off, or the list
            // has no next track, the service stops.
            index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        }
        if (index != -1) {
            // Counts consecutive moves made by the service itself; onPrepared resets the count
            // once a track actually plays.
            autoAdvanceCount++;
            startTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track that prepares ends a run of failures.
        autoAdvanceCount = 0;
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed("error " + what + "/" + extra);
        // Returning true marks the error as handled, which keeps MediaPlayer from also calling
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent positionChanged = new Intent(broadcast_POSITION_CHANGED);
        positionChanged.putExtra(extra_SEEK_POSITION, getCurrentPosition());
        broadcast(positionChanged);
    }

    /**
     * A track that cannot play: a track reached by moving on by itself is skipped while less than
     * a round of the list has failed; otherwise playback stops. ERROR follows the stop, so the
     * message is what the screen shows last.
     */
    private void failed(String reason) {
        // An empty but non-null title is used as it is.
        String name = currentItem.title != null ? currentItem.title : currentItem.uri;
        String message = getString(R.string.audio_error_cannot_play, name);
        // Example with 3 tracks: A ends, so advance sets the count to 1 and starts B. B fails, and
        // since 1 is below 3, C starts with the count at 2. C fails, so A starts with the count at
        // 3. If A fails, 3 is not below 3, and playback stops. A track started by hand has a count
        // of 0 and stops at once.
        if (autoAdvance && autoAdvanceCount > 0 && autoAdvanceCount < playlist.size()) {
            sendError(message);
            advance();
        } else {
            stop();
            sendError(message);
        }
    }

    private void sendError(String message) {
        Intent error = new Intent(broadcast_ERROR);
        error.putExtra(extra_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void releasePlayer() {
        // prepared is cleared first, so position and duration calls return -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent stateChanged = new Intent(broadcast_STATE_CHANGED);
        stateChanged.putExtra(extra_STATE, newState.name());
        // Lets a listener tell which kind of player this state belongs to.
        stateChanged.putExtra(extra_PLAYER_TYPE, playerType);
        broadcast(stateChanged);

        // The service stays in the foreground while Preparing or Playing. When Paused it leaves
        // the foreground but keeps a dismissable notification. When Stopped it removes the
        // notification.
        if (newState == State.Playing || newState == State.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        // Channels exist from Android O on. Creating the channel again with the same id keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent().setClassName(this, AUDIO_SCREEN);
        screen.putExtra("fromNotification", true);
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP reuses the screen
        // when it is already on top.
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later require the mutability flag; it is added from M on, where it
            // first exists.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, flags))
                .setOngoing(state != State.Paused)
                .build();
    }

    /**
     * The service no longer holds the list the play intent names: it sends the intent's pending
     * load intent to the playlist manager and plays the track once the manager reports that list
     * loaded (its broadcasts are named by the manager's prefix).
     */
    private void loadPlaylistAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(extra_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(extra_PLAYLIST_MANAGER_PREFIX);
        // Without both extras the manager cannot be asked or heard, so the request fails at once.
        if (loadIntent == null || managerPrefix == null) {
            sendError(getString(R.string.audio_error_playlist_not_loaded));
            return;
        }
        // A newer request replaces any load still awaited; only the latest one can play.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // The prefix is joined directly to "broadcast.", so it must end in its own separator.
        final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // Every category an intent carries must appear in the filter, so this lets broadcasts
        // tagged CATEGORY_DEFAULT, as this app's are, match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // onPlaylistLoaded stores the list before the manager's PLAYLIST_LOADED broadcast,
                // so it is ready to read here.
                Playlist list = loadedPlaylist;
                // A loaded list with a different id counts as a failure, as do the NOT_LOADED and
                // ERROR actions.
                boolean found = loaded.equals(received.getAction()) && list != null &&
                                pendingPlaylistId.equals(list.id);
                // The pending index is read before stopWaitingForPlaylist, which clears the
                // pending request.
                int index = pendingTrackIndex;
                stopWaitingForPlaylist();
                if (found) {
                    setPlaylist(list);
                    autoAdvanceCount = 0;
                    play(index);
                } else {
                    sendError(getString(R.string.audio_error_playlist_not_loaded));
                }
            }
        };
        // The receiver is registered before the load is sent, so even a quick reply is heard.
        broadcaster.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never be answered, so the wait is undone and an error
            // is reported.
            stopWaitingForPlaylist();
            sendError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void stopWaitingForPlaylist() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
