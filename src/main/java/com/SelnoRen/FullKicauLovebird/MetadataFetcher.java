/*
 * Fetches a stream server's status line and parses it into a FetchResult. fetch runs in the
 * background and records any failure in failedAddress and errorCode through fail. onPostExecute
 * reads them on the main thread to choose between error reporting and the plain result. An
 * errorCode of 0 means success, since every error code is negative.
 */
package com.SelnoRen.FullKicauLovebird;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's server status page, /7.html beside the stream's address, whose
 * comma-separated line holds the current listeners, the status, the peak and most listeners,
 * the unique listeners, the bitrate and the song title. A failure reaches a {@link FetchListener}
 * as an error and then {@link FetchResult#empty()}, and a {@link TrackInfoCallback} as null.
 */
public class MetadataFetcher extends LoadTrackTask<String> {

    /** Told of an error before the result, so a failing address can be remembered. */
    public interface FetchListener {
        void onFetched(FetchResult result);

        void onFetchError(String address, int code);
    }

    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page is not a status line. */
    public static final int ERROR_FORMAT = -3;

    private final FetchListener fetchListener;
    private String failedAddress;
    private int errorCode;

    public MetadataFetcher(TrackInfoCallback callback) {
        super(callback);
        fetchListener = null;
    }

    public MetadataFetcher(FetchListener listener) {
        super((TrackInfoCallback) null);
        fetchListener = listener;
    }

    @Override
    protected FetchResult fetch(String address) {
        try {
            URL stream = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status but 200 counts as an HTTP error, including a redirect the connection
                // did not follow.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(address, ERROR_HTTP);
                }
                FetchResult result = parse(read(connection.getInputStream()));
                return result != null ? result : fail(address, ERROR_FORMAT);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address also lands here, since MalformedURLException is an IOException.
            return fail(address, ERROR_CONNECTION);
        }
    }

    private FetchResult fail(String address, int code) {
        failedAddress = address;
        errorCode = code;
        return FetchResult.empty();
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    static FetchResult parse(String page) {
        // Tags are stripped first and the split is capped at seven fields, so commas in the title
        // stay. "<body>12,1,30,100,9,128,Song, Live</body>" gives 12 current, status 1, peak 30,
        // max 100, unique 9, bitrate 128 and title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            FetchResult result = new FetchResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (fetchListener == null) {
            // a callback without an error channel gets null for a failure
            super.onPostExecute(errorCode != 0 ? null : result);
            return;
        }
        // The error always comes before onFetched, which then receives the empty result.
        if (errorCode != 0) {
            fetchListener.onFetchError(failedAddress, errorCode);
        }
        fetchListener.onFetched(result);
    }
}
