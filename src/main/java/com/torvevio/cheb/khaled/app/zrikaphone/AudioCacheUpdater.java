package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService} that marks a track downloaded in a cache map file other than the
 * current one and reports through a local broadcast that carries the extras it was given. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    // Set when the service is destroyed during an update
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY");
        String path = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PATH");
        String action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map held in memory is updated too, so that a later save of it keeps the mark
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (null == cacheMap) {
                cacheMap = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            AudioCacheSaver.write(this, filename, cacheMap);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR";
        }
        if (cancelled) action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED";
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY", key);
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
