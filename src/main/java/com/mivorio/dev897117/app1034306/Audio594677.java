package com.mivorio.dev897117.app1034306;

import android.Manifest;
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

import com.mivorio.dev897117.app1034306.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * context-menu and item-click listener, so row taps and row menus come back into playTrack and
 * onContextItemSelected.
 */
public class Audio594677 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the managed dialogs passed to showDialog: the track-info dialog shows the collected
	 * fields, and the get-info dialog is a progress dialog shown while an info task runs.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Runtime permission request codes, also stored in pendingPermissionType as the kind of sound
	 * to set; requestStoragePermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_WRITE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_WRITE = 2;
	private static final int REQUEST_ALARM_SOUND_WRITE = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult uses it to continue a pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance shares one policy; shouldShowAds asks it each time.
	 */
	private static MivorioActivity.AdPolicy sAccessPolicy = new MivorioActivity.AdPolicy();

	/**
	 * Created when the activity is constructed, so it posts to the main thread; info-task
	 * callbacks post through it so that dialog calls run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Start protected data members
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// End protected data members

	// Start private data members
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the only source onPrepareDialog reads for the info dialog. They
	 * are filled before showDialog and saved in the instance state, so a recreated dialog shows
	 * the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Passed to TrackNames.getName when share text would otherwise be empty; it starts at -1.
	 */
	int playingIndex = -1;
	/**
	 * Compared by isNewErrorHtml with a live stream's uri: when they are equal, no stream info
	 * task is started and empty info is shown instead. It is saved under the key "LastBad7Html".
	 */
	volatile String lastErrorHtml;

	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
	 * it, onPrepareDialog fills the views only when it is set, and onCreate passes a max age of 0
	 * rather than 24 hours to the playlist load while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched, which is non-null only between the context-menu choice and
	 * the result. It is saved as a parcelable, and onCreate treats a restored value the same as a
	 * showing info dialog.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Pending sound type and track index, kept across the permission dialogs and the
	 * write-settings screen; -1 means nothing is pending. Each exit path of the permission flow
	 * (grant, deny, cancel, result) resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private Playlist playlist;

	/**
	 * Background colour of the controls bar, set by applyColors for any value other than opaque
	 * white.
	 */
	private int controlsColor;
	/**
	 * ARGB tints for control icons and texts, with alpha 0xdf; applyThemeColors recomputes both,
	 * and the shuffle and repeat icons use activeColor for an on mode and inactiveColor for off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true between onServiceConnected and unbinding; bindingPending stops onStart
	 * from binding a second time while a bind is still outstanding. onStop clears both after
	 * unbindService.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * The refresh action item from the options menu; it is null before the menu is created or when
	 * the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshProgress runs before refreshItem exists, so onCreateOptionsMenu starts
	 * the progress once the item appears; it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the menu; onCreate sets it to match playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save) rather than
	 * being built straight from resources; onStop and onRestart only touch the manager when it is
	 * set.
	 */
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch. It is played once both
	 * the playlist and the service exist, whichever comes last: onServiceConnected and
	 * refreshPlaylistAdapter each check it and reset it after one use.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flags that decide which context-menu entries are added and whether their choices act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareContextEnabled gates the per-row share entry; shareMenuEnabled decides whether the
	 * options-menu share item is shown as an action or removed.
	 */
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Views found lazily by findViewById and cached. onStop nulls trackTitleView and seekBar, and
	 * playTrack nulls trackTitleView, so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved and
	 * restored, and compared with the no_track string to decide whether the service's now-playing
	 * text may replace it.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHolder pendingServiceHolder;

	/**
	 * Service instance taken from the binder's serviceRef. It is kept after unbinding and cleared
	 * only in onDestroy, so most callers check it for null.
	 */
	private AudioService audioService;

	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection; download, delete, progress and cache-sync actions use it directly
	 * and fall back to cache-service intents when it is null.
	 */
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	// End private data members

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only for binders that are ServiceBinder, which this connection
			// expects from AudioService.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, so they show the
			// service's state as soon as it is known.
			refreshPlaybackUi();

			// A paused track of our playlist makes the current time flash, as the Paused broadcast
			// does.
			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getState() == PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					// Taking the service's Playlist object means the activity and the service
					// share one current index and one playback state; the adapter is pointed at
					// that object so rows show its state.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						// resumePosition is cleared and auto-resume is turned off on each
						// hand-over, as playTrack and row actions 16 to 18 do before they send a
						// command.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit autoPlayTrack wins over autoPlayPending. Both are cleared after one
				// use, so a later reconnect in another onStart does not restart playback. This
				// only runs with a playlist; if the playlist arrives later, refreshPlaylistAdapter
				// does the same check.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are set here because getShuffleMode and getRepeatMode can now also fall back
			// on the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference and bindingPending is
			// left as it is.
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects the "audio_cache.dat" file and then merges in "Audio594677_cache.dat",
	 * in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio594677_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The holder is dropped with the connection so it is not used against a lost service.
			pendingServiceHolder = null;
		}
	};

	// Toggles the current time text while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The view may not have been looked up yet when the blinker first runs, so a tick then
			// changes nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Starting from false, the first tick hides the time, the second shows it, and so
				// on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text once, then reschedules itself every 1000 ms only while
	 * the service reports playing. When playback pauses or stops the chain ends, and
	 * refreshPlaybackUi or a Playing broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The runnable reads the seekBar field on every tick, so once onStop nulls it the next
			// tick neither updates nor reschedules.
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the bar then gets -1,
					// which SeekBar clamps to its minimum, and the text shows "0:00".
					if (currentSeekPos != -1) {
						seekBar.setProgress(currentSeekPos);
						String timeText = TimeFormatter.format(currentSeekPos);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(currentSeekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// postDelayed on the seek bar runs the next tick on that view's UI thread.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio594677_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Start options menu callbacks
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				// OFF and any other repeat mode leave repeat_mode_off checked.
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = false;

		Playlist.ShuffleMode shuffleMode = null;
		int id = item.getItemId();
		switch (id) {
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					isConsumed = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					isConsumed = true;
				}
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					isConsumed = true;
				}
			}
			break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.goto_current_track: {
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isConsumed = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent to the service's own class with its stop action;
					// without a bound service nothing is sent, but the item still counts as
					// consumed.
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				isConsumed = true;
			}
			break;

			case R.id.refresh: {
				// Refresh saves the scroll position and starts a fresh expansion through the
				// playlist manager whatever playlistExpandable says; the result comes back as a
				// PLAYLIST_EXPANDED or ERROR broadcast.
				saveListPosition();
				expandPlaylist();
				String event = eventName();
				String label = getString(R.string.Audio594677_activity_title);
				Analytics.logEvent("Audio",
						"Refresh", "Audio594677");

				isConsumed = true;
			}
			break;

			case R.id.share: {
				// Share text is built in steps. With a service track, it is the listening_to
				// string around the now-playing text (skipped when that text is empty or equals
				// no_track), followed by the item's uri for remote items. Without one,
				// describeItem of the playlist's current item is used. As a last resort, the name
				// from TrackNames is used.
				String text = "";
				if ((audioService != null)
						&& audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null)
							&& (nowPlaying.length() > 0)
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && (playingItem.isRemote())) {
						if (text.length() > 0) {
							text += " ";
						}

						// When the now-playing text was skipped, text is still empty here, so the
						// share text becomes the bare uri without the listening_to wording.
						text += playingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem playingItem = playlist.getCurrentItem();
					text = describeItem(playingItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
				}

				// A plain-text ACTION_SEND intent lets the user pick any app that takes shared
				// text.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(intent);

				isConsumed = true;
			}
			break;

			default:
				break;
		}

		return isConsumed || super.onOptionsItemSelected(item);
	}
	// End options menu callbacks

	// Start UI callbacks
	@Override
	public void onClick(View v) {
		// Dispatches on the view id. Play, pause and stop are sent as intents to the bound
		// service; prev and next go to the service only when it is playing our playlist.
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first gives the service our playlist and clears the resume position. It
				// then sends the current index (0 without a playlist) and player type 0. Without a
				// bound service the tap does nothing.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent);

				String event = eventName();
				String label = getString(R.string.Audio594677_activity_title);
				Analytics.logEvent("Audio",
						"Play", "Audio594677");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not playing our playlist, only the local playlist's index moves
			// and the rows are repainted, so the next Play starts from the new track.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button switches between the two modes and shows a toast naming the new
			// state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (mode) {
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

				default:
					break;
			}
		}
	}
	// End UI callbacks

	@Override
	protected final void applyColors(int controlsColor, int textColor) {
		// Opaque white leaves the controls background unchanged; applyThemeColors treats the same
		// value as an order to take the colour from the toolbar theme.
		if (controlsColor != 0xffffffff) {
			this.controlsColor = controlsColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected final boolean shouldShowAds() {
		return sAccessPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// After the base refresh, the banner is loaded again into the content ad layout.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen's result is handled here, and its result code is ignored:
		// canWriteSettings checks the real permission state. When it is granted and a request is
		// pending, the flow continues with the storage permission; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Start list adapter context menu callbacks
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index and the group id picks the action.
		// onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; groups 11 to 19 are handled too,
		// and any other group or an index of -1 goes to super.
		boolean isConsumed = true;
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					// Each sound choice goes straight to the storage permission step when settings
					// can be written; otherwise it first asks for write-settings access and
					// remembers the type and index.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE_WRITE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION_SOUND_WRITE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_WRITE, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM_SOUND_WRITE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND_WRITE, index);
						}
					}
					break;

				case 4: {
					if (shareContextEnabled) {
						// item2 stays null and nameId records why whenever there is no playlist or
						// no item at the index; the toast for that reason is shown only when no
						// intent was built.
						AudioItem item2 = null;
						int nameId = 0;
						if (playlist != null) {
							item2 = playlist.getItem(index);
							if (item2 == null) {
								nameId = R.string.error_could_not_get_selected_item;
							}
						} else {
							nameId = R.string.error_no_playlist;
						}

						Intent intent = null;
						if (item2 != null) {
							String text = describeItem(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										TrackNames.getName(this, playingIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}

						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(this, nameId, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				// Group 6 stores the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual fetch.
				case 6: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							pendingInfoItem = item2;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				}
				break;

				case 18: {
					// Group 18 resets a track's progress. For the service's current track it also
					// seeks to 0 and turns off auto-resume; for other tracks only the cached
					// progress is cleared, which needs a bound cache service.
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}

						// The rows are repainted only when something was reset, so their progress
						// display catches up.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case 16: {
					// Pause (group 16) and stop (group 17) act only when the chosen row is the
					// current track of the playlist the service is playing; any other row is
					// ignored.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case 17: {
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case 12: {
					// Download (group 12) applies only to downloadable items that are not live
					// streams. Without a bound cache service it starts that service with a
					// DOWNLOAD intent and autoplay false; with one, it calls downloadFile
					// directly.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev897117.app1034306.extra.FROM_URI",
										item2.uri);
								intent.putExtra(
										"com.mivorio.dev897117.app1034306.extra.AUTOPLAY",
										false);
								startService(intent);
							} else {
								cacheService.downloadFile(item2.uri);
							}
						}
					}
				}
				break;

				case 13: {
					// Cancelling a download needs a bound cache service; without one the choice
					// does nothing.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;

				case 19: {
					// Delete mirrors download: a DELETE intent to the cache service when it is not
					// bound, a direct deleteItem call when it is.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (cacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev897117.app1034306.extra.FROM_URI",
										item2.uri);
								startService(intent);
							} else {
								cacheService.deleteItem(item2.uri);
							}
						}
					}
				}
				break;

				case 11: {
					// Download-then-play (group 11) builds a play intent for AudioService with the
					// track index, player type 0, playlist id, manager prefix and title. It nests
					// a PendingIntent that reloads the saved playlist file, and hands the wrapped
					// play intent to the cache download with autoplay set.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							PendingIntent pendingIntent;

							// Each PendingIntent gets its own request code from IdGenerator,
							// because the system treats intents that differ only in extras as the
							// same PendingIntent and would otherwise reuse an earlier one.
							int nextId = IdGenerator.next();
							Playlist loaded = playlist;
							String itemTitle = item2.title;
							Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
							if (loaded != null) {
								intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID",
										loaded.id);
							}

							intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
									Audio594677_PlaylistManager.getPrefix());
							if ((itemTitle != null) && !itemTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE",
										itemTitle);
							}

							Intent loadIntent = Audio594677_PlaylistManager.createLoadIntent(this,
									"Audio594677_playlist.json");
							intent.putExtra(
									"com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this, IdGenerator.next(), loadIntent, 0));

							pendingIntent = PendingIntent.getService(this, nextId, intent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(item2.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.mivorio.dev897117.app1034306.extra.FROM_URI",
											item2.uri);
									cacheIntent.putExtra(
											"com.mivorio.dev897117.app1034306.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra(
											"com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(cacheIntent);
								}

								String event = eventName();
								String label = getString(R.string.Audio594677_activity_title);
								Analytics.logEvent("Audio", "Play",
										"Audio594677");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 15:
				// Groups 14 and 15 both play the chosen track and log a Play event.
				case 14: {
					playTrack(index);
					String event = eventName();
					String label = getString(R.string.Audio594677_activity_title);
					Analytics.logEvent("Audio", "Play",
							"Audio594677");
				}
				break;

				default:
					isConsumed = super.onContextItemSelected(item);
					break;
			}
		} else {
			isConsumed = super.onContextItemSelected(item);
		}

		return isConsumed;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	// End list adapter context menu callbacks

	// Start list adapter item click callbacks
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as -1, are ignored; any other index plays that track and logs a
		// Play event.
		if (index < 0) {
			return;
		}

		playTrack(index);
		String event = eventName();
		String label = getString(R.string.Audio594677_activity_title);
		Analytics.logEvent("Audio", "Play",
				"Audio594677");
	}
	// End list adapter item click callbacks

	// Start activity lifecycle callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, reads the autoplay extra on a fresh
		// launch, then picks the playlist source. An expandable list is loaded through the
		// manager; otherwise the list is built at once from the resource arrays.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594677_activity_title);

		// musicControls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when adapter content
		// changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// musicControls

		boolean restoringTrackInfo;
		// A restored pendingInfoItem counts as restoring track info, as a showing info dialog
		// does, so the playlist load below passes 0 instead of 24 hours.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is put back before the service connects, so the controls show it
				// at once.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on first creation; after recreation the same intent
		// would start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from the saved JSON with a max
		// age of 86400000 ms (24 hours), or 0 while track info is shown or being restored. A
		// non-expandable list is built right here from the files, titles, descriptions and types
		// arrays, with the stored modes, and the adapter is set at once.
		if (!Audio594677_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594677_track_types,
					R.array.Audio594677_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio594677/playlist_65";
				Playlist.PlaylistExpander loaded = expander.addTracks(this,
						R.array.Audio594677_track_files,
						R.array.Audio594677_track_titles,
						R.array.Audio594677_track_descriptions,
						R.array.Audio594677_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// When the manager is already busy, the playlist will arrive by broadcast. The
			// expandable flags are computed only on a fresh start, since restored values are kept,
			// and the refresh progress shows if an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio594677_track_types,
						R.array.Audio594677_track_files);
			}

			if (Audio594677_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Opaque white makes applyThemeColors take the colours from the toolbar theme.
		applyThemeColors(0xffffffff);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;

			Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running; the intent
			// carries the START action and player type 0.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts from the service.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// The playlist-manager receiver listens for loaded, not-loaded, saved, expanded and
			// error broadcasts.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Called before the connection completes, so it works from whatever audioService holds
		// now; onServiceConnected refreshes again once the service is bound.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, so later restoreListPosition calls reopen
		// the list where it was.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio594677_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
		// currentTimeView is not nulled, so stopBlinking can still make the time visible again.
		stopBlinking();
	}
	// End activity lifecycle callbacks

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and clears the service reference before the base teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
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
				break;

			case GET_TRACK_INFO_DIALOG: {
				// An indeterminate progress dialog. Cancelling it cancels the task and removes the
				// dialog so the next request builds a fresh one; with no task running, cancel only
				// closes it.
				final ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
			}
			break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return (result);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream info, description) shows its heading,
		// separator and text only when its string is non-empty, and otherwise all three are GONE;
		// the title falls back to track_has_no_title.
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View heading;
				View line;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog content is laid out
							// and the scroll range is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Starts the fetch for pendingInfoItem. A live stream uses StreamInfoTask unless its
			// uri equals lastErrorHtml, in which case empty info is shown. Assets are read through
			// a file descriptor, and anything else uses MetadataLoader on the uri.
			final AudioItem pendingItem = pendingInfoItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewErrorHtml(pendingItem.uri)) {
						pendingInfoItem = pendingItem;
						StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
							@Override
							public void onLoaded(TrackInfo2 trackInfo) {
								showTrackInfo(pendingItem,
										(trackInfo != null) ? trackInfo : TrackInfo2.empty());
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					pendingInfoItem = pendingItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								// Posted to the main-thread handler so the dialog swap runs on the
								// UI thread whichever thread calls the listener. Missing metadata
								// falls back to the item's own title, album, artist and year.
								handler.post(() -> {
									removeDialog(GET_TRACK_INFO_DIALOG);
									trackInfoTitle = (metadata != null) ? metadata.title : pendingItem.title;
									trackInfoAlbum = (metadata != null) ? metadata.album : pendingItem.album;
									trackInfoArtist = (metadata != null) ? metadata.artist : pendingItem.artist;
									trackInfoYear = (metadata != null) ? metadata.year : pendingItem.year;
									// The stream-info section is cleared for normal tracks; only
									// fillTrackInfo fills it, for live streams.
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO_DIALOG);
								});
							}
						}
					};

					if (pendingItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String path = pendingItem.uri;
							// Asset paths are prefixed with the playlist folder, or "Audio594677"
							// without a playlist: folder "x" and uri "a.mp3" open "x/a.mp3". An
							// empty folder leaves the uri unchanged.
							String subfolder = (playlist != null) ? playlist.folder : "Audio594677";
							if ((subfolder != null) && !"".equals(subfolder)) {
								path = subfolder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException exception) {
							exception.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(() -> showTrackInfo(pendingItem, TrackInfo2.empty()));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(listener);
						infoTask = task;
						task.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is dismissed in a posted step.
				if (handler != null) {
					handler.post(() -> {
						dismissDialog(GET_TRACK_INFO_DIALOG);
					});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_WRITE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND_WRITE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND_WRITE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item whose info is being fetched is saved so onCreate can restore it.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable list, restarting refreshes the ads and follows the manager's stored
		// status: EXPANDED starts another expansion and SAVED loads the file with a 24-hour max
		// age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio594677_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Start private methods
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as mounted, so read-only storage also makes setAsSound refuse.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, and the listener tells them apart by the
		// which argument; back-press dismissal goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private SharedPreferences getPrefs()
	{
		// Private preferences shared by the shuffle and repeat modes; the list position uses
		// getPreferences, the activity's own file, instead.
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager yields true; otherwise the device has telephony unless its
		// phone type is PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (manager == null);
		if (!result) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private boolean canWriteSettings() {
		boolean result;
		// The WRITE_SETTINGS check exists only from API 23 (M), so older versions always report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			// No need to request the WRITE_SETTINGS permission.
			result = true;
		}

		return result;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Stores the pending request, then explains with a dialog. OK opens the system
		// write-settings screen for this package, whose result comes back in onActivityResult; any
		// other button or a cancel drops the request.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				(dialog, which) -> {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				},
				dialog -> {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				});
	}

	private void requestStoragePermission(int type, int trackIndex) {
		// When storage write is already granted the sound is set at once and the pending state
		// cleared. Otherwise permission is requested with the sound type as request code, after a
		// rationale dialog when the system asks for one; the result comes back in
		// onRequestPermissionsResult.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this,
				permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						(dialog, which) -> {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(this,
											new String[]{permission},
											pendingPermissionType);
									break;

								default:
								// The default label sits before BUTTON_NEGATIVE, so any button
								// other than OK drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						},
						dialog -> {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						type);
			}
		} else {
			switch (type) {
				case REQUEST_RINGTONE_WRITE: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND_WRITE: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND_WRITE: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view cannot be found, so saved state and later
		// no_track checks still see the latest title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again if onStop dropped it; the progress and time text both go
		// back to zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
		// any other type; callers pass one of the three sound types.
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}

		return getString(id);
	}

	private void setAsSound(int index, int type) {
		// Checks in order: storage mounted, playlist present, valid index and item, not a live
		// stream, and telephony for a ringtone. Each failure shows its own toast. On success
		// SetRingtoneService is started with the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private static String eventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isPlayingPlaylist() {
		// True only when the service holds a playlist that isSamePlaylist with ours; most UI
		// updates and the prev/next routing depend on it.
		boolean result = ((audioService != null) && (playlist != null));
		if (result) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up afresh each call because onStop nulls it; with no seek bar in
		// the layout nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// While the service plays our playlist, the bar is enabled with its max set to the track
		// duration, the position and total time are filled, and the progress loop starts if
		// playing. Otherwise everything goes back to the idle no_track state.
		if ((audioService != null) && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's title replaces the shown one only when no title is shown yet, when
				// trackTitleView was dropped (as playTrack and onStop do), or when it still reads
				// no_track.
				boolean showTrackTitle = (trackTitleView == null)
						|| (statusText == null)
						|| statusText.equals(getString(R.string.no_track));
				if (showTrackTitle) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentSeekPos = audioService.getPosition();
				if (currentSeekPos != -1) {
					seekBar.setProgress(currentSeekPos);
					setCurrentTimeText(TimeFormatter.format(currentSeekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				currentSeekPos = audioService.getDuration();
				String timeText = "0:00";
				// getDuration returns -1 when there is no duration, and the total then shows
				// "0:00".
				if (currentSeekPos != -1) {
					timeText = TimeFormatter.format(currentSeekPos);
				}

				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek the service; setProgress calls from code pass fromUser
					// false, so they never loop back into seekTo.
					if (fromUser && (audioService != null)) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						String timeText = TimeFormatter.format(progress);
						setCurrentTimeText(timeText);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			boolean playing = (audioService != null)
					&& audioService.isPlaying();
			updatePlayButtons(playing);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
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

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while playing our own playlist; in every other case Play shows, so
		// exactly one of the two is visible.
		boolean forcePause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (forcePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (forcePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference comes first. loadShuffleMode returns null only when there are no
		// preferences, and then the playlist's mode, the service's mode and SEQUENTIAL are tried
		// in that order. With preferences present but no stored key, the result is SEQUENTIAL even
		// if the playlist says otherwise.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Our playlist gets the mode and is shuffled when it becomes SHUFFLE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlist2 = null;
		if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		}

		if (playlist2 != null) {
			playlist2.shuffleMode = mode;

			// The service's list is shuffled again only when it does not already have our list's
			// order. When both sides hold the same adopted object, this avoids a second shuffle.
			boolean needReshuffle = (mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist == null) || !playlist2.hasSameOrder(playlist));
			if (needReshuffle) {
				playlist2.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeString = prefs.getString("PLAYLIST_MODE", defaultMode);
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the shuffle icon and tints it inactiveColor; SHUFFLE keeps the current
		// drawable and tints it activeColor.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup order as getShuffleMode, ending with OFF.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is given to the service and the playlist, then the icon is updated, the mode
		// stored with commit, and a toast shown when a message is given.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeString = prefs.getString("REPEAT_MODE", defaultMode);
			// valueOf needs the stored string to be a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		return mode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
		// activeColor, and ALL_TRACKS the plain repeat icon in activeColor.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					color = activeColor;
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreListPosition() {
		// Scrolls to the saved first visible index, or 0 when none is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible or the list is
		// empty, plus the playlist's playback state name and current index.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistAdapter() {
		// Creates the adapter on the first call and swaps the playlist into it afterwards, then
		// restores the scroll.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio594677);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			// With both playlist and service, autoplay starts only when the service is stopped, or
			// paused on a different playlist, so a list that is already playing or paused is not
			// interrupted. autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				Playlist playing = audioService.getPlaylist();
				boolean startNewTrack = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(playing));
				if (startNewTrack) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay there is nothing left to do.
				if (!autoPlayPending) {
					return;
				}

				Playlist playing = audioService.getPlaylist();
				boolean startFirstTrack = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(playing));
				if (startFirstTrack) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private boolean isNewErrorHtml(String html) {
		// A null value is never new; any other value is new unless it equals lastErrorHtml.
		return (html != null) && !html.equals(lastErrorHtml);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty name, then checks that the file at the cache
		// service's path exists on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private String describeItem(AudioItem audioItem) {
		// Builds the title with album, artist and year in parentheses. For example, title "Song",
		// album "LP" and year "1999" give "Song (LP, 1999)", and a remote item adds a space and
		// its uri. Without a title the uri alone is used, and the result is always wrapped in
		// listening_to.
		String text = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if ((itemTitle == null) || (itemTitle.length() <= 0)) {
				String itemUri = audioItem.uri;
				if ((itemUri != null) && (itemUri.length() > 0)) {
					text = audioItem.uri;
				}
			} else {
				text = itemTitle;
				String itemAlbum = audioItem.album;
				String itemArtist = audioItem.artist;
				String itemYear = audioItem.year;

				boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
				boolean hasYear = (itemYear != null) && (itemYear.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += itemAlbum;
						if (hasArtist) {
							text += ", " + itemArtist;
						}

						if (hasYear) {
							text += ", " + itemYear;
						}
					} else if (hasArtist) {
						text += itemArtist;
						if (hasYear) {
							text += ", " + itemYear;
						}
					} else if (hasYear) {
						text += itemYear;
					}

					text += ")";
				}

				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += audioItem.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String description;
		// TrackInfo2.empty() is recognised by identity. With a song title, the title becomes the
		// item title, two line breaks, then the song title.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
			// The platform line separator is used for the breaks between the info lines.
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
					? item.title + nl + nl + trackInfo.getSongTitle()
					: item.title;

			// A non-zero status reads as online. Listener counts and bitrate follow, one per
			// line.
			description = getString((trackInfo.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners,
					trackInfo.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners,
					trackInfo.maxListeners) + nl
					+ getString(R.string.metadata_bitrate,
					trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}

		// Artist, album and year are cleared so that only the stream-info and description sections
		// show for a live stream.
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(AudioItem pendingItem, TrackInfo2 trackInfo) {
		// Clears the task state right away, then posts the dialog swap to the main thread: drop
		// the progress dialog, fill the fields, reset the scroll and show the info dialog.
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(() -> {
				removeDialog(GET_TRACK_INFO_DIALOG);
				fillTrackInfo(pendingItem, trackInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(SHOW_TRACK_INFO_DIALOG);
				isNewErrorHtml(pendingItem.uri);
			});
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loaded) {
		// When the service's list matches ours, only the playback state is copied. When it is a
		// different playlist from the loaded one, the method returns and the service keeps its
		// list. Otherwise the service's current track is located in the loaded list, first by
		// keeping the index if it still holds the same item, then by item, then by uri. With no
		// service list, the loaded list is handed over directly.
		if ((audioService != null) && (loaded != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();

				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(loaded)) {
						return;
					}

					// For example, if the service's index 3 no longer holds its current item X and
					// X sits at 5 in the loaded list, the loaded list's current index becomes 5.
					int playingIndex2 = serviceList.getCurrentIndex();
					if ((playingIndex2 == -1)
							|| !AudioItem.areSame(serviceList.getItem(playingIndex2),
							audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex2 = loaded.indexOf(playingItem);
							if (playingIndex2 == -1) {
								playingIndex2 = loaded.indexOfUri(playingItem.uri);
							}
						} else {
							playingIndex2 = -1;
						}
					}

					if (loaded.isValidIndex(playingIndex2)) {
						loaded.setCurrentIndex(playingIndex2);
					}
				}

				// The loaded list takes over the service's playback state before it replaces the
				// service's list.
				loaded.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * The template playlist is handed over through setCurrentPlaylist before the service starts,
	 * and the result is saved after expanding.
	 */
	private void expandPlaylist() {
		// The template has the same id and modes as the list built directly in onCreate. The
		// resource array ids and file name go in extras, and SAVE_AFTER_EXPANDING asks the manager
		// to save the result; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent expandIntent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio594677_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio594677/playlist_65";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The static hand-over must come before startService so the manager finds this template
		// when it runs.
		Audio594677_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594677_track_files);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594677_track_titles);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594677_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594677_track_types);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594677_playlist.json");
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
		// the playlist after the latter.
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.LOAD", null, this,
				Audio594677_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594677_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.SAVE",
				null, this,
				Audio594677_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594677_playlist.json");

		// The list is handed over statically before the SAVE intent is sent, so the manager saves
		// this list.
		Audio594677_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int index) {
		// Marks the index in our playlist, then needs both an adapter item at that index and a
		// service. Without a service only the index changes. The service gets our playlist, a
		// cleared resume position and auto-resume off before the play intent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Dropping the cached title view makes refreshPlaybackUi write the new track's title.
			trackTitleView = null;

			// An unbound activity binds again with the same intent, and the controls refresh when
			// onServiceConnected fires.
			if (!serviceBound) {
				bindingPending = true;
				bindService(startIntent,
						serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// For opaque white, activeColor becomes the toolbar theme's primary text colour, and stays
		// as it was without a theme. inactiveColor is the theme's secondary text colour derived
		// from activeColor, or equals activeColor without a theme. Transport buttons and texts get
		// activeColor; shuffle and repeat start with inactiveColor until their icons are updated.
		if (color == 0xffffffff) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context textColor = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(textColor, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void startRefreshProgress() {
		// With the menu item present its action view is expanded at once; otherwise the start is
		// deferred through startProgressWhenReady until onCreateOptionsMenu.
		boolean toggleAnimation = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			toggleAnimation = false;
		}

		startProgressWhenReady = toggleAnimation;
	}

	private void stopRefreshProgress() {
		// Collapses the action view if the item exists and cancels any deferred start.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also makes the time visible again; while currentTimeView has not been looked up
		// this does nothing.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * For both loaded and expanded lists, the receiver takes the manager's playlist, applies
		 * the stored modes, syncs it to the service, refreshes the adapter and icons, and hands it
		 * to the service when the lists matched before. A loaded list is also saved again and the
		 * controls refreshed; an expanded one ends the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; it is true when the service has no list or the same playlist.
				boolean playListsMatch = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist intentList = Audio594677_PlaylistManager.getCurrentPlaylist();
				if (intentList != null) {
					playlist = intentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (playListsMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list that could be used, so one is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playListsMatch = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist intentList = Audio594677_PlaylistManager.getCurrentPlaylist();
				if (intentList != null) {
					playlist = intentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playListsMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusIdString = intent.getStringExtra(
						"com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (statusIdString != null) {
					// valueOf needs the STATUS extra to be a PlaylistStatus name; only
					// ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusIdString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing our playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				String stateId = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to be a PlaybackState name; the player type extra
				// is read and not used.
				PlaybackState state = PlaybackState.valueOf(stateId);
				switch (state) {
					// Preparing shows the new title and the Pause button, stops blinking and
					// zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped resets the progress, shows Play and blanks the title unless it
						// already reads no_track.
						resetProgress();
						updatePlayButtons(false);

						stopBlinking();

						String no_track = getString(R.string.no_track);
						if ((statusText != null) && !statusText.equals(no_track)) {
							setTrackTitle("");
						}

						break;

					case Playing:
						// Playing does a full refresh, which also restarts the progress loop.
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Every state change repaints the rows so each row's playing marker follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. When the service is stopped and the title is not
				// no_track, it is blanked, so "Song A" arriving after a stop shows an empty title.
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					boolean isStopped = (audioService != null)
							&& (audioService.getState()
							== PlaybackState.Stopped);
					if (isStopped) {
						String no_track = getString(R.string.no_track);
						if ((statusText != null) && !statusText.equals(no_track)) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				// Errors replace the track title with their message; a missing message changes
				// nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute: doInBackground reads the playlist and services through
		 * it on a background thread.
		 */
		Audio594677 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean repaintList = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				// With a service, each cached item is reconciled. A pinned item whose file is gone
				// or whose caching is off is unpinned, and a DOWNLOADED item is pinned or reset to
				// NONE. Queued items start downloading when auto-download is on, and PLAYING or
				// STREAMING marks move to STOPPED on items that are not the current track.
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;
						boolean isPlayingItem = audioItem.isSameItem(playingItem);
						if (activity.cacheService.isInCache(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.pinned) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(fromUri, false);
									repaintList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri,
											CacheItem.CacheState.NONE);
								}

								repaintList = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(audioItem.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& (!isServicePlaylist || !isPlayingItem)) {
								activity.cacheService.setItemState(fromUri,
										CacheItem.CacheState.STOPPED);
								repaintList = true;
							}
						}

						// The current track's state comes from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves it as it is.
						if (isServicePlaylist && isPlayingItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							activity.cacheService.setItemState(fromUri, state);
							repaintList = true;
						}
					}
				} else {
					// Without a service only the pin reconciliation runs; PLAYING or STREAMING
					// marks are not changed.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;
						if (activity.cacheService.isInCache(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}

								activity.cacheService.setItemFlag(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri,
											CacheItem.CacheState.NONE);
								}
							}

							repaintList = true;
						}
					}
				}
			}

			// True when any cache state changed, so onPostExecute repaints the rows on the main
			// thread unless the task was cancelled.
			return repaintList;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean repaintList = (Boolean) result;
			if (!isCancelled() && repaintList && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
