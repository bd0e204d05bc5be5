/*
 * Downloads one URL at a time on the IntentService worker thread and reports each stage through
 * local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. Each broadcast carries
 * the extras of the request intent plus its own keys. onStartCommand runs on the main thread
 * before a request is queued, so a CANCEL intent can set the shared cancel flags while
 * onHandleIntent is still downloading. The fields fromUri, timestamp, cancelled and
 * progressListener describe the job in progress and are shared between those two threads. The
 * inner ProgressListener turns download callbacks into PROGRESS broadcasts and tells the download
 * loop when to stop.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each job, so a cancel
     * affects only the job running at that moment.
     */
    private volatile boolean cancelled;

    ProgressListener progressListener;

    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when the arguments are null or an IOException occurs. An
     * IOException also sends ERROR, while any other exception reaches the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL; for example, a URL ending in
        // /a/b.pdf would give b.pdf inside that directory.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        // With overwrite off, an existing file is returned without any download and without a
        // DOWNLOADING broadcast, and the caller still reports DOWNLOADED.
        if (!overwrite && toFile.exists()) return toFile;

        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Appmaker-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // Keep Wi-Fi awake while downloading; acquire may throw UnsupportedOperationException.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String absolutePath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras go in first so that the FROM_URI and TO_PATH values put after
            // them override any that share those keys.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(intent);

            // The listener is stored in the field so that onStartCommand and onDestroy can set its
            // cancel flag from another thread.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);

        } finally {
            // Runs on every exit from the try, including returns and exceptions, so the lock is
            // not left held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags lets a running download see the cancel, so it can stop, when the
        // service is destroyed.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was answered in onStartCommand; it is queued only so that the service
        // stops once the jobs before it are done.
        if ("com.Talvirex.duetrhomairamaoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Extras read here become the current job; OVERWRITE defaults to true when it is absent.
        cancelled = false;
        fromUri = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.Talvirex.duetrhomairamaoffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.Talvirex.duetrhomairamaoffline.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.Talvirex.duetrhomairamaoffline.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);

        // The cancel check comes first, so a download that was cancelled reports CANCELLED even
        // when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);

        } else if (file != null) {
            String downloadedPath = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TO_PATH", downloadedPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.Talvirex.duetrhomairamaoffline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.Talvirex.duetrhomairamaoffline.extra.TIMESTAMP", 0);

                // A cancel is rejected only when both stamps are set and the cancel is older; for
                // example, a cancel stamped 900 against a job stamped 1000 is ignored, but one
                // stamped 1000 or 0 passes.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A cancel without FROM_URI stops whatever job is running, with no timestamp
                // check; an empty FROM_URI never matches; any other URI must equal the current
                // one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback; its fields stay fixed for one job, and a new instance is made for
     * each download.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {

            // Aim for a 5% increment
            return Math.max((int) (0.05 * totalBytes), 1 << 21);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further progress is broadcast.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.Talvirex.duetrhomairamaoffline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) intent.putExtras(this.intent.getExtras());
                intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.Talvirex.duetrhomairamaoffline.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true once cancelled, which reports the cancel to the caller in
            // DownloadHelper.
            return cancelled;
        }
    }
}
