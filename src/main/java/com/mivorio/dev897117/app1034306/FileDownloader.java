/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries
 * the request intent's extras plus the source URI. onHandleIntent reads the request extras, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and passes the transfer to
 * HttpDownloader with a ProgressListener. Cancellation crosses threads: onStartCommand runs on the
 * main thread before the request is queued and sets both the service's and the listener's
 * cancelled flags. onProgress hands the listener's flag back to HttpDownloader. onCreate must run
 * before any broadcast, because it sets localBroadcastManager.
 */
package com.mivorio.dev897117.app1034306;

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
     * The URI and timestamp of the current request. They are written on the worker thread in
     * onHandleIntent and read on the main thread by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and reset at the start of each request.
     * onHandleIntent checks it after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * A new listener is made for each download and kept here so that onStartCommand and onDestroy
     * can set its cancelled flag.
     */
    ProgressListener listener;
    LocalBroadcastManager localBroadcastManager;
    
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a File

     * @param fromUri             the URI of the file to download
     * @param toPath              the file to download or path to save the downloaded file. If this is
     *                            a directory, determine the file name from {@code uri} and save this
     *                            in the specified directory. The directory must already exist.
     * @param acceptHeader        the accept header to pass to the server, or null
     * @param unacceptableMimeTypes a list of unacceptable mime types
     * @param overwrite           whether an existing file should be overwritten
     * @param originalIntent      the original intent that caused this download to start - allows any extras to be passed back
     * @return the downloaded file, or null on error
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // An existing file is returned without any network access or DOWNLOADING broadcast.
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock is unsupported, the stack trace is printed and the download goes
                    // ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException eOp) {
                    eOp.printStackTrace();
                }
            }
            final String toFile = file.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toFile);
            localBroadcastManager.sendBroadcast(intent);

            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
        }
        catch (IOException eIo) {
            eIo.printStackTrace();
            broadcastError(fromUri, eIo.getMessage(), originalIntent);
            file = null;
        } finally {
            // The finally block runs on success, on an IOException and on any other exception, so
            // the lock is not left held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress download sees this through onProgress returning true.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already applied in onStartCommand. It reaches this queue only so the service
        // stops in turn, and it is not a download.
        if ("com.mivorio.dev897117.app1034306.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Each download starts uncancelled; a cancel for an earlier one does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev897117.app1034306.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev897117.app1034306.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without this extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when only the URI is missing.
        if (fromUri == null || toPath == null)
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a download stopped partway reports
            // CANCELLED even if a file object came back.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (file != null) {
                // Broadcast download complete
                final String toFile = file.getAbsolutePath();

                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    intent2.putExtras(intent.getExtras());
                intent2.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
                intent2.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toFile);
                localBroadcastManager.sendBroadcast(intent2);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev897117.app1034306.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev897117.app1034306.extra.TIMESTAMP", 0);
                    // A zero on either side matches any request. Otherwise the cancel must not be
                    // older than the running request: a cancel stamped 1500 stops a request
                    // stamped 1000, but one stamped 900 does not.
                    boolean match = timestamp == 0
                            || this.timestamp == 0
                            || timestamp >= this.timestamp;
                    // && binds tighter than ||. A null FROM_URI therefore cancels whatever is
                    // running, regardless of timestamp, while an empty string never matches.
                    if (fromUri == null
                            || fromUri.length() > 0
                            && fromUri.equals(this.fromUri)
                            && match) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        // The broadcast names the running request's URI, not the URI in the cancel
                        // intent.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent. That is where
        // a CANCEL is skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the total size and progress callbacks from HttpDownloader and turns each progress
     * callback into a PROGRESS broadcast until it is cancelled.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener {
        private String fromUri;
        boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;
        
        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        
        @Override
        public final int getChunkSize() {return Math.max((int) (totalBytes * 0.05), 2097152);}

        @Override
        public final void setTotalBytes(long value) {totalBytes = value;}

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Returns true once cancelled, and no more PROGRESS broadcasts are sent after that.
            return cancelled;
        }
    }    
}
