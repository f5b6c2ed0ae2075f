/*
 * Exercises the Audio233069 player screen end to end under Robolectric. Host launches it as
 * Android does, runs each started service in a single instance, and settles until the app is
 * quiet. setUp registers fake durations for the two asset tones and the web track, keyed by a
 * DataSource string built from the asset's offset, before launching; tearDown destroys the
 * activity and resets DataSource. Helpers find rows, read texts, click views, toolbar items or
 * context-menu entries, and each one settles afterwards so started services run before any
 * assertion. A local TestServer acting as proxy stands in for the web and stream hosts in the
 * info, share and cache tests.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The player screen, started as Android starts the launcher activity; one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {
    /** Android's own managed dialogs (prepared on every show, kept across recreation), not Robolectric's. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands for; every reflector call below goes to it.
         */
        @RealObject private Activity real;

        @ForType(Activity.class)
        interface Dialogs {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        /**
         * Forwards to the real Activity.showDialog, so dialogs are created and prepared by the
         * activity's own callbacks.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }
    }

    /**
     * URI of the web track. Tests that actually fetch it route the request through
     * TestServer.proxyAll.
     */
    private static final String WEB = "http://audio.example.invalid/tone.wav";
    /**
     * JUnit makes a new test object for each test, so every test gets a fresh Host and fresh
     * service instances.
     */
    private final Host host = new Host();
    private Audio233069 activity;

    /** The media data source of an asset track, by its offset in the package. */
    private DataSource asset(String file) throws Exception {
        // An asset's descriptor gives its start offset within the package. "asset" plus that
        // offset, for example "asset1234", is the same key the transform in setUp makes for any
        // descriptor the player opens.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio233069/" + file)) {
            return DataSource.toDataSource("asset" + fd.getStartOffset());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every descriptor source becomes "asset" plus its offset, so the media info registered
        // below matches whatever the player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        // 61000 ms shows as 1:01. 3723000 ms is 3723 s, which is 1 h 2 min 3 s and shows as
        // 1:02:03.
        ShadowMediaPlayer.addMediaInfo(asset("tone_low.wav"), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("tone_high.wav"), new ShadowMediaPlayer.MediaInfo(3723000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Launched only after the media info is registered, since the screen can touch its tracks
        // as soon as it starts.
        activity = (Audio233069) host.launch();
    }

    /** LocalBroadcastManager and DataSource outlive a test: the screen's receivers must go with it. */
    @After
    public void tearDown() {
        // Runs the lifecycle down in Android's order: pause, stop, destroy.
        host.controller.pause().stop().destroy();
        DataSource.reset();
    }

    private View row(int position) {
        // Works only for rows that are laid out; findViewHolderForAdapterPosition returns null
        // otherwise.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        // settle() runs any services the click started, so assertions see their effect.
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * performIdentifierAction handles the item as a tap would, then settle() runs what it started.
     */
    private void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses a row: the titles of its context menu. */
    private List<String> menuTitles(int position) {
        // The long press opens the row's context menu as an AlertDialog list, and its adapter
        // items are read back as strings.
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    private void contextMenu(int position, int title) throws Exception {
        // indexOf gives -1 for a title that is absent, so asking for an item not in the menu
        // clicks nothing valid.
        int index = menuTitles(position).indexOf(activity.getString(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** The actions the screen sent the playlist manager, last part only. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            // Only starts of the playlist manager count, each cut down to its action's last
            // segment, for example LOAD.
            if (intent.getComponent().getClassName().equals(Audio233069_PlaylistManager.class.getName())) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void startShowsTitleTracksControlsAndNoTrack() {
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Four tracks: the two asset tones, the web tone and the live stream.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Web tone", text(row(2), R.id.row_title));
        // The list holds a web track, so the manager built it: no saved list, then expanded.
        assertEquals(asList("LOAD", "EXPAND"), managerActions());
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        // Play with no current track starts the first one, Low tone.
        click(R.id.play);
        assertEquals("Low tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        // Tapping the track that is already playing keeps it playing.
        row(0).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Low tone", text(screen, R.id.track_title));
        // Position 0 shows as 0:00, and the 61000 ms duration as 1:01.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("1:01", text(screen, R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows its state icon. INVISIBLE rather than GONE keeps the other
        // rows' layout unchanged.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("High tone", service().getCurrentItem().title);
        // The 3723000 ms duration of High tone shows with an hour field, 1:02:03.
        assertEquals("1:02:03", text(screen, R.id.time_total));
        click(R.id.prev);
        assertEquals("Low tone", service().getCurrentItem().title);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser set to true makes the screen seek the service; 30000 ms then shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Idles the main looper so the work the change posted there runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    private boolean checked(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuOutliveARestart() throws Exception {
        // Starting from the default, three clicks cycle through ONE_TRACK, ALL_TRACKS and OFF,
        // each with its own toast.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Menu items set a mode directly and do not cycle.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // A full destroy and relaunch on the same Host keeps the same service instance, so the new
        // screen must show the modes set before.
        host.controller.pause().stop().destroy();
        activity = (Audio233069) host.launch();
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
        // The repeat button's drawable must be the one for repeating a single track.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageButton)
                activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /** The track-info dialog once it shows. */
    private View infoDialog() throws Exception {
        // Waits for both the activity's flag and a dialog that is actually showing.
        TrackInfoTest.await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsStreamFiguresOrEmbeddedTitleAndHidesEmptyRows() throws Exception {
        try (TestServer server = new TestServer()) {
            // Fields as the assertions read them: 12 listeners, stream up, 30 peak, 100 max, 9
            // unique, 128 kbps bitrate, and the song title.
            server.serve("/7.html", "text/html", "<body>12,1,30,100,9,128,Song A</body>".getBytes());
            // Routes the app's HTTP requests to this server, so the live stream's info lookup
            // reaches the page above.
            server.proxyAll();
            contextMenu(3, R.string.audio_context_menu_track_info);
            View info = infoDialog();
            assertEquals("Live stream\n\nSong A", text(info, R.id.title_text));
            assertEquals("Stream is up\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("A live stream", text(info, R.id.description_text));
            // Fields with no value hide their heading, divider line and text.
            for (int id : new int[] { R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text,
                    R.id.year_heading, R.id.year_text }) {
                assertEquals(View.GONE, info.findViewById(id).getVisibility());
            }
        }
        // Closing the first dialog makes infoDialog wait for a new one.
        ShadowDialog.getLatestDialog().cancel();
        // Keyed by the same asset source, so the embedded title appears after the list title with
        // a blank line between them.
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_low.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Embedded low");
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Low tone\n\nEmbedded low", text(infoDialog(), R.id.title_text));
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings app-op, which is how the system records the user's answer.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setAsSoundAsksForWriteSettingsAndStorageThenReachesTheServiceButRefusesLiveStreams()
            throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with write settings refused, so the screen must ask for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The explanation dialog; its positive button opens the system's write-settings screen.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allows write settings, then returns from that screen as the system would.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Once write settings are allowed, storage is the next permission requested.
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage);
        // The permission is granted before the result is delivered, so the screen sees it as held.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        // The last started service must be SetRingtoneService, carrying the item and the ringtone
        // type.
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        String extra = "com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.";
        assertEquals("tone_low.wav", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(extra + "RINGTONE_TYPE", 0));

        // Count taken before the attempt. A live stream is refused with a toast and nothing new is
        // started.
        int count = host.started.size();
        contextMenu(3, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(count, host.started.size());
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheListeningToTextWithAWebTracksUri() throws Exception {
        contextMenu(0, R.string.audio_context_menu_share);
        // A local track shares only its title; the web track also shares its URI. The toolbar
        // share uses the list title until a track is current.
        assertEquals("Listening to Low tone", shared());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Web tone " + WEB, shared());
        menu(R.id.share);
        assertEquals("Listening to Audio", shared());
        row(2).performClick();
        host.settle();
        menu(R.id.share);
        assertEquals("Listening to Web tone " + WEB, shared());
    }

    @Test
    public void menuRefreshesWithTheSpinnerStopsAndGoesToTheCurrentTrack() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        Playlist before = ((TrackListAdapter) list.getAdapter()).playlist;
        // The refresh item's action view is the spinner: expanded while the refresh runs and
        // collapsed once it settles.
        android.view.MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The refresh must hand the adapter a new playlist object with the same four tracks.
        assertNotSame(before, ((TrackListAdapter) list.getAdapter()).playlist);
        assertEquals(4, list.getAdapter().getItemCount());

        row(1).performClick();
        host.settle();
        // Stopping clears the track title to an empty string, so going to the current track finds
        // none and shows a toast.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopSavesAndRestartReloadsThePlaylistAndRecreationKeepsTheInfoDialog() throws Exception {
        // Stopping the screen saves the playlist to its file.
        host.controller.pause().stop();
        host.settle();
        assertEquals(asList("LOAD", "EXPAND", "SAVE"), managerActions());
        assertTrue(host.app.getFileStreamPath("Audio233069_playlist.json").exists());
        host.controller.restart().resume();
        host.settle();
        // The loaded list is saved back with the screen's shuffle and repeat modes.
        assertEquals(asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), managerActions());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter shows the manager's current playlist itself, not a copy.
        assertSame(Audio233069_PlaylistManager.getCurrentPlaylist(), ((TrackListAdapter) list.getAdapter()).playlist);
        assertEquals("Live stream", text(row(3), R.id.row_title));

        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("High tone", text(infoDialog(), R.id.title_text));
        // Recreation must bring the track-info dialog back with the same track, which depends on
        // the managed-dialog shadow above.
        activity = (Audio233069) host.controller.recreate().get();
        host.settle();
        assertEquals("High tone", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoCallbacksFillAndShowTheDialogOrCloseTheProgressWithAToast() throws Exception {
        // Item 1 is High tone.
        AudioItem track = ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(1);
        TrackInfo info = new TrackInfo();
        info.details = new TrackDetails();
        info.details.artist = "Artist A";
        info.details.genre = "Pop";
        // The track's own title is used, and only the fields present are shown. The genre is
        // stored on the activity.
        new TrackInfoLoadCallback(activity, track).onTrackInfo(info);
        View dialog = infoDialog();
        assertEquals("High tone", text(dialog, R.id.title_text));
        assertEquals("Artist A", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
        assertEquals("Pop", activity.genre);
        ShadowDialog.getLatestDialog().cancel();

        // An info with no details hides the artist row.
        new TrackInfoLoadCallback(activity, track).onTrackInfo(new TrackInfo());
        assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
        // After both errors errorMessage holds "gone", the message passed with code -1, not the
        // later one.
        new TrackInfoLoadCallback(activity, track).onError("gone", -1);
        new TrackInfoLoadCallback(activity, track).onError("other", -2);
        assertEquals("gone", activity.errorMessage);

        // Shows the progress dialog that ShowTrackInfoError must dismiss before it shows its
        // toast.
        activity.showDialog(Audio233069.DIALOG_GETTING_TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        new ShowTrackInfoError(activity).run();
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** Settles the app until done, as a download on its worker thread needs. */
    private void until(BooleanSupplier done) throws Exception {
        // Up to 50 rounds. Each settle needs ten quiet passes with 20 ms sleeps, at least 200 ms,
        // so the wait can take ten seconds or more.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The web track's host, reached through the JVM's proxy setting, on storage with room. */
    private TestServer webHost() throws Exception {
        // Reports mounted storage with 100000 total, free and available blocks, so the storage
        // shows room for the 40000-byte body.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TestServer server = new TestServer().serve("/tone.wav", "audio/x-wav", new byte[40000]);
        server.proxyAll();
        return server;
    }

    @Test
    public void downloadAndPlayCachesTheWebTrackThenPlaysIt() throws Exception {
        // The same cache instance that Host answered the screen's bind with.
        AudioCacheService cache = host.service(AudioCacheService.class);
        try (TestServer server = webHost()) {
            contextMenu(2, R.string.audio_context_menu_download_and_play);
            until(() -> service().isPlaying());
        }
        // The cached file holds the full 40000-byte body, checked after the server has closed.
        assertEquals(40000, new File(cache.getPath(WEB)).length());
        assertEquals("Web tone", service().getCurrentItem().title);
    }

    @Test
    public void cacheDeleteAndCancelTheWebTrackFromItsContextMenu() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The live stream's menu offers no offline save.
        assertFalse(menuTitles(3).contains("Save for offline"));
        try (TestServer server = webHost()) {
            contextMenu(2, R.string.audio_context_menu_cache_audio);
            until(() -> cache.isDownloaded(WEB));
            File file = new File(cache.getPath(WEB));
            assertTrue(file.exists());
            contextMenu(2, R.string.audio_context_menu_delete_cached);
            until(() -> !file.exists());
            assertFalse(cache.isDownloaded(WEB));

            // Slows the server so the download is still running when the cancel is picked.
            server.slowMillis = 100;
            contextMenu(2, R.string.audio_context_menu_cache_audio);
            until(() -> cache.getItem(WEB).state == CacheItem.Status.DOWNLOADING);
            contextMenu(2, R.string.audio_context_menu_cancel_download);
            until(() -> cache.getItem(WEB).state == CacheItem.Status.CANCELLED);
            // A cancelled download leaves neither a cached entry nor a file.
            assertFalse(cache.isDownloaded(WEB) || file.exists());
        }
    }

    @Test
    public void resetPauseAndStopFromTheContextMenuActOnTheCurrentTrack() throws Exception {
        row(0).performClick();
        host.settle();
        // Pause appears only in the current track's menu.
        assertFalse(menuTitles(1).contains("Pause"));
        // Moves the position first so resetting it has a visible effect.
        service().seekTo(30000);
        contextMenu(0, R.string.pause);
        assertTrue(service().isPaused());
        contextMenu(0, R.string.audio_context_menu_reset_position);
        assertEquals(0, service().getCurrentPosition());
        contextMenu(0, R.string.stop);
        assertTrue(service().isStopped());
    }

    @Test
    public void cacheSyncMarksARemovedFileNotDownloadedAndRedrawsTheList() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        try (TestServer server = webHost()) {
            contextMenu(2, R.string.audio_context_menu_cache_audio);
            until(() -> cache.isDownloaded(WEB));
        }
        // The file is deleted behind the cache's back, so only a sync can notice it is gone.
        assertTrue(new File(cache.getPath(WEB)).delete());
        // A one-element array so the anonymous observer can increment it.
        int[] redraws = { 0 };
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redraws[0]++;
                    }
                });
        // A full stop and restart must notice the missing file, mark it not downloaded and notify
        // the list at least once.
        host.controller.pause().stop().restart().resume();
        until(() -> !cache.isDownloaded(WEB));
        assertTrue(redraws[0] > 0);
    }
}
