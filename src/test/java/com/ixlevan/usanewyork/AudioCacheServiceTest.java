/*
 * Robolectric tests of AudioCacheService. Each test sends it a DOWNLOAD intent or calls its
 * methods directly. Robolectric only records the services the code starts, so the tests then run
 * FileDownloader, AudioCacheUpdater, AudioCacheLoader and AudioCacheSaver by hand through
 * runService. Broadcasts from the run are collected by a local receiver and checked by action.
 * Cache maps are registered statically by file name, so every name a test registers is cleared
 * again in tearDown.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ixlevan.usanewyork.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Downloads into the audio cache from the stand-in station server, and the cache's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by this app's action and extra names, which are written here without it.
     */
    private static final String X = "com.ixlevan.usanewyork.";
    private static final String PROGRAMME = "http://localhost:8765/98271/programme.wav";
    /**
     * The exact length the downloaded file must have. It is also the value both progress extras
     * must report.
     */
    private static final int PROGRAMME_BYTES = 44 + 3 * 8000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in the order it arrived. broadcast() returns the first one with a given
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * File names registered in this test, cleared in tearDown.
     */
    private final List<String> cacheFiles = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The PROGRAMME URL and the missing-file URL are fetched from localhost:8765, which this
        // call is expected to have serving before any download.
        StationServer.ensureStarted();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(X + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent within this process are
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created. Tests then drive it through onStartCommand or direct method
        // calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : cacheFiles) {
            // Registering null under each name that was used keeps one test's maps from being
            // found by the next.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** A download fetches the file, reports its progress and end, and leaves the foreground. */
    @Test
    public void downloadsARecordedProgramme() {
        download(PROGRAMME, false, null);

        File file = new File(cache.getFilePath(PROGRAMME));
        assertEquals(PROGRAMME_BYTES, file.length());
        // broadcast() picks the first PROGRESS broadcast, so this requires the first progress
        // report to already count the whole file.
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS");
        assertEquals(PROGRAMME_BYTES, progress.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(PROGRAMME_BYTES, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(PROGRAMME).state);
        // Even a download without autoplay leaves the item pinned.
        assertTrue(cache.getItem(PROGRAMME).pinned);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** An unknown file ends in ERROR, with the server's answer as the message. */
    @Test
    public void missingFileEndsInError() {
        String uri = "http://localhost:8765/98271/missing.wav";
        download(uri, false, null);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        // A failed download must not leave a partial file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Offline, nothing is downloaded and no notification is left up. */
    @Test
    public void offlineDownloadShowsNoNotification() {
        // With no active network the download is refused synchronously, and no foreground
        // notification is ever posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.download(PROGRAMME, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /** Download-and-play sends the PLAY intent once, and again when the file is asked for once more. */
    @Test
    public void downloadAndPlaySendsPlayOnce() {
        download(PROGRAMME, true, playIntent());
        // countPlayIntents removes the AudioService intents it reads, so each count only covers
        // intents started since the previous call.
        assertEquals(1, countPlayIntents());

        // The file is already downloaded. A second request must still send exactly one PLAY, and
        // it leaves the item READY rather than DOWNLOADED.
        download(PROGRAMME, true, playIntent());
        assertEquals(1, countPlayIntents());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(PROGRAMME).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A download for a cache file no longer current is recorded there, and plays once. */
    @Test
    public void downloadForAnotherCacheFilePlaysOnce() {
        // The map that becomes current already lists PROGRAMME, so the finished download has
        // somewhere to be recorded once a.dat is no longer current.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setItemStatus(PROGRAMME, CacheItem.CacheState.NONE);
        register("a.dat", new AudioCacheMap(1024, null));
        register("b.dat", other);
        cache.switchToFile("a.dat");
        cache.download(PROGRAMME, false, true, playIntent());
        // The switch happens after the download is queued but before FileDownloader runs.
        cache.switchToFile("b.dat");

        runService(FileDownloader.class, "FileDownloader");
        // Both the downloader and the updater it leads to must run for PLAY to be sent. Any extra
        // PLAY would show up in the count.
        runService(AudioCacheUpdater.class, "AudioCacheUpdater");

        assertEquals(1, countPlayIntents());
    }

    /** A failed download for a cache file no longer current, whose URI the new one lacks, ends the foreground. */
    @Test
    public void failedDownloadForAnotherCacheFileEndsTheForeground() {
        String uri = "http://localhost:8765/98271/missing.wav";
        register("a.dat", new AudioCacheMap(1024, null));
        register("b.dat", new AudioCacheMap(1024, null));
        cache.switchToFile("a.dat");
        // Neither map lists this URI, so when the failure arrives after the switch the current map
        // has no entry for it.
        cache.download(uri, false, false, null);
        cache.switchToFile("b.dat");

        runService(FileDownloader.class, "FileDownloader");

        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPendingDownload(uri));
    }

    /** A cancel stops the running download once and lets the queued one go on. */
    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which the URI reads back below.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Promises two bytes but sends one and then waits. This keeps the first download open
            // until the test releases it, or for at most 10 s.
            exchange.sendResponseHeaders(200, 2);
            OutputStream body = exchange.getResponseBody();
            body.write(1);
            body.flush();
            requested.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(2);
            } catch (InterruptedException e) {
                // Ends the response short.
            }
            exchange.close();
        });
        slow.start();
        String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
        // The slow download is queued first, so the programme waits behind it.
        cache.download(uri, false, false, null);
        cache.download(PROGRAMME, false, false, null);
        // A single downloader instance is built so that both downloads and the later cancel go to
        // the same service. The start ids 1, 2 and 3 mirror separate starts.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(nextStartedService("FileDownloader"), 0, 1);
        downloader.get().onStartCommand(nextStartedService("FileDownloader"), 0, 2);
        // Waits for the server to have sent its first byte, which means the slow download is
        // really in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The DOWNLOADING state is applied on the main looper, so idleUntil idles that looper
        // while polling.
        idleUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // cancelDownload starts a FileDownloader intent. It is fed to the running instance before
        // the server is allowed to finish.
        downloader.get().onStartCommand(nextStartedService("FileDownloader"), 0, 3);
        // Releases the server so the slow connection ends and the queued programme download can
        // proceed.
        cancelled.countDown();
        idleUntil(() -> cache.getItem(PROGRAMME).state == CacheItem.CacheState.DOWNLOADED);
        slow.stop(0);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        // The cancel must be reported exactly once, even though the connection still ends
        // afterwards.
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().endsWith("CANCELLED")).count());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        downloader.destroy();
    }

    /** The cache is saved to its file, and a new service loads it back. */
    @Test
    public void cacheIsSavedAndLoadedBack() {
        // Added so that tearDown clears this name's registered map.
        cacheFiles.add("audio_cache.dat");
        cache.switchToFile("audio_cache.dat");
        // Loads the file's current contents before downloading, so the download is recorded in the
        // loaded map.
        runService(AudioCacheLoader.class, "AudioCacheLoader");
        download(PROGRAMME, false, null);
        String path = cache.getFilePath(PROGRAMME);
        // The AudioCacheSaver intent run next is expected to have been started by destroying the
        // service.
        controller.destroy();
        runService(AudioCacheSaver.class, "AudioCacheSaver");
        // Drops the in-memory map so the new service can only get the item back by reading the
        // saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.switchToFile("audio_cache.dat");
        runService(AudioCacheLoader.class, "AudioCacheLoader");

        CacheItem item = cache.getItem(PROGRAMME);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The stored file name must resolve to the same path as before the restart.
        assertEquals(path, cache.getFilePath(item.fileName));
    }

    /** An old per-station cache file is merged into the current cache and then deleted. */
    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setItemStatus("http://localhost:8765/98270/programme.wav", CacheItem.CacheState.DOWNLOADED);
        old.writeTo(app, "Radio98270_cache.dat");
        // A state already held by the current cache; the merge must not overwrite it.
        cache.setItemStatus(PROGRAMME, CacheItem.CacheState.QUEUED);
        // Makes AsyncTasks run synchronously on the calling thread, so the merge's background work
        // is done before the loader runs and the assertions check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        cache.mergeAndDelete("Radio98270_cache.dat");
        runService(AudioCacheLoader.class, "AudioCacheLoader");

        assertTrue(cache.isCached("http://localhost:8765/98270/programme.wav"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(PROGRAMME).state);
        // getFileStreamPath resolves the name in the app's private files directory, where writeTo
        // saved it.
        assertFalse(app.getFileStreamPath("Radio98270_cache.dat").exists());
    }

    /** Sends DOWNLOAD as the activities do, and runs the downloader it starts, if any. */
    private void download(String uri, boolean autoplay, PendingIntent playIntent) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        intent.putExtra(X + "extra.AUTOPLAY", autoplay);
        intent.putExtra(X + "extra.AUTOPLAY_INTENT", playIntent);
        // Every call uses start id 1; the tests never rely on start ids here.
        cache.onStartCommand(intent, 0, 1);
        runService(FileDownloader.class, "FileDownloader");
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 1);
        return PendingIntent.getService(app, 0, play, 0);
    }

    /** Runs the started intents of the given IntentService, if any, then delivers the broadcasts. */
    private <T extends android.app.IntentService> void runService(Class<T> type, String name) {
        // Drains every queued intent for the named service, building a fresh instance for each
        // one. Idling after each intent delivers its broadcasts and posted work, which may start
        // further intents that the next pass then picks up.
        for (Intent intent = nextStartedService(name); intent != null; intent = nextStartedService(name)) {
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next intent started for the named service; other started intents are kept. */
    private Intent nextStartedService(String name) {
        ShadowApplication shadow = shadowOf(app);
        List<Intent> others = new ArrayList<>();
        Intent found = null;
        // getNextStartedService removes each intent it returns. The queue is therefore emptied
        // here, and every intent except the first match is started again in its original order.
        // The result is null when nothing matches.
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            if (found == null && intent.getComponent().getShortClassName().endsWith(name)) {
                found = intent;
            } else {
                others.add(intent);
            }
        }
        for (Intent intent : others) {
            app.startService(intent);
        }
        return found;
    }

    private int countPlayIntents() {
        int count = 0;
        // Consumes all queued AudioService intents but counts only those whose action is PLAY.
        for (Intent intent = nextStartedService("AudioService"); intent != null; intent = nextStartedService("AudioService")) {
            count += (X + "audio.action.PLAY").equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if ((X + action).equals(intent.getAction())) {
                return intent;
            }
        }
        // Fails the test with the missing action's name rather than returning null.
        throw new AssertionError("no " + action);
    }

    private void register(String name, AudioCacheMap map) {
        cacheFiles.add(name);
        AudioCacheService.registerCacheMap(name, map);
    }

    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so
        // work posted from the downloader's thread gets applied.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
