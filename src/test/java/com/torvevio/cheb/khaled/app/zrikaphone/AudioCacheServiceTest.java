/*
 * Exercises AudioCacheService under Robolectric against a local TestServer that serves fixed-size
 * byte bodies as audio files. Each test sends action intents to the service. pump then starts, in
 * turn, whatever services the app has requested, such as downloaders, the saver, the loader and
 * the updater, and runs the main looper until the broadcasts recorded in heard meet a condition.
 * Cache maps are also reached through AudioCacheService's static per-filename map, so a test can
 * drop an entry to act like a fresh process.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name. The tests spell these strings out, so they must match
     * what the app sends and expects.
     */
    private static final String X = "com.torvevio.cheb.khaled.app.zrikaphone.";
    private Application app;
    private TestServer server;
    /**
     * All matching broadcasts in arrival order. count and last search this list, and service()
     * clears it after its setup error.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every service controller built in a test, with the one from service() first. tearDown
     * destroys them all.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is marked mounted and given 100000 total, free and available blocks, so
        // storage checks in the code under test find space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        server = new TestServer().serve("/a.mp3", "audio/mpeg", new byte[3000])
                .serve("/b.mp3", "audio/mpeg", new byte[5000]).serve("/slow.mp3", "audio/mpeg", new byte[20000]);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        // An IntentFilter matches only if it lists every category an intent carries, so adding
        // this one lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : running) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** Starts every service the app has asked for and idles the main looper until done holds. */
    private void pump(BooleanSupplier done) throws Exception {
        // Each round first checks done and fails once 10 seconds have passed. It then drains every
        // pending startService intent and idles the looper. The 5 ms sleep between rounds lets
        // work on other threads, such as the HTTP transfers, make progress.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent i; null != (i = shadowOf(app).getNextStartedService()); ) {
                started.add(i);
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                running.add(Robolectric.buildService(c, i).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : heard) if (i.getAction().equals(X + "AudioCache.broadcast." + action)) n++;
        return n;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : heard) if (i.getAction().equals(X + "AudioCache.broadcast." + action)) found = i;
        return found;
    }

    private long startedCount(Class<?> c) {
        return started.stream().filter(i -> i.getComponent().getClassName().equals(c.getName())).count();
    }

    private static Intent cmd(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri);
    }

    /** Starts and binds the service, then makes the named cache file current (none there yet). */
    private AudioCacheService service(String filename) throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                new Intent(X + "AudioCache.action.START")).create().startCommand(0, 1);
        running.add(c);
        // onBind is expected to return a ServiceBinder whose serviceRef holds the running
        // instance, which lets the tests call its methods directly.
        AudioCacheService svc = (AudioCacheService) ((ServiceBinder<?>) c.get().onBind(new Intent())).serviceRef.get();
        if (null != filename) {
            svc.setCurrentFilename(filename, false);
            // Making current a cache file that does not exist yet produces exactly one ERROR
            // broadcast. It is awaited and then cleared so that each test counts from zero.
            pump(() -> count("ERROR") == 1);
            heard.clear();
        }
        return svc;
    }

    @Test
    public void downloadsTwoTracksAutoplaysAndSavesMapOnceAfterLast() throws Exception {
        AudioCacheService svc = service("t1.dat");
        String a = server.url("/a.mp3"), b = server.url("/b.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        svc.onStartCommand(cmd("DOWNLOAD", a).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 2);
        svc.onStartCommand(cmd("DOWNLOAD", b), 0, 3);
        // Waiting for SAVED as well as both DOWNLOADED events checks that the map is written once,
        // after the last download. The AudioCacheSaver start count below confirms this.
        pump(() -> count("DOWNLOADED") == 2 && count("SAVED") == 1);
        assertEquals(3000, new File(svc.getPath(a)).length());
        assertEquals(5000, new File(svc.getPath(b)).length());
        assertEquals(svc.cache.getDirectory(), new File(svc.getPath(b)).getParent());
        assertTrue(svc.isDownloaded(a) && svc.isDownloaded(b));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getItem(b).state);
        // The autoplay PendingIntent's broadcast must have been sent exactly once, even though two
        // tracks finished.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        assertEquals(1, startedCount(AudioCacheSaver.class));
        assertTrue(AudioCacheLoader.read(app, "t1.dat").isDownloaded(b));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void trackAlreadyDownloadedIsNotFetchedAgain() throws Exception {
        AudioCacheService svc = service("t2.dat");
        String a = server.url("/a.mp3");
        svc.onStartCommand(cmd("DOWNLOAD", a), 0, 2);
        pump(() -> count("DOWNLOADED") == 1);
        // Cleared so that the start count below covers only the repeated request. That request
        // must start no FileDownloader and must report the existing path instead.
        started.clear();
        svc.onStartCommand(cmd("DOWNLOAD", a), 0, 3);
        pump(() -> count("ALREADY_IN_CACHE") == 1);
        assertEquals(svc.getPath(a), last("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(0, startedCount(FileDownloader.class));
        assertEquals(CacheItem.Status.READY, svc.getItem(a).state);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void savedMapLoadsBackInNewInstance() throws Exception {
        String x = "http://h/x.mp3", y = "http://h/y.mp3";
        AudioCacheService first = service("t3.dat");
        first.setItemDownloaded(x, true);
        first.setItemValue(x, 7);
        first.setItemStatus(y, CacheItem.Status.QUEUED);
        first.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 2);
        pump(() -> count("SAVED") == 1);
        AudioCacheService.putCacheMap("t3.dat", null); // a new process holds no map yet
        AudioCacheService second = service(null);
        second.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "t3.dat"), 0, 1);
        // Loading runs in a service that pump starts. The map appearing in the static per-filename
        // map marks that loading is done.
        pump(() -> null != AudioCacheService.getCacheMap("t3.dat"));
        second.setCurrentFilename("t3.dat", false);
        assertTrue(second.isDownloaded(x));
        assertEquals(7, second.getItem(x).value);
        assertEquals(CacheItem.Status.QUEUED, second.getItem(y).state);
    }

    @Test
    public void cancelledDownloadIsCancelledAndLeavesForeground() throws Exception {
        AudioCacheService svc = service("t4.dat");
        String s = server.url("/slow.mp3");
        // Throttles the server so the 20000-byte transfer is still running when the cancel
        // arrives.
        server.slowMillis = 50;
        svc.onStartCommand(cmd("DOWNLOAD", s), 0, 2);
        assertFalse(shadowOf(svc).isForegroundStopped());
        pump(() -> svc.getItem(s).state == CacheItem.Status.DOWNLOADING);
        // The most recent controller is taken to be the FileDownloader that pump started for this
        // download. The CANCEL intent goes to it directly, carrying the uri, a timestamp and the
        // cache filename.
        ServiceController<? extends Service> downloader = running.get(running.size() - 1);
        downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", s).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", svc.currentFilename)).startCommand(0, 2);
        pump(() -> shadowOf(svc).isForegroundStopped());
        assertEquals(CacheItem.Status.CANCELLED, svc.getItem(s).state);
    }

    @Test
    public void deleteRemovesFileAndFailedDownloadReportsError() throws Exception {
        AudioCacheService svc = service("t5.dat");
        String a = server.url("/a.mp3"), missing = server.url("/missing.mp3");
        svc.onStartCommand(cmd("DOWNLOAD", a), 0, 2);
        pump(() -> count("DOWNLOADED") == 1);
        File file = new File(svc.getPath(a));
        assertTrue(file.exists());
        svc.onStartCommand(cmd("DELETE", a), 0, 3);
        pump(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(svc.isDownloaded(a));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "extra.TO_PATH"));
        svc.onStartCommand(cmd("DOWNLOAD", missing), 0, 4);
        pump(() -> count("ERROR") == 1);
        // missing.mp3 is not served, so its 404 status is expected in the ERROR broadcast's FILE
        // extra.
        assertTrue(last("ERROR").getStringExtra(X + "extra.FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, svc.getItem(missing).state);
        svc.onStartCommand(cmd("DOWNLOAD", a), 0, 5);
        pump(() -> count("DOWNLOADED") == 2);
        svc.onStartCommand(cmd("DELETE", a), 0, 6);
        // Index 0 is the controller that service() added, so this destroys the AudioCacheService
        // itself. The DELETED broadcast and the file's removal are still expected afterwards.
        running.remove(0).destroy(); // the service goes before its deletion completes
        pump(() -> count("DELETED") == 2);
        assertFalse(file.exists());
    }

    @Test
    public void mergeAndDeleteFoldsOtherFileIntoCurrentMapAndDeletesIt() throws Exception {
        AudioCacheService svc = service("t6.dat");
        String cur = "http://h/cur.mp3", old = "http://h/old.mp3";
        svc.setItemDownloaded(cur, true);
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setDownloaded(old, true);
        oldMap.setValue(cur, 3);
        AudioCacheSaver.write(app, "old6.dat", oldMap);
        // The loader is started with MERGE_AND_DELETE for old6.dat, whose map holds old as
        // downloaded and a value of 3 for cur. pump runs it until LOADED arrives and the file is
        // gone.
        svc.startService(new Intent(svc, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "old6.dat")
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        pump(() -> count("LOADED") == 1 && !app.getFileStreamPath("old6.dat").exists());
        assertTrue(svc.isDownloaded(old));
        assertTrue(svc.isDownloaded(cur));
        // Merging must keep the same map object registered under t6.dat and drop every trace of
        // old6.dat, both in memory and on disk.
        assertSame(svc.cache, AudioCacheService.getCacheMap("t6.dat"));
        assertNull(AudioCacheService.getCacheMap("old6.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "old6.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThroughUpdater() throws Exception {
        AudioCacheService svc = service("other7.dat");
        String a = server.url("/a.mp3");
        svc.onStartCommand(cmd("DOWNLOAD", a), 0, 2);
        // Switching files before the download ends means the result belongs to other7.dat, which
        // is no longer current. It therefore has to reach that file through AudioCacheUpdater
        // rather than through the current map.
        svc.setCurrentFilename("cur7.dat", false); // another cache file becomes current meanwhile
        pump(() -> count("DOWNLOADED") == 1);
        assertEquals(1, startedCount(AudioCacheUpdater.class));
        AudioCacheMap other = AudioCacheLoader.read(app, "other7.dat");
        assertTrue(other.isDownloaded(a));
        assertTrue(new File(other.getPath(a)).exists());
        assertFalse(svc.hasItem(a));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cacheMapNamesFilesSafelyAndDistinctlyAndMergeKeepsTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(null);
        String u = "http://h/a/My%20Song.mp3?x=1";
        // Traced through the expected names, the last path segment is percent-decoded, a space
        // becomes an underscore and the query is dropped. A name already recorded for the same url
        // is returned again. A name that clashes with it when case is ignored gets a -1 suffix
        // before the extension, and the extension keeps its case.
        assertEquals("My_Song.mp3", map.makeFilename(u));
        map.setFilename(u, "My_Song.mp3");
        assertEquals("My_Song.mp3", map.makeFilename(u));
        assertEquals("my_song-1.MP3", map.makeFilename("http://h/b/my%20song.MP3"));
        // Decoded slashes become underscores, so the name stays a single segment. A url with no
        // last segment falls back to audio.
        assertEquals(".._.._passwd", map.makeFilename("http://h/..%2F..%2Fpasswd"));
        assertEquals("audio", map.makeFilename("http://h/dir/"));

        AudioCacheMap loaded = new AudioCacheMap(null), current = new AudioCacheMap(null);
        loaded.setDownloaded("k1", true);
        loaded.setValue("k2", 1);
        current.setValue("k2", 2);
        // After merge, loaded holds its own k1 and current's value 2 for k2. A later change to
        // current leaves it at 2, so merge copies items rather than sharing them.
        loaded.merge(current);
        current.setValue("k2", 5);
        assertTrue(loaded.isDownloaded("k1"));
        assertEquals(2, loaded.getItem("k2").value);
    }
}
