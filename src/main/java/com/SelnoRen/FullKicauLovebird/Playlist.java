/*
 * Models an ordered list of tracks with a current position and moves through it under the repeat
 * and shuffle rules; it also builds and stores such lists. Navigation maps between list indices
 * and places in a play order. Under shuffle that order is a permutation made on first use, with
 * the current track first. PlaylistExpander turns parallel resource arrays into tracks, fetching
 * RSS feeds when asked, and build() copies its settings into a new Playlist. PlaylistFile writes a
 * playlist as JSON to app-private storage and reads it back; load must reach DONE before
 * toPlaylist, which reads the parsed JSON.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the player
 * state shown in the list.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AutoLoadMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Identifies the playlist across copies loaded, expanded or saved. */
    public String id;
    /** The asset folder of the local tracks. */
    public String folder;
    /** The screen that shows the playlist. */
    public String ownerClassName;
    /**
     * The defaults hold until a builder or a loaded file sets these: no repeat, the list's own
     * order, and a stopped player.
     */
    public AutoLoadMode autoLoadMode = AutoLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The tracks in list order; currentIndex and playOrder hold indices into it. The constructor
     * keeps the list it is given rather than a copy.
     */
    private final List<AudioItem> items;
    /**
     * volatile, so a change made on one thread is seen on another; -1 means no current track.
     * setCurrentIndex does not check the range, and getCurrentItem gives null for an out-of-range
     * index.
     */
    private volatile int currentIndex = -1;
    /** The list indices in the order that shuffle plays them; made when first needed. */
    private List<Integer> playOrder;

    /**
     * Package-private; the expander's build and PlaylistFile.toPlaylist make playlists through it.
     */
    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at an index, null for an invalid one. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Checks -1 first, so a caller passing -1 never matches when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the item, by object and then by the same track, -1 when absent. */
    public int indexOf(AudioItem item) {
        // Tries equals first through List.indexOf. Only if that fails does the loop fall back to
        // areSame, and it stops at the first match because its condition checks index == -1.
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning, because the loop condition fails at once.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The list index at a place in the play order: the list's own order unless shuffled. */
    private int indexAt(int place) {
        // Under shuffle, place must lie in 0..size-1, or get throws.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(place) : place;
    }

    /** The place of a list index in the play order, -1 for none. */
    private int placeOf(int index) {
        // Under shuffle, indexOf gives -1 for an index not in the order, such as -1 itself.
        // Unshuffled, the index comes back unchanged, so -1 stays -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    private List<Integer> playOrder() {
        // Makes the order on first use, so shuffle mode works even if shuffle() was never called.
        if (playOrder == null) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Moves to the track before the current one in the play order; from the first, all-tracks
     * repeat goes to the last and the other modes stay. Returns false when there is no track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, place is -1, so the else branch goes to the last place under
        // every repeat mode.
        int place = placeOf(currentIndex);
        // Example: 5 tracks, sequential, current 0, so place is 0. Repeat OFF keeps index 0 and
        // still returns true; ALL_TRACKS moves to index 4.
        if (place > 0) {
            currentIndex = indexAt(place - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || place < 0) {
            currentIndex = indexAt(items.size() - 1);
        }
        return true;
    }

    /**
     * Moves to the next track in the play order. A track that ended is repeated under one-track
     * repeat; after the last track, all-tracks repeat starts again from the first. Returns false,
     * keeping the index, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under one-track repeat, an ended track keeps its index so it plays again; a manual next
        // still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, place is -1, so place + 1 is 0 and next starts at the first
        // place.
        int place = placeOf(currentIndex);
        // Example: 3 tracks, sequential, current 2. 2 + 1 < 3 fails, so ALL_TRACKS goes to index 0
        // and the other modes return false with the index unchanged.
        if (place + 1 < items.size()) {
            currentIndex = indexAt(place + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes a new random play order, used while the shuffle mode is SHUFFLE, with the current
     * track first; the list, its indices and the current track stay as they are.
     */
    public void shuffle() {
        // Builds 0..size-1, permutes it, then moves the current index to the front. The playing
        // track stays at place 0 and next walks through the rest. Example: 4 tracks, current 2; a
        // permutation of [3,2,0,1] becomes [2,3,0,1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the element rather than the position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        playOrder = order;
    }

    /** True when the other playlist holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int place = 0; place < items.size(); place++) {
            // Compares each list in its own play order, so the same tracks shuffled differently do
            // not match. indexAt may create either list's shuffle order as a side effect.
            if (!AudioItem.areSame(items.get(indexAt(place)), other.items.get(other.indexAt(place)))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other playlist is this one, maybe in another copy. */
    public boolean matches(Playlist other) {
        // Matches on id alone; a null id never matches, not even this very object.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other playlist is this very object. */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /** Called before a playlist is handed to the service; the checks follow in the caller. */
    public static void beginSync() {
    }

    /** True when the track types name a feed, so the playlist is expanded from it. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Pairs the i-th type with the i-th file, passing an empty file when the files array is
        // shorter; the first FEED entry returns true.
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : "") == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A feed entry is fetched by
     * {@link #expand} and its items become tracks; {@link #fromResources} takes the entries as
     * they are. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        /**
         * add sets RUNNING while it works and DONE afterwards, even when it was cancelled or a
         * feed failed.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String id;
        /** The asset folder of the local tracks. */
        public String path;
        public AutoLoadMode autoLoadMode = AutoLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * The collected tracks; build copies them into a new list, so later adds leave a built
         * playlist unchanged.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Both fields are volatile, so cancel() on another thread is seen by the add loop at its
         * next entry.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        /**
         * Leaves id and path null, so a playlist built from it has a null id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /**
         * Passes fetchFeeds false, so feed entries are dropped rather than fetched.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            add(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes), false);
            return this;
        }

        /** Adds the tracks, fetching each feed entry; blocks until done or cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetchFeeds) {
            state = RUNNING;
            // The files array sets the count, and shorter titles, descriptions or types arrays
            // give empty strings. Cancellation is checked between entries, not during a feed
            // fetch.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "", files[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                } else if (fetchFeeds) {
                    // A feed that fails is printed and skipped; the remaining entries still load.
                    try {
                        items.addAll(fetchFeed(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            state = DONE;
        }

        /** The items of an RSS feed: each item's enclosure, or else its link, becomes a track. */
        static List<AudioItem> fetchFeed(String address) throws IOException {
            // Both timeouts are 15 seconds, so a server that stays silent ends in an IOException
            // rather than blocking expand indefinitely.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // Per-item fields, reset at each item start so that one item's values never carry
                // into the next.
                String title = "", description = "", uri = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events; the literal-first equals calls cope with
                    // that.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        title = "";
                        description = "";
                        uri = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        title = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && inItem && "link".equals(name) && uri == null) {
                        uri = parser.nextText().trim();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an address are dropped.
                        if (uri != null && uri.length() > 0) {
                            feedItems.add(new AudioItem(uri, title, description, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Parse errors become IOException, so callers handle a single exception type;
                // finally still disconnects.
                throw new IOException("unreadable feed " + address, e);
            } finally {
                connection.disconnect();
            }
            return feedItems;
        }

        public Playlist build() {
            // Falls back to path for the id, so matches() has a value to compare when only a
            // folder was given.
            Playlist playlist = new Playlist(id != null ? id : path, path, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.autoLoadMode = autoLoadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: setting CANCELLED from another thread stops load between buffer
         * reads.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one leaves the
         * file failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory. read returns -1 at the end, which ends the
                // loop, and CANCELLED is checked after each 8192-byte read.
                for (int n; (n = in.read(buffer)) > 0 && state != PlaylistFileState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns with json unset and the state left at CANCELLED.
            if (state == PlaylistFileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file that has no timestamp fails here too and is marked FAILED.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        /** The playlist the loaded file holds. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Requires a load that reached DONE; otherwise json is unset.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required. A missing one, or a type name that TrackType
                    // lacks, ends in the IOException below.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                // optString with a null default keeps an absent id, folder or owner null rather
                // than empty.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A missing currentIndex gives -1; a stored index is not range-checked.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("unreadable playlist", e);
            }
        }

        /**
         * Needs the playlist given to the constructor. It stores the timestamp, settings, current
         * index and every track field, replacing any private file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // This is the value load later reads back as timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", array);
                // The file is opened only after the JSON is built, so a JSON error leaves an
                // existing file untouched.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("playlist not written", e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }
    }
}
