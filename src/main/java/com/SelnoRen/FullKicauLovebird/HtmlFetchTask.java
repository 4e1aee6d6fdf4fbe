/*
 * Checks a remote address's content type. An HTML page is read for its first title element, and
 * anything else is handed to MediaMetadataRetriever for its tags. Every failure ends as
 * FetchResult.empty().
 */
package com.SelnoRen.FullKicauLovebird;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the info of a remote track: the title of a web page, or the tags of an audio file.
 */
public class HtmlFetchTask extends LoadTrackTask<String> {

    /**
     * Lazy and case-insensitive, with DOTALL so a title split over lines still matches: "<TITLE
     * lang=en> Song </TITLE>" gives " Song " before trimming.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlFetchTask(TrackInfoCallback callback) {
        super(callback);
    }

    public HtmlFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected FetchResult fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Asking for the content type sends the request; a missing type or any non-HTML
                // type falls through to the tag reader.
                String type = connection.getContentType();
                if (type != null && type.toLowerCase(Locale.US).startsWith("text/html")) {
                    Matcher title = TITLE.matcher(read(connection.getInputStream()));
                    if (!title.find()) {
                        return FetchResult.empty();
                    }
                    FetchResult result = new FetchResult();
                    result.songTitle = title.group(1).trim();
                    return result;
                }
            } finally {
                connection.disconnect();
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The connection is closed by now, so the retriever makes its own request to the
                // address, with no extra headers.
                retriever.setDataSource(address, new HashMap<String, String>());
                return readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return FetchResult.empty();
        }
    }
}
