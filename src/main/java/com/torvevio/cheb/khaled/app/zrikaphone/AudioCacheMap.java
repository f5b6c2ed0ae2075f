package com.torvevio.cheb.khaled.app.zrikaphone;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached tracks of one cache map file, by URI. The downloaded files of every map live in one
 * folder on external storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String fileToBeDeleted, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The cache folder, relative to the external storage directory
    private static final String DIRECTORY = "Android/data/com.torvevio.cheb.khaled.app.zrikaphone/files/audio_cache";

    // Synchronized, because AudioCacheSaver writes it out from its worker thread
    final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());

    public DeleteListener deleteListener;
    public CacheEventListener.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Returns the item for the URI, adding a blank one if there is none yet
    private CacheItem putItem(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    // Sets the status of the item and tells the status listener when it changed
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = putItem(uri);
        if (item.state == status) return;
        item.state = status;
        if (null != statusListener) statusListener.onStatusChanged(uri, status);
    }

    public CacheItem.Status getState(String uri) {
        return getItem(uri).state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        putItem(uri).downloaded = downloaded;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public void setValue(String uri, int value) {
        putItem(uri).value = value;
    }

    public void setFilename(String uri, String filename) {
        putItem(uri).filename = filename;
    }

    // Returns a file name for the URI: its last path segment with every character other than
    // letters, digits, '.', '-' and '_' made '_', numbered when another item already uses it
    public String makeFilename(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1)).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) name = name.substring(name.length() - 64);
        if (name.replace(".", "").isEmpty()) name = "audio";
        int dot = name.lastIndexOf('.');
        if (dot <= 0) dot = name.length();
        String filename = name;
        for (int i = 1; isTaken(filename, uri); i++) {
            filename = name.substring(0, dot) + "-" + i + name.substring(dot);
        }
        return filename;
    }

    // True when an item other than the URI's uses the file name; case is ignored, as it is on
    // the FAT file systems of memory cards
    private boolean isTaken(String filename, String uri) {
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(uri) && filename.equalsIgnoreCase(entry.getValue().filename)) return true;
            }
        }
        return false;
    }

    // Returns the path of the item's file, or "" when it has no file name
    public String getPath(String uri) {
        CacheItem item = getItem(uri);
        if (null == item.filename || item.filename.length() <= 0) return "";
        return new File(getDirectory(), item.filename).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    // Returns the item for the URI, or the empty item
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (null != item) ? item : CacheItem.empty();
    }

    // Copies the items of the other map into this one; for a URI both hold, the other's wins
    public void merge(AudioCacheMap other) {
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.downloaded = from.downloaded;
                item.filename = from.filename;
                item.state = from.state;
                item.value = from.value;
                items.put(entry.getKey(), item);
            }
        }
    }
}
