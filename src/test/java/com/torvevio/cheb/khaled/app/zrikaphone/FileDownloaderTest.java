package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.torvevio.cheb.khaled.app.zrikaphone.";
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Starts FileDownloader as its callers do and waits for its DOWNLOADED or ERROR broadcast. */
    private Intent download(String fromUri, String toPath) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ERROR" }) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        if (toPath != null) intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        TrackInfoTest.await(() -> !broadcasts.isEmpty()
                && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("DOWNLOADING"));
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsTheServedBytes() throws Exception {
        byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        try (TestServer server = new TestServer().serve("/song.mp3", "audio/mpeg", body)) {
            Intent result = download(server.url("/song.mp3"), target.getPath());
            assertEquals(PREFIX + "FileDownloader.broadcast.DOWNLOADING", broadcasts.get(0).getAction());
            assertEquals(PREFIX + "FileDownloader.broadcast.DOWNLOADED", result.getAction());
            assertEquals(target.getAbsolutePath(), result.getStringExtra(PREFIX + "extra.TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.mp3");
        try (TestServer server = new TestServer().serve("/page", "text/html; charset=utf-8", "<html/>".getBytes())) {
            Intent result = download(server.url("/page"), target.getPath());
            assertEquals(PREFIX + "FileDownloader.broadcast.ERROR", result.getAction());
            assertFalse(target.exists());
        }
    }

    @Test
    public void reportsMissingTargetAsInvalidParameters() throws Exception {
        Intent result = download("http://127.0.0.1:1/x", null);
        assertEquals(PREFIX + "FileDownloader.broadcast.ERROR", result.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                result.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
