/*
 * Checks Playlist navigation and AudioItem parcelling under Robolectric, with a helper that builds
 * playlists of stream entries through PlaylistExpander. The first test moves the current index
 * through repeat-off, repeat-all and repeat-one. The second runs a shuffled, repeating playlist
 * through a full round and checks that previous steps back through it. The third writes an
 * AudioItem into a Parcel and reads it back. Each test builds its own playlist, so no state
 * carries over between them.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);

        // Repeat mode is not set yet, so this runs with repeat off. Starting on the last of three
        // tracks, an advance leaves index -1, meaning no track is current, and the next advance
        // starts again at 0.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("repeat off: the list ends", -1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("repeat off: previous stays on the first", 0, playlist.getCurrentIndex());

        // With repeat-all the ends join: previous from 0 wraps to 2, and advance from 2 wraps back
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // Under repeat-one a MANUAL advance still moves on, from 0 to 1, and from the last track
        // it wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual advance moves on", 1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** Shuffled, a round of advances plays every track once in a random order, and previous retraces it. */
    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = playlist(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Ten distinct indices across ten advances mean no track came up twice in the round, and
        // the inequality rules out plain sequential order.
        assertEquals(10, new HashSet<>(visited).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), visited);
        // The eleventh advance must land on the round's first track again, so the shuffled order
        // is kept between rounds. Previous from there goes back to the round's last track, not to
        // a new random pick.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("the round starts again", visited.get(0).intValue(), playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(visited.get(9).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist(1).getItem(0);
        item.artist = "artist";
        item.album = "album";
        item.year = "2024";
        // The Parcel is rewound to position 0 before reading, so the read starts where the write
        // began. It is recycled only after the copy has been read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);

        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        // Compares every public field, including the artist, album and year set above, so each
        // must be written and read in the same order.
        assertEquals(Arrays.asList(item.uri, item.title, item.description, "artist", "album", "2024", item.type),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.type));
    }

    /** A playlist of count live streams. */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/9827" + i % 10 + "/stream";
            titles[i] = "Track " + i;
            types[i] = "stream";
        }
        // The titles array is passed twice, so each entry's description equals its title.
        return new Playlist.PlaylistExpander("id", "folder").expand(files, titles, titles, types).build();
    }
}
