/*
 * Tests AudioService playback under Robolectric, together with Playlist's stepping, repeat and
 * shuffle rules; ShadowMediaPlayer gives every source a 1000 ms duration and no preparation delay.
 * A local receiver turns each state, position, now-playing and error broadcast into one string in
 * events, so a test can compare the whole sequence. Commands reach the service through send, which
 * delivers an intent on the same controller and then idles the main looper. This way, posted work
 * and broadcasts are finished before the next assertion.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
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
public class AudioServiceTest {
    private static final String W = "http://audio.example.invalid/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) makes each track 1000 ms long and prepared at once, and playToEnd
        // relies on that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first extra found wins: state, then seek position written as at N, then
                // error message, and otherwise the now-playing text.
                events.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)
                        ? "at " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)
                        : intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        ? intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        : intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound with the START action. The binder's serviceRef gives the instance that the tests
        // call.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent(
                "com.torvevio.cheb.khaled.app.zrikaphone.audio.action.START"))).serviceRef.get();
    }

    /** A playlist whose titles are its files. */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "test");
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "track");
        expander.setTracks(files, files, files, types);
        return expander.build();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Test
    public void playsAssetsPausesSeeksStopsAndSteps() {
        service.setPlaylist(playlist("Audio233069/two", "tone_low.wav", "tone_high.wav"));
        send(service.getPlayAction(), 0);
        assertEquals("tone_low.wav", service.getNowPlayingText());
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        send(service.getNextAction(), 0);
        assertEquals("tone_high.wav", service.getCurrentItem().uri);
        send(service.getPreviousAction(), 0);
        assertEquals("tone_low.wav", service.getCurrentItem().uri);
        send(service.getStopAction(), 0);
        assertEquals(-1, service.getCurrentPosition());
        // Each play goes through Preparing, the now-playing title and Playing. The seek shows as
        // at 400, and stop ends with Stopped.
        assertEquals(asList("Preparing", "tone_low.wav", "Playing", "Paused", "Playing", "at 400",
                "Preparing", "tone_high.wav", "Playing", "Preparing", "tone_low.wav", "Playing", "Stopped"), events);
    }

    @Test
    public void unplayableTrackReportsAnErrorAndStops() {
        service.setPlaylist(playlist("Audio233069/missing", "missing.wav"));
        send(service.getPlayAction(), 0);
        // missing.wav cannot be played, so Stopped is broadcast first and then the
        // error_playing_track text.
        assertEquals(asList("Stopped", app.getString(R.string.error_playing_track)), events);
    }

    /** Plays from first and records the current index at each track, until playback stops or 4 tracks. */
    private List<Integer> playToEnd(Playlist list, int first) {
        service.setPlaylist(list);
        send(service.getPlayAction(), first);
        List<Integer> played = new ArrayList<>();
        // Each round records the index and advances the looper by one track length of 1000 ms, so
        // one track ends per round. The limit of 4 rounds stops modes that never end.
        for (int i = 0; i < 4 && service.isPlaying(); i++) {
            played.add(list.getCurrentIndex());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        return played;
    }

    @Test
    public void trackEndsFollowRepeatAndShuffleModes() {
        Playlist list = playlist("Audio233069/three", W + "a", W + "b", W + "c");
        // Traced: with repeat off and starting from 0, the tracks run 0, 1, 2 and playback stops.
        // ONE_TRACK from 1 stays on 1 until the limit. ALL_TRACKS from 1 wraps as 1, 2, 0, 1.
        assertEquals(asList(0, 1, 2), playToEnd(list, 0));
        assertTrue(service.isStopped());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(asList(1, 1, 1, 1), playToEnd(list, 1));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(asList(1, 2, 0, 1), playToEnd(list, 1));
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        // With shuffle on and current index 2, play follows shuffleOrder exactly. The order holds
        // each of the three tracks once, and playback stops after the last.
        assertEquals(list.shuffleOrder, playToEnd(list, 2));
        assertEquals(3, new HashSet<>(list.shuffleOrder).size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() throws Exception {
        Playlist saved = playlist("Audio233069/saved", W + "a", W + "b");
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio233069_playlist.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        service.setPlaylist(playlist("Audio233069/held", W + "x"));
        Intent load = Audio233069_PlaylistManager.createLoadIntent(app, "Audio233069_playlist.json");
        // The play intent names the saved playlist's id and a PendingIntent that loads it, while
        // the service holds another playlist. The service stops and starts the load service
        // instead of playing.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // A playlist with a different id, reported before the load runs, must not be played. After
        // the manager runs, the saved list is current at index 1, which is W + b.
        AudioService.onPlaylistLoaded(playlist("Audio233069/other", W + "y"));
        Robolectric.buildService(Audio233069_PlaylistManager.class, started).create().startCommand(0, 1);
        TrackInfoTest.await(service::isPlaying);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(W + "b", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndShuffleRules() {
        Playlist list = playlist("Audio233069/rules", W + "a", W + "b", W + "c");
        // Traced with repeat off from index 0: next(MANUAL) gives 0 and previous gives -1, leaving
        // the index at 0. Under ONE_TRACK a manual next still moves to 1. Under ALL_TRACKS,
        // previous goes to 0 and then wraps to 2.
        assertEquals(0, list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, list.next(Playlist.AdvanceType.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from a one-entry shuffleOrder at current index 2, next rebuilds the order to
        // hold all three tracks, led by 2 and then by the index it returned.
        list.shuffleOrder = new ArrayList<>(asList(0));
        int next = list.next(Playlist.AdvanceType.MANUAL);
        assertEquals(3, new HashSet<>(list.shuffleOrder).size());
        assertEquals(asList(2, next), list.shuffleOrder.subList(0, 2));
        // isSameAs compares ids only: the same id with other tracks matches, while the same tracks
        // under another id do not.
        assertTrue(list.isSameAs(playlist("Audio233069/rules", W + "z")));
        assertFalse(list.isSameAs(playlist("Audio233069/other", W + "a", W + "b", W + "c")));
        assertTrue(Playlist.isExpandable(app));
    }
}
