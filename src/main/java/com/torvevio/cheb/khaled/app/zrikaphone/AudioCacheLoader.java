/*
 * Loads one cache map file on the service's worker thread. read deserializes the saved item map
 * into a new AudioCacheMap. onHandleIntent registers that map with AudioCacheService unless the
 * service was destroyed meanwhile, then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR with
 * the filename and the merge flag.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * An {@link IntentService} that reads a cache map file from the app's files folder, registers the
 * map with {@link AudioCacheService#putCacheMap} and reports through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    // Set when the service is destroyed during a load
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads a map that AudioCacheSaver wrote under the filename
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // The new map has no delete or status listener; only its items come from the file.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // The cast is unchecked; a file holding an object other than a Map throws
            // ClassCastException here, which onHandleIntent reports as ERROR.
            cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
        String action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap cacheMap = read(this, filename);
            // The cancel check comes after the read, so a map read while the service was being
            // destroyed is dropped, not registered.
            if (cancelled) action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED";
            else AudioCacheService.putCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            // A missing file gets its own action; this catch must stay ahead of the broader
            // IOException one.
            action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        // The merge flag is only echoed back, false when the request had none.
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
