package com.ixlevan.usanewyork;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /** What the listeners heard, in order: an error as "url code", a result as itself. */
    private final List<Object> heard = new ArrayList<>();

    private final StreamInfoListener streamListener = new StreamInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            heard.add(info);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            heard.add(info);
        }

        @Override
        public void onTrackInfoError() {
            heard.add("error");
        }
    };

    /** Runs a lookup as the activities do, Radio98279 through the raw type; the result comes on the main thread. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void run(TrackInfoTask task, Object source) throws Exception {
        task.execute(source);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** A server without 7.html (Icecast) gives -3, a page that is no status line -1; both then end the lookup empty. */
    @Test
    public void aMissingOrMalformedStatusPageIsReportedWithItsCodeAndEndsEmpty() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        try {
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            run(new StreamInfoTask(streamListener), stream);
            server.createContext("/7.html", exchange -> {
                byte[] body = "<html><body>Welcome,to the station</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            run(new StreamInfoTask(streamListener), stream);
            assertEquals(Arrays.<Object>asList(stream + " -3", TrackInfo2.empty(), stream + " -1", TrackInfo2.empty()), heard);
        } finally {
            server.stop(0);
        }
    }

    /** A file item's title, artist, album and year come from its tags; an unreadable file reports an error. */
    @Test
    public void aFileItemsTagsAreReadAndAnUnreadableFileReportsAnError() throws Exception {
        String file = "http://localhost:8765/programme.mp3";
        String broken = "http://localhost:8765/broken.mp3";
        DataSource source = DataSource.toDataSource(file);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        run(new UrlInfoTask(tagCallback), file);
        run(new UrlInfoTask(tagCallback), broken);

        TrackInfo tags = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Morning Show", "The Hosts", "", "2024"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        assertEquals("error", heard.get(1));
    }
}
