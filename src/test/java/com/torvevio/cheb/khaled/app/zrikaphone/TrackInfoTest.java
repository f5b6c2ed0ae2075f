/*
 * Tests the three metadata tasks, which read a stream's status page, an asset descriptor or a file
 * path, and report a StreamInfo to a TaskListener. run executes a task and waits through await
 * until the listener has recorded "complete" or "failed" together with the result. The assertions
 * read these from the shared outcome and info fields. await is static and is also used by
 * SetRingtoneServiceTest.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Null until the listener fires; run resets it so that an earlier result cannot end the next
     * wait.
     */
    private String outcome;
    private StreamInfo info;

    private final MetadataLoadTask.TaskListener listener = new MetadataLoadTask.TaskListener() {
        @Override public void onTaskComplete(String url, Object result) { done("complete", result); }
        @Override public void onTaskFailed(String url, Object result) { done("failed", result); }
    };

    private void done(String how, Object result) {
        outcome = how;
        // Each result is cast to StreamInfo, on failure as well as on success.
        info = (StreamInfo) result;
    }

    /** Idles the main looper until done holds: tasks and services work on their own threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds in all. Idling runs
        // callbacks posted to the main looper, so a completion delivered there can reach the
        // listener.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private <P> String run(MetadataLoadTask<P> task, P source) throws InterruptedException {
        outcome = null;
        task.execute(source);
        await(() -> outcome != null);
        return outcome;
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() throws Exception {
        try (TestServer server = new TestServer()) {
            // The task is given /;stream.mp3, yet it reads /7.html on the same host and port. The
            // page body is split by commas, in order: current 12, status 1, peak 30, max 100,
            // unique 9 and bitrate 128. The title keeps its own comma as "Song A, live", so
            // everything after the sixth comma is title.
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,30,100,9,128,Song A, live</body></html>".getBytes());
            assertEquals("complete", run(new StreamMetadataTask(listener), server.url("/;stream.mp3")));
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Song A, live", info.getStreamTitle());
        }
    }

    @Test
    public void unreadableStatusPagesFail() throws Exception {
        String url;
        try (TestServer server = new TestServer()) {
            url = server.url("/stream");
            // Three fields are too few, so the task fails.
            server.serve("/7.html", "text/html", "12,1,30".getBytes());
            assertEquals("failed", run(new StreamMetadataTask(listener), url));
            // A non-numeric max field ("many") also fails.
            server.serve("/7.html", "text/html", "12,1,30,many,9,128,Song A".getBytes());
            assertEquals("failed", run(new StreamMetadataTask(listener), url));
        }
        // Once the server is closed the request cannot connect, and on failure the result is the
        // shared empty StreamInfo.
        assertEquals("failed", run(new StreamMetadataTask(listener), url));
        assertSame(StreamInfo.empty(), info);
    }

    @Test
    public void assetAndFileInfoComeFromEmbeddedMetadata() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        Files.write(track.toPath(), new byte[100]);
        // The descriptor covers bytes 10 to 59 of a 100-byte file.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50);
        // The shadow's metadata is keyed by the same descriptor, offset 10 and length 50, so it
        // matches the data source the task sets.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 10, 50);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        assertEquals("complete", run(new AssetMetadataTask(listener), afd));
        assertEquals("Asset Song", info.getStreamTitle());
        // A bitrate of 192000 is reported as 192.
        assertEquals(192, info.bitrate);

        ShadowMediaMetadataRetriever.addMetadata("/music/b.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "File Song");
        assertEquals("complete", run(new FileMetadataTask(listener), "/music/b.mp3"));
        assertEquals("File Song", info.getStreamTitle());

        // A path with no metadata still completes, with the empty StreamInfo as its result.
        assertEquals("complete", run(new FileMetadataTask(listener), "/music/none.mp3"));
        assertSame(StreamInfo.empty(), info);
    }
}
