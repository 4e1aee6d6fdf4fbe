/*
 * Thread-safe map from track address to CacheItem. The setters create an entry on first use,
 * change it under the map's lock and then tell statusListener the entry's current state outside
 * that lock. save and load convert the whole map to and from one JSON object keyed by address,
 * each value holding state, saved, fileName and progress. mergeFrom folds a map loaded elsewhere
 * into this one and deletes a duplicate file, reporting the result through the delete listener.
 * Only bare file names are stored; getFilePath resolves them against the cache directory.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries by track address, saved to and loaded from a file in the app's
 * files. The cached tracks themselves lie in one directory on external storage.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file by itself. */
    public interface DeleteListener {
        /**
         * succeeded is the result of File.delete; path is the full path inside the cache
         * directory.
         */
        void onDeleteResult(String key, String path, boolean succeeded);
    }

    /** A shared map that no service takes as its own. */
    static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Set by the constructor; load always passes null, so a loaded map reports no deletes.
     */
    DeleteListener deleteCallback;
    /**
     * changed reads this field once into a local, so a concurrent reassignment cannot clear it
     * between the null check and the call.
     */
    PlaylistHelper.StatusListener statusListener;

    /**
     * Guarded by this object's lock; mergeFrom also locks the other map while copying its entries.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * A FullKicauLovebird folder in the public podcasts directory; this method does not create it.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "FullKicauLovebird").getPath();
    }

    /** A path in the cache directory for the track at the address. */
    public String generateFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * An entry counts here in any state; isCached also requires saved.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the track's downloaded file is kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** The entry for the address, or the empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never returns null, so callers can read the state without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        // Only the map update holds the lock; changed runs after the lock is released and takes it
        // again to read the state.
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    public void setSaved(String key, boolean saved) {
        synchronized (this) {
            entry(key).saved = saved;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Only the last path element is stored: "/x/y/abc.mp3" is kept as "abc.mp3" and
            // rebuilt by getFilePath under the cache directory.
            entry(key).fileName = new File(path).getName();
        }
        changed(key);
    }

    /**
     * The cached file of the address, or for a bare file name its place in the cache directory;
     * empty for an entry without a file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key != null && key.indexOf('/') < 0 ? key : "";
        return name.isEmpty() ? "" : new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Takes the other map's entries. Where both keep a different file for one address, this
     * map's file stays and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The entries are copied under the other map's lock, so the loop below never holds
            // both locks at once.
            theirs = new HashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem mine;
            synchronized (this) {
                mine = items.get(key);
                // Their item wins only when this map lacks the key, or has it unsaved while theirs
                // is saved. The same CacheItem object is then held by both maps.
                if (mine == null || (!mine.saved && item.saved)) {
                    items.put(key, item);
                }
            }
            // Runs outside the lock. Example: if this map has "a.mp3" saved and the other has
            // "b.mp3" saved, a.mp3 stays and b.mp3 is deleted and reported; if both name the same
            // file, nothing is deleted.
            if (mine != null && mine.saved && item.saved && !mine.fileName.equals(item.fileName)) {
                File file = new File(getCacheDirectory(), item.fileName);
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, file.getPath(), deleted);
                }
            }
            // The listener hears about every merged key, even when this map's entry was kept.
            changed(key);
        }
    }

    /**
     * Callers must hold the lock; a new entry starts with CacheItem's defaults.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        PlaylistHelper.StatusListener listener = statusListener;
        if (listener != null) {
            // getItemState takes the lock again, so the state reported is whatever the entry holds
            // at this moment.
            listener.onStatusChanged(key, getItemState(key));
        }
    }

    /** Writes the entries to the file of that name in the app's files. */
    public synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // save is synchronized, so the entries cannot change while they are written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("saved", item.saved)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // The JSONException is wrapped, so callers only have to handle IOException.
            throw new IOException("cache map not written", e);
        }
    }

    /** Reads a map from the file of that name; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before it is parsed.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A loaded map has neither a delete listener nor a status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which
                // becomes an IOException, so one bad entry rejects the whole file.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.saved = o.getBoolean("saved");
                item.fileName = o.getString("fileName");
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("unreadable cache map " + filename, e);
        }
        return map;
    }
}
