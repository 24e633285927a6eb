/*
 * Shows a list of audio tracks and a playback control bar, and keeps both in step with a bound
 * playback service and a bound cache service. onCreate either builds the playlist at once from
 * resource arrays, or asks a separate playlist manager service to load or expand it. That result
 * comes back as a local broadcast to PlaylistManagerReceiver, which installs the list through
 * syncServicePlaylist and updateAdapter so the screen and the service share one Playlist. onStart
 * binds the service and registers the receivers, and onStop undoes both, so service broadcasts
 * reach the controls only between those callbacks. Shuffle and repeat modes persist in shared
 * preferences, and ringtone actions pass through a two-step permission chain that keeps the
 * pending request in fields.
 */
package com.mivorio.dev897117.app1034306;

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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own adapter callback target. updateAdapter passes
 * this three times when it creates the PlaylistAdapter, so row clicks land in onItemClick and row
 * long-presses land in onCreateItemContextMenu.
 */
public class Audio594669 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * The policy is static, so every instance of this screen shares it. shouldShowAds asks it with
	 * the key "none".
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int displayRotation = -1;
	private int controlsColor;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager instead of
	 * being built inline. It decides whether onRestart reloads, whether onStop saves, and whether
	 * the refresh action appears. It is saved and restored with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onCreateOptionsMenu: when false the refresh item is removed from the menu and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * Auto-play requests are consumed by whichever of onServiceConnected or updateAdapter first
	 * runs with both a playlist and a service present. Each resets the request afterwards, so a
	 * track is started once and not again on the next adapter refresh.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means no request.
	 */
	private int autoPlayTrack = -1;
	private boolean restoringInstance;
	/**
	 * True means a refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu expands the item later, and the flag is saved so a recreated screen
	 * resumes the spinner.
	 */
	private boolean refreshInProgress;

    private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
	/**
	 * Filled when bindService succeeds. The binder is cast to ServiceBinder, and its serviceRef is
	 * dereferenced with get(), which is why later code still checks audioService for null.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// Make sure we get back into the right state
			if (audioService != null && isServicePlaylistCurrent()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the screen's playlist with whatever the service already holds. If the
			// service holds the same logical list, the screen adopts the service's instance so
			// both share one current index. If the service holds nothing or an empty list, the
			// screen's list is handed over instead.
			if (playlist != null && audioService != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playbackPlaylist)) {
						playlist = playbackPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playbackPlaylist);
					}
				} else {
					// Resume position and auto-resume are reset together on every hand-over, so
					// the service does not jump back to an offset that belonged to an earlier
					// list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// A request stored while the service was unbound is served here. autoPlayTrack
				// takes priority over the generic autoPlayPending, which plays from index 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back
			// to the service's modes once audioService is set.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its old reference, so the null checks
			// elsewhere do not catch a disconnected service.
			serviceBound = false;
		}
	};
	/**
	 * True between a successful connection and the unbind in onStop. playTrackAt and onStart read
	 * it to decide whether bindService is needed.
	 */
	private boolean serviceBound = false;

    /**
     * URL for which stream info should not be fetched. shouldFetchStreamInfo compares against it,
     * and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

	/**
	 * Set before each bindService call, so onStart does not bind a second time while a connection
	 * is pending. It is cleared only in onStop, and only when the binding has completed.
	 */
	private boolean serviceStarting = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the handling of the
	 * same groups in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Carries a ringtone request across the permission dialogs and the settings screen. The code
	 * is 1, 2 or 3 for ringtone, notification or alarm, and pendingPosition is the row index. -1
	 * in either field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPosition = -1;

	/**
	 * True while dialog 2 (track info) is on screen. It is saved so a recreated activity knows the
	 * dialog is back, and in that case onCreate asks for a playlist load with maximum age 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
	 * reapplied after layout by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while track info for this item is being fetched behind dialog 3. It is saved as a
	 * parcelable under "GettingTrackInfo", and onCreate reads its presence as a sign that a fetch
	 * was interrupted.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHolder trackInfoCallback;

    private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private String trackTitle;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Passed to TrackNames.getName only as the last fallback for share text.
	 */
	int currentIndex = -1;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * Created with the activity on its thread. Task callbacks post dialog changes through it, so
	 * removeDialog and showDialog run on that thread instead of a worker.
	 */
	private final Handler handler = new Handler();

	/**
	 * After connecting, the cache service is pointed at "audio_cache.dat" first and then merges
	 * this screen's own "Audio594669_cache.dat". The order matters because the merge goes into the
	 * file selected just before it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio594669_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoCallback = null;
		}
	};

	/**
	 * Must run after the controls stub has been inflated in onCreate, since the buttons live in
	 * that layout. Play and pause are kept in fields because setPlayIndicator toggles them later;
	 * the other four buttons only need the listener.
	 */
	private void initializePlaybackControls() {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
	}

	/**
	 * Moves the local playlist cursor, then reads the track through the adapter. Nothing is sent
	 * unless both that track and a service reference exist. The play intent carries the index
	 * under TRACK_INDEX.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar's title condition true, so the
			// new track's now-playing text is written once the service reports it.
			trackTitleView = null;
			// After onStop the service reference survives while serviceBound is false. In that
			// case the intent is reused to bind again, and the seek bar update is left to
			// onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Clearing refreshInProgress as well stops a later onCreateOptionsMenu from expanding the
	 * action view again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * If the menu item exists, its action view expands now and the flag ends false. If the menu
	 * has not been created yet, the flag ends true so onCreateOptionsMenu can start the spinner
	 * when the item appears.
	 */
	private void startRefreshProgress() {
		boolean actionReady = refreshMenuItem != null;
		if (actionReady) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshInProgress = !actionReady;
	}

	/**
	 * Ticks once per second while the service is playing. Each run posts the next run only while
	 * isPlaying holds, so pausing ends the chain. onStop sets seekBar to null, which also ends it
	 * on the next tick.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 means the service has no position yet. The time text then reads
				// "0:00" instead of a formatted -1.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyControlColors(foregroundColor);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio594669_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594669_activity_title);

		// The stub and the inflated layout use the same id. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout, which lets applyColors find
		// R.id.music_controls as a LinearLayout afterwards.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		initializePlaybackControls();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
		// adapter updates skip a full relayout of the list container.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote, key for key. gettingTrackInfo records that a
		// track info fetch was running, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch. After recreation the same intent
		// is delivered again, and reading it would replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not already loading or expanding, this screen starts the work itself.
		// Otherwise it only recovers its flags and, if expansion is running, shows the refresh
		// spinner.
		if (!Audio594669_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594669_track_types, R.array.Audio594669_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the saved playlist in milliseconds: 1000 × 60 × 60 × 24 =
				// 86,400,000, one day. It drops to 0 when a track info dialog is showing or being
				// fetched.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 1000L * 60 * 60 * 24 : 0;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four parallel resource
				// arrays (files, titles, descriptions, types), with the persisted modes applied
				// before build().
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio594669/playlist_57";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio594669_track_files, R.array.Audio594669_track_titles, R.array.Audio594669_track_descriptions, R.array.Audio594669_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh create recomputes these. A restored create keeps the values read
				// from the bundle above.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio594669_track_types, R.array.Audio594669_track_files);
			}
			if (Audio594669_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Gives the controls their theme-derived colors before any external applyColors call
		// arrives.
		applyControlColors(-1);
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
	 * the saved scroll position. With both a playlist and a service present it serves any pending
	 * auto-play request.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594669));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so this reads: stopped, or paused on a different playlist.
			// A service paused on this same list is left alone, and a playing service is never
			// interrupted.
			if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Goes to the base class's createOptionsMenu rather than super.onCreateOptionsMenu, so the
		// base decides the return value after adding its own items.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = subMenu.findItem(shuffleItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(repeatItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which restoreListPosition and saveListPosition use.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first because the expanded list arrives later by
				// broadcast, and updateAdapter then scrolls back to the saved row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio594669_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio594669");
				handled = true;
				break;
			case R.id.share:
			{
				// Text is built from the service's now-playing text when it has a track, with the
				// stream URI appended for remote items. Otherwise it comes from the local current
				// item, and if still empty from TrackNames. A placeholder "no track" text is not
				// used as a name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, name);
					}

					AudioItem streamMetadata = audioService.getCurrentItem();
					if (streamMetadata != null && streamMetadata.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += streamMetadata.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getShareText(playlist.getCurrentItem());
				}
				// Last fallback, keyed by currentIndex, which is -1 unless set elsewhere.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
			}

			break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;

			// The three repeat entries act only when a playlist exists; otherwise they go to the
			// base class unhandled.
			case R.id.repeat_mode_all:
				Playlist.RepeatMode rmode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					handled = true;
					setRepeatMode(rmode, null);
				}
				break;

			case R.id.repeat_mode_single:
				rmode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					handled = true;
					setRepeatMode(rmode, null);
				}
				break;

			case R.id.repeat_mode_off:
				rmode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					handled = true;
					setRepeatMode(rmode, null);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio594669.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount does
	 * not count.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * for the file at the path the service resolves.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each run flips the current-time view between visible and invisible, so the time blinks while
	 * playback is paused. timeVisible is declared below but is read only when the runnable runs.
	 */
	private Blinker blinkingTitleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible = false;

	/**
	 * Forces the time back to VISIBLE, so stopping halfway through a blink does not leave it
	 * hidden.
	 */
	private void stopSeekBarTimeBlinker() {
		if (blinkingTitleBlinker != null && currentTimeView != null) {
			blinkingTitleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkingTitleBlinker != null) {
			blinkingTitleBlinker.start();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index sent is 0. The player type extra is always 0 from
				// this screen.
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio594669_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594669");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isServicePlaylistCurrent()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isServicePlaylistCurrent()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step announced with its own
			// toast.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// audioService may still hold a reference from before onStop. This call then redraws the
		// controls from it before the new connection arrives.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and the playback snapshot are written on every pause, so
		// restoreListPosition has a recent value when the list is rebuilt.
		saveListPosition();
		restoringInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio594669_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes to the same file
		// are not started.
		if (playlistExpandable && !Audio594669_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceStarting is reset only together with a completed binding.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so they are looked up again after a restart. A null seekBar
		// also ends the once-per-second updater.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		stopSeekBarTimeBlinker();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under "StartProgressWhenActionReady" because it means a spinner is owed once the
		// menu item exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", trackTitle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		restoringInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
			case 3:
				ProgressDialog fetchingTrackInfoDialog = new ProgressDialog(this);
				dialog = fetchingTrackInfoDialog;
				fetchingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				fetchingTrackInfoDialog.setIndeterminate(true);
				fetchingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait also cancels the fetch. removeDialog discards the
						// cached dialog, so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted rather than applied at once because the
							// ScrollView has no content height until the new text has been laid
							// out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// The item is copied into a final local so the callbacks below keep the item that
				// was requested even after trackInfoItem changes.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URL equal to lastBadHtml, or a null URL, skips the network fetch, and
						// the dialog opens with TrackInfo2.empty() instead.
						if (shouldFetchStreamInfo(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
								@Override
								public void onLoaded(final TrackInfo2 info) {
									showTrackInfo(item, info, null);
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
							// break leaves dialog 3 showing. The task's callback later removes it
							// through showTrackInfo.
							break;
						}
						showTrackInfo(item, TrackInfo2.empty(), null);
					} else {
						trackInfoItem = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								showTrackInfo(item, null, info);
							}
						};
						// Assets are read through a file descriptor, and other URIs through
						// MetadataLoader.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String assetFileName = item.uri;
								// An asset lives under the playlist's folder when one is set. For
								// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String assetsPath = playlist != null ? playlist.folder : "Audio594669";
								if (assetsPath != null && !"".equals(assetsPath)) {
									assetFileName = assetsPath + "/" + assetFileName;
								}
								// openFd throws an IOException, for example when the asset path
								// does not exist, which leads to the fallback below.
								AssetFileDescriptor aFD = getAssets().openFd(assetFileName);
								task.execute(aFD);
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (item != null) {
												setTrackInfo(item, null, null);
												trackInfoScrollY = 0;
												// On failure the dialog is filled from the item
												// alone. With description "Intro" and URI "a.mp3"
												// the text becomes "Intro", two line separators,
												// then "a.mp3"; with an empty description it is just
												// "a.mp3".
												if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
													trackInfoDescription = item.description;
												}
												if (item.uri != null && item.uri.length() > 0) {
													String description = "";
													if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
														description = trackInfoDescription + System.getProperty("line.separator") + System.getProperty("line.separator");
													}
													trackInfoDescription = description + item.uri;
												}
												showingTrackInfo = true;
												showDialog(2);
											} else {
												Toast.makeText(Audio594669.this, R.string.metadata_not_found, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						} else {
							MetadataLoader task = new MetadataLoader(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// Without an item there is nothing to fetch, so the progress dialog is removed
					// and a toast is shown on the handler's thread.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio594669.this, R.string.metadata_not_found, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio594669_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594669");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices reporting a phone type.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
        // An id of -1 carries no row, so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

		Intent intent = null;
		AudioItem audioItem;
		switch (item.getGroupId()) {
            // With write-settings already granted the storage check runs at once. Otherwise the
            // system settings screen is opened first, and onActivityResult resumes from the saved
            // pending values.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
						requestWriteSettings(2, index);
					}
				}
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem detail = this.playlist.getItem(index);
                        if (detail != null) {
							String text = getShareText(detail);
							// A share without text falls back to the TrackNames name, as the
							// options menu share does.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
							}

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
            // Storing the item and then showing dialog 3 starts the fetch in onPrepareDialog.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play. The play intent carries the playlist id, the manager prefix,
            // the title and a PendingIntent that reloads the playlist file, so the service can
            // rebuild the list and start the track when the download finishes.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents for different rows are not merged by the system.
                        int intentCode = IdGenerator.next();
                        Playlist currentList = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentList.id);
                        }
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594669_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio594669_PlaylistManager.createLoadIntent(this, "Audio594669_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent that carries the same URI
                            // and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
								Intent cacheDownloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
								cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
								cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheDownloadIntent);
							}
							getEventName();
							getString(R.string.Audio594669_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio594669");
                            // This break leaves the switch, so the toast below is reached only
                            // when no PendingIntent was produced.
                            break;
                        }
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
                break;
            // Download without playing. Downloadable items that are not live streams only; the
            // bound service is called directly, otherwise the service is started with AUTOPLAY
            // false.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadCacheIntent;
						if (audioCacheService == null) {
                            downloadCacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						} else {
                            audioCacheService.downloadFile(audioItem.uri);
							break;
                        }
                        downloadCacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                        downloadCacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                        startService(downloadCacheIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; with it unbound the action is dropped.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the row and log a play event.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio594669_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594669");
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // playlist; otherwise they are ignored.
            case 16:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart: for the service's current track the service seeks to 0. For any other row
            // only the cached progress is reset to 0, and that needs the cache service. Rows are
            // redrawn only when something was reset.
            case 18:
                boolean sendDownloadIntent = false;
                if (!(this.audioService == null || this.playlist == null)) {
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index)) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            sendDownloadIntent = true;
                        }
                    } else {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        sendDownloadIntent = true;
                    }
                    if (sendDownloadIntent) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
			// Deletes the cached copy, through the bound service if available, otherwise by
			// starting it with a DELETE intent.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						Intent streamDownloadIntent;
						if (this.audioCacheService == null) {
							streamDownloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						} else {
							this.audioCacheService.deleteItem(audioItem.uri);
							break;
						}
						streamDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
						startService(streamDownloadIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its guard made it do nothing.
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the new list,
	 * NOT_LOADED falls back to expanding from resources, ERROR_EXPANDING stops the spinner, and
	 * SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, so it compares the service against the list shown
				// until now. It is true when a service exists and holds either no playlist or the
				// same logical list. It is false when there is no service, which also guards the
				// dereference below.
				boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from the getters, so persisted preferences override whatever the
				// loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio594669_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIndicators();

					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();

					if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, which saves the
				// result afterwards.
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, minus the save, because the expand request already asked
				// the manager to save after expanding.
				boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio594669_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name and is turned back with valueOf. Only
				// ERROR_EXPANDING needs action, since a spinner is shown only for expansion.
				String statusText = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

	/**
	 * Mirrors playback broadcasts into the control bar. A broadcast is dropped unless the service
	 * is playing this screen's playlist, so playback started from another screen does not drive
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Also false before the first connection, so broadcasts that arrive before the bind
			// completes are lost, and updateSeekBar redraws from the service on connect instead.
			boolean samePlaylist = isServicePlaylistCurrent();
			if (!samePlaylist) {
				return;
			}
			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// A new track is loading: the title shows the service's now-playing text and
					// the seek bar and time restart at 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayIndicator(true);
						stopSeekBarTimeBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// updateSeekBar reads duration and position and restarts the once-per-second
					// updater.
					case Playing:
						updateSeekBar();
						setPlayIndicator(true);
						stopSeekBarTimeBlinker();
						break;
					// The title is blanked only when it is a real title; the "no track"
					// placeholder is left as it is.
					case Stopped:
						resetSeekBar();
						setPlayIndicator(false);
						stopSeekBarTimeBlinker();
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts the time blink, which the next
					// Preparing, Playing or Stopped state ends.
					case Paused:
						setPlayIndicator(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so each row's play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				// Position pushes from the service update the bar and time text directly, in
				// addition to the one-second updater.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "no track" placeholder. While stopped, an incoming
				// non-empty text is blanked if a real title is already showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line rather than as a toast.
				String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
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
			if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * otherwise play shows. For example, if another screen's list is playing, this screen still
	 * shows play.
	 */
	private void setPlayIndicator(boolean playing) {
		boolean showPause = playing;
		showPause = showPause && isServicePlaylistCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service is on this playlist. Otherwise the bar is
			// disabled, both times read "0:00", the title shows the placeholder, and the blink
			// stops.
			if (audioService != null && isServicePlaylistCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the duration, so progress values and seekTo positions
					// use the same unit as getPosition and getDuration.
					seekBar.setMax(audioService.getDuration());
					// The title is written only when no view is cached (for example after
					// playTrackAt), when no title is stored, or when only the placeholder is
					// showing, so a current title is not overwritten.
					if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalMs = audioService.getDuration();
					if (totalMs != -1) {
						setTotalTimeText(TimeFormatter.format(totalMs));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeks only on user drags. Programmatic setProgress calls also fire this
				// listener, but with fromUser false, so they do not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayIndicator(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayIndicator(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopSeekBarTimeBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the bar up only if needed, and resets the time text even when no bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Time views are looked up lazily and cached, so the setters can be called before or after the
	 * controls stub is inflated.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * trackTitle is stored even when the view cannot be found, so onSaveInstanceState still saves
	 * the latest title.
	 */
	private void setTrackTitle(String text) {
		trackTitle = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * -1 means take the primary text color of the toolbar theme. If the theme attribute is
	 * missing, accentColor keeps its previous value. The indicator color is derived from
	 * accentColor, and the shuffle and repeat indicators start out in it.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// Without a toolbar theme the indicators use the accent color itself.
		indicatorColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the indicator color. SHUFFLE keeps the current
	 * drawable and uses the accent color to show the mode is on.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF uses the plain icon in the indicator color. ONE_TRACK switches to the repeat-one icon,
	 * and ALL_TRACKS keeps the plain icon, both in the accent color. The final setColorFilter
	 * replaces the earlier colorPrimary filter.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Both indicators follow the getters, so persisted preferences decide them before the playlist
	 * or service modes do.
	 */
	private void updateModeIndicators() {
		setShuffleIndicator(getShuffleMode());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int firstPosition = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * track. commit writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION, for example with an empty list, is stored as row 0.
		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPosition == RecyclerView.NO_POSITION) {
			firstPosition = 0;
		}
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when either reference is missing, so callers can treat it as "service present and on
	 * this list".
	 */
	private boolean isServicePlaylistCurrent() {
		boolean playlistMatches = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playlistMatches;
	}

	/**
	 * Hands a freshly loaded list to the service without losing the track it is playing. Both
	 * callers assign the field playlist to newPlaylist before calling, so the matches check
	 * compares the service's list with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist playbackPlaylist = audioService.getPlaylist();
		if (playbackPlaylist != null) {
			Playlist.reset();
			if (!playbackPlaylist.matches(playlist)) {
				// A different logical playlist means the service is busy with another screen's
				// list, so the new list is not handed over at all.
				if (!playbackPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service list's cursor is trusted only when its item is the one playing.
				// Otherwise the playing item is searched in the new list, first as an item and
				// then by URI. Example: the cursor says 3, but the playing item sits at 5 in the
				// new list, so the new list's cursor becomes 5.
				int playbackIndex = playbackPlaylist.getCurrentIndex();
				if (playbackIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(playbackIndex), audioService.getCurrentItem())) {
					AudioItem streamMetadata = audioService.getCurrentItem();
					if (streamMetadata != null) {
						playbackIndex = newPlaylist.indexOf(streamMetadata);
						if (playbackIndex == -1) {
							playbackIndex = newPlaylist.indexOfUri(streamMetadata.uri);
						}
					} else {
						playbackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(playbackIndex)) {
					newPlaylist.setCurrentIndex(playbackIndex);
				}
			}
			// The new list takes over the service's playback state, so row rendering matches the
			// service.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If the permission is granted, the sound is set at once and the pending values are cleared.
	 * Otherwise the request is shown, with or without an explanation dialog, and
	 * onRequestPermissionsResult completes it using the same request code.
	 */
	private void checkStoragePermission(int permissionRequestCode, int index) {
		// Both values are kept so the flow can
		// resume after the system dialog or settings screen returns.
		pendingPermissionRequest = permissionRequestCode;
		pendingPosition = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read back from the field at click time; it
								// equals the code passed in, since the field was set on entry.
								ActivityCompat.requestPermissions(
										Audio594669.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown directly, and the result arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						permissionRequestCode);
			}
		} else {
			switch (permissionRequestCode) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Stores the request, then explains and opens the system screen for modifying system settings.
	 * The outcome comes back in onActivityResult under request code 50.
	 */
	private void requestWriteSettings(int permissionRequestCode, int index) {
		pendingPermissionRequest = permissionRequestCode;
		pendingPosition = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final String REQUEST_CODE = "android.settings.action.MANAGE_WRITE_SETTINGS";
						Intent intent = new Intent(REQUEST_CODE);
						// The package URI opens the settings page for this app itself rather than
						// the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPosition = -1;
						break;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPosition != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}

	/**
	 * Formats "Title (Artist, Album, Year)", leaving out missing parts and the parentheses when
	 * none exist; title "Song", album "LP", year "1999" gives "Song (LP, 1999)". Remote items add
	 * a space and the URI. Without a title the URI alone is used, and the result is wrapped in the
	 * listening_to string.
	 */
	private String getShareText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				String trackName = track.title;
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					trackName += " (";
					if (haveArtist) {
						trackName += trackArtist;
						if (haveAlbum) {
							trackName += ", " + trackAlbum;
						}
						if (haveYear) {
							trackName += ", " + trackYear;
						}
					} else if (haveAlbum) {
						trackName += trackAlbum;
						if (haveYear) {
							trackName += ", " + trackYear;
						}
					} else if (haveYear) {
						trackName += trackYear;
					}
					trackName += ")";
				}
				nowPlaying = track.isRemote() ? (trackName.length() > 0 ? trackName + " " : trackName) + track.uri : trackName;
			} else if (track.uri != null && track.uri.length() > 0) {
				nowPlaying = track.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * reports no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 apps cannot be denied write-settings access at runtime, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}
		return true;
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameRes;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameRes);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone for the ringtone type. Each failure shows its own toast. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setAsRingtone(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem detail = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (detail != null) {
					if (detail.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = hasTelephony();
						if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", detail);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list and the indicator, and persists it under
	 * REPEAT_MODE. The options menu passes a null message, so no toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIndicator(repeatMode);
		SharedPreferences sp = getModePreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reshuffles the local list. The service's list is reshuffled only when hasSameOrder
	 * says the two differ, so a shared instance that was just shuffled is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playbackPlaylist != null) {
			playbackPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playbackPlaylist.hasSameOrder(playlist)) {
					playbackPlaylist.shuffle();
				}
			}
		}
		setShuffleIndicator(shuffleMode);
		SharedPreferences sp = getModePreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode returns null only when the preferences object
	 * is null, so the playlist, service and OFF fallbacks apply only then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getModePreferences();
		if (sp != null) {
			// A missing key yields OFF. The stored name goes through valueOf, so it must be a
			// current enum name.
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getModePreferences();
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594669_PlaylistManager.class);
		// An empty expander-built playlist is registered with the manager first, so the service
		// has a list with the right id and modes to expand into.
		Playlist.PlaylistExpander pr = new Playlist.PlaylistExpander(this);
		pr.id = "Audio594669/playlist_57";
		pr.loadMode = Playlist.LoadMode.AUTOMATIC;
		pr.shuffleMode = getShuffleMode();
		pr.repeatMode = getRepeatMode();
		pr.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = pr.build();
		Audio594669_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594669_track_files);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594669_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594669_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594669_track_types);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594669_playlist.json");
		// The manager saves the expanded list to the same JSON file that loadPlaylist reads, so
		// the next launch can load instead of expand.
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.action.SAVE", null, this, Audio594669_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594669_playlist.json");
		// The manager saves the list registered as current, so it is set just before the service
		// starts.
		Audio594669_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The age limit goes to the manager in milliseconds. The reply is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second one triggers expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.action.LOAD", null, this, Audio594669_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594669_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the fields that dialog 2 displays. Stream metadata adds the song title under the item
	 * title after a blank line, plus a listener summary. File tags supply artist, album and year,
	 * which are blank when no tags are given.
	 */
	private void setTrackInfo(AudioItem detail, TrackInfo2 metadata, TrackInfo tags) {
		String streamInfo = "";
		// The reference comparison treats the shared empty instance like null, so an empty fetch
		// shows only the item title.
		if (metadata == null || metadata == TrackInfo2.empty()) {
			trackInfoTitle = detail.title;
		} else {
			String sep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? detail.title + sep + sep + metadata.getSongTitle() : detail.title;
			// A non-zero status reads as online. The five parts are joined by the platform line
			// separator, with none after the bitrate.
			streamInfo += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
			streamInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
			streamInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
			streamInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
			streamInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Artist, album and year come from the file's tags, and are blank for a stream, so values
		// from a previously shown item do not carry over.
		trackInfoShoutcast = streamInfo;
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = detail.description;
	}

	/**
	 * Called from task callbacks. The task fields are cleared at once, and the dialog swap
	 * (removing 3, filling data, showing 2) is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem detail, final TrackInfo2 metadata, final TrackInfo tags) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(detail, metadata, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchStreamInfo(detail.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL or for the URL stored in lastBadHtml; true otherwise.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		boolean should7Html = true;
		if (url == null || url.equals(lastBadHtml)) {
			should7Html = false;
		}
		return should7Html;
	}

	/**
	 * Reconciles cache records with the playlist and with playback, off the main thread. Pin flags
	 * follow the cache setting and the presence of the file. Queued items start downloading when
	 * auto download is on, and stale playing marks become STOPPED. The service's current track is
	 * marked STREAMING, PLAYING or PAUSED. The result says whether rows must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Activity whose fields the background loop reads.
		 */
		Audio594669 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Nothing is reconciled without both a playlist and a bound cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCacheEnabled = CachePreferences.isCacheEnabled();
				boolean cacheAheadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, each item is compared against
					// AudioItem.empty() rather than the service's current item.
					AudioItem playingTrack = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean matches = item.isSameItem(playingTrack);
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned record loses its pin when caching is off or its file is
								// missing.
								if (cacheItem.pinned) {
									if (!autoCacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is pinned when caching is on and the
									// file exists; otherwise its state falls back to NONE. Either
									// way the row changes.
									if (autoCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Cache-ahead starts queued downloads, skipping live streams and
								// items that cannot be downloaded.
								if (cacheAheadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark on any item other than the
									// service's current track on this list is replaced by STOPPED.
									if (!playlistMatches || !matches) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Only the service's current track on this list gets a playback mark.
							// A stopped service leaves the record as it is.
							if (playlistMatches) {
								if (matches) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the playback service only the pin and download checks run.
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (!autoCacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows are redrawn only when the loop changed something and the task was not
			// cancelled, for example by onStop.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
