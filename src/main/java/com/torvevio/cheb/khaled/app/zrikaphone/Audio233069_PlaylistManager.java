package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands, manages and saves local
 * {@link Playlist}s in its own thread for Audio233069.
 */
public class Audio233069_PlaylistManager extends IntentService {

	/** Action to load a playlist. */
	private static final String ACTION_LOAD = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.LOAD";

	/** Action to expand a playlist. */
	private static final String ACTION_EXPAND = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.EXPAND";

	/** Action to save a playlist. */
	private static final String ACTION_SAVE = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.SAVE";

	/** Action to cancel playlist loading and/or expanding. */
	private static final String ACTION_CANCEL = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.CANCEL";

	/** Action to inform that the current playlist is now loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Action to inform that the current playlist was not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Action to inform that the current playlist is now fully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Action to inform that the current playlist is now fully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Action to inform that an error occurred. */
	public static final String BROADCAST_ERROR = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.ERROR";

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** File name. */
	public static final String EXTRA_FILENAME = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILENAME";

	/** Maximum allowable age specified in milliseconds. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Playlist identifier. */
	public static final String EXTRA_PLAYLIST_ID = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.PLAYLIST_ID";

	/** Files array resource identifier. */
	public static final String EXTRA_FILES_RES_ID = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID";

	/** Titles array resource identifier. */
	public static final String EXTRA_TITLES_RES_ID = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID";

	/** Descriptions array resource identifier. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Track types array resource identifier. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether or not to save the newly expanded current playlist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The {@link PlaylistStatus} when an error occurred.
	 */
	public static final String EXTRA_STATUS = "com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.STATUS";

	/** Preference name used to save status of playlist loading, expanding, etc. */
	private static final String PLAYLIST_MANAGER_PREFS = "com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager";

	/** Name of shared preference used to save playlist status. */
	private static final String PREFS_STATUS = "STATUS";

	/** The {@link PlaylistStatus}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The cancelled flag. */
	private volatile boolean cancelled;

	/** The {@link Playlist.PlaylistFile}. */
	private volatile Playlist.PlaylistFile playlistFile;

	/** The {@link Playlist.PlaylistExpander}. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Broadcaster of loading success/error messages. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The default constructor.
	 */
	public Audio233069_PlaylistManager() {
		// IntentService uses this name for its worker thread. Intents are handled there one at a
		// time.
		super("Audio233069_PlaylistManager");
	}

	/**
	 * Factory method to create an intent to load a playlist.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param filename
	 *            The filename.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio233069_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent defaults to
		// one day, 24 x 60 x 60 x 1000 = 86400000 ms.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Attempts to load a playlist.
	 * 
	 * @param filename
	 *            The filename.
	 * @param maxAgeInMilliseconds
	 *            The maximum age in milliseconds.
	 * @return The playlist or <code>null</code> if not found on the device.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile(); // Instantiate the playlist file.
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename); // Load the playlist file.
				if (!playlistFile.isBusy()
						&& playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					// A positive maximum age rejects playlists older than it.
					long age = now - playlistFile.timestamp;
					// With a positive limit, a timestamp in the future gives a negative age and is
					// rejected. With a limit of 86400000, a playlist saved two hours ago has an
					// age of 7200000 and counts as fresh.
					if (maxAgeInMilliseconds <= 0
							|| (age >= 0 && age <= maxAgeInMilliseconds)) {
						playlist = new Playlist(playlistFile, this);
						// FRESH is persisted before AudioService is told, so status readers
						// already see it during that call.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last known playlist status.
	 * 
	 * @param contextWrapper
	 *            The {@link ContextWrapper}.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains(PREFS_STATUS)) {
			// valueOf throws for an unknown name. Stored values come only from setStatus via
			// name(), so renaming a PlaylistStatus constant breaks statuses persisted before the
			// rename.
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns this playlist manager's action prefix.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFS.concat(".");
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attempts to save a playlist.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename.
	 */
	private final void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, and broadcastError then omits it.
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
				DataOutputStream dos = null;
				BufferedOutputStream bos = null;
				try {
					// Save the content.
					bos = new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE));
					dos = new DataOutputStream(bos);
					playlistFile.write(dos);
					playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
				} catch (IOException e) {
					// The state is marked FAILED before rethrowing, so onDestroy and other readers
					// never see WRITING left behind.
					playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					throw e;
				} finally {
					// Closing dos also closes bos. If openFileOutput threw, dos is still null and
					// nothing is closed.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				// SAVED is set and broadcast only after the stream has been flushed and closed.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current {@link PlaylistStatus}.
	 * 
	 * @param status
	 *            The {@link PlaylistStatus}.
	 */
	private final void setStatus(final PlaylistStatus status) {
		// The field supplies EXTRA_STATUS in the broadcasts below.
		this.status = status; // Track the status.

		// Persist the status so that it can be read via readStatus.
		final SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error using the supplied playlist identifier.
	 * 
	 * @param filename
	 *            The filename.
	 * @param id
	 *            The playlist identifier.
	 */
	private final void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so setStatus must run before broadcastError.
		// Every caller does this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// These helpers read the persisted status, not the field, so they need no running service
		// instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and savePlaylist broadcast through this, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished read or write unless a save is in progress.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.FileState.READING
						|| playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; // Cancel.
		}
		// Only a running expansion is cancelled.
		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED
						|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
			playlistExpander.cancel(); // Cancel expansion.
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
						maxAgeInMilliseconds);
				// A cancel from onStartCommand, a file still busy, or a cancelled expander wins
				// over a loaded playlist.
				if (cancelled || (playlistFile != null && playlistFile.isBusy())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
				// the file stayed busy or failed without an exception.
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast so receivers can fetch it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// A local copy keeps a concurrent setCurrentPlaylist from changing the source
				// partway through expansion.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourceId = source.id;
				// An absent id arrives as 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				} else if (source != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(source.id,
								source.source);
						if (playlistExpander != null) {
							final String[] trackUrls = resources
									.getStringArray(filesResId);
							final String[] trackNames = resources
									.getStringArray(titlesResId);
							final String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source's timestamp and counts, so
							// the age check in loadPlaylist still measures from the original save.
							playlistExpander.timestamp = source.timestamp;
							playlistExpander.trackCount = source.trackCount;
							playlistExpander.count = source.count;
							playlistExpander.source = source.origin;
							playlist = playlistExpander.expand(trackUrls,
									trackNames, trackDescriptions, trackTypes)
									.build();
						}
					}
				}
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers are
					// told. Saving happens only after the EXPANDED broadcast.
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current when the intent is handled. A null
				// playlist yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running in onHandleIntent. The volatile fields make these
			// writes visible to the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing clears this flag, so it stays set for the rest of this service instance.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
