/*
 * Runs file downloads one request at a time in an IntentService and reports each stage as a local
 * broadcast. Download intents are queued to onHandleIntent, which reads the URI, path and options,
 * calls downloadFile and then broadcasts DOWNLOADED, CANCELLED or ERROR. downloadFile broadcasts
 * DOWNLOADING and gives DownloadHelper a DownloadProgressListener that broadcasts PROGRESS. A
 * cancel intent is matched in onStartCommand on the main thread against the request in progress,
 * and the volatile fields and the listener's cancelled flag carry that signal to the worker
 * thread. Every broadcast copies the request's original extras.
 */
package com.SelnoRen.FullKicauLovebird;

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
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Broadcasts stay inside the process, so receivers must register through LocalBroadcastManager
     * to hear them.
     */
    LocalBroadcastManager m_LocalBroadcastManager;
    /**
     * Listener of the download in progress, kept in a field so a cancel or onDestroy on the main
     * thread can set its cancelled flag.
     */
    DownloadProgressListener m_ProgressListener;
    /**
     * These two are written by the worker thread in onHandleIntent and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String m_CurrentUri;
    private volatile long m_RequestTimestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns, so CANCELLED wins over DOWNLOADED.
     */
    private volatile boolean m_ServiceCancelled;
    /**
     * Records that onStartCommand already broadcast CANCELLED, so onHandleIntent does not send a
     * second one.
     */
    private volatile boolean m_CancelReported;

    @Override
    public void onCreate() {
        super.onCreate();

        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download through its listener when the service is torn down.
        m_ServiceCancelled = true;
        if (m_ProgressListener != null)
            m_ProgressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ANDROMO_ACTION_CANCEL)) {
                final String targetUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

                final long targetTs = intent.getLongExtra(ANDROMO_EXTRA_TIMESTAMP, 0);
                // With a request stamped 1000, a cancel stamped 900 is stale and ignored, while
                // 1000 or 1200 matches; a 0 on either side turns the check off. A null target URI
                // cancels whatever is current, and an empty one never matches.
                boolean validTs = (targetTs == 0) || (m_RequestTimestamp == 0) || (targetTs >= m_RequestTimestamp);

                // check if we are processing a specific uri
                if (targetUri == null || (targetUri.length() > 0 && targetUri.equals(m_CurrentUri) && validTs)) {
                    m_ServiceCancelled = true;
                    if (m_ProgressListener != null)
                        m_ProgressListener.cancelled = true;
                    // m_CurrentUri is null if no request has been handled yet.
                    sendCancelled(m_CurrentUri, intent);
                    m_CancelReported = true;
                    stopSelf();
                    // Returning here means the cancel intent is never queued for onHandleIntent.
                    return START_NOT_STICKY;
                }
                // A cancel that matches nothing is queued too, so the worker's stop request still
                // ends the service; onHandleIntent skips it.
            }
        }
        // Every download request goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ANDROMO_EXTRA_FROM_URI = "com.SelnoRen.FullKicauLovebird.extra.FROM_URI";
    private static final String ANDROMO_EXTRA_TO_PATH = "com.SelnoRen.FullKicauLovebird.extra.TO_PATH";
    private static final String ANDROMO_EXTRA_ACCEPT_HEADER = "com.SelnoRen.FullKicauLovebird.extra.ACCEPT_HEADER";
    private static final String ANDROMO_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.SelnoRen.FullKicauLovebird.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ANDROMO_EXTRA_OVERWRITE = "com.SelnoRen.FullKicauLovebird.extra.OVERWRITE";
    private static final String ANDROMO_EXTRA_TIMESTAMP = "com.SelnoRen.FullKicauLovebird.extra.TIMESTAMP";

    private static final String ANDROMO_ACTION_CANCEL = "com.SelnoRen.FullKicauLovebird.FileDownloader.action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ANDROMO_ACTION_CANCEL.equals(intent.getAction()))
            return;
        m_CurrentUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which lets any cancel for this URI match.
        m_RequestTimestamp = intent.getLongExtra(ANDROMO_EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(ANDROMO_EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(ANDROMO_EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(ANDROMO_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra(ANDROMO_EXTRA_OVERWRITE, true);

        if (m_CurrentUri == null || toPath == null) {
            // nothing to do
            sendError(m_CurrentUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            // Returns null after an IOException, which downloadFile has already reported, and
            // returns the existing file when overwrite is off. Other exceptions, such as the one
            // for an unguessable file name, propagate out of onHandleIntent.
            File downloaded = downloadFile(m_CurrentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (m_ServiceCancelled) {
                // cancelled, reported here unless the cancel request already did
                if (!m_CancelReported)
                    sendCancelled(m_CurrentUri, intent);
            } else if (downloaded != null) {
                // done!
                String fromUri = m_CurrentUri;
                String filePath = downloaded.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ANDROMO_ACTION_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(ANDROMO_EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(ANDROMO_EXTRA_TO_PATH, filePath);
                m_LocalBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            if (target.isDirectory()) {
                // A URI ending in song.mp3 with a directory as toPath gives the target
                // directory/song.mp3.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                target = new File(target, fileName);
            }

            // check if overwrite is allowed
            if (!overwrite && target.exists())
                return target; // skip if target already exists

            // obtain a lock to prevent wifi hibernation
            WifiManager.WifiLock wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifi != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifi.setReferenceCounted(false);
                try {
                    wifi.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is only logged, and the download goes ahead
                    // without it.
                    e.printStackTrace();
                }
            }

            try {
                // notify start of download
                String filePath = target.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ANDROMO_ACTION_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(ANDROMO_EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(ANDROMO_EXTRA_TO_PATH, filePath);
                m_LocalBroadcastManager.sendBroadcast(broadcastIntent);

                // perform the download
                m_ProgressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                // The listener is stored before the transfer starts so a cancel arriving
                // mid-download can reach it. It gets a copy of the request intent for its PROGRESS
                // extras.
                DownloadHelper.download(fromUri, target, acceptHeader, unacceptableMimeTypes, m_ProgressListener);

                // The target is returned even if the transfer was cancelled; onHandleIntent checks
                // m_ServiceCancelled before treating it as downloaded.
                return target;
            } catch (IOException e) {
                e.printStackTrace();
                // The message may be null if the exception carries none.
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on success, on IOException and on any exception that propagates, so the
                // lock is not left held.
                if (wifi != null && wifi.isHeld()) {
                    wifi.release();
                }
            }
        }
        return null;
    }

    private static final String ANDROMO_ACTION_DOWNLOADING = "com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADING";
    private static final String ANDROMO_ACTION_PROGRESS = "com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.PROGRESS";
    private static final String ANDROMO_ACTION_CANCELLED = "com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.CANCELLED";
    private static final String ANDROMO_EXTRA_PROGRESS_BYTES = "com.SelnoRen.FullKicauLovebird.extra.PROGRESS_BYTES";
    private static final String ANDROMO_EXTRA_TOTAL_BYTES = "com.SelnoRen.FullKicauLovebird.extra.TOTAL_BYTES";
    private static final String ANDROMO_ACTION_DOWNLOADED = "com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADED";
    private static final String ANDROMO_ACTION_ERROR = "com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.ERROR";
    private static final String ANDROMO_EXTRA_ERROR_MESSAGE = "com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE";

    /**
     * Turns DownloadHelper's progress callbacks into PROGRESS broadcasts for one request, and
     * carries the cancel flag set from the main thread.
     */
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For 100 MB, 5% is 5242880 bytes, which beats the 2097152 floor, so steps are 5 MB. For
         * 10 MB, 5% is 524288, so the 2 MB floor applies, and it also applies while the total is
         * unknown (0).
         */
        @Override
        public final int getMinProgressStep() {
            // report progress for every 5% of bytes completed (with a minimum of 2MB per step)
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0, so PROGRESS broadcasts report a total of
            // 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ANDROMO_ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra(ANDROMO_EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(ANDROMO_EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(ANDROMO_EXTRA_TOTAL_BYTES, totalBytes);
                m_LocalBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The flag goes back to DownloadHelper on every callback.
            return cancelled;
        }
    }

    /**
     * Used both by a matching cancel in onStartCommand and by onHandleIntent after a cancelled
     * download.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ANDROMO_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(ANDROMO_EXTRA_FROM_URI, fromUri);
        m_LocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR carries the request's extras plus the message, which may be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ANDROMO_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(ANDROMO_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(ANDROMO_EXTRA_ERROR_MESSAGE, errorMessage);
        m_LocalBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
