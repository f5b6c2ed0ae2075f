/*
 * Drives SetRingtoneService under Robolectric for four kinds of track source: an asset name, a
 * local file path, an HTTP URL and a path that does not exist. setAsSound starts the service with
 * the three prefixed extras and waits until the local receiver appends a new broadcast action to
 * answers, then returns it. assertSet then checks the copied file, the last row the service
 * inserted into the stub media provider, and the default sound URI. The stub provider and the
 * receiver must be registered before setAsSound runs, because they fill rows and answers.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra names and broadcast actions are this prefix plus a suffix, so it must match the names
     * the service uses.
     */
    private static final String PREFIX = "com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions of the broadcasts the receiver catches, in arrival order; setAsSound reads the
     * answer to its own call by index.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Each ContentValues the service inserts, in order; the n-th insert is given id n.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    /** Stands in for MediaStore: keeps inserted rows, calls every row audio. */
    private final ContentProvider media = new ContentProvider() {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "audio/mpeg"; }
        // The id is the row count after adding, so the first insert gets .../1 and the third
        // .../3; assertSet predicts the URI from this.
        @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    };

    private String setAsSound(AudioItem item, String folder, int type) throws InterruptedException {
        // Counting first means the wait ends only on an answer to this call, and that answer is at
        // index before.
        int before = answers.size();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // await idles the main looper, since the service does its work off the calling thread, and
        // fails after about ten seconds.
        TrackInfoTest.await(() -> answers.size() > before);
        return answers.get(before);
    }

    private void assertSet(int type, String dir, String name, String kind) {
        File copy = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        assertTrue(copy.exists());
        // Only the latest row is checked, so assertSet must follow the setAsSound call it checks
        // with no other insert in between.
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(true, row.getAsBoolean(kind));
        // After the third call the expected URI is the external audio URI with id 3, which the
        // stub returns when the service inserts into that URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(context, type));
    }

    @Test
    public void setsAssetFileAndWebTracksAsSounds() throws Exception {
        // Under the "media" authority, the service's MediaStore inserts land in the stub.
        ShadowContentResolver.registerProviderInternal("media", media);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { answers.add(i.getAction()); }
        }, new IntentFilter(PREFIX + "RINGTONE_SET") {{
            addAction(PREFIX + "ERROR");
            addCategory(Intent.CATEGORY_DEFAULT); // as the screen registers it
        }});

        // Any asset serves as a track: this one comes with the framework.
        assertEquals(PREFIX + "RINGTONE_SET", setAsSound(new AudioItem("README.md", "Geoid", "",
                AudioItem.Type.TRACK), "geoid_map", RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "README.md",
                MediaStore.Audio.AudioColumns.IS_RINGTONE);

        // A three-byte temp file serves as a local track, passed with a null folder.
        File track = File.createTempFile("alarm", ".mp3");
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        assertEquals(PREFIX + "RINGTONE_SET", setAsSound(new AudioItem(track.getPath(), "Wake", "",
                AudioItem.Type.TRACK), null, RingtoneManager.TYPE_ALARM));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, track.getName(),
                MediaStore.Audio.AudioColumns.IS_ALARM);

        // The server closes before assertSet, so the copy must be finished before RINGTONE_SET is
        // sent.
        try (TestServer server = new TestServer()) {
            server.serve("/ping.mp3", "audio/mpeg", new byte[] {4, 5});
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound(new AudioItem(server.url("/ping.mp3"), "Ping", "",
                    AudioItem.Type.TRACK), null, RingtoneManager.TYPE_NOTIFICATION));
        }
        // The copy takes its name from the URL's last path segment, "ping.mp3".
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "ping.mp3",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // A path that is neither an asset, an existing file nor a URL answers ERROR.
        assertEquals(PREFIX + "ERROR", setAsSound(new AudioItem("/music/missing.mp3", "Gone", "",
                AudioItem.Type.TRACK), null, RingtoneManager.TYPE_ALARM));
    }
}
