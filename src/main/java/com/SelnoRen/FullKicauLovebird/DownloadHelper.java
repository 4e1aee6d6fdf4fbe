/*
 * Streams an HTTP response into a .part file beside the target and renames it only when the whole
 * body arrived and the listener never asked to stop. The listener gets the total size first, then
 * progress after each step of at least its minimum, then one final report that can still cancel.
 * Any path that ends incomplete deletes the partial file.
 */
package com.SelnoRen.FullKicauLovebird;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP, telling a listener of the progress.
 */
public final class DownloadHelper {

    /** Told of the size and the progress of a download; returning true stops it. */
    public interface ProgressListener {
        int getMinProgressStep();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads into the target, through a partial file that only a complete download renames.
     * Returns false when the listener stopped it. A response of an unacceptable type, an HTTP
     * error or a network failure throws IOException.
     */
    public static boolean download(String fromUri, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Connect and read timeouts of 15 and 30 seconds turn a stalled server into a
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partial = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing
            // header becomes an empty string, and that string is still checked against the list.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime);
            }
            // An unknown length of -1 is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                boolean stopped = false;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The step is read on every buffer; with a step of 65536 and 16384-byte reads,
                    // every fourth read reports.
                    if (done - reported >= listener.getMinProgressStep()) {
                        reported = done;
                        stopped = listener.onProgress(done);
                    }
                }
                // The final report runs whenever the loop was not stopped, so a listener sees the
                // full count even when the last bytes fell short of a step.
                complete = !stopped && !listener.onProgress(done);
            } finally {
                out.close();
                in.close();
            }
            if (complete && !partial.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            return complete;
        } finally {
            connection.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
    }
}
