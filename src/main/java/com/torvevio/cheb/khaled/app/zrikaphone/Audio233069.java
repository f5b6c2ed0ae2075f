/*
 * Shows one audio playlist as a list with a player bar, drives playback through a bound
 * AudioService and keeps cache state through a bound AudioCacheService. The playlist is built at
 * once from resource arrays, or requested from the Audio233069_PlaylistManager service, whose
 * load, expand and save results come back as local broadcasts; PlaylistManagerReceiver merges them
 * with the service's playlist and redraws the list. onStart binds both services and registers
 * three receivers, and onStop saves the playlist and undoes each binding and registration. Player
 * broadcasts move the seek bar, time labels and play/pause buttons, and set-as-sound requests
 * cross permission steps, with pendingRequestCode and pendingTrackIndex carried between callbacks.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player bar and its own row click and row
 * context-menu listener for TrackListAdapter, so the list rows, the player buttons and the context
 * menu all end in methods of this class.
 */
public class Audio233069 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackContextListener {
	/**
	 * Context-menu group ids: onTrackContextMenu passes one as groupId and the track position as
	 * itemId, and onContextItemSelected switches on the group and takes the position back from the
	 * item id. MENU_GROUP_PLAY_CONTEXT is handled exactly like MENU_GROUP_PLAY.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_AUDIO = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_AUDIO = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CONTEXT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Preparing
	 * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and DIALOG_TRACK_INFO then shows what
	 * the fetch produced.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The three set-as codes serve as runtime permission request codes and as pendingRequestCode
	 * values. REQUEST_CAN_WRITE_SETTINGS is the startActivityForResult code for the write-settings
	 * screen; its value is kept apart from 1 to 3 so onActivityResult can tell it apart.
	 */
	private static final int SET_RINGTONE_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_CODE = 2;
	private static final int SET_ALARM_SOUND_CODE = 3;
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

	/**
	 * 24 × 60 × 60 × 1000 = 86400000, one day, passed to loadPlaylist as the maximum age of the
	 * saved playlist file. onCreate passes 0 instead while a track-info dialog is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * PLAYLIST_MODE and REPEAT_MODE are written to the named file from getPrefs as enum names.
	 * LIST_INDEX_PREF, PLAYER_STATE_PREF and CURRENT_TRACK_IDX go to getPreferences(MODE_PRIVATE),
	 * which is a separate file private to this activity.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_IDX = "currentTrack";
	/**
	 * Extras on the intents that start AudioService: the index of the track to play and the player
	 * type, which is 0 wherever this class sets it.
	 */
	private static final String PLAYING_TRACK_INDEX = "com.torvevio.cheb.khaled.app.zrikaphone.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.torvevio.cheb.khaled.app.zrikaphone.extra.PLAYER_TYPE";

	/**
	 * Position of this class in R.array.activity_000_classes, found once in onCreate and left at
	 * -1 when no entry matches. Share actions pass it to ActivityTitles as the fallback text.
	 */
	int activityIndex = -1;
	/**
	 * Static, so every instance of this activity shares one lookup; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
	/**
	 * True when the playlist comes from the playlist manager service rather than from fixed
	 * resource arrays. It is saved across recreation, and it decides whether onRestart reloads and
	 * whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. A spinner request made before then is
	 * recorded in progressWhenReady and replayed when the menu is built; needRefreshAction decides
	 * whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both hold the same tracks, after which the activity and the service change one shared
	 * object.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private CacheEventListener playlistState;
	/**
	 * showingTrackInfo is true from showTrackInfo until the info dialog is dismissed or cancelled.
	 * The trackInfo fields hold the text of the dialog's rows and are all written to the instance
	 * state, so the dialog comes back with the same text after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Filled with the rest by TrackInfoLoadCallback, ShowTrackDetailsCallback and
	// ShowTrackInfoWithoutDetails; the dialog's rows above hold what they show.
	String errorMessage;
	String genre;
	int duration;
	/**
	 * The track whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null
	 * value makes onCreate treat the restart as one with a fetch in flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by each task callback.
	 */
	MetadataLoadTask pendingMetadataTask;
	/**
	 * Only restored from the bundle and compared in isNewHtml. A live stream whose uri equals it
	 * gets an empty StreamInfo instead of a new fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so that it
	 * can be saved and compared with R.string.no_track.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so that quick mode changes replace the visible text instead
	 * of queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Starting colors for the player icons. applyToolbarTheme replaces both during onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int iconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
	 * called and is cleared only in onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean canRingtone = true;
	private boolean canNotification = true;
	private boolean canAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean cacheBound;
	private boolean flashVisible = false;
	private int toolbarColor;
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by refreshList or by onServiceConnected, whichever first runs with both a playlist and
	 * a service.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Carry one set-as-sound request across the rationale dialog, the settings screen and the
	 * permission callbacks. Each path that ends the flow puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private static boolean defaultFlag = true;
	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (flashVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				flashVisible = !flashVisible;
			}
		}
	});

	/**
	 * Lower-cases the fixed prefix, giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233069_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that may act as parent. onCreate scans the same array to
		// find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Left empty, so the superclass's handling of this callback is not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. The constants are TYPE_RINGTONE =
	 * 1, TYPE_NOTIFICATION = 2 and TYPE_ALARM = 4, so 3 and every other value throw
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int soundTypeString;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeString = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeString = R.string.notification_sound;
			break;
		case 3: // fall-through
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		case RingtoneManager.TYPE_ALARM:
			soundTypeString = R.string.alarm_sound;
			break;
		}

		return getString(soundTypeString);
	}

	/**
	 * Builds share text for one track. For title "Song", artist "A", no album and year "1999" the
	 * result is "Song (A, 1999)"; for a web URL a space and the uri are appended. Without a title
	 * the uri alone is used. Even an empty title is still wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem trackItem) {
		String title = "";

		if (trackItem != null) {
			String songTitle = trackItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				title = songTitle;
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses are written only when at least one of artist, album and year is
				// non-empty, and the present parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) { // && !hasArtist
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else { // only hasYear
						title += year;
					}
					title += ")";
				}
				if (trackItem.isWebUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackItem.uri;
				}
			} else {
				// With no title the bare uri stands in. A null item, or one with neither title nor
				// uri, leaves title as "".
				String fileName = trackItem.uri;
				if (fileName != null && fileName.length() > 0) {
					title = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
				// Each of these is offered where its handler in onContextItemSelected acts.
				if (track.isDownloadable() && !track.type.isLiveStream()) {
					menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
							R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_CACHE_AUDIO, position, Menu.NONE,
							R.string.audio_context_menu_cache_audio);
				}
				// The cache state is read only while the cache service is bound; otherwise it
				// stays null and the cancel-download entry is left out.
				CacheItem.Status cacheState = audioCacheService != null
						? audioCacheService.getItem(track.uri).state : null;
				if (cacheState == CacheItem.Status.QUEUED
						|| cacheState == CacheItem.Status.DOWNLOADING)
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_PLAY, position, Menu.NONE,
						R.string.play);
				// Pause, stop and reset are offered only for the row that is current in the
				// playlist the service holds, because their handlers act on the service's current
				// track.
				if (audioService != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					menu.add(MENU_GROUP_PAUSE, position, Menu.NONE,
							R.string.pause);
					menu.add(MENU_GROUP_STOP, position, Menu.NONE,
							R.string.stop);
					menu.add(MENU_GROUP_RESET_POSITION, position, Menu.NONE,
							R.string.audio_context_menu_reset_position);
				}
				if (audioCacheService != null && audioCacheService.isDownloaded(track.uri))
					menu.add(MENU_GROUP_DELETE_CACHED, position, Menu.NONE,
							R.string.audio_context_menu_delete_cached);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as judged by isTelephonyAvailable.
			if (canRingtone && isTelephonyAvailable())
				menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			if (canNotification)
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			if (canAlarm)
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(MENU_GROUP_SHARE_AUDIO, position, Menu.NONE,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager service to load "Audio233069_playlist.json", accepting a saved
	 * copy no older than maxAge. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent(
				"com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.LOAD",
				null, this, Audio233069_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILENAME",
				"Audio233069_playlist.json");
		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(playlistIntent);
	}

	/**
	 * Second permission step of set-as-sound. The pending fields are written first because the
	 * dialog listeners and onRequestPermissionsResult read them later. There are three paths: show
	 * a rationale and request on OK, request directly, or, when the permission is already held,
	 * run setAsSound at once.
	 */
	private void requestStorageAndSave(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestCode rather than the parameter, because the
							// listener runs after this method has returned;
							// onRequestPermissionsResult switches on this code.
							ActivityCompat.requestPermissions(Audio233069.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: // cancelled or unexpected
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, confirm, cancel);
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(Audio233069.this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
			// onRequestPermissionsResult restarts the set-as process
		} else {
			// Permission already granted.
			switch (pendingRequestCode) {
			// pendingRequestCode was set to requestCode on entry, so this switch acts on the code
			// the caller passed. An unknown code matches no case and only clears the pending
			// fields.
			case SET_RINGTONE_CODE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_CODE:
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_CODE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First permission step, used when the app cannot yet write system settings. After the user
	 * confirms it opens the system screen for this package, and onActivityResult continues the
	 * flow with the pending fields set here.
	 */
	private void requestWriteSettingsAndRetry(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The "package:" scheme followed by the application id points the settings
					// screen at this app's own entry.
					Intent permissionIntent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					permissionIntent.setData(Uri
							.parse("package:com.torvevio.cheb.khaled.app.zrikaphone"));
					startActivityForResult(permissionIntent,
							REQUEST_CAN_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: // cancelled or unexpected
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, confirm, cancel);

		// onActivityResult restarts the set-as process
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the track-info fields and shows the dialog on the UI thread through uiHandler, because
	 * task callbacks call it. The pending fields are cleared at once, so onSaveInstanceState stops
	 * saving the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingMetadataTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio233069.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null info, or one that is the same object as StreamInfo.empty(), gives a
					// dialog with only the item title and the description.
					if (info != null && info != StreamInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						// With a stream title, the dialog title becomes the item title, two line
						// separators and the stream title.
						trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + crlf
								+ crlf + info.getStreamTitle() : item.title;
						// A status value other than 0 counts as online. Then come the current and
						// unique listeners, the peak, the maximum and the bitrate, each on its own
						// line.
						String shoutcastInfo = getString((info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline))
								+ crlf
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ crlf
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ crlf
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ crlf
								+ getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info carries no artist, album or year, so these rows are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio233069.this.showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * TrackInfoLoadCallback hands over the info loaded for item: its details fill the info dialog
	 * (ShowTrackDetailsCallback), an info without details shows it with the item's name alone
	 * (ShowTrackInfoWithoutDetails), and no info closes the progress dialog with the error toast
	 * (ShowTrackInfoError). Posted to uiHandler, since the info may arrive off the main thread.
	 */
	void loadTrackFromTrackInfo(final AudioItem item, final TrackInfo info) {
		uiHandler.post(info == null ? new ShowTrackInfoError(this)
				: info.details == null ? new ShowTrackInfoWithoutDetails(this, item) : new Runnable() {
					@Override
					public void run() {
						new ShowTrackDetailsCallback(Audio233069.this, item).onTrackDetails(info.details);
					}
				});
	}

	/**
	 * Clears the rows that track details do not fill and the scroll position, so that the saved
	 * instance state matches what the info dialog shows.
	 */
	void saveEditState() {
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Stops the pending track-info fetch and forgets its item, so onSaveInstanceState no longer
	 * saves it.
	 */
	void disposeTrackDetailsLoader() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
	}

	/**
	 * Drops the metadata results still queued on uiHandler, the only work posted there, so that a
	 * late result does not replace what the info dialog shows.
	 */
	void cancelMetadataBroadcastInterval() {
		uiHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri gives false; while
	 * lastBadHtml is null every non-null uri counts as new.
	 */
	private boolean isNewHtml(String podcastUrl) {
		boolean ret = false;
		if (podcastUrl != null && !podcastUrl.equals(lastBadHtml)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Applies the mode to both playlists, persists it and shows the message only when it is
	 * non-empty, so the menu path, which passes null, stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		AudioService service = audioService;
		Playlist servicePlaylist = (service != null ? service.getPlaylist()
				: null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				// The service takes the activity's shuffle order when it has no items or the same
				// number of items, so both lists play in one order. With 10 items on each side the
				// order is copied; with 10 against 12 the service shuffles on its own.
				if (playlist != null && playlist.shuffleOrder != null &&
						(servicePlaylist.items == null || servicePlaylist.items.size() == 0
								|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously. The enum name stored here is read back with valueOf
				// in getShuffleMode.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the activity's playlist takes it
	 * directly; the mode is persisted and the message shown as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Hands the new playlist to the audio service, keeping the track that is
	// currently playing selected.
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing is handed over. When the service has no
		// playlist yet, the new one is set directly without matching the current track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				Playlist current = playlist;
				boolean same = true;
				// The same object counts as equal. Otherwise ten fields are compared. At the
				// receiver call sites the playlist field already points at newPlaylist, so the
				// comparison is between the service's playlist and the new one.
				if (current != servicePlaylist) {
					if (current == null
							|| !ObjectUtils.equal(servicePlaylist.title, current.title)
							|| !ObjectUtils.equal(servicePlaylist.id, current.id)
							|| !ObjectUtils.equal(servicePlaylist.origin, current.origin)
							|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.type, current.type)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.position, current.position)
							|| !ObjectUtils.equal(servicePlaylist.items, current.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
						same = false;
					}
				}
				if (!same) {
					// When the service holds a different list, not just a changed copy of this
					// one, the method returns and leaves the service's playlist in place.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when the item at it is still the track
					// the service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						// Otherwise the current track is searched for in the new list, first with
						// equals and then by uri ignoring case. A track at index 5 whose uri
						// differs only in letter case is found by the second loop, giving 5.
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one beyond the new list, leaves the new playlist's
					// selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state before the service
				// receives it, so its list shows the right play state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queuePosition = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
	 * position saved by savePlaybackState is restored from getPreferences.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this,
					Audio233069.this, Audio233069.this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int curIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(curIndex);
			}
		}

		// A pending auto-play track is played only when the service is stopped, or paused on a
		// different playlist, and is consumed even when it is not played. Without one, a track is
		// started only when refreshPending is set.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack < 0) {
				if (!refreshPending) {
					return;
				}
				boolean sameUrl = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !sameUrl))) {
					playTrack(0);
				}
			} else {
				boolean sameUrl = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !sameUrl))) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			refreshPending = false;
		}
	}

	/**
	 * The stored mode wins, defaulting to SEQUENTIAL. A stored name that no longer matches a
	 * constant makes valueOf throw. The playlist or service fallbacks are reached only if getPrefs
	 * returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				AudioService service = audioService;
				shuffleMode = (service != null ? service.getShuffleMode()
						: Playlist.ShuffleMode.SEQUENTIAL);
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				AudioService service = audioService;
				repeatMode = (service != null ? service.getRepeatMode() : Playlist.RepeatMode.OFF);
			}
		}
		return repeatMode;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
	 * file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torvevio.cheb.khaled.app.zrikaphone.AudioActivity",
				MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play: {
				AudioService service = audioService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.queuePosition = 0;
					Intent i = new Intent(service.getPlayAction(), null,
							Audio233069.this, service.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra(PLAYING_TRACK_INDEX, trackIndex);
					i.putExtra(PLAYER_TYPE, 0);
					startService(i);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null,
							Audio233069.this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							Audio233069.this, audioService.getClass());
					startService(i);
				}
				break;

			case R.id.prev:
				// When the service is not on this playlist, previous and next only move the local
				// selection and redraw, so audio from another list keeps playing.
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null,
							Audio233069.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio233069.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;

			case R.id.next:
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null,
							Audio233069.this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio233069.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the four resource arrays and save
		// it afterwards. Its PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started at the
		// end.
		Intent playlistIntent = new Intent(
				"com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio233069_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.identifier = "Audio233069/playlist_715613_408968_233069";
		expander.creation = Playlist.Creation.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		// The built playlist is handed over through the manager's static setter before the service
		// is started.
		Audio233069_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio233069_track_files);
		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio233069_track_titles);
		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio233069_track_descriptions);
		playlistIntent.putExtra(
				"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio233069_track_types);
		playlistIntent
				.putExtra(
						"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILENAME",
						"Audio233069_playlist.json");
		playlistIntent
				.putExtra(
						"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(playlistIntent);

		startRefreshSpinner();
	}

	private boolean isTelephonyAvailable() {
		// A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, a device without a
		// phone radio, blocks ringtones.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Settings.System.canWrite exists from API 23; on older versions the permission to write
	 * settings is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= 23) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise
	 * progressWhenReady makes onCreateOptionsMenu start it.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * SHUFFLE keeps the current drawable with the active color. SEQUENTIAL, and any other value,
	 * resets the plain shuffle drawable with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int shuffleIndicatorColor;
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicatorColor = iconColor;
				break;
			case SEQUENTIAL: // fall-through
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorColor = inactiveIconColor;
				break;
			}
			shuffleIndicator
					.setColorFilter(shuffleIndicatorColor,
							PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon in the active color and ALL_TRACKS the plain icon in the active color. The
	 * last setColorFilter overrides any filter set earlier in the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int repeatIndicatorColor;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicatorColor = inactiveIconColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorColor = iconColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(ThemeUtils.getColor(Audio233069.this,
								R.attr.colorPrimary));
				repeatIndicatorColor = iconColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicatorColor = inactiveIconColor;
			}
			repeatIndicator.setColorFilter(repeatIndicatorColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. Back or a tap
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener);
		builder.setNegativeButton(android.R.string.cancel, confirmListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	private void setPlayPauseVisible(boolean visible) {
		// Pause is shown only when the caller asks and the service holds this playlist; in every
		// other case the play button is shown.
		if (visible && isServicePlayingPlaylist()) {
			visible = true;
		} else {
			visible = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks only that the bound service holds the same playlist, not whether it is playing, so a
	 * paused or stopped service on this list also counts.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist()));
	}

	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			// Removing the pending post and clearing running lets the next pause start blinking
			// again; the label is made visible because the last tick may have hidden it. Nothing
			// happens while the label has not been found.
			blinkController.handler.removeCallbacks(blinkController.blinkRunnable);
			blinkController.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is, for example on an empty
			// list; refreshList scrolls back to it.
			int firstVisPos = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisPos == RecyclerView.NO_POSITION) {
				firstVisPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, firstVisPos);

					// The player state and current index are written only when a playlist exists;
					// the list position is written in any case.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF,
								playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_IDX,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Ignores null or empty text; otherwise reuses the single toast.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and cached; onStop clears seekBar and titleView, so the next call
	 * looks them up again.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated before the view lookup, so the text is saved even when the view is
		// missing.
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * -1 means the icon color comes from the toolbar theme. If that attribute does not resolve
	 * (0), the previous iconColor is kept. inactiveIconColor is derived from iconColor, so iconColor
	 * must be settled first.
	 */
	private void applyToolbarTheme(int iconColor) {
		if (iconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				this.iconColor = iconColor;
			}
		} else {
			this.iconColor = iconColor;
		}

		// The inactive color starts equal to the icon color, and the theme derives its own value
		// from the icon color when it resolves.
		inactiveIconColor = this.iconColor;
		final int inactiveIconTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (inactiveIconTheme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveIconColor(
					ThemeUtils.obtainTheme(this, inactiveIconTheme), this.iconColor);
		}

		// Buttons, title and time labels take the active color, while shuffle and repeat start
		// with the inactive one; updateShuffleIndicator and updateRepeatIndicator switch them when
		// a mode is on.
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(this.iconColor);
		}
		TextView currTimeLabel = findViewById(R.id.time_current);
		if (currTimeLabel != null) {
			currTimeLabel.setTextColor(this.iconColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(this.iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
		// A swatch color of -1 leaves the controls background alone. The icon color is passed on,
		// where -1 again means taking it from the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchIconColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded here as well as in onCreate.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio233069_activity_title);
		// The buttons live in the layout inflated from this stub, so it has to be inflated before
		// they are looked up below. With NO_ID as inflated id, the inflated root keeps the id
		// given in its own layout.
		ViewStub controlsView = findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compares this class's name with the package prefix plus each entry; index stays -1 when
		// nothing matches.
		if (activityIndex == -1) {
			String[] activityFqn = getResources().getStringArray(
					R.array.activity_000_classes);
			String className = getClass().getName();
			String classPrefix = getPackageName() + ".";
			int length = activityFqn.length;
			int index = -1;
			for (int i = 0; i < length; i++) {
				if (className.equals(classPrefix + activityFqn[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// Becomes true when a track-info fetch was in flight at save time. The managed progress
		// dialog is then recreated by the activity, and onPrepareDialog starts the fetch again
		// from the restored pendingTrackItem.
		boolean handledConfigChange = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				handledConfigChange = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is shown again at once, before any service connection, so it does not
			// flash empty after rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				Audio233069.this.setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshPending = false;
		// When a load or expand is already running, no second request is made. Its broadcast is
		// handled by PlaylistManagerReceiver if it arrives after onStart has registered the
		// receiver.
		if (!Audio233069_PlaylistManager.isLoadingOrExpanding(Audio233069.this)) {
			playlistExpandable = Playlist.isExpandable(Audio233069.this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when a track-info dialog is being restored or a fetch
				// was in flight; otherwise a saved playlist up to one day old is accepted.
				loadPlaylist(handledConfigChange || showingTrackInfo ? 0
						: PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				// A STATIC playlist is built at once from the resource arrays, so the list shows
				// without a round trip through the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio233069.this);
				expander.identifier = "Audio233069/playlist_715613_408968_233069";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.STATIC;
				Resources res = getResources();
				String[] files = res
						.getStringArray(R.array.Audio233069_track_files);
				String[] titles = res
						.getStringArray(R.array.Audio233069_track_titles);
				String[] descriptions = res
						.getStringArray(R.array.Audio233069_track_descriptions);
				String[] trackTypes = res
						.getStringArray(R.array.Audio233069_track_types);

				expander.setTracks(files, titles, descriptions, trackTypes);
				expander.creation = Playlist.Creation.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		} else {
			// Only a fresh start sets these flags here; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio233069.this);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh spinner; a plain load does not.
			if (Audio233069_PlaylistManager.isExpanding(Audio233069.this)) {
				startRefreshSpinner();
			}
		}
		// The volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1); // -1 takes the icon color from the toolbar theme
	}

	@Override
	protected void onPause() {
		// The list position and play state are stored every time the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A fetch that was running is saved so that onCreate can tell that a config change
		// happened during it.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static String formatTime(int millisecs) {
		return TimeFormatter.format(millisecs);
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			AudioService service = audioService;
			if (service != null) {
				SeekBar seekBar = Audio233069.this.seekBar;
				if (seekBar != null) {
					// A position of -1 also goes to the seek bar, which clamps it to 0, and the
					// label shows "0:00".
					int position = service.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The updater posts itself again every 1000 ms only while the service plays,
					// so a pause or stop ends the chain.
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio233069.this.audioService = (AudioService) binder
					.serviceRef.get();

			serviceBound = true;
			Audio233069.this.refreshPlayerUi();

			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinkController != null) {
					if (!blinkController.running) {
						blinkController.handler
								.postDelayed(blinkController.blinkRunnable, blinkController.delayMillis);
						blinkController.running = true;
					}
				}
			}

			if (Audio233069.this.playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				// An empty service receives this playlist without auto-play. A service holding the
				// same tracks instead replaces the activity's playlist, and the adapter is pointed
				// at it, so the list follows the service's current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(Audio233069.this.playlist);
					audioService.queuePosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Use the service's playlist when it holds the same tracks
					boolean same = Audio233069.this.playlist
							.isSameAs(servicePlaylist);
					if (same) {
						Audio233069.this.playlist = servicePlaylist;
						audioService.queuePosition = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter recyclerAdapter = recyclerView
								.getAdapter();
						if (recyclerAdapter != null) {
							TrackListAdapter adapter = (TrackListAdapter) recyclerAdapter;
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
				}

				// A pending auto-play track wins over refreshPending, and both are cleared once a
				// track has started.
				if (pendingAutoPlayTrack >= 0) {
					Audio233069.this.playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					Audio233069.this.playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn because applyToolbarTheme gave them the inactive color
			// regardless of mode.
			updateShuffleIndicator(Audio233069.this.getShuffleMode());
			updateRepeatIndicator(Audio233069.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at "audio_cache.dat". When it already has a cache with another
	 * non-empty current file, that file is saved and scheduled for merging before the switch; then
	 * this screen's own cache file is merged when found and not current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio233069.this.audioCacheService = (AudioCacheService) binder
					.serviceRef.get();
			cacheBound = true;

			// An empty current file name switches with true; a switch away from another file, or
			// with no cache loaded, passes false.
			String filename = "audio_cache.dat";
			AudioCacheService svc = audioCacheService;
			if (filename.length() > 0) {
				if (svc.cache != null) {
					if (!filename.equals(svc.currentFilename)) {
						if (svc.currentFilename == null
								|| svc.currentFilename.length() <= 0) {
							svc.setCurrentFilename(filename, true);
						} else {
							svc.saveFile(svc.currentFilename);
							svc.scheduleMerge(svc.currentFilename);
							svc.setCurrentFilename(filename, false);
						}
					}
				} else {
					svc.setCurrentFilename(filename, false);
				}
			}
			filename = "Audio233069_cache.dat";
			if (filename.length() > 0) {
				if (!AudioCacheService.isNotFound(svc, filename)) {
					if (!filename.equals(svc.currentFilename)) {
						svc.scheduleMerge(filename);
					}
				}
			}
			// Then the cache entries of the playlist's tracks are checked against storage; onStop
			// cancels the task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio233069.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistState = null;
		}
	};

	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Two states. When the service holds this playlist the bar is enabled and filled from
			// it; otherwise every part is reset to the empty state and the list redrawn.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when titleView is null, when no text was ever
					// set, or when it shows no_track. playTrack and onStop clear titleView, which
					// forces the title to be read again from the service.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(formatTime(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Restarts the one-second progress updater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// noop
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// noop
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist at that moment; the time label follows the drag in either case.
						if (fromUser && audioService != null) {
							boolean playingSelection = isServicePlayingPlaylist();
							if (playingSelection) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent(
					"com.torvevio.cheb.khaled.app.zrikaphone.audio.action.START", null,
					Audio233069.this, AudioService.class);
			i.putExtra(PLAYER_TYPE, 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the return value of bindService, so it stays false when the service
		// cannot be bound, and onStop then does not unbind.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only while its field is null, and onStop unregisters it and
		// sets the field back to null, so a receiver is never registered twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.cheb.khaled.app.zrikaphone.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager
						.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager
						.registerReceiver(ringtoneReceiver,
								filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built playlists are refreshed: EXPANDED expands again and SAVED reloads
		// with a one-day max age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio233069_PlaylistManager
					.readStatus(Audio233069.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio233069_PlaylistManager.isSavingOrExpanding(Audio233069.this)) {
			savePlaylist();
		}
		// The sync task is cancelled before the cache service is unbound; the task checks
		// isCancelled once per track and stops between tracks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// A pending bind is also undone, not only a completed one, and both flags are reset so
		// onStart can bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.action.SAVE",
				null, this, Audio233069_PlaylistManager.class);
		playlistIntent
				.putExtra(
						"com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.FILENAME",
						"Audio233069_playlist.json");
		// The playlist to save is handed over through the manager's static setter before the
		// service is started.
		Audio233069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill its rows
			// and onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the progress dialog stops the fetch and removes the dialog, but only when
			// a task is running.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingMetadataTask != null) {
						pendingMetadataTask.cancel(true);
						pendingMetadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title shows R.string.track_has_no_title.
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				View artistHeaderView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll position is applied in a post, after the new text
							// has been laid out; scrolling before layout would find no content
							// height to scroll over.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
			// case an empty info is shown. Other items read the tags of an asset or a file.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataLoadTask.TaskListener taskListener = new MetadataLoadTask.TaskListener() {
							@Override
							public void onTaskComplete(String url, Object result) {
								pendingMetadataTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											Audio233069.this
													.removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								if (result != null) {
									showTrackInfo(item,
											(StreamInfo) result);
								}
							}

							@Override
							public void onTaskFailed(String url, Object result) {
								pendingMetadataTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											Audio233069.this
													.removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								if (result != null) {
									showTrackInfo(item,
											(StreamInfo) result);
								}
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(
								taskListener);
						pendingMetadataTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo
								.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataLoadTask.TaskListener taskListener = new MetadataLoadTask.TaskListener() {
						@Override
						public void onTaskComplete(String url, Object result) {
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio233069.this
												.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
							if (result != null) {
								showTrackInfo(item,
										(StreamInfo) result);
							}
						}

						@Override
						public void onTaskFailed(String url, Object result) {
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio233069.this
												.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
							if (result != null) {
								showTrackInfo(item,
										(StreamInfo) result);
							}
						}
					};
					// Assets are opened with openFd, which throws for assets stored compressed;
					// the catch then shows the dialog with an empty info.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(
								taskListener);
						pendingMetadataTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// A playlist folder is put in front of the name: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio233069.this
												.showTrackInfo(
														item,
														StreamInfo
																.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(taskListener);
						pendingMetadataTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed again.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int selectedItem = item.getItemId();
		if (selectedItem == -1) { // invalid context menu item
			return super.onContextItemSelected(item);
		}
		final int itemGroup = item.getGroupId();
		switch (itemGroup) {
		case MENU_GROUP_SET_RINGTONE:
			doSetRingtone(selectedItem);
			return true;
		case MENU_GROUP_SET_NOTIFICATION_SOUND:
			doSetNotificationSound(selectedItem);
			return true;
		case MENU_GROUP_SET_ALARM_SOUND:
			doSetAlarmSound(selectedItem);
			return true;
		case MENU_GROUP_TRACK_INFO:
			// Both track kinds follow one path: store the item and show the progress dialog, whose
			// preparation starts the fetch.
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(selectedItem);
				if (trackItem != null) {
					if (!trackItem.type.isLiveStream()) {
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					} else {
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;
		case MENU_GROUP_SHARE_AUDIO:
			doShare(selectedItem);
			return true;
		// Builds a PLAY intent for the track with its index, player type 0, the playlist id, the
		// manager's action prefix, the title and a PendingIntent that reloads the playlist. It is
		// wrapped in its own PendingIntent and handed to the cache download.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(selectedItem);
				if (trackItem != null && trackItem.isDownloadable()
						&& !trackItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodeGenerator, so
					// two downloads do not resolve to the same PendingIntent and overwrite each
					// other's extras.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent(
							"com.torvevio.cheb.khaled.app.zrikaphone.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(PLAYING_TRACK_INDEX, selectedItem);
					playIntent.putExtra(PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.torvevio.cheb.khaled.app.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX",
							Audio233069_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.extra.TITLE",
								title);
					}
					Intent loadIntent = Audio233069_PlaylistManager.createLoadIntent(this,
							"Audio233069_playlist.json");
					playIntent.putExtra(
							"com.torvevio.cheb.khaled.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					// Without a PendingIntent no download starts, and an error toast is shown
					// instead.
					if (playPendingIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes as
					// a DOWNLOAD intent with the PendingIntent in the AUTOPLAY_INTENT extra.
					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, true,
								playPendingIntent);
					} else {
						Intent cacheIntent = new Intent(
								"com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI",
								trackItem.uri);
						cacheIntent.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY",
								true);
						cacheIntent.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY_INTENT",
								playPendingIntent);
						startService(cacheIntent);
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		// Downloads without playing; the intent path sets AUTOPLAY to false.
		case MENU_GROUP_CACHE_AUDIO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(selectedItem);
				if (trackItem != null && trackItem.isDownloadable()
						&& !trackItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.download(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
								.putExtra(
										"com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI",
										trackItem.uri);
						cacheIntent
								.putExtra(
										"com.torvevio.cheb.khaled.app.zrikaphone.extra.AUTOPLAY",
										false);
						startService(cacheIntent);
					}
				}
			}
			return true;
		// Works only while the cache service is bound. The state is checked again here because the
		// menu may have been built before the download finished.
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(selectedItem);
				if (trackItem != null) {
					AudioCacheService service = audioCacheService;
					String fromUri = trackItem.uri;
					boolean cancel = false;
					if (service.cache != null && fromUri != null
							&& fromUri.length() > 0) {
						CacheItem.Status itemState = service.cache.getState(fromUri);
						cancel = (itemState == CacheItem.Status.QUEUED)
								|| (itemState == CacheItem.Status.DOWNLOADING);
					}
					if (cancel) {
						Intent downloadIntent = new Intent(
								"com.torvevio.cheb.khaled.app.zrikaphone.FileDownloader.action.CANCEL",
								null, service.getApplicationContext(),
								FileDownloader.class);
						downloadIntent
								.putExtra(
										"com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI",
										fromUri);
						// The CANCEL intent carries the uri, the current time and the cache file
						// name, and is started from the cache service's own context.
						downloadIntent.putExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.TIMESTAMP",
								System.currentTimeMillis());
						downloadIntent
								.putExtra(
										"com.torvevio.cheb.khaled.app.zrikaphone.extra.AUDIO_CACHE_FILENAME",
										service.currentFilename);
						service.startService(downloadIntent);
					}
				}
			}
			return true;

		// Both play groups run the same code and start the chosen row.
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_CONTEXT:
			playTrack(selectedItem);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is still the current track of the service's
		// playlist; auto-play is switched off first.
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(selectedItem)) {
				audioService.queuePosition = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPauseAction(),
						null, Audio233069.this, audioService.getClass());
				startService(i);
			}
			return true;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(selectedItem)) {
				audioService.queuePosition = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getStopAction(), null,
						Audio233069.this, audioService.getClass());
				startService(i);
			}
			return true;

		// For the current track the service seeks to 0 and the cache value is set to 0; for any
		// other track only the cache value is reset, which needs the cache service. The list is
		// redrawn when something changed.
		case MENU_GROUP_RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedItem)) {
					audioService.queuePosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService
								.setItemValue(playlist.getItemUri(selectedItem), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemValue(playlist.getItemUri(selectedItem), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes through the bound cache service, or else sends a DELETE intent with the uri.
		case MENU_GROUP_DELETE_CACHED:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(selectedItem);
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService
								.delete(trackItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.torvevio.cheb.khaled.app.zrikaphone.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent
								.putExtra(
										"com.torvevio.cheb.khaled.app.zrikaphone.extra.FROM_URI",
										trackItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as an action with its own icon; refresh stays only when
		// needRefreshAction is set, and a spinner recorded before the menu existed starts now.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) { // preserve refresh animation on rotate
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
		case R.id.refresh:
			// The list position is saved before the playlist is replaced, so refreshList can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			AudioService service = audioService;
			if (service != null) {
				Intent i = new Intent(service.getStopAction(), null,
						Audio233069.this, service.getClass());
				startService(i);
			}
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isWebUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityTitles.get(this, activityIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = true;
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId;
				menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId;
				switch (getRepeatMode()) {
				default:
					// Fall through on purpose
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu) && ret;
	}

	/**
	 * Write-settings access is checked first, then storage; both routes end in setAsSound for the
	 * chosen track. The other two do* methods below follow the same pattern.
	 */
	private void doSetRingtone(int trackIndex) {
		if (canRingtone) {
			if (canWriteSettings()) {
				requestStorageAndSave(SET_RINGTONE_CODE, trackIndex);
			} else {
				requestWriteSettingsAndRetry(SET_RINGTONE_CODE, trackIndex);
			}
		}
	}

	private void doSetNotificationSound(int trackIndex) {
		if (canNotification) {
			if (canWriteSettings()) {
				requestStorageAndSave(SET_NOTIFICATION_SOUND_CODE, trackIndex);
			} else {
				requestWriteSettingsAndRetry(SET_NOTIFICATION_SOUND_CODE,
						trackIndex);
			}
		}
	}

	private void doSetAlarmSound(int trackIndex) {
		if (canAlarm) {
			if (canWriteSettings()) {
				requestStorageAndSave(SET_ALARM_SOUND_CODE, trackIndex);
			} else {
				requestWriteSettingsAndRetry(SET_ALARM_SOUND_CODE, trackIndex);
			}
		}
	}

	/**
	 * Shares one row's description; a missing playlist or item shows an error toast instead of
	 * opening the share sheet.
	 */
	private void doShare(int trackIndex) {
		if (canShare) {
			String shareText = "";
			int shareErrorString = 0;
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					shareText = describeTrack(trackItem);
					// Falls back to the activity title when the description turns out empty.
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to,
								ActivityTitles.get(this, activityIndex));
					}
				} else {
					shareErrorString = R.string.error_could_not_get_selected_item;
				}
			} else {
				shareErrorString = R.string.error_no_playlist;
			}
			if (shareErrorString != 0) {
				Toast.makeText(this, shareErrorString, Toast.LENGTH_LONG).show();
			} else {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in turn: storage mounted for writing, a playlist, a valid index, not a live stream,
	 * and a phone radio when the target is the ringtone. Only then is the work handed to
	 * SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String sdState = Environment.getExternalStorageState();
		// Read-only storage is refused too.
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		} else {
			if (playlist != null) {
				// An index outside the playlist is treated like a missing item.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isTelephonyAvailable()
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}

						Intent i = new Intent(Audio233069.this,
								SetRingtoneService.class);
						i.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						i.putExtra(
								"com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Selects the row first. The item is looked up in the adapter's playlist, and nothing is sent
	 * without an item or a service. After the play intent, titleView is cleared so that
	 * refreshPlayerUi reads the title again.
	 */
	private void playTrack(final int trackIndex) {
		AudioService service = audioService;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter recyclerAdapter = (TrackListAdapter) recyclerView
				.getAdapter();
		AudioItem item = (recyclerAdapter != null
				? (recyclerAdapter.playlist != null ? recyclerAdapter.playlist.getItem(trackIndex) : null)
				: null);
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.queuePosition = 0;
			service.setAutoPlay(false);
			Intent i = new Intent(service.getPlayAction(), null, Audio233069.this,
					service.getClass());
			i.putExtra(PLAYING_TRACK_INDEX, trackIndex);
			startService(i);
			titleView = null;
			// A service that is known but not bound, for example after its connection was lost, is
			// bound again with the same play intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist, so another
			// list's playback does not change this screen.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.STATE");
				switch (AudioService.State.valueOf(state)) {
				// Preparing shows the pause button, stops blinking and resets the time; Playing
				// redraws the whole bar.
				case Preparing:
					final AudioService service = audioService;
					if (service != null) {
						setTrackTitle(service.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlayerUi();
					setPlayPauseVisible(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts blinking unless it is already running.
				case Paused:
					setPlayPauseVisible(false);
					if (blinkController != null) {
						if (!blinkController.running) {
							blinkController.handler
									.postDelayed(blinkController.blinkRunnable,
											blinkController.delayMillis);
							blinkController.running = true;
						}
					}
					break;
				// Stopped resets the bar and blanks the title, unless the title already shows
				// no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayPauseVisible(false);
					stopBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so that the rows' play markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.torvevio.cheb.khaled.app.zrikaphone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a real title is
				// shown, incoming text blanks the title instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					final AudioService service = audioService;
					if (service != null
							&& service.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a missing message leaves the title
				// alone.
				String message = intent
						.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results: load and expand replace and merge the playlist, a
	 * failed load starts an expansion, and only an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// sameUrl is worked out before the playlist field changes, so it compares the
				// service's playlist with the old activity playlist. When it holds, the service
				// receives the new playlist even if mergeWithServicePlaylist returned early.
				boolean sameUrl = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio233069_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The stored modes are applied over whatever the loaded file carried, so the
					// user's last choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load path saves the new playlist and redraws the player bar and
					// blinking; the expand path relies on the manager's SAVE_AFTER_EXPANDING
					// extra.
					savePlaylist();
					if (sameUrl) {
						audioService.setPlaylist(playlist);
						audioService.queuePosition = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinkController != null) {
							if (!blinkController.running) {
								blinkController.handler.postDelayed(
										blinkController.blinkRunnable, blinkController.delayMillis);
								blinkController.running = true;
							}
						}
					}
				}
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameUrl = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio233069_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameUrl) {
						audioService.setPlaylist(playlist);
						audioService.queuePosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else {
				// Only an expansion error stops the spinner; loading and saving errors change
				// nothing here.
				if ("com.torvevio.cheb.khaled.app.zrikaphone.Audio233069.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
					String status = intent
							.getStringExtra("com.torvevio.cheb.khaled.app.zrikaphone.PlaylistManager.extra.STATUS");
					if (status != null) {
						PlaylistStatus statusCode = PlaylistStatus
								.valueOf(status);
						switch (statusCode) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache entries of the playlist's tracks in line with storage and with the player,
	 * on a worker thread. onPostExecute redraws the list when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio233069 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist trackList = activity.playlist;
			boolean changed = false;
			if (trackList != null && activity.audioCacheService != null) {
				AudioCacheService svc = activity.audioCacheService;
				// Storage that is mounted read-only also counts as available, because this check
				// only tests whether files exist.
				String storageState = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED
						.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
								.equals(storageState);
				boolean storageNotLow = StorageAvailability.isAvailable();

				AudioService playerService = activity.audioService;
				// With a player service the per-track status is synced too; without one only the
				// file checks below run.
				if (playerService != null) {
					final boolean playingPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem plItem = (playingPlaylist ? activity.audioService
							.getCurrentItem()
							: AudioItem.empty());
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						final String uri = trackItem.uri;
						// A track is current only when the service holds this playlist and both
						// uris, after normalizeUri, match ignoring case.
						final boolean isCurrentItem = (playingPlaylist
								&& plItem != null && trackItem.uri != null && plItem.uri != null)
								&& (AudioItem.normalizeUri(
										trackItem.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(plItem.uri)));
						if (svc.hasItem(uri)) {
							CacheItem ci = svc.getItem(uri);
							// A downloaded flag whose file is gone is cleared. A DOWNLOADED status
							// without the flag sets the flag when the file exists and falls back
							// to NONE otherwise.
							if (ci.downloaded) {
								boolean storageExists = (storageAvailable
										&& svc != null && ci.filename != null
										&& ci.filename.length() > 0 && (new File(
										svc.getPath(uri))).exists());
								if (!storageExists) {
									svc.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.Status.DOWNLOADED) {
								boolean storageExists = (storageAvailable
										&& svc != null && ci.filename != null
										&& ci.filename.length() > 0 && (new File(
										svc.getPath(uri))).exists());
								if (storageExists) {
									svc.setItemDownloaded(uri, true);
								} else {
									svc.setItemStatus(
											uri,
											CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status itemState = ci.state;
							// Queued downloads are started again only when storage is not low and
							// the track can be downloaded. PLAYING and STREAMING on any track
							// other than the current one become STOPPED.
							if (storageNotLow
									&& itemState == CacheItem.Status.QUEUED) {
								if (trackItem.isDownloadable()
										&& !trackItem.type.isLiveStream()) {
									svc.download(uri);
								}
							} else if (itemState == CacheItem.Status.PLAYING
									|| itemState == CacheItem.Status.STREAMING) {
								if (!isCurrentItem) {
									svc.setItemStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status follows the player: STREAMING or PLAYING
						// while it plays, PAUSED while paused, and unchanged otherwise.
						if (isCurrentItem) {
							if (playerService.isPlaying()) {
								if (playerService.isStreaming()) {
									svc.setItemStatus(uri,
											CacheItem.Status.STREAMING);
								} else {
									svc.setItemStatus(uri,
											CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (playerService.isPaused()) {
								svc.setItemStatus(uri,
										CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run, with the same rules as
					// above.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							final String uri = trackItem.uri;
							if (svc.hasItem(uri)) {
								CacheItem ci = svc.getItem(uri);
								if (ci.downloaded) {
									boolean storageExists = (storageAvailable
											&& svc != null && ci.filename != null
											&& ci.filename.length() > 0 && (new File(
											svc.getPath(uri))).exists());
									if (!storageExists) {
										svc.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.Status.DOWNLOADED) {
									boolean storageExists = (storageAvailable
											&& svc != null && ci.filename != null
											&& ci.filename.length() > 0 && (new File(
											svc.getPath(uri))).exists());
									if (storageExists) {
										svc.setItemDownloaded(uri,
												true);
									} else {
										svc.setItemStatus(
												uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean changed = result.booleanValue();
			// Runs on the UI thread; the list is redrawn only for an uncancelled run that changed
			// something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
