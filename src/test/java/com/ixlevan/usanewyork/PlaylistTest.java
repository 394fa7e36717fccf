package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A station without playlist links is built straight from its four arrays. */
    @Test
    public void stationArraysBuildAPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Radio98271/radio_playlist_0";
        expander = expander.withResources(context, R.array.Radio98271_track_files, R.array.Radio98271_track_titles,
                R.array.Radio98271_track_descriptions, R.array.Radio98271_track_types);
        expander.id = "com.ixlevan.usanewyork.Radio98271";
        Playlist playlist = expander.build();

        assertEquals(2, playlist.size());
        assertEquals("com.ixlevan.usanewyork.Radio98271", playlist.id);
        assertEquals("Radio98271/radio_playlist_0", playlist.folder);
        AudioItem live = playlist.getItem(0);
        assertEquals("http://localhost:8765/98271/stream", live.uri);
        assertEquals("Station 98271 live", live.title);
        assertEquals("Live stream of station 98271", live.description);
        assertTrue(live.type.isLiveStream());
        AudioItem programme = playlist.getItem(1);
        assertFalse(programme.type.isLiveStream());
        assertTrue(programme.isDownloadable());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    /** Even stations give their stream as a .pls or .m3u link, so their lists are expandable. */
    @Test
    public void evenStationsAreExpandable() {
        for (int station = 98270; station <= 98284; station++) {
            int types = context.getResources().getIdentifier("Radio" + station + "_track_types", "array", context.getPackageName());
            int files = context.getResources().getIdentifier("Radio" + station + "_track_files", "array", context.getPackageName());
            assertEquals("Radio" + station, station % 2 == 0, Playlist.isExpandable(context, types, files));
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);

        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("repeat off: the list ends", -1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("repeat off: previous stays on the first", 0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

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
        assertEquals(10, new HashSet<>(visited).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), visited);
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
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);

        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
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
        return new Playlist.PlaylistExpander("id", "folder").expand(files, titles, titles, types).build();
    }
}
