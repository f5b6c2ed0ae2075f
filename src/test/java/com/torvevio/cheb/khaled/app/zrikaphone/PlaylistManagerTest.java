/*
 * Tests Audio233069_PlaylistManager, a service that loads, expands, saves and cancels a playlist
 * kept in one private app file, and reports results through local broadcasts. setUp registers a
 * receiver for five broadcast kinds, builds one manager and clears the statically held current
 * playlist. run() starts the manager with one intent, idles the main looper until the named
 * broadcast arrives, and returns the stored status from readStatus joined with the broadcast's
 * STATUS extra. The tests step through the NOT_FOUND, SAVED, FRESH, STALE, ERROR_SAVING,
 * CANCELLED_LOADING, ERROR_LOADING and ERROR_EXPANDING outcomes, check that a waiting player picks
 * up the expanded list, and check that a saved list loads back field by field.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, which includes the Audio233069 segment. Extra keys
     * use X, which does not, so the two cannot be swapped.
     */
    private static final String P = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.";
    private static final String X = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's private files; the corrupt-file test writes to it
     * directly with openFileOutput.
     */
    private static final String FILE = "Audio233069_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<Audio233069_PlaylistManager> manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Broadcasts with no category match anyway; this lets through those marked with
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() runs here; each run() call delivers one start command to this same
        // instance.
        manager = Robolectric.buildService(Audio233069_PlaylistManager.class).create();
        // The current playlist is static, so it is reset to stop one test's list from leaking into
        // the next.
        Audio233069_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        // Every action carries the same FILENAME, so each step reads or writes the one file.
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", FILE);
    }

    /** Starts the manager as the screen does; returns the broadcast named, once it came, and the status. */
    private String run(Intent intent, String broadcast) throws InterruptedException {
        // Cleared first so a broadcast left over from an earlier step cannot satisfy this wait.
        received.clear();
        manager.withIntent(intent).startCommand(0, 1);
        // Up to 500 rounds of idling plus a 10 ms sleep, roughly five seconds, before failing with
        // the broadcast's name. Idling delivers the queued broadcasts, and the sleep gives work
        // off the main thread time to run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent r : received) {
                if (r.getAction().equals(P + "broadcast." + broadcast)) {
                    // For example "NOT_FOUND NOT_FOUND": readStatus first, then the STATUS extra.
                    // A trailing "null" means the broadcast carried no STATUS extra.
                    return Audio233069_PlaylistManager.readStatus(app) + " " + r.getStringExtra(X + "STATUS");
                }
            }
            Thread.sleep(10);
        }
        fail(broadcast);
        // Never reached, since fail throws, but the method still has to return a value on this
        // path.
        return null;
    }

    private static Intent expandIntent() {
        // EXPAND works on the current playlist, so one is set first from the playlist id and
        // origin. The four array resources supply files, titles, descriptions and types, and
        // SAVE_AFTER_EXPANDING is why callers wait for PLAYLIST_SAVED.
        Audio233069_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio233069/playlist_715613_408968_233069", "app").build());
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio233069_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio233069_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio233069_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio233069_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        // With no file saved yet, both the stored status and the broadcast say NOT_FOUND.
        assertEquals("NOT_FOUND NOT_FOUND", run(intent("LOAD"), "PLAYLIST_NOT_LOADED"));
        // A PLAY of the playlist waits in the player service until the expanded playlist comes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player is built before any playlist exists. Its PLAY names the same playlist id that
        // expandIntent uses, and carries a PendingIntent for a LOAD of the file.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.withIntent(new Intent(player.get().getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio233069/playlist_715613_408968_233069")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, Audio233069_PlaylistManager.createLoadIntent(app, FILE),
                                PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        // An expand-and-save reports SAVED as its stored status, with no STATUS extra on the
        // broadcast.
        assertEquals("SAVED null", run(expandIntent(), "PLAYLIST_SAVED"));
        // Playback can start because the provider above gives every source a 1000 ms duration.
        TrackInfoTest.await(player.get()::isPlaying);
        // The waiting PLAY begins at the first item of the newly expanded list.
        assertEquals(Audio233069_PlaylistManager.getCurrentPlaylist().getItem(0), player.get().getCurrentItem());
        // Destroyed here so the player plays no part in the later steps.
        player.destroy();
        // received was cleared at the start of that run, so EXPANDED came before SAVED.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        Playlist expanded = Audio233069_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio233069_track_titles);
        // One item per title resource, in the same order.
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
        }
        // Item 3 takes its live-stream type from the track-types array.
        assertTrue(expanded.getItem(3).type.isLiveStream());
        // A load right after a save finds the file fresh.
        assertEquals("FRESH null", run(intent("LOAD"), "PLAYLIST_LOADED"));
        assertEquals(expanded.items, Audio233069_PlaylistManager.getCurrentPlaylist().items);
        // After the 5 ms sleep the file is older than the 1 ms MAX_AGE passed below, so the load
        // reports STALE and does not load.
        Thread.sleep(5);
        assertEquals("STALE STALE",
                run(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
        // With no current playlist there is nothing to save, so SAVE reports ERROR_SAVING on the
        // ERROR broadcast.
        Audio233069_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING ERROR_SAVING", run(intent("SAVE"), "ERROR"));
        // Sent with start ID 2 without waiting. The following LOAD still reports
        // CANCELLED_LOADING, so the cancel carries over to the next load.
        manager.withIntent(intent("CANCEL")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING CANCELLED_LOADING", run(intent("LOAD"), "ERROR"));
    }

    @Test
    public void savedPlaylistLoadsWholeAndBadFilesOrSourcesFail() throws Exception {
        run(expandIntent(), "PLAYLIST_SAVED");
        Playlist p = Audio233069_PlaylistManager.getCurrentPlaylist();
        // Every kind of field is changed before saving: title, position, shuffle mode and order,
        // repeat mode, and an item's artist.
        p.title = "T";
        p.position = 2;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.items.get(0).artist = "A";
        run(intent("SAVE"), "PLAYLIST_SAVED");
        run(intent("LOAD"), "PLAYLIST_LOADED");
        Playlist q = Audio233069_PlaylistManager.getCurrentPlaylist();
        // Two lists compared in one assertion so that a mismatch shows every field at once. The
        // folder must come back as "Audio233069" and the position as 2.
        assertEquals(Arrays.asList(p.id, "T", p.origin, p.source, "Audio233069", p.type, 2, p.shuffleMode,
                p.repeatMode, p.timestamp, p.items, p.shuffleOrder),
                Arrays.asList(q.id, q.title, q.origin, q.source, q.folder, q.type, q.position, q.shuffleMode,
                        q.repeatMode, q.timestamp, q.items, q.shuffleOrder));
        // Mode 0 is MODE_PRIVATE, which truncates the file, leaving a lone "{" that cannot be
        // parsed, so the next LOAD reports ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write('{');
        }
        assertEquals("ERROR_LOADING ERROR_LOADING", run(intent("LOAD"), "PLAYLIST_NOT_LOADED"));
        Audio233069_PlaylistManager.setCurrentPlaylist(null);
        // An EXPAND with no current playlist and no resource ids reports ERROR_EXPANDING on the
        // ERROR broadcast.
        assertEquals("ERROR_EXPANDING ERROR_EXPANDING", run(intent("EXPAND"), "ERROR"));
    }
}
