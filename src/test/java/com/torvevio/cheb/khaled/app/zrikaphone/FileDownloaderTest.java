/*
 * Drives the FileDownloader service under Robolectric against a local TestServer and checks what
 * it reports through local broadcasts. A receiver registered before each test records every
 * DOWNLOADING, DOWNLOADED, ERROR and CANCELLED intent in the order it arrives. The download helper
 * starts the service with a request intent and returns the last broadcast once that broadcast is
 * no longer DOWNLOADING. The tests cover a normal download into a folder, a refused MIME type, a
 * missing target path, and a cancel that ends the running download while a queued request still
 * completes.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Shared start of every action name and extra key used here; each string built from it must
     * match the service's own names exactly, or the filter and the extra lookups find nothing.
     */
    private static final String PREFIX = "com.torvevio.cheb.khaled.app.zrikaphone.";
    /**
     * Filled by the receiver in delivery order and never cleared within a test, so tests can read
     * it by index and assert on the order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Broadcasts without a category match the filter either way; the default category also
        // lets through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED" }) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + name);
        }
        // Registered on the application's LocalBroadcastManager instance before any service
        // starts, so even the first DOWNLOADING broadcast is recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A download request as AudioCacheService makes it. */
    private static Intent request(String fromUri, String toPath) {
        // putStringArrayListExtra needs an ArrayList, hence the copy of the immutable List.of;
        // text/html is the one refused type, as in the real requests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        // With a null target the TO_PATH extra is left off entirely;
        // reportsMissingTargetAsInvalidParameters relies on this.
        return toPath == null ? intent : intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
    }

    /** Starts FileDownloader as its callers do and waits for its DOWNLOADED or ERROR broadcast. */
    private Intent download(String fromUri, String toPath) throws InterruptedException {
        // create() followed by startCommand with flags 0 and start ID 1 mirrors one start of the
        // service by Android.
        Robolectric.buildService(FileDownloader.class, request(fromUri, toPath)).create().startCommand(0, 1);
        // The wait ends on the first recorded broadcast that is not DOWNLOADING, so DOWNLOADED,
        // ERROR or CANCELLED all end it; DOWNLOADING alone would leave it waiting.
        TrackInfoTest.await(() -> !broadcasts.isEmpty()
                && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("DOWNLOADING"));
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsTheServedBytes() throws Exception {
        // Each byte holds its index cast to byte, so the content repeats every 256 bytes
        // (body[300] is 44). A truncated, shifted or reordered copy fails assertArrayEquals.
        byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", body)) {
            // A folder as the target: the file is named after the URI.
            Intent result = download(server.url("/song.mp3"), target.getParent());
            // Index 0 is the first broadcast of the whole test, so this also proves DOWNLOADING
            // came before the outcome.
            assertEquals(PREFIX + "FileDownloader.broadcast.DOWNLOADING", broadcasts.get(0).getAction());
            assertEquals(PREFIX + "FileDownloader.broadcast.DOWNLOADED", result.getAction());
            // The reported TO_PATH is the resolved file, the cache folder plus song.mp3, not the
            // folder that was passed in.
            assertEquals(target.getAbsolutePath(), result.getStringExtra(PREFIX + "extra.TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
        // The content type carries a charset parameter, so this expects the refusal to match
        // text/html even with the suffix attached.
        try (TestServer server = new TestServer().serve("/page", "text/html; charset=utf-8", "<html/>".getBytes())) {
            Intent result = download(server.url("/page"), target.getPath());
            assertEquals(PREFIX + "FileDownloader.broadcast.ERROR", result.getAction());
            // A refused download must leave no partial file at the target path.
            assertFalse(target.exists());
        }
    }

    @Test
    public void reportsMissingTargetAsInvalidParameters() throws Exception {
        // The expected message is the invalid-parameters string, so the missing target is what
        // gets reported even though the URI also points at port 1 on the loopback address.
        Intent result = download("http://127.0.0.1:1/x", null);
        assertEquals(PREFIX + "FileDownloader.broadcast.ERROR", result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                result.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndTheQueuedOneFollows() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        try (TestServer server = new TestServer().serve("/slow.mp3", "audio/mpeg", new byte[20000])
                .serve("/a.mp3", "audio/mpeg", new byte[3000])) {
            // Slows the server so the first download is still running when the cancel arrives.
            server.slowMillis = 50;
            String slow = server.url("/slow.mp3"), a = server.url("/a.mp3");
            // One instance takes all three start commands, with start IDs 1, 2 and 3, the way
            // Android delivers repeated starts to one running service.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
            downloader.withIntent(request(slow, dir.getPath())).startCommand(0, 1);
            // Waiting for the first broadcast makes the cancel hit a download that has already
            // begun.
            TrackInfoTest.await(() -> !broadcasts.isEmpty());
            // The cancel picks its download by FROM_URI; it needs no component because withIntent
            // hands it straight to this instance.
            downloader.withIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                    .putExtra(PREFIX + "extra.FROM_URI", slow)).startCommand(0, 2);
            // The cancel must not stop the service itself; otherwise the request that follows
            // would not be served.
            assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.withIntent(request(a, dir.getPath())).startCommand(0, 3);
            // Five broadcasts are expected in all: one DOWNLOADING and two CANCELLED for the slow
            // file, then DOWNLOADING and DOWNLOADED for a.mp3.
            TrackInfoTest.await(() -> broadcasts.size() >= 5);
            List<String> seen = new ArrayList<>();
            for (Intent i : broadcasts) {
                // Each entry is cut down to the last segment of its action plus its source URI,
                // for example "CANCELLED " followed by the slow URI.
                seen.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " "
                        + i.getStringExtra(PREFIX + "extra.FROM_URI"));
            }
            assertEquals(List.of("DOWNLOADING " + slow, "CANCELLED " + slow, "CANCELLED " + slow,
                    "DOWNLOADING " + a, "DOWNLOADED " + a), seen);
            // The queued download completes in full, 3000 bytes, and is named after its URI inside
            // the folder.
            assertEquals(3000, new File(dir, "a.mp3").length());
        }
    }
}
