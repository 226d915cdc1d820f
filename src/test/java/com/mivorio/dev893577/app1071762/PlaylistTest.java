/*
 * Builds small Playlists through one helper and checks the moves the player makes through them. It
 * checks what next and previous return and leave as current at both ends, in the middle and from
 * index -1, for each repeat mode. It checks that a shuffle order starts at the current track,
 * holds every index once and is walked in that order. It also checks that an AudioItem put in a
 * Bundle, flattened to a Parcel and read back equals the original.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the player moves through a list by, and an item's trip through a Bundle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each name fills all three string arrays that expand takes, and every type is "ASSET". The
     * current index is set after build, so a caller may pass -1, from which next(MANUAL) must give
     * 0.
     */
    private static Playlist list(int size, Playlist.RepeatMode repeatMode, int current) {
        String[] names = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = "track" + i + ".ogg";
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.expand(names, names, names, types).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    /** next(MANUAL), next(AUTOMATIC) and previous() from the last and the first track. */
    private static List<Integer> atTheEnds(Playlist.RepeatMode mode) {
        // Each move changes the current index, so the manual and the automatic next from track 2
        // each get their own playlist.
        Playlist last = list(3, mode, 2);
        Playlist lastAuto = list(3, mode, 2);
        Playlist first = list(3, mode, 0);
        return Arrays.asList(last.next(Playlist.AdvanceMode.MANUAL), last.getCurrentIndex(),
                lastAuto.next(Playlist.AdvanceMode.AUTOMATIC), first.previous(), first.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // Under OFF, a move past either end gives -1 and leaves the current index as it was; under
        // ALL_TRACKS both ends wrap, 2 to 0 and 0 to 2.
        assertEquals(Arrays.asList(-1, 2, -1, -1, 0), atTheEnds(Playlist.RepeatMode.OFF));
        assertEquals(Arrays.asList(0, 0, 0, 2, 2), atTheEnds(Playlist.RepeatMode.ALL_TRACKS));
        // ONE_TRACK repeats only on an automatic advance: next(AUTOMATIC) from 2 gives 2, while
        // manual next wraps to 0 and previous from 0 wraps to 2.
        assertEquals(Arrays.asList(0, 0, 2, 2, 2), atTheEnds(Playlist.RepeatMode.ONE_TRACK));

        Playlist middle = list(3, Playlist.RepeatMode.OFF, 1);
        // previous gives 1 only because the automatic next first moved the current index from 1 to
        // 2.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(middle.next(Playlist.AdvanceMode.AUTOMATIC),
                middle.previous()));
        assertEquals(0, list(3, Playlist.RepeatMode.OFF, -1).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsWalkedThrough() {
        Playlist playlist = list(8, Playlist.RepeatMode.ALL_TRACKS, 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With SHUFFLE set, shuffle() rebuilds order as a permutation of indices 0 to 7 whose
        // first entry is the current track, 5.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.order);
        assertEquals(5, (int) order.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), new HashSet<>(order));

        List<Integer> walked = new ArrayList<>();
        walked.add(playlist.getCurrentIndex());
        // Eight manual steps visit order[1] to order[7], then wrap under ALL_TRACKS to order[0],
        // so the expected walk is the order followed by its first entry.
        for (int i = 0; i < 8; i++) {
            walked.add(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        List<Integer> expected = new ArrayList<>(order);
        expected.add(order.get(0));
        assertEquals(expected, walked);
        // From order[0], previous wraps back to the last shuffled entry.
        assertEquals((int) order.get(7), playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // In SEQUENTIAL mode, next follows the plain index, 3 to 4, and ignores order.
        assertEquals(4, playlist.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void anItemComesBackWholeFromABundleParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://localhost:8765/stream";
        builder.title = "Live";
        builder.description = "The stream";
        builder.artist = "Mivorio";
        builder.year = "2024";
        builder.type = AudioItem.TrackType.LIVE_STREAM;
        AudioItem item = builder.build();

        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        // A Bundle keeps the object itself until it is parceled, so only writing the whole Bundle
        // to a Parcel and recreating it from position 0 drives the item through its Parcelable
        // code.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // Without this loader, the recreated Bundle can't find AudioItem's class when
        // getParcelable unparcels it.
        read.setClassLoader(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("item");

        // assertNotSame proves the copy came out of the parcel, and equality under
        // AudioItem.equals shows the fields survived, including the album the builder left null.
        assertNotSame(item, copy);
        assertEquals(item, copy);
        assertEquals(null, copy.album);
        assertEquals(true, copy.type.isLiveStream());
    }
}
