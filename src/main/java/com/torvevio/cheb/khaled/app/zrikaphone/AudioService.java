/*
 * Plays a Playlist's tracks, with one MediaPlayer at a time. onStartCommand handles the play,
 * pause, stop, previous and next intents. A PLAY naming a playlist other than the held one sends
 * the request's PendingIntent to have it loaded, and the static onPlaylistLoaded, reached through
 * the instance field, later plays it on the main thread. play builds and prepares a new player,
 * onPrepared starts it, onCompletion advances by the playlist's modes, and onError releases it;
 * every change of state goes through setState, which mirrors it onto the playlist and broadcasts
 * it locally.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a {@link Playlist} with {@link MediaPlayer}: assets under the playlist's
 * folder, files and web URLs. Started with the actions that its getters name, bound for its
 * getters, and telling its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isTrackLoaded counts only Playing and
     * Paused, so duration and position read -1 while preparing or stopped.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.torvevio.cheb.khaled.app.zrikaphone.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, which the playlist manager's calls reach. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int queuePosition;

    /**
     * Null until setPlaylist; while it is null, PREVIOUS and NEXT are ignored and play returns at
     * once.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Released and nulled by release; every new track gets a fresh player.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Kept across intents: an intent without EXTRA_PLAYER_TYPE leaves the last value, which each
     * state broadcast carries.
     */
    private int playerType;
    /** Set while a PLAY waits for its playlist to be loaded; clearing it drops that play. */
    private boolean autoPlay;
    /**
     * Overwritten by each PLAY that needs a load, so only the latest requested playlist is played
     * when it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so the work of onPlaylistLoaded runs on the main thread whichever
     * thread calls it.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler and broadcastManager are set, because onPlaylistLoaded uses them
        // through instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Clears instance only while it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // A missing index becomes 0; playFrom also falls back to 0 for an index outside
                // the playlist.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A PLAY without a playlist id plays from the held playlist.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Not the playlist held: have it loaded, and play once onPlaylistLoaded hands it over.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    autoPlay = true;
                    // If the PendingIntent was cancelled, autoPlay is cleared so a later
                    // onPlaylistLoaded does not start playback.
                    try {
                        ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                } else {
                    playFrom(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE acts only while Playing; one that comes during Preparing is ignored and
                // the track starts once prepared.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
                // play checks the index the playlist returns and ignores one that is not valid.
                play(playlist.previous());
            } else if (playlist != null && ACTION_NEXT.equals(action)) {
                play(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        // The system does not restart this service on its own after killing it.
        return START_NOT_STICKY;
    }

    /** Hands a loaded playlist to the running service, which plays it when a PLAY waits for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both the autoPlay flag and the id must match, so a playlist that no PLAY
                    // waits for is ignored.
                    if (service.autoPlay && service.pendingPlaylistId.equals(loaded.id)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.playFrom(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Plays a PLAY's index, or the first track when the index is none of the playlist's. */
    private void playFrom(int index) {
        // Example: a PLAY with index 7 on a five-track playlist plays track 0; with no playlist
        // held, play returns without effect.
        play(playlist != null && !playlist.isValidIndex(index) ? 0 : index);
    }

    /** Plays the item at index, or resumes it when it is the paused one. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // A paused player is resumed only for the same track, compared by normalized URI and
        // title; any other index builds a new player.
        if (state == State.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before a new one is built, so only one exists at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder: folder music and URI a.mp3
                // open music/a.mp3; with no folder the URI is the asset path itself.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state is set before the now-playing text is read, so getNowPlayingText gives the
            // title rather than the no-track string.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException e) {
            // A data source failure takes the same path as a playback error: release, Stopped and
            // an error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
        // Stopping also ends the service, so a later command creates it anew.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A queued start is used once and reset: queuePosition 30000 starts the track at 30
        // seconds, and the next track starts at 0 unless it is set again.
        if (queuePosition > 0) {
            mp.seekTo(queuePosition);
            queuePosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** Goes on as the playlist's repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A negative index means the playlist's modes allow no next track, so the service stops.
        int next = playlist.next(Playlist.AdvanceType.TRACK_ENDED);
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track)));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state onto the held playlist.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service carries the DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The item loaded into the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    /** A prepared track is in the player. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** In milliseconds, -1 for none. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** In milliseconds, -1 for none. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            // The seek is broadcast with the requested position; with no loaded track the call
            // does nothing.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public String getNowPlayingText() {
        // Stopped always shows the no-track string, even while an item is still held.
        return currentItem == null || state == State.Stopped ? getString(R.string.no_track)
                : currentItem.title;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
}
