/*
 * Runs queued download requests one at a time as an IntentService and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, each carrying the
 * request's extras plus FROM_URI. onStartCommand sees every intent first, on the main thread. A
 * CANCEL there either flags the running download through the cancelled field and the current
 * ProgressReporter, or is parked in queuedCancels until a request for that URI comes up.
 * onHandleIntent takes each other request in turn, checks for a parked cancel, calls downloadFile,
 * and picks the final broadcast from the cancelled flag and the returned file.
 */
package com.ixlevan.usanewyork;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Replaced for every download, so a cancel flag set on it reaches only the transfer that is
     * running now.
     */
    ProgressReporter progressListener;
    /**
     * These three are written by the worker thread in onHandleIntent and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String uri;
    private volatile long timestamp;
    /** Cancels that came before their download started: FROM_URI to the cancel's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurs (after an
     * ERROR broadcast). When path is a directory, a file name is guessed from the URI and the file
     * is placed inside it. With overrideFile false and an existing file, nothing is fetched and
     * the existing file is returned.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overrideFile, final Intent originalIntent) {
        if (uri == null || path == null) {
            return null;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if (overrideFile || !file.exists()) {
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras go in first, so the FROM_URI and TO_PATH put after them
                // win; TO_PATH carries the resolved file, which differs from the request's path
                // when that named a directory.
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", uri);
                intent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);

                // Create a new progress listener (each time we try to do a new download to handle cancellation).
                progressListener = new ProgressReporter(uri, new Intent(originalIntent));
                ProgressReporter listener = progressListener;
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = DownloadUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                // When openConnection returns null, no transfer happens and the file is still
                // returned.
                if (connection != null) {
                    // The content type is checked before any body bytes are written; the rejection
                    // is an IOException, so it takes the same ERROR path with this message.
                    if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadUtils.downloadToFile(connection, file, listener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uri, e.getMessage(), originalIntent);
                return null;
            } finally {
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message can be null when the exception carried none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanewyork.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usanewyork.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags any transfer still in progress so its next progress callback reports cancellation.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it only passes through the queue.
        if ("com.ixlevan.usanewyork.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download it was meant for, not the ones queued after it.
        cancelled = false;
        uri = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlevan.usanewyork.extra.TIMESTAMP", 0L);
        String path = intent.getStringExtra("com.ixlevan.usanewyork.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlevan.usanewyork.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlevan.usanewyork.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so a request without it always downloads again.
        boolean overrideFile = intent.getBooleanExtra("com.ixlevan.usanewyork.extra.OVERWRITE", true);
        if (uri == null || path == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // remove consumes the parked cancel, so it affects at most one request for that URI, and a
        // cancel that doesn't match the timestamps is discarded all the same.
        Long cancelTimestamp = queuedCancels.remove(uri);
        // A zero on either side matches anything; otherwise a cancel stamped 200 drops a request
        // stamped 150 or 200 but not one stamped 250.
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(uri, intent);
            return;
        }

        File file = downloadFile(uri, path, acceptHeader, unacceptableMimeTypes, overrideFile, intent);
        // Checked after the transfer, so a cancel that arrived while it ran gives CANCELLED
        // instead of DOWNLOADED, even when a file came back.
        if (cancelled) {
            broadcastCancelled(uri, intent);
            return;
        }

        // A null file means ERROR was already sent, so nothing more is broadcast.
        if (file != null) {
            String fromUri = uri;
            String filePath = file.getAbsolutePath();
            Intent callbackIntent = new Intent();
            callbackIntent.setAction("com.ixlevan.usanewyork.FileDownloader.broadcast.DOWNLOADED");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) callbackIntent.putExtras(intent.getExtras());
            callbackIntent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
            callbackIntent.putExtra("com.ixlevan.usanewyork.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(callbackIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlevan.usanewyork.FileDownloader.action.CANCEL")) {
                String fileName = intent.getStringExtra("com.ixlevan.usanewyork.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.ixlevan.usanewyork.extra.TIMESTAMP", 0L);
                // Same matching rule as the queued-cancel check in onHandleIntent, applied to the
                // request now running.
                boolean timestampGood = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);

                // A null FROM_URI cancels whatever is running; if nothing is, onHandleIntent
                // resets the flag before the next download. An empty string is neither matched nor
                // parked, so it is ignored.
                if (fileName == null || (fileName.length() > 0 && fileName.equals(uri) && timestampGood)) {
                    // Signal to stop downloading. onHandleIntent then broadcasts CANCELLED.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                } else if (fileName.length() > 0) {
                    // Not running yet: the download is dropped when its turn comes.
                    queuedCancels.put(fileName, cancelTimestamp);
                }
            }
        }

        // The CANCEL intent is queued too; onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to DownloadUtils.downloadToFile; it holds the total size, sends PROGRESS
     * broadcasts and hands back its cancelled flag.
     */
    final class ProgressReporter implements DownloadUtils.DownloadCallback {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        /**
         * With 100 MB total this gives 5 MB; with 10 MB the 0.5 MB figure loses to the 2 MB floor;
         * before setTotalBytes is called the total is 0, giving 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // Check every 5% of bytes or 2MB, whichever is larger.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 2MB minimum
        }

        /**
         * No PROGRESS is sent once cancelled, and the return value is the flag itself, so the
         * caller sees true from the first call after a cancel.
         */
        @Override
        public final boolean onProgress(long soFar) {
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;

                Intent intent = new Intent();
                intent.setAction("com.ixlevan.usanewyork.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.ixlevan.usanewyork.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlevan.usanewyork.extra.PROGRESS_BYTES", soFar);
                intent.putExtra("com.ixlevan.usanewyork.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        /**
         * Feeds getBufferSize and the TOTAL_BYTES extra; both use 0 until this is called.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
