/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next to AudioService as action
 * intents, while also binding to that service to read its state directly. onStart binds the player
 * and registers three local broadcast receivers whose handlers update the seek bar, times, title
 * and play/pause buttons; onStop saves an expandable playlist, unbinds and unregisters them.
 * Loading and expansion run in Audio594640_PlaylistManager, which returns its result through a
 * static current-playlist slot plus a broadcast. Context-menu items set a track as a system sound
 * after a chain of permission steps, share it, control its cache entry, or fetch track info into a
 * dialog through a background task.
 */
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

/**
 * Serves as the PlaylistAdapter's item-click and context-menu listener, which refreshTrackList
 * passes in. onCreate also registers it as the OnClickListener for the transport and indicator
 * buttons.
 */
public class Audio594640 extends MivorioActivity implements
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener, View.OnClickListener {

	/**
	 * Assigned in onCreate. Many handlers call getAdapter() on it directly, so it must be set
	 * before any click, broadcast or refresh can reach them.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Group id of the track-info context item. onContextItemSelected switches on the group id to
	 * pick the action, and the item id carries the playlist index.
	 */
	private static final int MENU_ITEM_INFO = 6;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio594640_activity_title);
	}

	/**
	 * Maps each control's view id to an action. Play, pause and stop do nothing until the player
	 * service is bound. Previous and next send a service action when this playlist is the one the
	 * service holds; otherwise they only move this screen's selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (playerService != null) {
				// The PLAY intent carries only a track index, so the service has to hold this
				// playlist before the intent arrives, or the index would point into another list.
				playerService.setPlaylist(playlist);
				playerService.resumePosition = 0;
				Intent intent = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());
				// With no playlist the index defaults to 0. getCurrentIndex can return -1 when
				// nothing is selected, which the share handler checks for.
				int playingTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playingTrack);
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getString(R.string.Audio594640_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594640");
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
				Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
						playerService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
				Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
						playerService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// isCurrentPlaylistActive picks the route. When the service plays a different list,
			// only this screen's selection moves and the service's playback is untouched.
			if (isCurrentPlaylistActive()) {
				Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this,
						playerService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					// The whole adapter is refreshed because the highlighted row changes.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent nextIntent = new Intent(playerService.getNextAction(), null, this,
						playerService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes. Any mode other than SEQUENTIAL is turned into
			// SEQUENTIAL, and each change shows a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows a toast and
			// is persisted by setRepeatMode.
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
		}
	}

	/**
	 * Context-menu group ids for the three sound targets. Sharing uses group 4, and
	 * onContextItemSelected also handles groups 11 to 19 for caching and playback.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These request codes also select the sound type. requestSoundPermission and
	 * onRequestPermissionsResult map each one to a RingtoneManager type. REQ_CODE_WRITE_SETTINGS
	 * is the activity-result code for the system write-settings screen.
	 */
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	private static final int REQ_CODE_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;

	/**
	 * Passed to TrackNames.getName for the fallback share text.
	 */
	int currentIndex = -1;

	private CacheSyncTask cacheSyncTask;

	private Playlist playlist;

	/**
	 * Static, so every instance of this activity shares one ad policy object.
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	/**
	 * Request code of the sound-permission flow in progress. It lives in a field because the flow
	 * crosses dialogs, the system permission prompt and the write-settings screen, and each of
	 * these resumes from it later.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * This holds the playlist index of the chosen track, taken from the context
	 * menu item id. setSound receives it as itemIndex. It is set and cleared together with
	 * pendingPermissionRequest, and -1 in both means nothing is pending.
	 */
	private int pendingPosition = -1;

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Only the read-write mounted state counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on tablets
	 * without a radio, reports false, which hides the ringtone item and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null
				|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * WRITE_SETTINGS became a runtime special permission in API 23; on older releases it is
	 * granted at install, so true is returned without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(Audio594640.this);
		} else {
			return true;
		}
	}

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Set when bindService is issued and cleared on unbind in onStop. serviceBound turns true only
	 * in the later connection callback, so this flag keeps onStart from binding twice while a
	 * connection is still pending.
	 */
	private boolean bindRequested = false;

	private AudioService playerService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * On connect, takes the AudioService from the ServiceBinder and refreshes the controls. It
	 * restarts the pause blink if this list is paused, then reconciles playlists: an empty service
	 * list receives this one, an equivalent one replaces this activity's copy so both share one
	 * object, and a different one is left alone. Any requested autoplay runs last, once the
	 * service is known.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object arrives through the binder's serviceRef. The null checks below
			// allow for get() yielding null.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			playerService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackControls();
			if (playerService != null && isCurrentPlaylistActive()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Reconciling needs both sides. Without a local playlist the broadcast from the
			// playlist manager does the equivalent work later in mergeWithServicePlaylist.
			if (playlist != null && playerService != null) {
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Adopting the service's instance keeps selection and play state in step with
					// playback, and the adapter is pointed at that same object so rows show it.
					playlist = serviceList;
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);

					PlaylistAdapter pa = (PlaylistAdapter) trackList
							.getAdapter();
					if (pa != null)
						pa.setPlaylist(serviceList);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. Both it and
				// pendingAutoPlay are reset after one use, so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Redraws both indicators from the current modes once the service is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Called when the service's process goes away. Only serviceBound is cleared here.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, picks audio_cache.dat and then merges Audio594640_cache.dat, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio594640_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			interstitial = null;
		}
	};

	private CacheHolder interstitial;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available.
	 * onCreate sets it false, and it is cleared after use in the connection callback and
	 * refreshTrackList.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Passes the playlist to the manager through its static setCurrentPlaylist slot rather than as
	 * an extra. The slot is filled before startService, then the SAVE action with the file name is
	 * sent.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.action.SAVE", null,
				this, Audio594640_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594640_playlist.json");
		Audio594640_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private boolean retainingInstance;

	/**
	 * Inflates the controls into their ViewStub and wires every button to onClick. It restores
	 * track-info and status state from the bundle, then either asks the playlist manager for the
	 * saved list, builds the list from resource arrays, or, when the manager is busy, only shows
	 * the refresh animation.
	 */
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594640_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
			// receiving a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			// inflate() replaces the stub in the hierarchy. The stub is hidden only if nothing
			// came back.
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if still unset and is wired only if the layout contains
		// it, so a layout without some controls does not crash.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);
		indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never change its own size, so it can skip
		// measuring itself again on each update.
		trackList.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Load track info if any
		boolean wasShowingTrackInfo = false;
		// The bundle is non-null only when the activity is re-created. The info dialog's texts and
		// scroll offset, the status line and the refresh-action flags are restored, so the dialog
		// and the menu come back as they were.
		if (b != null) {
			wasShowingTrackInfo = b.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastStatusHtml = b.getString("LastBad7Html");

			pendingItem = (AudioItem) b
					.getParcelable(GETTING_TRACK_INFO_PENDING_BUNDLE_KEY);
			// A saved pending item means the info fetch was in progress. That also counts as
			// showing track info, so loadPlaylist below gets a maximum age of 0.
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);

			trackTitleText = b.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}

			startProgressPending = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		// Autoplay extras are read only on a fresh start, so re-creation after rotation does not
		// replay a track.
		if (startingIntent != null && b == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable track list is loaded from the saved JSON and the
		// refresh action is enabled. Otherwise the list is built synchronously from the resource
		// arrays and shown at once.
		if (!Audio594640_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594640_track_types,
					R.array.Audio594640_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a saved playlist for up to a day unless track info is being restored
				loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio594640/playlist_28";
				// addTracks returns the expander to continue with, so its result is reassigned.
				// The four arrays are read together, one entry per track.
				expander = expander.addTracks(this, R.array.Audio594640_track_files,
						R.array.Audio594640_track_titles,
						R.array.Audio594640_track_descriptions,
						R.array.Audio594640_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshTrackList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the list. On a fresh start the
			// expandable flag is computed here because there is no saved state, and the refresh
			// animation runs only if an expansion is in progress.
			if (b == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio594640_track_types,
						R.array.Audio594640_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio594640_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// NO_TINT makes applyTint take its colors from the toolbar theme.
		applyTint(NO_TINT);
	}

	private int displayRotation = -1;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;

	private TextView titleView;
	private String trackTitleText;
	private int autoPlayTrack = -1;

	private static final String GETTING_TRACK_INFO_PENDING_BUNDLE_KEY = "GettingTrackInfo";

	/**
	 * True only when the bound service holds a list that isSamePlaylist reports equal to this one.
	 * Playback routing, control updates and the player broadcast receiver all depend on it.
	 */
	private boolean isCurrentPlaylistActive() {
		return playerService != null && playlist != null
				&& playlist.isSamePlaylist(playerService.getPlaylist());
	}

	private int accentColor;

	/**
	 * Tint for the transport buttons and time texts. applyTint replaces it, and it keeps this
	 * initial value only when no tint is given and no toolbar theme is found.
	 */
	private int tintColor = -536870913;

	/**
	 * Tint for inactive indicators. applyTint derives it from tintColor.
	 */
	private int secondaryTint = -536870913;

	/**
	 * Only a color other than NO_TINT repaints the controls area; the tint is always passed on to
	 * applyTint.
	 */
	@Override
	protected final void applyColors(int controlsColor, int tint) {
		if (controlsColor != NO_TINT) {
			accentColor = controlsColor;
			LinearLayout areaView = (LinearLayout) findViewById(R.id.music_controls);
			if (areaView != null)
				areaView.setBackgroundColor(accentColor);
		}
		applyTint(tint);
	}

	private boolean playlistExpandable;

	/**
	 * Feature switches for the context menu and the share action. Each is checked when the menu is
	 * built and again when an item is chosen.
	 */
	private boolean showSetRingtone = true;

	private boolean showSetNotification = true;

	private boolean showSetAlarm = true;

	private boolean showShareContextItem = true;

	private boolean showShareOption = true;

	/**
	 * Lower-cases the fixed name and appends "_event", giving "audio_event".
	 */
	private static String eventName() {
		String appName = "Audio";
		String newEventName = appName.toLowerCase() + "_event";
		return newEventName;
	}

	/**
	 * Every item's id is the playlist index and its group id the action, which is how
	 * onContextItemSelected recovers both. An invalid index produces no menu. The info entry
	 * appears only when the item exists, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showSetRingtone && hasTelephony()) {
			menu.add(MENU_RINGTONE, itemIndex, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (showSetNotification) {
			menu.add(MENU_NOTIFICATION, itemIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (showSetAlarm) {
			menu.add(MENU_ALARM, itemIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (showShareContextItem) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		eventName();
		getString(R.string.Audio594640_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594640");
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True while the info dialog is up. It is saved in onSaveInstanceState and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * The item id is the track index set in onCreateItemContextMenu, and the group id chooses the
	 * action. Items with id -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1)
			return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case MENU_RINGTONE:
			if (!showSetRingtone)
				break;
			// On API 23 and later, a sound target needs WRITE_SETTINGS first. Without it, the
			// write-settings flow runs and onActivityResult resumes the storage-permission step
			// with the same request code and index.
			if (canWriteSettings()) {
				requestSoundPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
						id);
			} else {
				requestWriteSettingsPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
						id);
			}
			break;
		case MENU_NOTIFICATION:
			if (!showSetNotification)
				break;
			if (canWriteSettings()) {
				requestSoundPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
						id);
			} else {
				requestWriteSettingsPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
						id);
			}
			break;
		case MENU_ALARM:
			if (!showSetAlarm)
				break;
			if (canWriteSettings()) {
				requestSoundPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
						id);
			} else {
				requestWriteSettingsPermission(REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
						id);
			}
			break;
		case 4:
			if (!showShareContextItem)
				break;
			Intent shareIntent;

			// The share text comes from getNowPlayingText for the chosen row. A missing playlist
			// or item shows an error toast, and no chooser is started.
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					String playingText = getNowPlayingText(item);
					if (playingText.length() == 0) {
						String trackGroup = TrackNames.getName(
								Audio594640.this, currentIndex);
						playingText = getString(R.string.listening_to, trackGroup);
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				} else {
					shareIntent = null;
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				shareIntent = null;
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
		// Stores the item and opens the progress dialog. onPrepareDialog then starts the fetch for
		// pendingItem.
		case MENU_ITEM_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// Download the track and start playing it once it is cached
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next().
					// Extras are not part of PendingIntent identity, so reusing a code with flags
					// 0 would return the earlier PendingIntent with the earlier track's extras.
					int requestCode = IdGenerator.next();
					String trackTitle = item.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev897117.app1034306.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
							id);
					playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra(
								"com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
							Audio594640_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent
								.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE",
										trackTitle);
					}

					// The manager's load intent travels as its own PendingIntent, also with a
					// fresh request code, so playback can reload the saved playlist.
					Intent loadPlaylistIntent = Audio594640_PlaylistManager
							.createLoadIntent(this,
									"Audio594640_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadPlaylistIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);
					// With the cache service bound, the download is requested directly. Otherwise
					// the same request goes to AudioCacheService as a DOWNLOAD intent whose
					// AUTOPLAY extras carry the PendingIntent.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(
									item.uri, false, true,
									pendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev897117.app1034306.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
							downloadIntent
									.putExtra(
											"com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(downloadIntent);
						}
						eventName();
						getString(R.string.Audio594640_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio594640");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Downloads without autoplay. Live streams and items that are not downloadable are
		// skipped.
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(item.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev897117.app1034306.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; no intent is sent when it is absent.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(id);
			eventName();
			getString(R.string.Audio594640_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio594640");
			break;
		// Pauses only when the chosen row is the service's current track in the list it is
		// playing. resumePosition and auto-resume are reset first.
		case 16:
			if (playerService != null && playlist != null
					&& playlist.isSamePlaylist(playerService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				playerService.resumePosition = 0;
				playerService.setAutoResume(false);
				Intent pauseIntent = new Intent(playerService.getPauseAction(),
						null, this, playerService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (playerService != null && playlist != null
					&& playlist.isSamePlaylist(playerService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				playerService.resumePosition = 0;
				playerService.setAutoResume(false);
				Intent stopIntent = new Intent(playerService.getStopAction(),
						null, this,
						playerService.getClass());
				startService(stopIntent);
			}
			break;
		// Restarts the track from zero. For the playing track it seeks the player and clears the
		// stored progress; for other tracks it clears the progress only when the cache service is
		// bound. The list is redrawn only if something changed.
		case 18:
			if (playerService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(playerService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					playerService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(
								playlist.getUri(id), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(id), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached copy, either directly or through a DELETE intent to
		// AudioCacheService.
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteItem(item.uri);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev897117.app1034306.extra.FROM_URI",
								item.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every group handled above reports the event as consumed, even when a disabled feature
		// made it skip.
		return true;
	}

	/**
	 * If the options menu has not created the refresh item yet, the request is kept in
	 * startProgressPending and replayed by onCreateOptionsMenu.
	 */
	protected void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Also clears the kept request, so a later menu creation does not start the animation.
	 */
	protected void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Rebuilds the player area from the service. When the service is absent or plays another list,
	 * the controls are disabled and zeroed; otherwise the bar's maximum, progress and times come
	 * from the service, and a one-second progress tick starts while playing. The seek listener is
	 * installed again on each call.
	 */
	private void updatePlaybackControls() {
		// Looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// This path also stops the blink and redraws the rows.
		if (playerService == null || !isCurrentPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		boolean hasTrack = playerService.hasTrack();
		if (hasTrack) {
			seekBar.setMax(playerService.getDuration());

			// The service's title is used only when no title has been shown yet or the placeholder
			// is showing, so a title set by a broadcast is kept.
			if (titleView == null || trackTitleText == null
					|| trackTitleText.equals(getString(R.string.no_track))) {
				String text = playerService.getNowPlayingText();
				setTrackTitle(text);
			}

			String offsetText = null;
			// -1 from getPosition or getDuration means unknown and shows as 0:00.
			int offset = playerService.getPosition();
			if (offset != -1) {
				seekBar.setProgress(offset);
				offsetText = TimeFormatter.format(offset);
			} else {
				seekBar.setProgress(0);
				offsetText = "0:00";
			}
			setCurrentTimeText(offsetText);

			int duration = playerService.getDuration();
			String durationText = null;
			if (duration != -1) {
				durationText = TimeFormatter.format(duration);
			} else {
				durationText = "0:00";
			}
			setTotalTimeText(durationText);
			if (playerService.isPlaying()) {
				// Starts the tick that progressRunnable reposts every second while playing.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress set by code also fires this callback, with fromUser false, so only user
				// drags seek.
				if (fromUser) {
					if (playerService != null) {
						// When another list is playing, the time label still follows the thumb but
						// no seek happens.
						if (isCurrentPlaylistActive()) {
							// The user scrubbed the progress bar
							playerService.seekTo(progress);
						}
						String currentTimeText = TimeFormatter
								.format(progress);
						setCurrentTimeText(currentTimeText);
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(playerService.isPlaying());
	}

	protected View trackInfoView;

	/**
	 * Saves the list's scroll position and current track so restoreListScroll can return to them.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListScroll();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running info fetch, interrupting it if needed, and drops the pending item and the
	 * service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from its
	 * live ScrollView and written only while the dialog is showing; otherwise onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

		if (pendingItem != null) {
			b.putParcelable(GETTING_TRACK_INFO_PENDING_BUNDLE_KEY, pendingItem);
		}
		b.putString("LastBad7Html", lastStatusHtml);

		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);

		b.putBoolean("StartProgressWhenActionReady", startProgressPending);
		b.putBoolean("NeedRefreshAction", needRefreshAction);

		b.putBoolean("PlaylistIsExpandable", playlistExpandable);

		b.putString("StatusText", trackTitleText);
	}

	/**
	 * Only a grant of the first permission continues to setSound with the stored index. A denial
	 * or an empty result, which an interrupted request produces, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissionNames, int[] permissionResults) {
		switch (requestCode) {
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if (permissionResults.length > 0
					&& permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (permissionResults.length > 0
					&& permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (permissionResults.length > 0
					&& permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissionNames,
					permissionResults);
			break;
		}
		// The pending pair is cleared in every case, including codes passed on to super.
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * After the system write-settings screen returns, the permission is checked again rather than
	 * trusting resultCode. If it is granted and a request is stored, the storage-permission step
	 * resumes with it; otherwise the stored request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPosition != -1) {
					requestSoundPermission(pendingPermissionRequest,
							pendingPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Stores the request and asks the user first. OK opens this app's write-settings page; Cancel,
	 * back or any other button clears the stored request.
	 */
	private void requestWriteSettingsPermission(
			int permissionRequestForSoundType, int position) {
		pendingPermissionRequest = permissionRequestForSoundType;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI limits the system screen to this application id.
							intent.setData(Uri
									.parse("package:com.mivorio.dev897117.app1034306"));
							startActivityForResult(intent,
									REQ_CODE_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the request, then branches on storage permission. Without it, a rationale dialog is
	 * shown if the system says one is due; otherwise the permission is requested directly. With
	 * it, setSound runs at once and the stored pair is cleared. The system prompt's result arrives
	 * in onRequestPermissionsResult under the same request code.
	 */
	private void requestSoundPermission(int permissionRequest, int position) {
		pendingPermissionRequest = permissionRequest;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowPermissionRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(Audio594640.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowPermissionRationale) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the parameter because this
									// listener runs later.
									ActivityCompat.requestPermissions(
											Audio594640.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPosition = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPosition = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequest);
			}
		} else {
			// The request code picks the RingtoneManager type; for example,
			// REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM (3) gives TYPE_ALARM.
			switch (permissionRequest) {
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Binds AudioService with a START action and registers the three local receivers, each only if
	 * it is not already registered; onStop undoes all of this. updatePlaybackControls runs at once
	 * with whatever service reference is held, and the connection callback runs it again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
			// later, on the main thread.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");

			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");

			// An intent matches only if every one of its categories appears in the filter, so
			// adding DEFAULT lets broadcasts that carry that category through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Player broadcasts
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackControls();
	}

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioReceiver;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views, so
	 * onStart begins clean.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio594640_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when bound. bindRequested is reset together with the binding so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Nulled so they are looked up afresh; setTrackTitle and updatePlaybackControls find them
		// again.
		titleView = null;

		seekBar = null;

		stopRefreshAnimation();
		stopBlinking();
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item exists only when
	 * needRefreshAction is set, and an animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set only here, so startRefreshAnimation can reach the item only after
		// the menu has been created.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * SHUFFLE keeps the current icon and uses the full tint. SEQUENTIAL and any other mode reset
	 * the icon with the dimmer tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = secondaryTint;
				break;
			case SHUFFLE:
				color = tintColor;
				break;
			default:
				indicatorButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, and the other modes show the plain repeat icon.
	 * OFF uses the dimmer tint, and ONE_TRACK and ALL_TRACKS use the full tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryTint;
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				color = tintColor;
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the current modes. A repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll position and expands the list again from resources. Share builds
	 * text from the service's track or, failing that, from this list's selection. Items left with
	 * handled false go on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			saveListScroll();
			expandPlaylist();

			eventName();
			getString(R.string.Audio594640_activity_title);
			Analytics.logEvent("Audio", "Refresh",
					"Audio594640");
			handled = true;
		}
			break;
		case R.id.share: {
			String playingText = "";
			// With a track in the service, the listening_to text is used unless the title is empty
			// or the placeholder, and a remote item's URI is appended after a space. For example,
			// title "Song" on remote URI u gives the listening_to text for "Song", then a space,
			// then u.
			if (playerService != null && playerService.hasTrack()) {
				String titleText = playerService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0
						&& !titleText.equals(getString(R.string.no_track))) {
					playingText = getString(R.string.listening_to, titleText);
				}
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (playingText.length() > 0)
						playingText += ' ';
					playingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				playingText = getNowPlayingText(playlist.getCurrentItem());
			}

			if (playingText.length() == 0) {
				String trackGroup = TrackNames.getName(
						Audio594640.this, currentIndex);
				playingText = getString(R.string.listening_to, trackGroup);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
			startActivity(shareIntent);

			handled = true;
		}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (playerService != null) {
				Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
						playerService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Applies the mode to this list and, separately, to the service's list. The service's list is
	 * reshuffled only when hasSameOrder says it differs from this one, so a shared list is not
	 * shuffled a second time. The mode is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerList = null;
		if (playerService != null) {
			playerList = playerService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerList.hasSameOrder(playlist))
					playerList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes the preferences synchronously before returning, so getShuffleMode reads
		// the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Pushes the mode to the service, to this list and to the indicator, then persists it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored preference takes priority. This list, then the service, then OFF are fallbacks,
	 * reached only if readRepeatModePref yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A named file shared across the app, unlike the getPreferences file in saveListScroll, which
	 * belongs to this activity class only.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as SEQUENTIAL. A stored string that is not a ShuffleMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode readShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode
				.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}

	/**
	 * A missing key reads as OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode readRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode
				.valueOf(prefs.getString(PREFS_KEY_REPEAT_MODE,
						Playlist.RepeatMode.OFF.name())) : null;
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none, as with an empty list. The
	 * playlist's playback state and current index are stored beside it.
	 */
	private void saveListScroll() {
		if (trackLayoutManager != null) {
			// Save scroll position
			int listIndex = trackLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to 0 if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the scroll
	 * position. Any pending autoplay runs only if the service is stopped, or paused on a different
	 * list, so an active session is not interrupted. The request is consumed either way once both
	 * the list and the service exist.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio594640);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) adapter;
			if (pa != null)
				pa.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = playerService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(serviceList);
				if (playerService.isStopped()
						|| (playerService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				Playlist serviceList = playerService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(serviceList);
				if (playerService.isStopped()
						|| (playerService.isPaused() && !sameList)) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Seeds the manager with a track-less list that carries the id and modes, then sends EXPAND
	 * with the four array resource ids and the file name. The result comes back as
	 * PLAYLIST_EXPANDED, whose handler stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent prepIntent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio594640_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio594640/playlist_28";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio594640_PlaylistManager.setCurrentPlaylist(expander.build());

		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594640_track_files);
		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594640_track_titles);
		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594640_track_descriptions);
		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594640_track_types);
		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594640_playlist.json");
		// Asks the manager to write the expanded list to the file, so a later loadPlaylist can
		// reuse it.
		prepIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(prepIntent);

		startRefreshAnimation();
	}

	/**
	 * For expandable lists, the manager's last status decides what happens. EXPANDED triggers a
	 * new expansion, SAVED reloads the file if it is under a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio594640_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Selects the index in this list, then looks up the row's item through the adapter and stops
	 * if there is none, as with a bad index or no adapter. It then hands the list to the service
	 * and starts PLAY. If not yet bound, it binds with the same intent; otherwise it refreshes the
	 * controls.
	 */
	private void playTrack(int groupPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(groupPosition);
		}
		RecyclerView.Adapter adapter = trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter pa = (PlaylistAdapter) adapter;
			item = (AudioItem) pa.getItem(groupPosition);
		}
		if (item == null)
			return;
		if (playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.resumePosition = 0;
			playerService.setAutoResume(false);

			Intent playIntent = new Intent(playerService.getPlayAction(), null, this,
					playerService.getClass());
			playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", groupPosition);
			startService(playIntent);

			// Clearing the cached view makes updatePlaybackControls take the service's title for
			// the new track.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}

	private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	private Toast toast = null;

	/**
	 * Stores the text even when the view is missing, so onSaveInstanceState and
	 * updatePlaybackControls still see it.
	 */
	private void setTrackTitle(String nowPlayingText) {
		trackTitleText = nowPlayingText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(nowPlayingText);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then appends the URI
	 * for remote items. For example, title "A" with artist "B" and no album or year gives "A (B)",
	 * and album "C" plus artist "B" gives "A (C, B)". Without a title the URI alone is used, and
	 * with neither an empty string; the result is always wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += ' ';
					title += item.uri;
				}

				itemText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		String trackTitle = getString(R.string.listening_to, itemText);
		return trackTitle;
	}

	int trackInfoScrollY;

	/**
	 * Compared with a stream URI in isNewStatusHtml, and saved and restored with the instance
	 * state.
	 */
	volatile String lastStatusHtml;

	/**
	 * Clears the task state, then posts the UI work to uiHandler. It closes the progress dialog,
	 * fills the trackInfo fields from the stream result and the file tags, and opens the info
	 * dialog, which onPrepareDialog fills in.
	 */
	private void onTrackInfoReady(final AudioItem item,
			final TrackInfo2 result, final TrackInfo tags) {
		currentTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String trackInfoOnline = "";
					if (result != null && result != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");

						// When the stream reports a song title, the dialog title becomes the item
						// title, a blank line, then the song title.
						trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title
										+ newLine + newLine + result.getSongTitle()
								: item.title);

						// A non-zero status reads as online. The listener counts and bitrate
						// follow on separate lines.
						trackInfoOnline += getString(
								result.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						trackInfoOnline += newLine
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners);
						trackInfoOnline += newLine
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners);
						trackInfoOnline += newLine
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners);
						trackInfoOnline += newLine
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = (item.title);
					}

					trackInfoShoutcast = trackInfoOnline;
					// Artist, album and year come from the file's tags. Stream results carry none,
					// so these are blanked and their sections hide in onPrepareDialog.
					trackInfoArtist = (tags != null ? tags.artist : "");
					trackInfoAlbum = (tags != null ? tags.album : "");
					trackInfoYear = (tags != null ? tags.year : "");

					String description = item.description;
					trackInfoDescription = (description);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewStatusHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only onLoaded is acted on; onError keeps its default, which does nothing.
	 */
	class StreamInfoListener implements StreamInfoTask.ItemListener {

		private AudioItem item;
		private Audio594640 activity;

		StreamInfoListener(Audio594640 activity, AudioItem i) {
			this.activity = activity;
			this.item = i;
		}

		/**
		 * Forwards the stream result with no tags.
		 */
		public void onLoaded(TrackInfo2 result) {
			activity.onTrackInfoReady(item, result, null);
		}
	}

	/**
	 * True for any non-null value that differs from lastStatusHtml; a null argument gives false.
	 */
	private boolean isNewStatusHtml(String description) {
		return description != null && !description.equals(lastStatusHtml);
	}

	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Created as the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The item whose info is being fetched. A non-null value also tells onSaveInstanceState and
	 * onCreate that a fetch was in progress.
	 */
	AudioItem pendingItem;

	private static final int NO_TINT = -1;

	/**
	 * The running info task. onDestroy and cancelling the progress dialog both cancel it.
	 */
	TrackInfoTask currentTask;

	/**
	 * Builds the info dialog around an inflated view kept in trackInfoView, so onPrepareDialog and
	 * onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog stops the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						// Removing rather than dismissing drops the cached dialog, so the next
						// showDialog goes through onCreateDialog again.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section, hiding heading, divider
	 * and text together when the value is empty. For the progress dialog it starts the fetch that
	 * fits the item: stream info, an asset descriptor or a metadata load.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView label = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (label != null) {
					String text = trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					label.setText(text);
				}
				View labelHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View labelLine = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.VISIBLE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.GONE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				labelHeading = trackInfoView.findViewById(R.id.album_heading);
				labelLine = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.VISIBLE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.GONE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				labelHeading = trackInfoView.findViewById(R.id.year_heading);
				labelLine = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.VISIBLE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.GONE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				labelHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.VISIBLE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.GONE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				labelHeading = trackInfoView.findViewById(R.id.description_heading);
				labelLine = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.VISIBLE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout, when the restored offset
							// can take effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelHeading != null) {
						labelHeading.setVisibility(View.GONE);
					}
					if (labelLine != null) {
						labelLine.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				// A live stream whose URI equals lastStatusHtml skips the network and shows the
				// dialog with the empty result.
				if (item.type.isLiveStream()) {
					if (isNewStatusHtml(item.uri)) {
						pendingItem = item;
						StreamInfoListener listener = new StreamInfoListener(
								this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(item.uri);
					} else {
						onTrackInfoReady(item, TrackInfo2.empty(), null);
					}

				} else {
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoReadyListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String fileName = item.uri;

							// Asset paths are relative to the playlist folder, or to "Audio594640"
							// when there is no playlist, and an empty folder leaves the bare name.
							// For example, folder "music" and URI "a.mp3" give "music/a.mp3".
							String basePath = playlist != null ? playlist.folder : "Audio594640";
							if (basePath != null && !"".equals(basePath)) {
								fileName = basePath + "/" + fileName;
							}
							// openFd throws an IOException for a missing asset. The catch then
							// shows the dialog with empty info, posted through uiHandler.
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new PendingItemRunnable(this, item));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(listener);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is closed and a no-info toast is
				// shown. Both are posted so they run after the dialog finishes preparing.
				if (uiHandler != null) {
					uiHandler.post(new ClearPendingRunnable(this));
				}
			}
		}
	}

	private TextView totalTimeView;

	private TextView currentTimeView;

	/**
	 * Caches the view on first lookup. Both time setters do nothing when the layout lacks the
	 * view.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * With NO_TINT, the color comes from the toolbar theme's primary text color if that theme is
	 * set; otherwise the given color is used. secondaryTint is the theme's secondary text color
	 * derived from tintColor, or tintColor itself without a toolbar theme. The transport buttons
	 * and texts take tintColor, and the two indicators take secondaryTint.
	 */
	private void applyTint(int secondaryColor_) {
		int primaryColor = secondaryColor_;
		if (primaryColor == NO_TINT) {
			int toolbarThemeId = ThemeUtils
					.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils
						.getThemedContext(this, toolbarThemeId));
				tintColor = primaryColor;
			}
		} else {
			tintColor = primaryColor;
		}
		secondaryTint = tintColor;
		int toolbarThemeId = ThemeUtils
				.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryTint = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid item, that it is not a live stream
	 * and, for ringtones only, telephony; each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(int itemIndex, int ringtoneTypeId) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.isValidIndex(itemIndex) ?
						playlist.getItem(itemIndex) :
						null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneTypeId)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneTypeId == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra(
									"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE",
									ringtoneTypeId);
							startService(serviceIntent);
						}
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
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneTypeId)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used on this screen are valid; any other throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int rtype) {
		int res;
		switch (rtype) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + rtype);
		}
		return getString(res);
	}

	// Brings the cache states of the playlist's tracks in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {
		Audio594640 activity;

		/**
		 * Walks every track and stops early if cancelled. Pinned items whose file is gone, or all
		 * pinned items when caching is off, get their flag cleared. Unpinned DOWNLOADED items get
		 * it set when the file exists, or drop to NONE. With a service, QUEUED items start
		 * downloading when auto-download is on, and the current track takes the service's state.
		 * Returns whether rows need redrawing.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			int tracksCount;
			boolean listChanged = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			} else {
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.playerService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.playerService.getPlaylist());
					// When another list is active, every track is skipped by the isCurrentPlaylist
					// check below, so the value here never marks a track as current.
					AudioItem playingItem = isCurrentPlaylist ? activity.playerService
							.getCurrentItem() : AudioItem.empty();
					tracksCount = activity.playlist.size();

					for (int i = 0; i < tracksCount; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameItem(playingItem);

							if (activity.cacheService.isInCache(uri)) {
								CacheItem info = activity.cacheService
										.getItem(uri);
								if (info.pinned) {
									// A file counts as present only with caching enabled, a
									// non-empty name and an existing path.
									boolean fileExists = keepCached
											&& activity.cacheService != null
											&& info.fileName != null
											&& info.fileName.length() > 0
											&& new File(
													activity.cacheService
															.getFilePath(info.fileName))
													.exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri,
												false);
										listChanged = true;
									}
								} else {
									if (info.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCached
												&& activity.cacheService != null
												&& info.fileName != null
												&& info.fileName.length() > 0
												&& new File(
														activity.cacheService
																.getFilePath(info.fileName))
														.exists();
										if (fileExists) {
											activity.cacheService.setItemFlag(uri,
													true);
										} else {
											activity.cacheService.setItemState(uri,
													CacheItem.CacheState.NONE);
										}
										listChanged = true;
									}
								}
								CacheItem.CacheState s = info.state;
								if (downloadEnabled && s == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !currentTrack)) {
									// A track left in PLAYING or STREAMING that is not the
									// service's current track in the active list is marked
									// STOPPED.
									activity.cacheService
											.setItemState(uri,
													CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// Only the service's current track in this list takes the live
							// playing, streaming or paused state below.
							if (!isCurrentPlaylist)
								continue;
							if (!currentTrack)
								continue;

							if (activity.playerService.isPlaying()) {
								CacheItem.CacheState playState = activity.playerService
										.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.cacheService.setItemState(uri, playState);
								listChanged = true;
							} else {
								if (activity.playerService.isPaused()) {
									CacheItem.CacheState playState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setItemState(uri, playState);
									listChanged = true;
								}
							}
						}
					}
				} else {
					tracksCount = activity.playlist.size();
					for (int i = 0; i < tracksCount; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem info = activity.cacheService
										.getItem(uri);
								if (info.pinned) {
									boolean fileExists = keepCached
											&& activity.cacheService != null
											&& info.fileName != null
											&& info.fileName.length() > 0
											&& new File(
													activity.cacheService
															.getFilePath(info.fileName))
													.exists();
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri,
												false);
										listChanged = true;
									}
								} else {
									if (info.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCached
												&& activity.cacheService != null
												&& info.fileName != null
												&& info.fileName.length() > 0
												&& new File(
														activity.cacheService
																.getFilePath(info.fileName))
														.exists();
										if (fileExists) {
											activity.cacheService.setItemFlag(uri,
													true);
										} else {
											activity.cacheService.setItemState(uri,
													CacheItem.CacheState.NONE);
										}
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			if (!isCancelled()) {
				if (listChanged && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Keeps the current selection and playback state when the service already plays an equivalent list
	private void mergeWithServicePlaylist(Playlist loadedList) {
		// When the service's list does not match the one shown, the loaded list must be the same
		// playlist. The selection then follows the service's current item, found by identity and
		// then by URI, if the service's own index no longer points at it. The service's state is
		// copied onto the loaded list, and the service adopts it.
		if (playerService == null || loadedList == null)
			return;
		Playlist pl = playerService.getPlaylist();
		if (pl != null) {
			Playlist.reset();
			if (!pl.matches(playlist)) {
				if (!pl.isSamePlaylist(loadedList))
					return;
				int selectedIndex = pl.getCurrentIndex();
				if (selectedIndex == -1
						|| !AudioItem.areSame(pl.getItem(selectedIndex), playerService.getCurrentItem())) {
					AudioItem displayedItem = playerService.getCurrentItem();
					if (displayedItem != null) {
						selectedIndex = loadedList.indexOf(displayedItem);
						if (selectedIndex == -1) {
							selectedIndex = loadedList.indexOfUri(displayedItem.uri);
						}
					} else {
						selectedIndex = -1;
					}
				}
				if (loadedList.isValidIndex(selectedIndex)) {
					loadedList.setCurrentIndex(selectedIndex);
				}
			}
			loadedList.playbackState = playerService.getState();
		}
		playerService.setPlaylist(loadedList);
		playerService.resumePosition = 0;
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list and keep the stored modes. LOADED also
	 * saves the list, refreshes the controls and may restart the blink. NOT_LOADED falls back to
	 * expansion, and an error while expanding stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the swap. The service counts as being on this list if it has no
				// list or holds an equal one, and in that case it receives the new list.
				boolean wasServiceInThisList = playerService != null
						&& (playerService.getPlaylist() == null
								|| playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio594640_PlaylistManager
						.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after loading writes the merged state back to the playlist
					// file.
					savePlaylist();
					if (wasServiceInThisList) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
					updatePlaybackControls();
					if (playerService != null
							&& isCurrentPlaylistActive()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved list, the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasServiceInThisList = playerService != null
						&& (playerService.getPlaylist() == null
								|| playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio594640_PlaylistManager
						.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasServiceInThisList) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus = status != null ? PlaylistStatus
						.valueOf(status) : null;
				if (playlistStatus != null) {
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only while this list is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton
					.setVisibility(showPause ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * Asks the manager to read the JSON file, passing the maximum age. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.action.LOAD", null,
				this, Audio594640_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				"Audio594640_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Static, so it reaches the activity only through its field. It closes the progress dialog and
	 * toasts that no info is available.
	 */
	static class ClearPendingRunnable implements Runnable {
		Audio594640 activity;

		ClearPendingRunnable(Audio594640 owner) {
			activity = owner;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

			Toast.makeText(activity, R.string.no_track_info_available,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the info dialog with empty stream info after an asset could not be opened.
	 */
	class PendingItemRunnable implements Runnable {

		private AudioItem item;
		private Audio594640 activity;

		PendingItemRunnable(Audio594640 owner, AudioItem i) {
			activity = owner;
			item = i;
		}

		@Override
		public void run() {
			activity.onTrackInfoReady(item, TrackInfo2.empty(), null);
		}
	}

	/**
	 * Makes the time visible again, because the blink may have stopped in its hidden phase. It
	 * acts only once the time view has been found.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null result counts as failure: the task state is cleared and ClearPendingRunnable closes
	 * the dialog with a toast. Otherwise the tags go to onTrackInfoReady with no stream result.
	 */
	class TrackInfoReadyListener implements TrackInfoListener {

		private AudioItem item;
		private Audio594640 activity;

		TrackInfoReadyListener(Audio594640 owner, AudioItem i) {
			activity = owner;
			item = i;
		}

		private void onError() {
			activity.currentTask = null;
			activity.pendingItem = null;

			if (activity.uiHandler != null) {
				activity.uiHandler.post(new ClearPendingRunnable(activity));
			}
		}

		public void onTrackInfo(TrackInfo o) {
			if (o == null) {
				onError();
				return;
			}
			activity.onTrackInfoReady(item, null, o);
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

	/**
	 * valueOf throws on null or an unknown name. States other than the four listed leave the UI
	 * unchanged.
	 */
	private void onPlayerStateSwitch(String state) {
		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
		switch (playbackState) {
			case Stopped:
				switchToStopped();
				break;
			case Preparing:
				switchToPreparing();
				break;
			case Playing:
				switchToPlaying();
				break;
			case Paused:
				switchToPaused();
				break;
			default:
				break;
		}
	}

	/**
	 * Shows play and starts blinking the current time.
	 */
	private void switchToPaused() {
		updatePlayPauseButtons(false);
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Null or empty text shows the no_track placeholder. When the service is stopped and a real
	 * title is showing, the incoming text is replaced by an empty title.
	 */
	private void updateNowPlayingText(String nowPlayingText) {
		if (nowPlayingText != null && nowPlayingText.length() != 0) {
			if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
					&& trackTitleText != null
					&& !trackTitleText.equals(getString(R.string.no_track))) {
				nowPlayingText = "";
			}
		} else {
			nowPlayingText = getString(R.string.no_track);
		}
		setTrackTitle(nowPlayingText);
	}

	/**
	 * Refreshes the whole player area, which also restarts the progress tick, then shows pause and
	 * ends any blink.
	 */
	private void switchToPlaying() {
		updatePlaybackControls();
		updatePlayPauseButtons(true);

		stopBlinking();
	}

	/**
	 * Shows the service's title and the pause button at once, and zeroes the bar and time before
	 * playback begins.
	 */
	private void switchToPreparing() {
		if (playerService != null) {
			String text = playerService.getNowPlayingText();
			setTrackTitle(text);
		}
		updatePlayPauseButtons(true);

		stopBlinking();
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears a real title to empty but leaves the no_track placeholder in place.
	 */
	private void switchToStopped() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");

		updatePlayPauseButtons(false);
		stopBlinking();

		if (trackTitleText != null
				&& !trackTitleText
						.equals(getString(R.string.no_track))) {
			setTrackTitle("");
		}
	}

	/**
	 * Applies the new state, then redraws all rows so each row's play state updates.
	 */
	private void handlePlayerStateBroadcast(Intent intent) {
		String playerState = intent
				.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
		intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE",
				0);

		onPlayerStateSwitch(playerState);

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Ignored until updatePlaybackControls has found the seek bar. A missing extra reads as 0.
	 */
	private void handlePositionBroadcast(Intent intent) {
		if (seekBar != null) {
			int offset = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION",
					0);
			seekBar.setProgress(offset);
			setCurrentTimeText(TimeFormatter
					.format(offset));
		}
	}

	private void handleNowPlayingBroadcast(Intent intent) {
		String nowPlayingText = intent
				.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
		updateNowPlayingText(nowPlayingText);
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and the chain ends once it
	 * is not. -1 goes to the bar unchanged but shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					// Update the progress bar
					int offset = playerService.getPosition();
					String offsetText = null;
					if (offset != -1) {
						seekBar.setProgress(offset);
						offsetText = TimeFormatter.format(offset);
					} else {
						seekBar.setProgress(offset);
						offsetText = "0:00";
					}
					setCurrentTimeText(offsetText);

					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows the error text in the title area. A broadcast without a message changes nothing.
	 */
	private void handleErrorBroadcast(Intent intent) {
		String error = intent
				.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
		if (error != null) {
			setTrackTitle(error);
		}
	}

	/**
	 * Drops every player broadcast unless this list is the one the service plays, so another
	 * list's events cannot move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive())
				return;
			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				handlePlayerStateBroadcast(intent);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				handlePositionBroadcast(intent);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				handleNowPlayingBroadcast(intent);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				handleErrorBroadcast(intent);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Toggles the current time text on and off while playback is paused
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, and blinkVisible holds the state to apply next.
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
	 * Starts false, so the first tick shows the time and the next one hides it.
	 */
	private boolean blinkVisible = false;
}
