package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * An {@link IntentService} that writes the map {@link AudioCacheService#getCacheMap} holds for a
 * filename into that file in the app's files folder and reports through a local broadcast. It is
 * started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    // Set when the service is destroyed during a save
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the services that write cache map files, on the channel
    // that AudioCacheService creates
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    // Writes the map's items under the filename
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cacheMap.items);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
        String action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (null != cacheMap) {
            try {
                write(this, filename, cacheMap);
                action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (cancelled) action = "com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED";
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
