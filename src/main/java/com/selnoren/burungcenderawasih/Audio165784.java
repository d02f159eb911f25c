/*
 * Screen that lists a fixed set of audio tracks, plays them through a bound AudioService and keeps
 * the list, the controls and the service in step. The playlist is either built at once from
 * resource arrays in onCreate, or requested from the playlist manager service, which loads a saved
 * copy or expands one and answers through broadcasts handled by PlaylistManagerReceiver. Playback
 * commands go to AudioService as intents, and its state, position, title and error broadcasts come
 * back through AudioServiceReceiver to drive the seek bar, play/pause buttons and title. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the two must stay paired. Track info, ringtone setting and sharing hang off the
 * per-track context menu, and permission requests park the request code and item index in fields
 * until their results arrive.
 */
package com.selnoren.burungcenderawasih;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.Surface;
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
 * Acts as the click listener for the control buttons and as both item-click and context-menu
 * listener for the playlist adapter; refreshAdapter passes this instance to the adapter in all
 * three roles.
 */
public class Audio165784 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
	private static boolean autoStart = true;

	/**
	 * Shared by every instance; isParentReachable uses it to test whether the current theme
	 * matches "material".
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Prefix for the playlist and cache file names, so PLAYLIST_FILE is
	 * "Audio165784_playlist.json" and CACHE_FILE is "Audio165784_cache.dat".
	 */
	private static final String MEDIA_KEY = "Audio165784";
	private static final String PLAYLIST_FILE = MEDIA_KEY + "_playlist.json";
	private static final String CACHE_FILE = MEDIA_KEY + "_cache.dat";
	/**
	 * Identifies this screen's playlist to the expander, and Playlist.folderOf derives the asset
	 * folder from it when no playlist has loaded yet.
	 */
	private static final String PLAYLIST_ID = "Audio165784/playlist_638393_643747_165784";
	// Maximum age of a saved playlist before it is reloaded (one day)
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Set when audioConnection connects and cleared in onDestroy; commands can come before the
	 * bind completes, so almost every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection, which also picks the cache file the service should hold; when unset
	 * the context menu sends download and delete requests as intents instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * When set, the next service connection or refreshAdapter call that finds both a playlist and
	 * a service starts track 0 and clears the flag; onCreate starts it as false.
	 */
	private boolean needsRefresh;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * onRestart and onStop act only when it is set, and it survives recreation through the
	 * instance state.
	 */
	private boolean playlistExpandable;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshOptionsMenuItemStarted; //True if progress bar is scheduled to be started
	//when the Refresh options menu item is ready
	private CacheRefreshTask refreshTask;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until it is confirmed or cancelled; saved so a
	 * recreated screen knows to refill and show it again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore playlistLoader;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Rotation read from the default display in onCreate; while it is still -1, setOrientation
	 * leaves the requested orientation alone.
	 */
	private int displayRotation = -1;
	/**
	 * Position of this class name in the activity_000_classes array, or -1 when absent; sharing
	 * uses it to fetch a fallback title through ActivityTitles.
	 */
	int activityIndex = -1;
	/**
	 * The ringtone request waiting on a permission dialog or the write-settings screen; both
	 * fields are -1 when nothing is pending and are reset after every outcome, granted or not.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Last text handed to setTrackTitle, kept even if the view is missing; it is saved in the
	 * instance state and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private int toolbarColor;
	private boolean retainingInstance;
	/**
	 * Vertical scroll of the track info dialog's scroll view; onSaveInstanceState reads it from
	 * the live view and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	// Preference keys for persisting app variables
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTIONBAR_ITEM_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	// Dialog IDs
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	// Request codes
	private static final int REQ_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQ_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQ_REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names; the list scroll
	 * position lives separately in getPreferences.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.selnoren.burungcenderawasih.AudioActivity";

	/**
	 * Prefixes joined to fixed suffixes to form intent actions and extra keys, for example
	 * AUDIO_BROADCAST + "STATE_CHANGED"; the receivers match on the joined strings, so a changed
	 * prefix changes every action they listen for.
	 */
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";
	private static final String AUDIO_BROADCAST = "com.selnoren.burungcenderawasih.broadcast.";
	private static final String PLAYLIST_MANAGER = "com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA = "com.selnoren.burungcenderawasih.PlaylistManager.extra.";
	private static final String SET_RINGTONE_SERVICE = "com.selnoren.burungcenderawasih.SetRingtoneService.";
	/**
	 * Starting colours, replaced by applyThemeColors; themeColor tints active controls and
	 * dimColor the shuffle and repeat indicators when they are off.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	/**
	 * serviceBound tracks a live connection and serviceBindRequested a bindService call already
	 * made, so onStart binds only once and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Switches for the context menu entries and the share action; all start true, and
	 * onContextItemSelected checks the same switches again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Visibility the blink runnable applies on its next run; it flips every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so loader callbacks post their dialog and toast work through it
	 * onto the thread that owns the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, takes the service from the binder, refreshes the seek bar, starts the time blink
	 * if playback is paused, and reconciles the activity's and the service's playlists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// The scheduled flag keeps the blink runnable from being posted twice when several
			// paths see the paused state.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					if (!blinkTask.scheduled) {
						blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
						blinkTask.scheduled = true;
					}
				}
			}

			// Use AudioService's playlist if it matches the activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours is adopted so both sides share
				// one Playlist object and the adapter draws the service's state; a null or empty
				// one is replaced by ours without starting playback.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// Restore the service's playlist if it matches activity's playlist.
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// Give the service the activity's playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					audioService.setAutoplay(false);
				}
				// A refresh requested before the service was bound is carried out here, once, by
				// starting the first track.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// The icons follow the saved preferences rather than either playlist's fields.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, makes sure the cache service holds this screen's cache file, saving any other
	 * loaded cache first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Tell service to load cache if necessary, saving any other loaded cache first
			// Before loading this activity's cache file, a different file already loaded in the
			// cache service is saved first. Ours is recorded as pending so it can be loaded after
			// that save.
			if (CACHE_FILE.length() > 0) {
				// For example, if the service holds "Other_cache.dat", our file name is recorded
				// as pending and the other file is saved; if it already holds CACHE_FILE nothing
				// is pending; if it holds nothing, our file is loaded directly.
				if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0) {
					if (!CACHE_FILE.equals(audioCacheService.loadedFileName)) {
						audioCacheService.pendingFileName = CACHE_FILE;
						audioCacheService.saveCache(audioCacheService.loadedFileName);
					} else {
						audioCacheService.pendingFileName = "";
					}
				} else {
					audioCacheService.loadCache(CACHE_FILE);
				}
			}
		}

		// Losing the cache service also drops the playlist loader, since it belonged to that
		// connection.
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips the current-time text between visible and invisible, making the time blink
	 * while paused; the Preparing, Stopped and Playing broadcasts remove the runnable and force
	 * the text visible again.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
	 * only while the service is playing, so it stops on its own when playback stops.
	 */
	private Runnable seekUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar gets -1 and the text
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then any of artist, album and year in
	 * brackets, then the URI. For example title "Song", artist "A", no album, year "2001" and URI
	 * "u" give "Song (A, 2001) u" inside the listening_to string; an item without a title uses its
	 * URI alone, and a null item gives an empty title.
	 */
	private String listeningText(final AudioItem item) {
		String title = "";
		String artist = item != null ? item.artist : "";
		String album = item != null ? item.album : "";
		String year = item != null ? item.year : "";
		boolean haveArtist = false, haveAlbum = false, haveYear = false;

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				haveArtist = artist != null && artist.length() > 0;
				haveAlbum = album != null && album.length() > 0;
				haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// The URI is appended with a separating space whenever the item has one, even
				// after a bracketed part.
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}


	/**
	 * Records the request, then asks for external storage write access if it is missing, through a
	 * rationale dialog when the platform says one is due; once access is already held it sets the
	 * sound right away and clears the pending request.
	 */
	private void setRingtoneWithPermission(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (checkSelfPermission(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user explaining the need
				// for the permission "asyncronously" -- don't block
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Explanation has been displayed, so try again
										ActivityCompat.requestPermissions(Audio165784.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Explanation has been displayed, but the user declined
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can just request the permission.
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQ_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE with the given maximum age; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliSeconds) {
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.LOAD", null, this, Audio165784_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	/**
	 * The item whose info the progress dialog is fetching, and the loader doing it; both are
	 * cleared when the load ends, is cancelled or the screen is destroyed, and the item is saved
	 * across recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoLoader;

	/**
	 * Completion path for live streams: clears the loader fields at once, then on the handler
	 * closes the progress dialog, fills the info fields from the result and opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {

					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The result is compared by identity with LoadResult.empty(); only a real
					// result gives the stream statistics block.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty now-playing text goes under the title after two line
						// separators, for example "Station", blank line, "Artist - Song".
						if (loadResult.getNowPlaying().length() > 0) {
							trackInfoTitle = item.title + newline + newline + loadResult.getNowPlaying();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline,
						// current and unique listeners, peak, maximum and bitrate, each formatted
						// through its string resource.
						trackInfoShoutcast = "" +
								(loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline +
								getString(R.string.metadata_bitrate, loadResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A stream whose lookup gave nothing is not looked up again until another fails.
					if (isNewBadHtml(item.uri) && (loadResult == null || loadResult == LoadResult.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/** Shows the details loaded for a track. */
	void loadLinks(AudioItem item, LoadResult result) {
		showTrackInfo(item, result);
	}

	/** The progress dialog whose cancelling stops the track info load. */
	void showTrackInfoCancellableDialog() {
		showDialog(GETTING_TRACK_INFO_DIALOG);
	}

	/** Stops a running track info load and closes its progress dialog. */
	void cancelTrackInfoCancellableAsyncTask() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		removeDialog(GETTING_TRACK_INFO_DIALOG);
	}

	/** Keeps the screen in the rotation it had when created; nothing when that is unknown. */
	void setOrientation() {
		switch (displayRotation) {
			case Surface.ROTATION_0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
		}
	}

	/**
	 * Shuffle on tints the current drawable with themeColor; any other mode resets the shuffle
	 * drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist, reshuffling for SHUFFLE,
	 * then updates the icon, stores the mode name under PLAYLIST_MODE and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedOrder = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						// The service reuses the activity's shuffle order when the sizes agree or
						// it has no items, so both walk tracks in the same order; for example
						// orders of 5 against 5 items are copied, 5 against 6 makes the service
						// shuffle itself.
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							copiedOrder = true;
						}
					}
				}

				if (!copiedOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so getShuffleMode called right after reads the new value.
		SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable in themeColor, ALL_TRACKS the repeat drawable in
	 * themeColor, and OFF or any other value the repeat drawable in dimColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, redraws the icon, stores the name
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Both buttons share one listener, so it must switch on the button value; a back press or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Pause is shown only while playing and the service holds our playlist; in every other case
	 * play is shown. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean hasPlaylist = isPlaying && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hasPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hasPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True for a non-null URI that differs from the last stream whose lookup returned nothing, so
	 * the same failing stream is not queried twice in a row.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	volatile String lastBadHtml;
	/**
	 * Null or empty text shows nothing; otherwise the shared toast is retitled and shown.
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
	 * Records the request and explains why system settings access is needed; confirming opens the
	 * system write-settings screen for this package, whose result arrives in onActivityResult as
	 * REQ_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);

		// Show an explanation to the user explaining the need
		// for the permission "asyncronously" -- don't block
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Explanation has been displayed, so open the system settings
								Intent permissionIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri selectedUri = Uri.parse("package:com.selnoren.burungcenderawasih");
								permissionIntent.setData(selectedUri);
								startActivityForResult(permissionIntent, REQ_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Explanation has been displayed, but the user declined
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear this one.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A colour of -1 means take the colour from the toolbar theme attribute, keeping the old one
	 * if the attribute is 0; since -1 is also opaque white, that colour always means theme lookup.
	 * dimColor is themeColor tinted by the toolbar theme, or themeColor itself without one.
	 */
	private void applyThemeColors(final int themeColor) {
		if (themeColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.themeColor = ThemeUtils.themeColor(ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			this.themeColor = themeColor;
		}
		dimColor = this.themeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimColor = ThemeUtils.tintColor(ThemeUtils.resolveTheme(this, theme), this.themeColor);
		}

		// Play, pause, previous, next, the title and both time texts take the full theme colour;
		// only the shuffle and repeat indicators take the dimmed one.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(this.themeColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.themeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.themeColor);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; it refuses live streams, and
	 * the ringtone type on devices without voice telephony, then hands item, folder and type to
	 * SetRingtoneService. Each refusal shows a long toast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				}
				if (item != null) {
					if (item.mediaSource.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SET_RINGTONE_SERVICE + "AUDIO_ITEM", item);
						intent.putExtra(SET_RINGTONE_SERVICE + "AUDIO_FOLDER", playlist.folder);
						intent.putExtra(SET_RINGTONE_SERVICE + "RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks the index current, then reads the item through the adapter's playlist; if found and
	 * the service exists, hands it our playlist and starts playback at that index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;

		if (item != null) {
			if (audioService != null) {
				// Start the new playlist at index
				audioService.setPlaylist(playlist);
				audioService.playIndex = 0;
				audioService.setAutoplay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA + "TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekBar fetch the service's
				// track title again.
				trackTitleView = null;
				// When no connection exists yet, the same play intent is used to bind, and
				// onServiceConnected updates the seek bar once connected.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Publishes an empty playlist description (id, automatic source, saved modes, class name) as
	 * the manager's current playlist, then asks the manager to expand it from the track resource
	 * arrays and save it; the refresh progress stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private final void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, getApplicationContext(), Audio165784_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_ID;
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The description travels through the manager's static current playlist, not the intent,
		// so it must be set before the service is started.
		Audio165784_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio165784_track_files);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio165784_track_titles);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio165784_track_descriptions);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio165784_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	// Hands the newly loaded playlist to AudioService, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set the playlist field to newPlaylist before calling, so the equality test below
		// compares the service playlist with the new one. A service playlist that neither equals
		// nor matches it keeps the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.reset();
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.matches(newPlaylist)) {
						return;
					}
					// Restore audio service playlist's current index if
					// there is a current index and it still points to the
					// same audio item.
					int index = svcPlaylist.currentIndex();
					// The service's own current index is kept only if it still points at the track
					// being played; otherwise the current item is searched for in the new list,
					// first by equals, then by URI ignoring case.
					if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.itemAt(index), audioService.getCurrentItem())) {
						// Playlist changed.  Search for the item.
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// For example, a service playing "A.MP3" finds it as "a.mp3" at
							// position 4 in the new list, which then becomes the current index.
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before being handed to
				// the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playIndex = 0;
		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist matches ours, so another screen's
	 * playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
					String state = intent.getStringExtra(EXTRA + "STATE");
					intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
					// The state extra must be the name of a PlaybackState constant; valueOf throws
					// on a null or unknown name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// A new track is starting: show its title and the pause button, stop the
						// blink and reset the bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.handler.removeCallbacks(blinkTask.runnable);
									blinkTask.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Resets the bar and time and shows play; the title is blanked unless it
						// currently shows the no_track text, which is kept.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.handler.removeCallbacks(blinkTask.runnable);
									blinkTask.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.handler.removeCallbacks(blinkTask.runnable);
									blinkTask.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Shows play and starts the time blink once.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								if (!blinkTask.scheduled) {
									blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
									blinkTask.scheduled = true;
								}
							}
							break;
						default:
							break;
					}

					// Every state change redraws the list so row state indicators follow playback.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
					String nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ((AUDIO_BROADCAST + "TRACK_CHANGED").equals(action)) {
					// Nothing to update when the track changes.
				} else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
					String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * Registered in onStart for both ringtone outcomes; both are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((SET_RINGTONE_SERVICE + "RINGTONE_SET").equals(action)) {
				// No action needed
			} else if ((SET_RINGTONE_SERVICE + "ERROR").equals(action)) {
				// No action needed
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces ours, a missing saved
	 * playlist starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Worked out before the field is replaced, since matches must compare against the
				// old playlist: the service follows the new list only if it had none or was
				// playing the old one.
				boolean syncPlayerWithPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// The local shadows the field, which is why the assignments below go through
				// Audio165784.this.
				Playlist playlist = Audio165784_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio165784.this.playlist = playlist;
					// Repeat and shuffle modes come from the stored preferences, not from the
					// loaded file.
					Audio165784.this.playlist.repeatMode = savedRepeatMode;
					Audio165784.this.playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(Audio165784.this.playlist);

					Audio165784.this.refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written straight back through the manager; the expanded
					// branch below relies on the manager's own save instead.
					savePlaylist();
					if (syncPlayerWithPlaylist) {
						audioService.setPlaylist(Audio165784.this.playlist);
						audioService.playIndex = 0;
					}

					// After loading, the seek bar and blink are brought in line with a service
					// that was already playing or paused on this list.
					updateSeekBar();
					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								if (!blinkTask.scheduled) {
									blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
									blinkTask.scheduled = true;
								}
							}
						}
					}
				}
			} else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean syncPlayerWithPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist playlist = Audio165784_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio165784.this.playlist = playlist;
					Audio165784.this.playlist.repeatMode = savedRepeatMode;
					Audio165784.this.playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(Audio165784.this.playlist);

					Audio165784.this.refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncPlayerWithPlaylist) {
						audioService.setPlaylist(Audio165784.this.playlist);
						audioService.playIndex = 0;
					}
				}
				// Runs even when the manager had no playlist, so the spinner never stays up after
				// an expansion.
				hideRefreshProgress();
			} else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED").equals(action)) {
				// Saved playlists need no action.
			} else if ((PLAYLIST_MANAGER + "broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + "STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus filesStatus = PlaylistStatus.valueOf(status);
					switch (filesStatus) {
						case ERROR_EXPANDING:
							Audio165784.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with the disk and the
	 * service: it clears download flags whose file is gone, restarts queued downloads, stops stale
	 * playing statuses and mirrors the service state onto the current item. Everything is read
	 * through the activity field, which has to be set before execute.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio165784 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean usingExternalStorage = false;
				String extStorageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(extStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
					usingExternalStorage = true;
				}

				// Read once before the loop, so the whole pass uses one network answer.
				boolean isNetworkConnected = NetworkChecker.canDownload();

				if (activity.audioService != null) {

					boolean isPlayingOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// When the service is playing some other list no item counts as current.
					AudioItem currentItem = isPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							// URIs are normalised and compared ignoring case, so spelling
							// differences do not hide the current item.
							boolean isCurrentItem = currentItem != null && item.uri != null && currentItem.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

							// If item is in cache...
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Check downloaded flag.  Must be false if external storage is not available.
								if (cacheItem.downloaded) {
									// A download counts only when external storage is mounted,
									// read-only included, and the file exists at the cache path;
									// otherwise the flag is cleared.
									boolean downloaded = usingExternalStorage
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService.getPath(uri)).exists();
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								// Reset CacheItem flags as necessary
								CacheItem.Status status = cacheItem.status;
								// Queued entries are sent to download again while the network
								// allows it, skipping live streams and items that cannot be
								// downloaded.
								if (isNetworkConnected && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.mediaSource.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// A playing or streaming status left on an item the service is
									// not playing is reset to STOPPED.
									if (!isPlayingOurPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// If item is current, make sure CacheItem is sync'd with AudioService.
							if (isPlayingOurPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}

						}
					}
				} else {
					// Without a service only the download flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = usingExternalStorage
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService.getPath(uri)).exists();
									if (!downloaded) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			// The Boolean from doInBackground decides whether the list is redrawn; a cancelled
			// task never redraws.
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * statusText is updated before the view check, so the title survives recreation even when set
	 * before the view exists.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns the display name for a ringtone type; any value other than the three RingtoneManager
	 * types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved under "listIndex" by savePlaylistState.
	 */
	private void refreshAdapter() {
		if (playlistView != null) {

			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list view position.
			SharedPreferences activitySettings = getPreferences(MODE_PRIVATE);
			if (activitySettings != null) {
				int scrollTo = activitySettings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollTo);
				}
			}
			// Starts track 0 when the service is stopped, or paused on another list; the flag is
			// cleared only once both playlist and service exist, so a call before binding leaves
			// it for onServiceConnected.
			if (needsRefresh) {
				if (playlist != null && audioService != null) {
					boolean playlistMatches = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
						playTrackAt(0);
					}
					needsRefresh = false;
				}
			}
		}
	}

	/**
	 * Reads the stored REPEAT_MODE name, defaulting to OFF; the stored name must match a
	 * RepeatMode constant, since valueOf throws otherwise.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If no saved preference is available, use Playlist or AudioService's repeat mode, as available, or use default.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL; the stored name must match a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If no saved preference is available, use Playlist or AudioService's shuffle mode, as available, or use default.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist state and
	 * current index; nothing is written before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences activitySettings = getPreferences(MODE_PRIVATE);
			if (activitySettings != null) {
				SharedPreferences.Editor editor = activitySettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and our playlist exist and the service's playlist matches
	 * ours.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Access to system settings is a separate grant only from API 23 on; older versions always
	 * report true.
	 */
	private boolean canWriteSettings() {

		boolean hasSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasSettings = Settings.System.canWrite(this);
		}

		return hasSettings;
	}
	/**
	 * Treats a missing TelephonyManager as capable, so only a device that reports PHONE_TYPE_NONE
	 * loses the ringtone option.
	 */
	private boolean hasVoiceTelephony() {
		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without the menu item yet, the request is remembered in refreshOptionsMenuItemStarted and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshOptionsMenuItemStarted = false;
		} else {
			refreshOptionsMenuItemStarted = true;
		}
	}
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshOptionsMenuItemStarted = false;
	}
	/**
	 * Looks up the bar on every call, since onStop drops it; the bar is enabled and filled only
	 * while the service plays our playlist, otherwise it is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second seekUpdater loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only our own playback; the time text follows
						// the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, set just before the
	 * save request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.SAVE", null, this, Audio165784_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		Audio165784_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * The group id of each entry encodes the action and the item id encodes the row, which
	 * onContextItemSelected reads back as the position; the info entry needs a non-null item and
	 * the ringtone entry voice telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasVoiceTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.matchesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled: with access granted a pending ringtone request is
	 * retried, otherwise it is dropped. The superclass is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQ_WRITE_SETTINGS: {
				// Set ringtone after WRITE_SETTINGS permission is achieved and pending ringtone set is available
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts at its current index, or 0 without one;
	 * previous and next go to the service when it plays our list, otherwise they only move the
	 * local current index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	/**
	 * Dispatches on group id: 1 to 3 ringtone, notification or alarm, 4 share, 6 track info, 11
	 * and 12 download with and without autoplay, 13 cancel a running download, 14 and 15 play, 16
	 * pause, 17 stop, 18 rewind to zero, 19 delete. An item id of -1 leaves handled false and
	 * falls to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position;

		int id = item.getItemId();
		if (id != -1) {
			position = id;
			handled = true;
			switch (item.getGroupId()) {
				case 1:
					// With system settings access the storage check comes next; without it, the
					// write-settings screen comes first and onActivityResult continues the
					// request.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE,
									position);
						} else {
							requestWriteSettingsPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE,
									position);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION,
									position);
						} else {
							requestWriteSettingsPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION,
									position);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_ALARM,
									position);
						} else {
							requestWriteSettingsPermission(REQ_REQUEST_EXTERNAL_STORAGE_FOR_ALARM,
									position);
						}
					}
					break;
				case 4:
					Intent intent = null;
					if (showShareOption) {
						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(position);
							if (audioItem != null) {
								String shareText = listeningText(audioItem);
								// Falls back to this screen's title when the item gives no text.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityTitles.titleAt(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio165784.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio165784.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							// Get track name, artist, album and year
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaSource.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// When the cache service is not bound, the same request goes to it
								// as a DOWNLOAD intent with the URI and autoplay flag.
								Intent service = new Intent("com.selnoren.burungcenderawasih.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								service.putExtra(EXTRA + "FROM_URI", audioItem.uri);
								service.putExtra(EXTRA + "AUTOPLAY", true);
								startService(service);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaSource.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent service = new Intent("com.selnoren.burungcenderawasih.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								service.putExtra(EXTRA + "FROM_URI", audioItem.uri);
								service.putExtra(EXTRA + "AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = audioCacheService.cache.getStatus(uri);
								// A cancel request goes to the downloader only when the entry is
								// downloading.
								if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.selnoren.burungcenderawasih.FileDownloader.action.CANCEL",
											null, audioCacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra(EXTRA + "FROM_URI", uri);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14:
					playTrackAt(position);
					break;
				case 15:
					playTrackAt(position);
					break;
				case 16:
					// Pause and stop apply only when the service plays our list and the row is
					// playable.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
						audioService.playIndex = 0;
						audioService.setAutoplay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						// Rewinding our own playing item seeks the service to 0 and clears the
						// cached position; for any other item only the cached position is reset,
						// which needs the cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
							audioService.playIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.uriAt(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.uriAt(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent service = new Intent("com.selnoren.burungcenderawasih.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								service.putExtra(EXTRA + "FROM_URI", audioItem.uri);
								startService(service);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	// Intentionally does not call through to the superclass.
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the controls and list, restores dialog and status state, then decides where the
	 * playlist comes from: a manager load when expandable and the manager is idle, resource arrays
	 * when not expandable, or nothing new when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio165784_activity_title);

		boolean haveSavedInstance = savedInstanceState != null;

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setOnClickListener(this);
		}

		ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setOnClickListener(this);
		}

		// Set up the playlist
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String prefix = getPackageName() + ".";
			int result = -1;
			// For example, package "com.x" and an array entry "Audio165784" match the class name
			// "com.x.Audio165784", giving that entry's index.
			for (int i = 0, n = activityClassNames.length; i < n; i++) {
				if (thisClassName.equals(prefix + activityClassNames[i])) {
					result = i;
					break;
				}
			}
			activityIndex = result;
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(Audio165784.SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(Audio165784.LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(Audio165784.GETTING_TRACK_INFO);
			// True when a track info load was pending or its dialog was open at save time; it
			// makes the playlist load below ignore age.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(Audio165784.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Audio165784.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Audio165784.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Audio165784.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Audio165784.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Audio165784.TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Audio165784.TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(Audio165784.STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshOptionsMenuItemStarted = savedInstanceState.getBoolean(Audio165784.START_PROGRESS_WHEN_ACTIONBAR_ITEM_READY);
			needRefreshAction = savedInstanceState.getBoolean(Audio165784.NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(Audio165784.PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		needsRefresh = false;

		if (!Audio165784_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a saved playlist only when it is older than a day, unless track info is being restored.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// Init the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_ID;
				builder.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio165784_track_files),
						resources.getStringArray(R.array.Audio165784_track_titles),
						resources.getStringArray(R.array.Audio165784_track_descriptions),
						resources.getStringArray(R.array.Audio165784_track_types));
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// A busy manager with no saved state leaves the flags unset, so they are worked out
			// from Playlist.isExpandable here.
			if (!haveSavedInstance) {
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}
			// Only an expansion shows the refresh spinner; a plain load shows nothing.
			if (Audio165784_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AppInitializer.loadAdInto(this, contentLayout);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Saved so setOrientation can lock the screen to the rotation seen at creation.
			this.displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG inflates the info view and keeps it in trackInfoView for onPrepareDialog
	 * to fill; its OK button and cancel both clear showingTrackInfo. GETTING_TRACK_INFO_DIALOG is
	 * an indeterminate progress dialog whose cancel stops the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				final ProgressDialog dlg;
				dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	// Shows refresh option if needRefreshAction is true. If refresh is in progress, it shows an indeterminate
	// progress bar.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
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
			if (refreshOptionsMenuItemStarted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass adds its own items to the inflated menu through this overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any info loader and drops the service reference; the receivers and binding were
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Shuffle and repeat options store the chosen mode, repeat only with a playlist; refresh saves
	 * the list position before expanding; share uses the service's title and URI, then the local
	 * current item, then the screen title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				if (playlist != null && playlist.currentIndex() != -1) {
					// Scrolls to the current index; -1 or no playlist shows a toast instead.
					layoutManager.scrollToPosition(playlist.currentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareText = listeningText(playlist.currentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityTitles.titleAt(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section shows its heading, divider and text only when its value is
	 * non-empty; for the progress dialog, this is where the right loader starts for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its new
							// text.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams go to ShoutcastInfoLoader unless this URI was the last one whose
				// lookup failed, in which case the empty result is shown at once.
				if (audioItem.mediaSource.isLive()) {

					if (isNewBadHtml(audioItem.uri)) {

						pendingTrackItem = audioItem;
						TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {

							public final void onLoadCompleted(LoadResult result) {
								showTrackInfo(audioItem, result);
							}
						};
						ShoutcastInfoLoader loader = new ShoutcastInfoLoader(callback);
						trackInfoLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, LoadResult.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {

						// Clears the loader state right away and posts the dialog work to the
						// handler; a null result leaves title only, with description blank.
						public final void onLoadCompleted(final LoadResult result) {

							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);

										if (result != null) {
											trackInfoTitle = audioItem.title;
											trackInfoAlbum = result.album;
											trackInfoArtist = result.artist;
											trackInfoYear = result.year;
											trackInfoDescription = result.description;
										} else {
											trackInfoTitle = audioItem.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoDescription = "";
										}
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					// An asset path takes the playlist folder as prefix when one is set, and the
					// folder of this screen's playlist id while a recreated screen's playlist still
					// loads. For example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoLoader loader = new AssetInfoLoader(callback);
						trackInfoLoader = loader;
						try {
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : Playlist.folderOf(PLAYLIST_ID);
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						UrlInfoLoader loader = new UrlInfoLoader(callback);
						trackInfoLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without a pending item, for example after the load was cancelled, only a toast
				// is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							Toast.makeText(Audio165784.this, R.string.track_does_not_have_uri, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu options that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem option = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem option = null;
				switch (getRepeatMode()) {
					case OFF:
						option = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						option = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						option = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						option = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty result array means the request was cancelled; granted results set the sound for
	 * pendingItemIndex. The pending fields are cleared after every code, including ones passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_REQUEST_EXTERNAL_STORAGE_FOR_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, reads the manager's last status: EXPANDED reruns the expansion,
	 * SAVED reloads the file with the one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AppInitializer.refresh();
			PlaylistStatus status = Audio165784_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being carried across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The scroll offset is read from the live dialog here, so a recreated dialog reopens at the
	 * same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(Audio165784.GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(Audio165784.LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(Audio165784.SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(Audio165784.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(Audio165784.TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(Audio165784.TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(Audio165784.TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(Audio165784.TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(Audio165784.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(Audio165784.TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(Audio165784.START_PROGRESS_WHEN_ACTIONBAR_ITEM_READY, refreshOptionsMenuItemStarted);
		outState.putBoolean(Audio165784.NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(Audio165784.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(Audio165784.STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type, binds the service once, and registers the three receivers only when
	 * they are null, matching the unregister and null steps in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind intent carries player type 0, the same value the play button sends.
			Intent intent = new Intent("com.selnoren.burungcenderawasih.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a new AudioServiceReceiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
			intentFilter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
			intentFilter.addAction(AUDIO_BROADCAST + "TRACK_CHANGED");
			intentFilter.addAction(AUDIO_BROADCAST + "ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(SET_RINGTONE_SERVICE + "RINGTONE_SET");
			intentFilter.addAction(SET_RINGTONE_SERVICE + "ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh, releases the binding and receivers, and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio165784_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// A bind still waiting for its connection, or one that has lost it, is unbound too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A vibrant colour of -1 leaves the controls background alone; the dimmed colour becomes the
	 * theme colour, and -1 there falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int dimmedVibrantColor) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(dimmedVibrantColor);
	}

	/**
	 * Supplies the layout that holds the controls stub, the recycler and the content layout looked
	 * up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
