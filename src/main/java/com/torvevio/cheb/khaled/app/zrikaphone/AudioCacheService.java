package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current audio cachemap and drives downloads, loads, saves and updates through other
 * services. It reacts to their local broadcasts and re-sends the results under AudioCache actions.
 * It stays in the foreground while activeDownloads is above zero.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    // ------------------------------------------------------------------- Static properties

    // A collection of audio cache maps for each file stored in cache
    private static Map<String, AudioCacheMap> cacheMaps = null;

    // Stores the provided instance of AudioCacheMap for the specified filename
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Validate parameter
        if (null == filename || filename.length() <= 0) return;

        // Create the map of maps if we have not done so yet
        if (null == cacheMaps) cacheMaps = new ConcurrentHashMap<>();
        // cacheMaps is static, so its entries outlive any single service instance. A null cacheMap
        // below removes the entry instead of storing it.

        // Save or remove the map in cacheMaps for the specified filename
        if (null != cacheMap) cacheMaps.put(filename, cacheMap);
        else cacheMaps.remove(filename);
    }

    // Returns the AudioCacheMap instance for the specified filename, or null if no such map exists
    static public AudioCacheMap getCacheMap(String filename) {
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    // Returns true if the specified filename was found to result in a file not found error
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null here, and an empty name reports false. The flag lives in the
        // private "AudioCacheService" preferences under "notfound_" plus the filename.
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != sp) return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    // Remembers the specified filename as giving a file not found error
    static private void markNotFound(Context context, String filename) {
        // Validate parameters
        if (null == filename || filename.length() <= 0) return;

        // Obtain a shared prefs editor
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (null == sp) return;
        // This class only ever writes true under these keys. apply() writes to disk
        // asynchronously.
        SharedPreferences.Editor editor = sp.edit();
        if (null == editor) return;

        // Add the filename
        editor.putBoolean("notfound_" + filename, true);

        // Save the modified shared prefs
        editor.apply();
    }

    // ------------------------------------------------------------------- Inner classes

    // The receiver for downloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent rxIntent) {
            // Get the action
            String action = rxIntent.getAction();
            String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
            // download() attaches currentFilename as AUDIO_CACHE_FILENAME, and that extra is
            // compared here. A broadcast for another file is still handled below if the current
            // map holds the same URI.
            boolean isCurrent = (null != filename && filename.equals(currentFilename));

            if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Ignore broadcasts that do not belong to the current cachemap
                String fromUri = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                // Broadcasts without a source URI are dropped before any state changes.
                if (null == fromUri || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasItem(fromUri)) return;

                // Get and broadcast the download path
                String toPath = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Tracking here makes later DOWNLOADED, CANCELLED and ERROR broadcasts for this
                // URI count as pending.
                trackDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Ignore broadcasts that do not belong to the current cachemap
                String fromUri = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                if (null == fromUri || fromUri.length() <= 0) return;
                if (isCurrent || cache.hasItem(fromUri)) {
                    // Get and broadcast the download path
                    String toPath = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything reacting to the
                    // DOWNLOADED status change already finds the flag set.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay runs only when the broadcast carries AUTOPLAY set to true. A
                    // PendingIntent that was cancelled is ignored.
                    if (rxIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY", false)) {
                        // Run the autoplay pendingintent, if provided
                        PendingIntent autoplayIntent = rxIntent.getParcelableExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Update the pending download list and broadcast
                    boolean needsUpdate = isCurrent || isPending(fromUri);
                    // needsUpdate has to be read before this removal. Once the key is gone,
                    // isPending returns false and activeDownloads would no longer drop for this
                    // download.
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // Update the foreground service notification
                    if (needsUpdate) {
                        // At zero, pending changes are saved and the foreground notification is
                        // removed. The clamp keeps extra completions from driving the count below
                        // zero.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // DOWNLOADED is not dropped when the current map lacks the URI, unlike the other
                // actions. Whenever the broadcast names another cachemap file, it is forwarded to
                // AudioCacheUpdater so that file records the download. If the current map also
                // holds the URI, both are updated.
                if (!isCurrent) {
                    // Broadcast is not for the currently-loaded cachemap, update the correct file
                    String toPath = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH");
                    if (null != filename && !filename.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != toPath && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All original extras are copied first, including AUTOPLAY and
                        // AUTOPLAY_INTENT. The three putExtra calls that follow then override
                        // AUDIO_CACHE_FILENAME, KEY and PATH.
                        if (null != rxIntent) updateIntent.putExtras(rxIntent.getExtras());
                        updateIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY", fromUri);
                        updateIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the updated values to show in the notification
                String fromUri = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                if (null == fromUri || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasItem(fromUri)) return;
                long progressBytes = rxIntent.getLongExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PROGRESS_BYTES", 0);
                long totalBytes = rxIntent.getLongExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TOTAL_BYTES", 0);
                String toPath = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH");

                // Post a progress update on the local notification
                String shortText = "";
                if (null != toPath) {
                    shortText = toPath;
                    // Only the last path segment is kept, e.g. "a/b/song.mp3" becomes "song.mp3".
                    // A backslash is looked for only when there is no '/', and a path with neither
                    // is shown whole.
                    int iPos = shortText.lastIndexOf('/');
                    if (iPos < 0) iPos = shortText.lastIndexOf('\\');
                    if (iPos >= 0) shortText = shortText.substring(iPos + 1);
                }
                // getNotificationBuilder returns one shared builder, so the text set here persists
                // into later builds until download() resets it. With both byte extras missing this
                // becomes setProgress(0, 0, false), which shows no bar.
                Notification notification = getNotificationBuilder().
                        setContentText(shortText).
                        setProgress((int) totalBytes, (int) progressBytes, false).
                        build();
                // This shares its id with startForeground in download(), so it updates the
                // foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                if (null == fromUri || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasItem(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Update the pending download list
                boolean needsUpdate = isCurrent || isPending(fromUri);
                if (needsUpdate) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground service notification
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
                if (null == fromUri || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.hasItem(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.Status.ERROR);

                // Broadcast user-friendly error message (if any) or generic error message
                String errorMessage = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE goes out in the FILE extra. Otherwise broadcastError
                // sends FILE as an empty string.
                if (null != errorMessage && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();

                // Update the pending download list
                boolean needsUpdate = isCurrent || isPending(fromUri);
                if (needsUpdate) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // The receiver for Saver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent rxIntent) {
            // Get the action
            String action = rxIntent.getAction();

            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Ignore broadcasts that do not belong to the current save filename
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                // saveCache tracks only a single savingFilename. If a later save replaced it, the
                // result of the earlier save is ignored here.
                if (null == filename || !filename.equals(savingFilename)) return;

                // Update the state of the cache service
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFilename = "";

                // Process the queued up load request
                if (null != queuedFilename && queuedFilename.length() > 0) {
                    // The queued load runs once the save has ended, whether it succeeded, was
                    // cancelled or failed.
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Ignore broadcasts that do not belong to the current save filename
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                if (null == filename || !filename.equals(savingFilename)) return;

                // Update the state of the cache service
                broadcastCancelled(filename);
                savingFilename = "";

                // Process the queued up load request
                if (null != queuedFilename && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Ignore broadcasts that do not belong to the current save filename
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                if (null == filename || !filename.equals(savingFilename)) return;

                // Update the state of the cache service
                broadcastError();
                savingFilename = "";

                // Process the queued up load request
                if (null != queuedFilename && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    // The receiver for Loader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent rxIntent) {
            // Get the action
            String action = rxIntent.getAction();

            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                boolean mergeAndDelete = rxIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Reject the intent if the filename is empty or if it is the same as the 'current'
                    // cachemap. The 'current' cachemap is never the source of a 'merge and delete' operation
                    if (null == filename || filename.length() <= 0 || filename.equals(currentFilename)) {
                        return;
                    }

                    // Make the loaded map the current one, merging the previous current map into it,
                    // then delete the file whose name was passed along with the intent.
                    AudioCacheMap cacheMap = getCacheMap(filename);
                    // The loaded map takes over. It gets this service's listeners, absorbs the
                    // previous map through merge, and is registered under currentFilename, not
                    // under the name it was loaded from. Its own file is then deleted, flagged
                    // not-found and dropped from cacheMaps.
                    if (null != cacheMap) {
                        // Set the appropriate cachemap management event handlers
                        cacheMap.deleteListener = mapListener;
                        cacheMap.statusListener = statusListener;

                        // Ensure that any user-added properties are retained via a merge
                        if (cacheMap != cache && null != cache) cacheMap.merge(cache);

                        // Replace the current cachemap with this one
                        cache = cacheMap;
                        putCacheMap(currentFilename, cache);

                        // Delete the merged cachemap file
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    // Do nothing
                                }
                            });
                            deleteTask.execute(path);
                        }

                        // Mark the filename as not-found to avoid it being used again
                        markNotFound(AudioCacheService.this, filename);

                        // Remove the obsolete map
                        if (null != filename && filename.length() > 0 && null != cacheMaps)
                            cacheMaps.remove(filename);

                        // Resolve this 'loaded' event
                        lastUpdateTime = System.currentTimeMillis();
                        // Listeners are told the source filename, although the data now lives
                        // under currentFilename.
                        broadcastLoaded(filename);
                    }
                    return;
                } else if (null != filename && filename.length() > 0 && filename.equals(currentFilename)) {
                    // Only handle broadcasts for the current filename
                    setCurrentFilename(filename, true);
                    // A queued request for the file just loaded is dropped.
                    if (filename.equals(queuedFilename)) queuedFilename = "";

                    // Update the state of the cache service
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // loadingFilename is cleared only after setCurrentFilename. If it still names
                    // this file, the loadFile call inside setCurrentFilename returns early instead
                    // of starting a second load of the same file.
                    loadingFilename = "";
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Ignore broadcasts that do not belong to the current load filename
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                // Only the single tracked loadingFilename is matched, so results for a load that
                // was superseded are ignored.
                if (null == filename || !filename.equals(loadingFilename)) return;

                // There is no need to update the state information during cancellation
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");

                // Handle the 'file not found' condition if it was explicitly ordered or if it happened
                // for the cachemap that we are loading currently.
                boolean mergeAndDelete = rxIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // There is no need to update the state information if no cachemap was created
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Ignore broadcasts that do not belong to the current load filename
                // or that come from a 'merge and delete' load
                String filename = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
                boolean mergeAndDelete = rxIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete || null == filename || !filename.equals(loadingFilename)) return;

                // Update the state of the cache service
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    // The receiver for Updater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent rxIntent) {
            // Get the action
            String action = rxIntent.getAction();

            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Ignore broadcasts without a key
                String key = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY");
                if (null == key || key.length() <= 0) return;

                // Broadcast the updated audio path
                String path = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.PATH");

                // On file download, optionally run the autoplay pendingintent
                if (rxIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = rxIntent.getParcelableExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY_INTENT");
                    if (null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                }

                // Update the pending download list and broadcast
                boolean needsUpdate = isPending(key);
                // Only keys in pendingDownloads change activeDownloads. Either way, listeners
                // receive the DOWNLOADED broadcast.
                if (needsUpdate) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);

                    // Update the foreground service notification
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Persist changes to the cache table on disk
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Ignore broadcasts that do not belong to a pending download
                String key = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY");
                if (null == key || key.length() <= 0) return;
                boolean needsUpdate = isPending(key);
                if (needsUpdate) {
                    // Update the state of the cache service
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground service notification
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Persist changes to the cache table on disk
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Ignore broadcasts that do not belong to a pending download
                String key = rxIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.KEY");
                if (null == key || key.length() <= 0) return;
                boolean needsUpdate = isPending(key);
                if (needsUpdate) {
                    // Update the state of the cache service
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Update the foreground service notification
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Persist changes to the cache table on disk
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------- Properties

    // Name of the currently loaded audio cache file
    String currentFilename = "";

    // Name of the filename to be loaded upon completion of any current operation
    private String queuedFilename = "";

    // Name of the currently loading audio cache file
    private String loadingFilename;

    // Event handler for map delete operation
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String fileToBeDeleted, boolean success) {
            if (success) {
                broadcastDeleted(uri, fileToBeDeleted);
            } else {
                // Construct pretty error message from the provided local filename
                String errorMessage = getString(R.string.unable_to_delete_file, fileToBeDeleted);
                broadcastDeleteError(uri, errorMessage);
            }
        }
    };

    // CacheItem state
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    private String savingFilename;
    private long lastUpdateTime, lastSaveTime;

    // The foreground service notification
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    private int activeDownloads;

    // ************************************************************************ Event receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache event hooks
    private CacheEventListener.StatusListener externalListener;

    // ************************************************************************ Properties
    LocalBroadcastManager broadcastManager;

    // ************************************************************************ Overriding lifecycle callbacks
    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder that gives clients access to this service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        // Create local objects
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification service provider
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Initialize a notification channel when on Android Oreo or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one passed to the builder in
            // getNotificationBuilder. Low importance with no lights, vibration, badge or
            // lock-screen content keeps repeated progress updates quiet.
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Make sure a usable 'current' cachemap exists
        if (null == cache || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
        // The statusListener field is declared below cache, so it was still null when the cache
        // field initializer ran; this assignment is what attaches it to the first map. mapListener
        // is declared above cache, so it was already set by then.
        cache.statusListener = statusListener;

        // Create and register the FileDownloader event receiver
        if (null == downloaderReceiver) {
            // The null guards keep a receiver from being registered twice. savingFilename and
            // loadingFilename start as null and become "" only here.
            IntentFilter filter = new IntentFilter("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create and register the AudioCacheSaver event receiver
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Create and register the AudioCacheLoader event receiver
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Create and register the AudioCacheUpdater event receiver
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind(Intent) called for subsequent clients
        return true;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        // Unregister the receivers
        if (null != downloaderReceiver) {
            // Receivers are unregistered first, so no broadcast reaches a handler after cache is
            // set to null below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes on disk
        saveIfChanged();

        // Detach the listeners from the cachemap
        if (null != cache) {
            // saveIfChanged has already run above while cache was still set. saveCache keeps the
            // map in the static cacheMaps, so it stays reachable by filename after this service is
            // gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * The intent must be non-null and carry an action, because action.equals is called on it
     * directly. START_NOT_STICKY means the system does not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent commandIntent, int intentFlags, int startId) {
        // Process the command intent
        final String action = commandIntent.getAction();

        // Start action: nothing to do
        if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.START")) {
        }

        // Store now-current cache table on disk, if the filename is specified
        else if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.SAVE_CACHE")) {
            // Validate the cached filename
            String saveFilename = commandIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
            // Without a FILENAME extra the current file is saved. If that is empty too, saveCache
            // returns without doing anything.
            if (null == saveFilename || saveFilename.length() == 0)
                if (null != currentFilename && currentFilename.length() > 0)
                    saveFilename = currentFilename;

            // Save the cache map, optionally only if it changed since the last save
            boolean ifChanged = commandIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless a status change or load happened after the
            // last successful save.
            if (!ifChanged || isUpdatedSinceSave()) saveFile(saveFilename);
        }

        // Load cached file contents
        else if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.LOAD_CACHE")) {
            // Validate filename and prepare to load
            String filename = commandIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0)
                filename = currentFilename;

            // Load the cached filename
            loadFile(filename);
        }

        // Set item action: nothing to do
        else if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.SET_ITEM")) {
        }

        // Start downloading a file
        else if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.DOWNLOAD")) {
            // Extract the filename
            String key = commandIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
            boolean overwrite = commandIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.OVERWRITE", false);
            boolean autoplay = commandIntent.getBooleanExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = commandIntent.getParcelableExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }

        // Delete an existing file
        else if (action.equals("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.DELETE")) {
            // Extract the filename
            String key = commandIntent.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    // ************************************************************************ Public interface
    public final void setItemValue(String key, int value) {
        if (null != cache) cache.setValue(key, value);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (null != cache) cache.setStatus(key, status);
    }

    // ************************************************************************ Service state handlers
    // Broadcasts an error for the listener framework
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an 'on cancelled' event for the listener framework
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an 'on load completed' event for the listener framework
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an 'on save completed' event for the listener framework
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Saves the current cachemap under the specified filename
    final void saveFile(String filename) {
        saveCache(filename, cache);
    }

    // Loads the cachemap from the specified filename, unless it is already being loaded
    final void loadFile(String filename) {
        // Validate arguments
        if (null == filename || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        // Load the specified cache table
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        // loadingFilename is set before the loader starts, so a repeat request for the same file
        // is dropped until LOADED, CANCELLED or an error clears it. Only one name is tracked:
        // loading a second file replaces it, and results for the first are then ignored.
        loadingFilename = filename;
        startService(intent);

        // Reset the queue filename, if it matches the filename to be loaded
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    // Has AudioCacheLoader load the specified cachemap file, merge it into the current cachemap
    // and delete it
    final void scheduleMerge(String filename) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // Sets the filename of the audiocache map currently in use by the cache service.
    // When a previously-unknown filename is assigned, a new cachemap is registered for it
    // and its data is loaded. When mergePrevious is true, the previous cachemap is merged
    // into an already known cachemap.
    final void setCurrentFilename(String aFilename, boolean mergePrevious) {
        AudioCacheMap newMap = getCacheMap(aFilename);
        if (null == newMap) {
            // Create a blank cachemap for the filename
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;

            // Register the new cachemap for the filename
            putCacheMap(aFilename, cache);

            // Load data to the newly-stored map from persistent storage
            loadFile(aFilename);
        } else {
            // Set the appropriate cachemap management event handlers
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;

            // Ensure that any user-added properties are retained via a merge
            if (mergePrevious && null != cache && newMap != cache) newMap.merge(cache);

            // Make it the current cachemap
            cache = newMap;
        }
        // currentFilename changes last, after the map is swapped. A new map is registered before
        // loadFile, so it is already in cacheMaps when the load starts.
        currentFilename = aFilename;
    }

    // Sets the downloaded flag of the item in the current cachemap
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (null != cache) cache.setDownloaded(key, downloaded);
    }

    // ************************************************************************ Filename triage for reuse
    final boolean isPending(String key) {
        // A null pendingDownloads means nothing is pending. Every removal path resets it to null
        // once it empties.
        return (null != pendingDownloads && null != key && pendingDownloads.contains(key));
    }

    // ************************************************************************ State handlers

    // Saves the cachemap if it changed since the last save
    private void saveIfChanged() {
        if (isUpdatedSinceSave()) {
            // Nothing is saved while currentFilename is empty, because saveCache rejects an empty
            // name.
            saveCache(currentFilename, cache);
        }
    }

    // Registers the cache map under the specified filename and starts saving it
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        // Validate input
        if (null == filename || filename.length() <= 0 || null == cacheMap) return;

        // Skip if this file is already being saved
        if (filename.equals(savingFilename)) return;
        // A second request for the file already being saved is dropped. A request for a different
        // file replaces savingFilename.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Add the cachemap to the collection used by the service
        putCacheMap(filename, cacheMap);

        // Post an intent to have the cachemap saved
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILENAME", filename);
        // The map is put in the static table under this filename before AudioCacheSaver starts,
        // and the saver is sent only the filename.
        savingFilename = filename;
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    private boolean isUpdatedSinceSave() {
        // Both times start at 0, so this is false until the first status change or load.
        return (lastUpdateTime > lastSaveTime);
    }

    // Returns a new builder instance unless it already exists
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is created lazily and reused. setOnlyAlertOnce keeps repeated progress
        // notifies from alerting again.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackDownload(String uri) {
        // This is called both when download() starts a request and when DOWNLOADING arrives. The
        // set ignores the second add of the same key.
        if (null == pendingDownloads) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Nothing to do if the download is already pending
        if (isPending(uri)) return true;

        // Avoid downloading again a file that is already in the cache
        if (null != cache && null != uri && uri.length() > 0) {
            // Skip the download if the file exists and overwrite is not specified
            if (!overwrite && cache.isDownloaded(uri)) {
                // An existing file short-circuits the request only when overwrite is false and the
                // map already marks the key as downloaded. If the file is missing, the request
                // falls through to a fresh download.
                String savePath = cache.getPath(uri);
                File saveFile = new File(savePath);
                if (saveFile.exists()) {
                    // Set 'ready'-to-use state for the properties of the cache item
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
                    intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", savePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Enqueue the filename for download
            if (StorageAvailability.isAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // Create recursively all necessary folders if they do not exist
                File saveDir = new File(cache.getDirectory());
                saveDir.mkdirs();

                // Get safe filename for mapping the cache item
                String saveFilename = cache.makeFilename(uri);
                // setFilename must come before the getPath call below, so that TO_PATH reflects
                // the filename just assigned.
                cache.setFilename(uri, saveFilename);

                // Start the file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this extra in downloader broadcasts with
                // currentFilename to decide whether they are current.
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent) {
                    intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.OVERWRITE", false);

                // Supply the list of unacceptable mime types -- in this case it is 'text/html'
                ArrayList<String> incompatible = new ArrayList<>();
                incompatible.add("text/html");
                intent.putStringArrayListExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES", incompatible);

                // Get notification skeleton. Only a queued download counts: the ALREADY_IN_CACHE
                // and unavailable-storage returns above never start the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The pending check above returns before this point, so a repeated request for a key
                // already downloading does not raise the count again.
                ++activeDownloads;
                // This uses the same id as the PROGRESS notify, so progress replaces this foreground
                // notification instead of adding a second one. The content text was reset to "" because
                // the builder is shared and keeps the last file name it showed.
                startForeground(R.id.audio_download_notification, notification);

                // Queue the request to be processed
                startService(intent);
                trackDownload(uri);
                return true;
            }
        }
        // Reached when cache is null, the name is empty, or storage is unavailable.
        return false;
    }

    // Initiate deletion of a file with the specified name, unless it does not exist
    public final boolean delete(String uri) {
        // Returns false unless storage is available and the current map marks the key as
        // downloaded. A downloaded key with an empty path still returns true with nothing changed.
        if (null != cache && null != uri && uri.length() > 0 && StorageAvailability.isAvailable() && cache.isDownloaded(uri)) {
            final String toPath = cache.getPath(uri);
            if (null != toPath && toPath.length() > 0) {
                // Skip removal if the file does not exist; there is no error here!
                final File toFile = new File(toPath);
                if (toFile.exists()) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is current when the deletion completes.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            // Broadcast the result of the deletion
                            if (result) {
                                // onDestroy nulls cache, and a deletion may complete after it.
                                if (null != cache) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.Status.READY);
                                }
                                broadcastDeleted(uri, toPath);
                            } else {
                                // Construct a path to be used in the error message
                                String prettyPath = getString(R.string.unable_to_delete_file, toPath);
                                broadcastDeleteError(uri, prettyPath);
                            }
                        }
                    });

                    // Delete the file from the filesystem
                    deleteTask.execute(toPath);
                    return true;
                } else {
                    // Set 'ready'-to-use state for the properties of the cache item anyway
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Broadcasts a 'downloaded' event for the listener framework
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an 'on delete completed' event for the listener framework
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error with a message for the listener framework
    final void broadcastDeleteError(String uri, String errorMessage) {
        // This uses the same action as broadcastError, but FILE carries the key and the text goes
        // in ERROR_MESSAGE. The downloader error path puts its message in FILE instead.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    // Retrieves a cached item with the given Uri
    public final CacheItem getItem(String uri) {
        return (null != cache) ? cache.getItem(uri) : CacheItem.empty();
    }

    // Checks whether the current cachemap holds an item for the Uri
    public final boolean hasItem(String uri) {
        return (null != cache) && cache.hasItem(uri);
    }

    // Checks whether the Uri has been downloaded
    public final boolean isDownloaded(String uri) {
        return (null != cache) && cache.isDownloaded(uri);
    }

    // Returns filesystem path of the Uri as per current state of assignments
    public final String getPath(String uri) {
        if (null != cache) {
            return cache.getPath(uri);
        }
        return "";
    }

    // ************************************************************************ Callbacks for listener provided to the cache item

    // Event handler for cache item status changes
    private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Notify the external listener of the status change for the item
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.STATUS", status.name());
            intent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (null != externalListener) externalListener.onStatusChanged(uri, status);
        }
    };
}
