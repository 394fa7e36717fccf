/*
 * Checks the two track lookups end to end: StreamInfoTask reads a server's status page and reports
 * to a StreamInfoListener, while UrlInfoTask reads a file's tags and reports to a
 * TrackInfoCallback. Both listeners append to the one heard list, so each test asserts on what
 * arrived and in which order. run executes a task, waits for its background part, then drains the
 * main looper so the callbacks land before the assertions. The first test needs StationServer on
 * its fixed port, and the second builds its own JDK HttpServer on a free port.
 */
package com.ixlevan.usanewyork;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixlevan.usanewyork.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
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
        // Results are queued to the main looper, which only runs when the test idles it; without
        // this, heard would still be empty here.
        shadowOf(getMainLooper()).idle();
    }

    /** The lookup reads the stand-in's 7.html: the song set through admin.cgi, the listeners its open streams. */
    @Test
    public void aStreamsStatusComesFromItsServersStatusPage() throws Exception {
        StationServer.ensureStarted();
        String server = "http://localhost:" + StationServer.PORT;
        String stream = server + "/98271/stream";
        // The comma and ampersand are deliberate. The status line is comma-separated with the
        // title last, and the server writes & as &amp;. Getting this title back shows the lookup
        // keeps everything after the sixth comma and unescapes the entity.
        String song = "Rock, Paper & Scissors";
        HttpURLConnection admin = (HttpURLConnection) new URL(server + "/admin.cgi?mode=updinfo&song="
                + URLEncoder.encode(song, "UTF-8")).openConnection();
        assertEquals(200, admin.getResponseCode());
        admin.disconnect();

        run(new StreamInfoTask(streamListener), stream);
        HttpURLConnection listening = (HttpURLConnection) new URL(stream).openConnection();
        try {
            // Once one byte arrives, the server has already counted this connection, because it
            // adds the listener before sending any header or audio.
            listening.getInputStream().read();
            run(new StreamInfoTask(streamListener), stream);
        } finally {
            listening.disconnect();
        }

        TrackInfo2 before = (TrackInfo2) heard.get(0);
        TrackInfo2 during = (TrackInfo2) heard.get(1);
        assertEquals(song, during.getSongTitle());
        assertEquals(before.currentListeners + 1, during.currentListeners);
        // The stream status is always 1 and the limit is 32. Every connection comes from loopback,
        // so there is 1 unique listener. The bitrate is 8000 samples * 8 bits / 1000 = 64.
        assertEquals(Arrays.asList(1, 32, 1, 64),
                Arrays.asList(during.online, during.maxListeners, during.uniqueListeners, during.bitrate));

        // Once the stream closes, its address no longer counts as a unique listener.
        TrackInfo2 after;
        // The server drops a listener only when its next write fails, a tenth of a second or more
        // after the close, so the lookup is retried for up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            run(new StreamInfoTask(streamListener), stream);
            after = (TrackInfo2) heard.get(heard.size() - 1);
        } while (after.currentListeners > before.currentListeners && System.currentTimeMillis() < deadline);
        // All listeners share one address, so the unique count is 0 when none remain and 1
        // otherwise, hence the min.
        assertEquals(Arrays.asList(before.currentListeners, Math.min(before.currentListeners, 1)),
                Arrays.asList(after.currentListeners, after.uniqueListeners));
    }

    /** A server without 7.html (Icecast) gives -3, a page that is no status line -1; both then end the lookup empty. */
    @Test
    public void aMissingOrMalformedStatusPageIsReportedWithItsCodeAndEndsEmpty() throws Exception {
        // Port 0 takes any free port. With no context yet, every path, /7.html included, gets a
        // 404, which the test expects reported as -3.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        try {
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            run(new StreamInfoTask(streamListener), stream);
            server.createContext("/7.html", exchange -> {
                // A 200 page whose body holds a single comma, too few fields for a status line, so
                // the lookup is expected to report -1.
                byte[] body = "<html><body>Welcome,to the station</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            run(new StreamInfoTask(streamListener), stream);
            // Each failure is heard as the error first and an empty TrackInfo2 after it; the list
            // comparison uses each entry's equals.
            assertEquals(Arrays.<Object>asList(stream + " -3", TrackInfo2.empty(), stream + " -1", TrackInfo2.empty()), heard);
        } finally {
            server.stop(0);
        }
    }

    /** A file item's title, artist, album and year come from its tags; an unreadable file reports an error. */
    @Test
    public void aFileItemsTagsAreReadAndAnUnreadableFileReportsAnError() throws Exception {
        String file = "http://localhost:" + StationServer.PORT + "/98271/programme.wav";
        String broken = "http://localhost:" + StationServer.PORT + "/98271/missing.wav";
        // The shadow answers from this table, keyed by the same URL string the task receives.
        DataSource source = DataSource.toDataSource(file);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        run(new UrlInfoTask(tagCallback), file);
        run(new UrlInfoTask(tagCallback), broken);

        TrackInfo tags = (TrackInfo) heard.get(0);
        // Album was never added, so the shadow has no value for it, and the lookup is expected to
        // turn that into an empty string.
        assertEquals(Arrays.asList("Morning Show", "The Hosts", "", "2024"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        assertEquals("error", heard.get(1));
    }
}
