/*
 * Models a playlist and the cursor the player moves through it: items hold the tracks, order holds
 * a shuffled permutation of their indexes, and currentIndex marks the current track. next and
 * previous walk the play order under the shuffle and repeat modes. PlaylistExpander builds a list
 * from a screen's four parallel resource arrays, or an empty named one, and PlaylistStore reads
 * and writes a list as JSON in a private file, holding the Playlist class lock so that sync() can
 * wait for it. Both helpers keep a volatile state that another thread may set to CANCELLED; their
 * work checks it between items and stops early.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, its shuffle and repeat modes and its current track. The
 * name is also the list's folder in the app's assets, where its asset tracks lie.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** OFF stops at the ends of the list, ONE_TRACK plays the current track again, ALL_TRACKS wraps. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the list is built again from its track arrays whenever the screen refreshes it. */
    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: a track ended and the player goes on by itself. MANUAL: the user asked. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String folder;
    public String source;
    public long timestamp;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order, followed while shuffleMode is SHUFFLE. */
    public List<Integer> order = new ArrayList<>();
    /** The player state of this list as the AudioService last set it; it is not saved. */
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex only stores -1 or a valid index, and getItem
     * returns null for any value that falls outside items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The list a store has loaded. The context and the last argument carry nothing that the code
     * uses.
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        // The store must have finished a load, as its playlist is null before that; the item and
        // order lists are copied into new ArrayLists, but the AudioItems in them are shared.
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        artist = loaded.artist;
        album = loaded.album;
        artwork = loaded.artwork;
        genre = loaded.genre;
        folder = loaded.folder;
        source = loaded.source;
        timestamp = loaded.timestamp;
        updateMode = loaded.updateMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = new ArrayList<>(loaded.items);
        order = new ArrayList<>(loaded.order);
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the screen's list goes through the playlist manager (loaded, expanded and saved in
     * the background): true when the track types array names a track that is not an asset.
     */
    public static boolean isExpandable(Context context) {
        // Any entry that is not a TrackType name makes valueOf throw IllegalArgumentException; an
        // empty array gives false.
        String[] types = context.getResources().getStringArray(R.array.Audio624507_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a load or save that a PlaylistStore runs on another thread, so that the lists read
     * afterwards are whole.
     */
    public static void sync() {
        // Blocks until a PlaylistStore load or save that holds the lock has finished; entering and
        // leaving the monitor also makes that work's writes visible to this thread.
        synchronized (Playlist.class) {
            // Nothing to do: taking the lock is the wait.
        }
    }

    public int size() {
        // A null items list counts as empty, so every index check below fails for it.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the current index as it was; -1 clears it. */
    public void setCurrentIndex(int index) {
        // E.g. on a 3-track list, 2 and -1 are taken, while 3 or -5 are ignored.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching a query for index -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list, perhaps in another version: the same id and name. */
    public boolean isSameAs(Playlist other) {
        // Tracks, modes and the current index are not compared.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /** A new random play order; the current track, if any, comes first. */
    public void shuffle() {
        // Starting from 0..n-1 keeps the order a permutation of all items.
        List<Integer> shuffled = sequentialOrder();
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the value, not a position: with current 2 and a
            // shuffle of [3, 2, 0, 1], the order becomes [2, 3, 0, 1].
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the list ALL_TRACKS
     * and ONE_TRACK wrap to the start; OFF returns -1 and keeps the current track. A track that
     * ends by itself (AUTOMATIC) under ONE_TRACK is played again. Without a current track the
     * first one in play order is next.
     */
    public int next(AdvanceMode mode) {
        // In SHUFFLE mode this may first replace order, see playOrder.
        List<Integer> play = playOrder();
        if (play.isEmpty()) {
            return -1;
        }
        // Only a track that ends by itself repeats under ONE_TRACK; a user's skip still moves on,
        // and at the end of the list ONE_TRACK wraps like ALL_TRACKS.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
            isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // indexOf compares boxed values and gives the current track's place in play order, or -1
        // when there is none.
        int position = play.indexOf(currentIndex);
        // E.g. with order [2, 0, 1] and current 0, position 1 becomes 2 and track 1 is next; from
        // track 1, at the end, OFF returns -1 and ALL_TRACKS goes on to track 2.
        if (position == -1) {
            position = 0;
        } else if (position + 1 < play.size()) {
            position++;
        } else if (repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            position = 0;
        }
        currentIndex = play.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. At the start of the list
     * ALL_TRACKS and ONE_TRACK wrap to the end; OFF returns -1 and keeps the current track.
     */
    public int previous() {
        List<Integer> play = playOrder();
        if (play.isEmpty()) {
            return -1;
        }
        // Without a current track this picks the first track in play order, the same as next does.
        int position = play.indexOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            // E.g. sequential tracks 0..4 with current 0 under ALL_TRACKS: position 0 wraps to 4
            // and track 4 becomes current.
            position = play.size() - 1;
        }
        currentIndex = play.get(position);
        return currentIndex;
    }

    /** The shuffled order while shuffling (made anew if it no longer fits the list), else 0, 1, 2... */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means the items changed since the last shuffle, so a new order is
            // drawn instead of one that misses or points past tracks; e.g. 5 items with a 4-entry
            // order get a fresh 5-entry permutation, current track first.
            if (order == null || order.size() != size()) {
                shuffle();
            }
            return order;
        }
        // A fresh list on each call, so changing it leaves order untouched.
        return sequentialOrder();
    }

    /** 0, 1, 2... up to the last item. */
    private List<Integer> sequentialOrder() {
        List<Integer> sequential = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Builds a list, either empty and named (for the playlist manager to fill) or from the four
     * parallel track arrays of a screen's resources.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NOT_STARTED, STARTED, IN_PROGRESS, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        public long timestamp;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        /** Set on the manager's worker thread and cancelled from the main thread. */
        public volatile ExpandState state = ExpandState.NOT_STARTED;

        /** The context is not needed to build a list. */
        public PlaylistExpander(Context context) {
        }

        /**
         * name stays null here, so build gives a list whose name and folder are null until name is
         * set.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one track of each entry: file (an asset's file name or a URL), title, description
         * and type (an AudioItem.TrackType name; valueOf throws on any other). Arrays of unequal
         * lengths give no tracks. A cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // A cancel before the start leaves items as they were, possibly null, which build
            // treats as an empty list.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.IN_PROGRESS;
            items = new ArrayList<>();
            // Any null array or length mismatch gives an empty list that still reaches FINISHED,
            // e.g. 3 files with 2 titles make no tracks and no error.
            if (files != null && titles != null && descriptions != null && trackTypes != null &&
                files.length == titles.length && files.length == descriptions.length &&
                files.length == trackTypes.length) {
                for (int i = 0; i < files.length; i++) {
                    // Returning here keeps the state CANCELLED and leaves the tracks made so far
                    // in items.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // The timestamp marks when the tracks were built, even when none were made.
            timestamp = System.currentTimeMillis();
            // A cancel that came during the last track is not overwritten with FINISHED.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        /** The list as set so far; its folder is its name, its order sequential unless shuffled. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = name;
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.timestamp = timestamp;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            // A fresh list's order is empty, so this gives 0..n-1, or in SHUFFLE mode a new random
            // permutation such as [2, 0, 3, 1] for 4 tracks; no track is current yet, so none is
            // put first.
            playlist.order = playlist.playOrder();
            return playlist;
        }

        /**
         * Only sets the flag; expand notices it at its next check, between tracks.
         */
        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Loads and saves a list as plain JSON in a file among the app's private files. Loads and
     * saves hold the Playlist class lock (see sync). A cancel (state CANCELLED) stops a load.
     */
    public static class PlaylistStore {

        public enum StoreState { NOT_STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED }

        /** Set on the manager's worker thread and cancelled from the main thread. */
        public volatile StoreState state = StoreState.NOT_STARTED;
        /** When the loaded list was saved, or when save last ran. */
        public long savedTimeMillis;
        private Playlist playlist;

        /**
         * For loading; save needs a list, which load sets once it succeeds.
         */
        public PlaylistStore() {
        }

        /**
         * For saving the given list.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException, an unreadable one IOException. */
        public void load(Context context, String filename) throws IOException {
            synchronized (Playlist.class) {
                // A store cancelled before it got the lock does nothing and keeps any list it had.
                if (isCancelled()) {
                    return;
                }
                state = StoreState.IN_PROGRESS;
                try {
                    // openFileInput throws FileNotFoundException for a missing file, which the
                    // IOException branch below marks FAILED and rethrows.
                    JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                    Playlist loaded = new Playlist();
                    // Absent keys load as null; save's put with a null value leaves the key out,
                    // so null fields come back as null.
                    loaded.id = json.optString("id", null);
                    loaded.name = json.optString("name", null);
                    loaded.title = json.optString("title", null);
                    loaded.artist = json.optString("artist", null);
                    loaded.album = json.optString("album", null);
                    loaded.artwork = json.optString("artwork", null);
                    loaded.genre = json.optString("genre", null);
                    loaded.folder = json.optString("folder", null);
                    loaded.source = json.optString("source", null);
                    // The timestamp, mode, items, order, currentIndex and savedTimeMillis keys are
                    // required: a missing one throws JSONException, and an unknown mode or type
                    // name makes valueOf throw IllegalArgumentException, both reported as an
                    // unreadable file.
                    loaded.timestamp = json.getLong("timestamp");
                    loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        if (isCancelled()) {
                            // A cancel mid-load returns with state CANCELLED, the partial list
                            // dropped and playlist unchanged.
                            return;
                        }
                        JSONObject item = items.getJSONObject(i);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = item.optString("uri", null);
                        builder.title = item.optString("title", null);
                        builder.description = item.optString("description", null);
                        builder.artist = item.optString("artist", null);
                        builder.album = item.optString("album", null);
                        builder.year = item.optString("year", null);
                        builder.type = AudioItem.TrackType.valueOf(item.getString("type"));
                        loaded.items.add(builder.build());
                    }
                    JSONArray order = json.getJSONArray("order");
                    for (int i = 0; i < order.length(); i++) {
                        // The order is taken as stored, not checked against items; playOrder draws
                        // a new one if its length differs.
                        loaded.order.add(order.getInt(i));
                    }
                    loaded.currentIndex = json.getInt("currentIndex");
                    savedTimeMillis = json.getLong("savedTimeMillis");
                    // Assigned only after the whole file has parsed, so a failed load keeps the
                    // previous list.
                    playlist = loaded;
                    if (!isCancelled()) {
                        state = StoreState.FINISHED;
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    state = StoreState.FAILED;
                    throw new IOException("Unreadable playlist file " + filename, e);
                } catch (IOException e) {
                    state = StoreState.FAILED;
                    throw e;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            synchronized (Playlist.class) {
                // Needs a list from the constructor or an earlier load; unlike load, a cancelled
                // store still saves.
                state = StoreState.IN_PROGRESS;
                try {
                    // Taken before writing, so the file stores it and a later load gives back the
                    // same savedTimeMillis.
                    savedTimeMillis = System.currentTimeMillis();
                    JSONObject json = new JSONObject();
                    json.put("savedTimeMillis", savedTimeMillis);
                    json.put("id", playlist.id);
                    json.put("name", playlist.name);
                    json.put("title", playlist.title);
                    json.put("artist", playlist.artist);
                    json.put("album", playlist.album);
                    json.put("artwork", playlist.artwork);
                    json.put("genre", playlist.genre);
                    json.put("folder", playlist.folder);
                    json.put("source", playlist.source);
                    json.put("timestamp", playlist.timestamp);
                    json.put("updateMode", playlist.updateMode.name());
                    json.put("shuffleMode", playlist.shuffleMode.name());
                    json.put("repeatMode", playlist.repeatMode.name());
                    json.put("currentIndex", playlist.currentIndex);
                    JSONArray items = new JSONArray();
                    for (AudioItem audioItem : playlist.items) {
                        JSONObject item = new JSONObject();
                        item.put("uri", audioItem.uri);
                        item.put("title", audioItem.title);
                        item.put("description", audioItem.description);
                        item.put("artist", audioItem.artist);
                        item.put("album", audioItem.album);
                        item.put("year", audioItem.year);
                        item.put("type", audioItem.type.name());
                        items.put(item);
                    }
                    json.put("items", items);
                    json.put("order", new JSONArray(playlist.order));
                    // MODE_PRIVATE replaces any earlier file of that name rather than appending to
                    // it.
                    OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    try {
                        // UTF-8 on both sides: read decodes the file with the same charset.
                        out.write(json.toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    state = StoreState.FINISHED;
                } catch (JSONException e) {
                    state = StoreState.FAILED;
                    throw new IOException("Playlist not saved to " + filename, e);
                } catch (IOException e) {
                    state = StoreState.FAILED;
                    throw e;
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read on a non-empty buffer blocks rather than return 0, so the loop ends only at
                // the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                // Closes the stream it was given, so the caller hands it over and must not reuse
                // it.
                in.close();
            }
        }
    }
}
