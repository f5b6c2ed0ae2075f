/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the source URI, target path and options from the intent extras, and downloadFile resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to Downloader. Local broadcasts report
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the extras of the
 * originating intent. Cancellation crosses threads: onStartCommand and onDestroy run on the main
 * thread and set the volatile cancelled flag and the current ProgressListener's flag, which the
 * worker reads. broadcastManager is created in onCreate, which runs before any intent arrives.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file and reports its state
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread and read on the worker thread after each download, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * timestamp and fromUri describe the request being handled, so that onStartCommand can match a
     * cancel against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach the running transfer through
     * this reference.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when the file exists and overwrite is false; returns
     * null on a null argument, or on an IOException after sending ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originIntent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // A directory target gets a file name guessed from the URI, so a URI ending in
            // /tracks/song.mp3 is saved as song.mp3 inside that directory.
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, guessedFileName);
        }
        // An existing file counts as success without any network use or DOWNLOADING broadcast, and
        // onHandleIntent then reports DOWNLOADED.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the one release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originIntent != null) broadcastIntent.putExtras(originIntent.getExtras());
            broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
            // Assigned before the transfer starts, so a cancel that arrives mid-download reaches
            // this listener.
            progressListener = new ProgressListener(fromUri, new Intent(originIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originIntent);
            return null;
        } finally {
            // Releasing in finally frees the lock after success, after an IOException and after
            // any runtime exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * There is one listener per download. It sends PROGRESS broadcasts and returns its cancelled
     * flag from onProgress to tell its caller to stop.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {
        private String fromUri;
        private Intent originIntent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent originIntent) {
            this.fromUri = fromUri;
            this.originIntent = originIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is 5% of the total, with a floor of 2 MiB. For 100 MiB it is 5 MiB.
            // For 10 MiB, 5% is 512 KiB, so the floor of 2 MiB applies. Before setTotalBytes is
            // called the total is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, the listener sends no more PROGRESS broadcasts.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originIntent != null) broadcastIntent.putExtras(this.originIntent.getExtras());
                broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", this.fromUri);
                broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String uri, Intent originIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The null check lets cancel intents that carry no extras still be reported.
        if (originIntent != null && originIntent.getExtras() != null) broadcastIntent.putExtras(originIntent.getExtras());
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent originIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The same path reports both invalid parameters and IOExceptions from downloadFile.
        if (originIntent != null && originIntent.getExtras() != null) broadcastIntent.putExtras(originIntent.getExtras());
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags as cancelled any download still running on the worker thread.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; it passes through the queue only so
        // that the service stops once the queue is empty.
        if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel of the previous download does not carry over to this one.
        this.cancelled = false;
        // Written before the download begins, so a cancel handled on the main thread meanwhile can
        // match them.
        this.fromUri = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
        // A missing timestamp stays 0, which makes the time check in onStartCommand pass for any
        // cancel.
        this.timestamp = intent.getLongExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES");
        // With no OVERWRITE extra, an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            // fromUri may be null here; the broadcast still carries the request's extras so
            // receivers can tell which request failed.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File resultFile = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, so a cancelled download reports CANCELLED
        // even when a file came back. A null result without a cancel was already reported as ERROR
        // inside downloadFile.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        if (resultFile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", this.fromUri);
            broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", resultFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.action.CANCEL")) {
                final String requestUri = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                final long requestTimestamp = intent.getLongExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean timeOk = requestTimestamp == 0 || timestamp == 0 || !(requestTimestamp < timestamp);
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // equal the running one and pass the time check. Example: with a running timestamp
                // of 1000, a request stamped 900 is ignored, while one stamped 1000, 1500 or 0
                // cancels. fromUri keeps its value after a download ends, but onHandleIntent
                // clears cancelled at the start of each request.
                if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(fromUri) && timeOk)) {
                    this.cancelled = true;
                    if (this.progressListener != null) this.progressListener.cancelled = true;
                    // The service goes on, so the downloads queued behind this one still run.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Cancel intents still go to super, which queues them behind the downloads;
        // onHandleIntent passes over them.
        return super.onStartCommand(intent, flags, startId);
    }
}
