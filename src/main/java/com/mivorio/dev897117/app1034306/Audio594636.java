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
import android.text.format.DateUtils;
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
 * Receives clicks from the control buttons through onClick, and row taps and row context menus
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu. Its state lives in fields
 * shared by the lifecycle callbacks, the two service connections and the local broadcast
 * receivers, which Android calls on the main thread.
 */
public class Audio594636 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	// Request codes for requesting permissions
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Together with RINGTONE_PERMISSION_REQUEST_CODE these codes name the pending sound type: they
	 * are stored in pendingType, passed as the request code of requestPermissions, and mapped back
	 * to RingtoneManager types in saveWithStoragePermission and onRequestPermissionsResult. A
	 * pendingType of -1 means nothing is pending.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches it and, once writing is allowed, continues with the storage
	 * permission step for the pending request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog: GET_TRACK_INFO_DIALOG is the indeterminate progress
	 * dialog whose preparation starts the loading task, and SHOW_TRACK_INFO_DIALOG displays the
	 * fetched fields. Each is rebuilt after removeDialog, and onCreateDialog hands any other id to
	 * the superclass.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids. onCreateItemContextMenu puts the list position into each item id, so
	 * onContextItemSelected reads the action from the group and the track from the id; groups 11
	 * to 19 are handled there by literal number.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;

	/**
	 * Index handed to TrackNames.getName when neither the service nor the playlist yields share
	 * text; -1 is its starting value.
	 */
	int lastTrackIndex = -1;

    private static boolean autoRefreshEnabled = true;

	/**
	 * Sound type and list position of a sound request that waits on a permission dialog or the
	 * write-settings screen. Both return to -1 when the request is carried out, refused or
	 * cancelled, and onActivityResult resumes only when both differ from -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * One policy object for every instance; shouldShowAds asks it whether ads may be shown,
	 * passing "none".
	 */
	private static MivorioActivity.AdPolicy permissionChecker = new MivorioActivity.AdPolicy();

	/**
	 * Background colour of the music controls, updated by applyColors unless it is passed -1.
	 */
	private int bgColor;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Local broadcast receivers registered in onStart, then unregistered and set to null in
     * onStop. A non-null value means registered, which keeps a repeated onStart from registering
     * the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart first uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the binder's serviceRef when playerConnection connects and cleared in onDestroy;
	 * onStop unbinds but keeps the reference. Callers test it for null because clicks and
	 * broadcasts can arrive before the first connection.
	 */
	private AudioService audioService;
	/**
	 * Cache service reached through cacheConnection. Code that needs it tests it for null and then
	 * either starts AudioCacheService with an intent or skips the action.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

    /**
     * Looked up again by syncWithService and resetPosition and set to null in onStop, which also
     * ends the once-a-second progressUpdater chain on its next run.
     */
    private SeekBar seekBar;

	/**
	 * Cached lazily by setTrackTitle. playTrack and onStop set it to null, and syncWithService
	 * treats a null view as a reason to rewrite the title from the service's now-playing text.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * White with alpha 0xDF until applyThemeColors replaces them: accentColor tints the main
	 * controls and time texts, tintColor the shuffle and repeat indicators while those modes are
	 * off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not issue a second
	 * bind before onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * Last text passed to setTrackTitle, kept even when the view is absent. It is saved as
     * StatusText and compared with R.string.no_track to tell whether the title shows a real track.
     */
    private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;

    /**
     * Content of the track info dialog, filled by setTrackInfo or InfoLoadedListener and read by
     * onPrepareDialog. Every field is saved in onSaveInstanceState and restored in onCreate, so an
     * open dialog can be filled again after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoShowing is true from the moment the details dialog is requested until OK or cancel
     * closes it; trackInfoScrollY is the vertical scroll offset of the dialog's ScrollView,
     * captured only while the dialog shows.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;

    /**
     * Switches for the context menu entries and the toolbar share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them before offering or running an
     * action.
     */
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the next blinker tick gives the current time text; each tick flips it, so
	 * the text flashes while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks touch
	 * dialogs and views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track to start once both a playlist and the service are present, taken from the
	 * AutoPlayTrack intent extra on first creation; -1 means none. playerConnection consumes it
	 * when it connects with a playlist, or updateList when it runs with both. autoPlayPending asks
	 * for track 0 instead and yields to autoPlayTrack.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance when
	 * isSamePlaylist holds, or by the one Audio594636_PlaylistManager publishes, and stays null
	 * until one is built or loaded.
	 */
	private Playlist playlist;

	/**
	 * playlistExpandable says the playlist goes through Audio594636_PlaylistManager (load, expand,
	 * save to file) instead of being built from resources in place. refreshInProgress means the
	 * refresh spinner is wanted but may not show yet; refreshNeeded keeps the refresh action in
	 * the options menu. All three survive recreation.
	 */
	private boolean playlistExpandable;
	private boolean refreshInProgress;
	private boolean refreshNeeded;

    /**
     * pendingItem is the item whose details are being fetched and is saved under INFO_KEY;
     * infoTask is the running fetch, cancelled from the progress dialog and in onDestroy;
     * trackInfoView is the inflated content of the details dialog that onPrepareDialog fills.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    View trackInfoView;

    /**
     * A stream uri equal to this value skips the Shoutcast fetch and shows only the item's own
     * details. It is saved and restored as LastBad7Html.
     */
    volatile String lastBadHtml;

	/**
	 * Collapses the refresh action view when the menu exists and clears refreshInProgress, so
	 * onCreateOptionsMenu does not start the spinner again.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean configChanging;

	private MenuItem refreshItem;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHolder adController;

    /**
     * Background cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * With the refresh action present, refreshItem is passed to expandActionView and the flag ends false.
     * Without it, the flag ends true, and onCreateOptionsMenu calls this method again once
     * refreshItem is set. The flag is saved as StartProgressWhenActionReady across recreation.
     */
    private void startRefreshProgress() {
        boolean onStopNeeded = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			onStopNeeded = false;
		}
		refreshInProgress = onStopNeeded;
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names read from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), means the row is gone, and
		// the tap is ignored.
		if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio594636_activity_title);
        // Logs the play under the Audio category with this activity's name as label.
        Analytics.logEvent("Audio", "Play", "Audio594636");
	}

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so nothing can act on a row that is no longer
        // in the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
	        AudioItem item = playlist.getItem(position);

	        // Track info is offered only for a real item; a null item still gets the sound and
	        // share entries under a generic header.
	        if (item != null) {
		        menu.setHeaderTitle(item.title);
		        menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        // Each entry carries the position as its item id. The ringtone entry also needs
	        // hasPhone, since setRingtone refuses a ringtone on a device without telephony.
	        if (ringtoneEnabled && hasPhone()) {
		        menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
		        menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
		        menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareItemEnabled) {
		        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	        }
        }
    }

    @Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
    protected final boolean shouldShowAds() {
        // Ads follow the shared AdPolicy.
        return permissionChecker.isAllowed(this, "none");
    }

    @Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
    protected final void applyColors(int background, int text) {
        // -1 keeps the current background colour; any other value is stored and painted on the
        // music controls.
        if (background != -1) {
            bgColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(bgColor);
            }
        }
        // A text colour of -1 makes applyThemeColors take it from the toolbar theme.
        applyThemeColors(text);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594636_activity_title);
    }

	@Override
	public void onClick(View v) {
        // A null view is ignored.
        if (null == v) return;

        final int id = v.getId();

		if (R.id.play == id) {
            // Play needs the bound service. The current playlist is handed over with resume
            // position 0, and the service is started with the play action, the current index (0
            // without a playlist) and player type 0; startService keeps it running after the
            // activity unbinds.
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            // Every path that hands a playlist to the service resets resumePosition to 0.
            audioService.resumePosition = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

			startService(intent);
            getAnalyticsEvent();
            getString(R.string.Audio594636_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio594636");
		} else if (R.id.pause == id) {
            if (audioService == null) return;
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (R.id.stop == id) {
            if (audioService == null) return;
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (R.id.prev == id) {
			// When the service plays this playlist it moves to the previous track itself;
			// otherwise only the local playlist cursor moves and the list is redrawn to show the
			// new current row, and without a playlist an error toast appears. Next works the same
			// way.
			if (isPlayingThisPlaylist()) {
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
		} else if (R.id.next == id) {
			if (isPlayingThisPlaylist()) {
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
		} else if (R.id.indicator_shuffle == id) {
            // getShuffleMode reads the saved preference first, so the toggle starts from the mode
            // last saved.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (R.id.indicator_repeat == id) {
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and toasts
            // the new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                default:
                    break;
            }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
	 * service's playback state, off the main thread. Everything is read through owner, which must
	 * be set before execute. The result is a Boolean that is true when any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio594636 owner;

		@Override
		protected Object doInBackground(Object... params) {

			// Without a playlist or a bound cache service there is nothing to reconcile, and FALSE
			// keeps onPostExecute from redrawing.
			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
                }
                return Boolean.FALSE;
			}

			// Both preferences are read once per run. With caching turned off by the user,
			// cacheFileFound is false for every entry, so pinned entries lose their flag and
			// DOWNLOADED entries drop to NONE.
			final boolean cacheOnByUser = CachePreferences.isCacheEnabled();
			final boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

            boolean changed = false;
			if (owner.audioService != null) {
				// Playlist identity decides whether the per-item playback states below are set at
				// all; they are set only while the service is on this playlist.
				final boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				// When the service is on another playlist, AudioItem.empty() stands in for the
				// playing item. The checks below also require playingThisPlaylist, so no item of
				// this list is labelled as playing.
				final AudioItem playingItem =
						((playingThisPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty());
				// The loop ends early once the task is cancelled; null items are skipped.
				for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
					final AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					final String uri = item.uri;
					final boolean thisItemIsPlaying = item.isSameItem(playingItem);

					if (owner.cacheService.isInCache(uri)) {
						final CacheItem cacheItem = owner.cacheService.getItem(uri);
						// A pinned entry whose file is absent is unpinned. A DOWNLOADED entry is
						// pinned when its file exists and reset to NONE when not, and both
						// outcomes count as a change. Example: caching on and the file present
						// gives setItemFlag(uri, true).
						if (cacheItem.pinned) {
							boolean cacheFileFound = cacheOnByUser && owner.cacheFileExists(cacheItem.fileName);
							if (!cacheFileFound) {
                                owner.cacheService.setItemFlag(uri, false);
								changed = true;
                            }
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean cacheFileFound = cacheOnByUser && owner.cacheFileExists(cacheItem.fileName);
							if (cacheFileFound) {
                                owner.cacheService.setItemFlag(uri, true);
                            } else {
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
							changed = true;
						}

						final CacheItem.CacheState state = cacheItem.state;
						// With auto download on, a QUEUED entry starts downloading when the item
						// is downloadable and not a live stream. An entry left in PLAYING or
						// STREAMING for a track the service is not on goes to STOPPED.
						if (autoQueue && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								owner.cacheService.downloadFile(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playingThisPlaylist || !thisItemIsPlaying)) {
							owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The service's current item gets STREAMING or PLAYING while it plays and
					// PAUSED while paused, whether or not it already had a cache entry; any other
					// service state leaves it as it is.
					if (playingThisPlaylist && thisItemIsPlaying) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
							} else {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (owner.audioService.isPaused()) {
							owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// With no audio service only the file checks run. The continue statements skip the
				// change flag when a pinned file is present or the entry is in another state, so
				// only real updates count.
				for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
					final AudioItem item = owner.playlist.getItem(i);
					if (item == null) continue;
					final String uri = item.uri;

					if (owner.cacheService.isInCache(uri)) {
						final CacheItem cacheItem = owner.cacheService.getItem(uri);
						if (cacheItem.pinned) {
                            final boolean cacheFileFound = cacheOnByUser && owner.cacheFileExists(cacheItem.fileName);
							if (!cacheFileFound) owner.cacheService.setItemFlag(uri, false);
							else continue;
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            final boolean cacheFileFound = cacheOnByUser && owner.cacheFileExists(cacheItem.fileName);
							if (cacheFileFound) owner.cacheService.setItemFlag(uri, true);
							else owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
						} else continue;

                        changed = true;
                    }
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws the list only when the run was not cancelled and some entry changed.
			final boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Returns the analytics event name for this activity.
	 *
	 * @return The Analytics event name
	 */
	private static String getAnalyticsEvent() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts the audio service to play the requested track.
	 *
	 * @param position The index of the track to be played
	 */
	private void playTrack(int position) {
		// The local cursor moves first, so the list marks the chosen row even when the service is
		// not yet bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter at the same position; without an item or a service
		// nothing is started.
		AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Hands over the playlist with resume position 0 and auto resume off, then starts the
			// service with the play action and the chosen index.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);

			// Start the service so it will remain running after unbind
			startService(intent);

			// Setting the view to null makes the next syncWithService rewrite the title from the
			// service.
			trackTitleView = null;

			// Bind to Service
			if (!serviceBound) {
				// Without a connection the same intent is used to bind, and playerConnection syncs
				// the controls when it connects; with one, the controls sync at once.
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				syncWithService();
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Keeps the cache service from the binder, selects the shared audio_cache.dat file and
		// then merges Audio594636_cache.dat, in that order. Disconnecting clears cacheBound and
		// adController but keeps the cacheService reference.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594636_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            adController = null;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Stores the service, syncs the controls and starts blinking if the service is paused on
		// this playlist. It then reconciles playlists: a service without tracks receives this
		// playlist, while for a service already on the same playlist the activity and adapter
		// adopt the service's instance, so both see one current index and state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncWithService();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist playlistFromService = audioService.getPlaylist();
					// A null playlist and one with size 0 are treated alike.
					if (playlistFromService == null || playlistFromService.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSamePlaylist(playlistFromService)) {
						// The activity drops its own copy and uses the service's object.
						playlist = playlistFromService;

						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}

					// The explicit track wins over autoPlayPending; both are cleared after use so
					// a later reconnect does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Icons are refreshed whatever the playlist state, since the saved modes apply even
			// without a playlist.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	/**
	 * readSavedShuffleMode returns null only when no SharedPreferences object is available;
	 * otherwise it returns the stored mode or SEQUENTIAL, so the playlist and service fallbacks
	 * apply only in that case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

	/**
	 * Same lookup order for the repeat mode, with OFF as the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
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

    /**
     * Resolves the two control colours and paints them. For text -1 the accent becomes the toolbar
     * theme's primary text colour when the theme attribute resolves, otherwise the previous accent
     * stays; any other value is used directly. tintColor is the theme's secondary text colour
     * derived from the accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColors(int text) {
        if (text == -1) {
            final int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                text = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                accentColor = text;
            }
        } else {
            accentColor = text;
        }
        tintColor = accentColor;

        final int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
        }

		// Play, pause, previous, next, the title and both time texts use the accent; the shuffle
		// and repeat indicators use the tint until updateShuffleIcon or updateRepeatIcon switch an
		// active mode to the accent.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594636_activity_title);

		// The music controls are inflated from the stub using the music_controls layout; NO_ID
		// keeps the inflated root's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			// inflate ViewStub before get view
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control uses this activity as click listener; a layout lacking one of them just
		// skips it.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list gets its adapter later, in updateList, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// improve performance if you know that the content of the RecyclerView is of fixed size
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the saved state holds a fetch in progress; together with trackInfoShowing it
		// asks the loader for a max age of 0 instead of one day.
		boolean hasShownSplash = false;
		if (savedInstanceState != null) {
			// Keys match those written by onSaveInstanceState.
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(INFO_KEY);
            hasShownSplash = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service is reached.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request and the refresh action survive recreation; onCreateOptionsMenu
            // resumes the spinner once refreshItem exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
		// Intent extras are read only on first creation, so a rotation does not trigger auto-play
		// again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is requested as a file load, answered
		// later by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to
		// expandPlaylist. The max age is 0 while restoring info dialog state and
		// DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
		if (!Audio594636_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594636_track_types, R.array.Audio594636_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((trackInfoShowing || hasShownSplash) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Just expand the playlist from the resource file contents
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// id and ownerClassName match the values set in expandPlaylist; keep the two the same.
				expander.id = "Audio594636/playlist_24";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio594636_track_files,
						R.array.Audio594636_track_titles, R.array.Audio594636_track_descriptions,
						R.array.Audio594636_track_types);
				// Built synchronously with AUTOMATIC load mode, the saved shuffle and repeat modes
				// and this class as owner, then shown at once by updateList.
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();
				updateList();
			}
		} else {
			// The manager is busy: a fresh start works out whether the playlist is expandable,
			// while a recreated activity keeps its restored flags. While expanding, the spinner is
			// requested, and the result arrives through PlaylistManagerReceiver once onStart
			// registers it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio594636_track_types, R.array.Audio594636_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio594636_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into contentAdLayout; refreshAds loads it again.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Opaque white is passed as the text colour, so the accent becomes white, while tintColor
        // still comes from the toolbar theme when one is set.
        applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * Called once per id until removeDialog discards the instance. SHOW_TRACK_INFO_DIALOG wraps
	 * the inflated info layout, kept in trackInfoView for onPrepareDialog; OK and cancel clear
	 * trackInfoShowing, so the dialog is not brought back after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
						})
						.create();

				break;
			case GET_TRACK_INFO_DIALOG:
				// Cancelling the spinner cancels the running fetch, forgets the pending item and
				// removes the dialog so the next request starts fresh; the dialog is returned
				// directly rather than through the shared return.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

                return progressDialog;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = null;
		// When enabled, the share action is forced into the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
                share = menu.findItem(R.id.share);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        else {
            menu.removeItem(R.id.share);
        }

		// The refresh action is kept only while refreshNeeded. Its item is captured so
		// startRefreshProgress can expand it, and a spinner requested before the menu existed
		// starts now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        // The final result comes from the superclass's createOptionsMenu with the same inflater
        // and menu.
        return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the pending item and service reference are dropped before the
		// superclass tears down; unbinding already happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// shouldUpdate marks the item as handled here; otherwise the superclass decides.
		boolean shouldUpdate = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				shouldUpdate = true;
				break;
			// Refresh keeps the scroll position and expands the playlist from resources again.
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio594636_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio594636");
				shouldUpdate = true;
				break;
			case R.id.share:
				// With a track in the service, the share text is the now-playing title inside
				// listening_to, unless that title is empty or the no_track text, followed by a
				// space and the uri for a remote item. Otherwise the playlist's current item is
				// described, and an empty result falls back to the TrackNames name for
				// lastTrackIndex.
				String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				shouldUpdate = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the superclass gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					shouldUpdate = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					shouldUpdate = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					shouldUpdate = true;
				}
				break;
			case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				shouldUpdate = true;
				break;
			default:
				break;
		}

		return shouldUpdate || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position and player state each time the activity leaves the foreground.
		saveScrollState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog, after onCreateDialog. For GET_TRACK_INFO_DIALOG it starts the
	 * fetch that suits the pending item; for SHOW_TRACK_INFO_DIALOG it fills the rows from the
	 * trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		View v;
		TextView textText;

		switch (id) {
			case GET_TRACK_INFO_DIALOG:
				final AudioItem pending = pendingItem;
                // Without a pending item there is nothing to fetch; the progress dialog's removal
                // is posted so it runs after this show completes.
                if (pending == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                    break;
                }

				// Live streams have no tags: a uri other than lastBadHtml starts a Shoutcast fetch
				// whose callback shows the details, while the same uri shows only the item's own
				// fields with an empty TrackInfo2.
				if (pending.type.isLiveStream()) {
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackLoadCallback(this, pending));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(pending.uri);
                        break;
                    }

                    showTrackInfo(pending, TrackInfo2.empty());
					break;
                }

                pendingItem = pending;
                InfoLoadedListener listener = new InfoLoadedListener(this, pending);
                // Assets are read through a file descriptor from the app's assets. If it cannot be
                // opened, the fetch is dropped and the item's own details are shown instead.
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = pending.uri;
                        // Without a playlist the folder defaults to Audio594636.
                        final String folder = playlist != null ? playlist.folder : "Audio594636";
                        // A non-empty playlist folder is prefixed to the asset path: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
						assetTask.execute(getAssets().openFd(uri));
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowInfoDialogTask(this, pending));
                        }
                    }
					break;
                }

                // Any other item has its tags read from its uri.
                MetadataLoader metadataTask = new MetadataLoader(listener);
                infoTask = metadataTask;
				metadataTask.execute(pending.uri);

				break;
			case SHOW_TRACK_INFO_DIALOG:
				// Nothing to fill unless the details are meant to be showing and the layout
				// exists.
				if (!trackInfoShowing || trackInfoView == null) break;

                // An empty or null title shows track_has_no_title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle);
                    }
                } else {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a divider line and a text view; an empty or
                // null value hides all three, so only rows with content remain. Album, year,
                // Shoutcast and description follow the same pattern.
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v1 = trackInfoView.findViewById(R.id.artist_line);
                textText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) v.setVisibility(View.VISIBLE);
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (textText != null) {
						textText.setText(trackInfoArtist);
						textText.setVisibility(View.VISIBLE);
					}
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (textText != null) textText.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v1 = trackInfoView.findViewById(R.id.album_line);
                textText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (textText != null) {
                        textText.setText(trackInfoAlbum);
                        textText.setVisibility(View.VISIBLE);
                    }
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v1 != null) v1.setVisibility(View.GONE);
					if (textText != null) textText.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.year_heading);
                v1 = trackInfoView.findViewById(R.id.year_line);
                textText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (textText != null) {
                        textText.setText(trackInfoYear);
                        textText.setVisibility(View.VISIBLE);
                    }
				} else {
					if (v != null) v.setVisibility(View.GONE);
					if (v1 != null) v1.setVisibility(View.GONE);
					if (textText != null) textText.setVisibility(View.GONE);
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (textText != null) {
                        textText.setText(trackInfoShoutcast);
                        textText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (textText != null) textText.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v1 = trackInfoView.findViewById(R.id.description_line);
                textText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (v1 != null) v1.setVisibility(View.VISIBLE);
                    if (textText != null) {
                        textText.setText(trackInfoDescription);
                        textText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the info text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out; before layout
                            // the ScrollView has no content height, and scrollTo would clamp the
                            // offset away.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) v.setVisibility(View.GONE);
                    if (v1 != null) v1.setVisibility(View.GONE);
                    if (textText != null) textText.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu opens; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem selected = subMenu.findItem(id);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}

        item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
					default:
						break;
                }
                MenuItem selected = subMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences file shared by the mode getters and setters, opened in private mode (0).
	 */
	private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
	}

	/**
	 * An unset key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        } else {
            return null;
        }
    }

	/**
	 * Same pattern, with OFF as the value for an unset key.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

	/**
	 * commit writes synchronously, so the mode is stored before this returns.
	 */
	private void saveShuffleMode(Playlist.ShuffleMode mode) {
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

	private void saveRepeatMode(Playlist.RepeatMode mode) {
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle key for pendingItem; onCreate treats its presence as a fetch that was in progress.
	 */
	private static final String INFO_KEY = "GettingTrackInfo";

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a fetch is under way, so its absence in onCreate
		// means none was.
		if (pendingItem != null) {
            savedInstanceState.putParcelable(INFO_KEY, pendingItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0.
		if (trackInfoShowing && trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh flags let the recreated activity rebuild the options menu state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onStart() {
        super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start: serviceBinding prevents a second bind while the first is pending.
        // BIND_AUTO_CREATE creates the service if needed, and playerConnection finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

		// Service broadcasts for state, now-playing text, position, track change and error,
		// handled by AudioServiceReceiver.
		if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}

		// Outcome of a ringtone request sent by setRingtone.
		if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
			}
		}

        // Replies from Audio594636_PlaylistManager about loading, saving and expanding the
        // playlist.
        if (playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
			}
		}

        // Brings the controls in line with the service known so far; when a bind was issued above,
        // playerConnection syncs again once it connects.
        syncWithService();

    }

    @Override
    public void onStop() {
        super.onStop();

		// An expandable playlist is written back to its file unless the manager is already saving
		// or expanding.
		if (playlistExpandable && !Audio594636_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding is cleared too, so the next onStart binds again.
		if (serviceBound) {
			// Unbind and allow the service to continue without the playerConnection.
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

		// View references are dropped so the next sync looks them up again, and the spinner and
		// blinking stop while the activity is hidden.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
		resetBlink();
	}

	/**
	 * The playlist travels through the manager's static setter while the file name goes in the
	 * intent; the manager replies with PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.SAVE", null, this, Audio594636_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594636_playlist.json");

		Audio594636_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Mirrors the service's broadcasts into the controls, ignoring them while the service is not
	 * on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match a PlaybackState constant; valueOf throws for an
                // unknown name and for null.
                String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing takes the title from the service, shows pause, stops blinking and
					// zeroes the position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped shows play and clears the title unless it already shows the no_track
					// text.
					case Stopped:
						resetPosition();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing runs a full sync, which also restarts the once-a-second progress
					// updates; Paused shows play and starts the blinking time.
					case Playing:
						syncWithService();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the current row's indicator
				// follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar is known, setting both its
				// progress and the formatted time.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title shows
				// something else, the title is cleared instead. Example: service Stopped, title
				// showing a track name, new text non-empty, result an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message leaves it as it is.
				final String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}

		}

	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, reapply the saved modes, hand it to the
	 * service and redraw; LOADED also saves it back to file and re-syncs the controls. NOT_LOADED
	 * falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service counts as on this playlist
				// when it has none or isSamePlaylist holds against the old list.
				boolean playingThisPlaylist = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThisPlaylist = true;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio594636_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist keeps the service's current track selected in the new
					// list.
					syncServicePlaylist(playlist);

                    updateList();

                    updateModeIcons();

                    // Saved under the same file name that loadPlaylist reads.
                    savePlaylistToFile();

                    // audioService is non-null here, since playingThisPlaylist needs it.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    syncWithService();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThisPlaylist = true;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio594636_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

                    updateList();

                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

				// The spinner stops whether or not the manager had a playlist.
				stopRefreshProgress();

            } else if ("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
	 * Hands the given playlist to the audio service, keeping the track the service is on selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new playlist; otherwise nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// When matches reports that the service list differs from the activity's playlist
				// field (the new list when called from PlaylistManagerReceiver) and isSamePlaylist
				// fails against the new list too, the service keeps its own list and the method
				// returns without handing over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The track to keep is the service list's current index if the item there is
					// the service's current item; otherwise that item is searched in the new list,
					// first as an item and then by uri. Example: index 3 holds item A but the
					// service plays B, found at 5, so the new list's index becomes 5. An invalid
					// result such as -1 leaves the index unchanged.
					int currentServiceTrack = serviceList.getCurrentIndex();
					if (currentServiceTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentServiceTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentServiceTrack = newPlaylist.indexOf(item);
							if (currentServiceTrack == -1) {
								currentServiceTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentServiceTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentServiceTrack)) {
						newPlaylist.setCurrentIndex(currentServiceTrack);
					}
				}
				// The new list takes the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Copies the service position into the seek bar and time text and posts itself again through
	 * the seek bar a second later while the service plays. The chain ends when the service is
	 * gone, the seek bar was dropped in onStop, or playback stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				final int position = audioService.getPosition();
				// -1 means no position; the seek bar clamps it to its minimum and the time shows
				// 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
                    setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };

    /**
     * Tick run by Blinker: flips the current time text between visible and invisible while the
     * view is known.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Stops the flashing and leaves the time visible; nothing happens before the time view has
	 * been looked up.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the seek bar up again if onStop dropped it.
	 */
	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Paints both indicators from the effective modes, saved preferences first.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The seek bar is looked up on each call because onStop drops it; without one nothing is
	 * updated. Without a service on this playlist the controls go idle: disabled seek bar, play
	 * button, 0:00 times and the no_track title.
	 */
	private void syncWithService() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
                setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// With a track, the seek bar's max becomes the duration, and the title is
				// rewritten only if its view was dropped or it shows no_track or nothing, so a
				// message already shown is kept.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position or duration of -1 shows 0:00.
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Progress polling starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed on each sync. A user drag seeks only while the service
				// is on this playlist, but always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
        		// The play or pause button follows the service's playing flag.
        		updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file, passing maxAge as MAX_AGE_MILLISECS; the reply
	 * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.LOAD", null, this, Audio594636_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594636_playlist.json");
		loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Attaches a PlaylistAdapter on first use and afterwards swaps in the current playlist, then
	 * restores the saved scroll position. A waiting auto-play starts only when the service is
	 * stopped, or paused on a different playlist, so a paused session on this list is not
	 * restarted.
	 */
	private void updateList() {
		if (recyclerView == null) return;

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio594636));
		} else {
			PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
			if (ad != null) {
				ad.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when it was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
			}

            autoPlayPending = false;
		}
	}

	private void expandPlaylist() {

		// An empty playlist with the same id and ownerClassName reaches the manager through the static
		// setter, while the resource array ids travel in the intent.
		Intent expandIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594636_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio594636/playlist_24";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio594636_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594636_track_files);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594636_track_titles);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594636_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594636_track_types);
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594636_playlist.json");
		expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The manager saves after expanding and replies with PLAYLIST_EXPANDED or an ERROR
		// broadcast; the spinner shows until one arrives.
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Scrolls to the row index saved by saveScrollState in this activity's private preferences, or
	 * to 0 when none is saved.
	 */
	private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager != null) {
            // The first fully visible row is saved, and -1, when no row is fully visible, becomes
            // 0. The playlist's playback state name and current index are stored alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
	 * statusText is updated even without a view, so saved state and later comparisons see the
	 * latest text.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
	}

	/**
	 * Null or empty text is ignored.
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
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int rawType) {
		int nameId;
		switch (rawType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + rawType);
		}
		return getString(nameId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the position, not a live
	 * stream, and telephony for the ringtone type; each failure toasts and stops.
	 * SetRingtoneService then gets the item, the playlist folder and the type, and reports back by
	 * local broadcast.
	 */
	private void setRingtone(int position, int type) {
		AudioItem item = null;

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// Notification and alarm sounds are allowed without telephony; only the ringtone needs
			// it.
			if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

    @Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only an expandable playlist is refreshed on restart: EXPANDED expands again, SAVED reloads
	 * with a one-day max age, and other statuses leave it as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable)
			return;

		AdManager.refresh();

		final PlaylistStatus status = Audio594636_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service is on this
	 * playlist, so a list other than the playing one shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service holds a playlist for which isSamePlaylist holds, whether playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the share text inside listening_to. A title with details gives title (artist, album,
	 * year), skipping absent parts: title Song, no artist, album Hits, year 1999 gives Song (Hits,
	 * 1999). A remote item appends a space and its uri; without a title only the uri is used; with
	 * neither, the inner text is empty.
	 */
	private String describeTrack(AudioItem item) {

		StringBuilder sb = new StringBuilder();

		if (item != null && item.title != null && item.title.length() > 0) {

			final boolean hasArtist = item.artist != null && item.artist.length() > 0;
			final boolean hasAlbum = item.album != null && item.album.length() > 0;
			final boolean hasYear = item.year != null && item.year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				sb.append(item.title + " (");

				if (hasArtist) {
					sb.append(item.artist);
					if (hasAlbum) {
						sb.append(", " + item.album);
					}
					if (hasYear) {
						sb.append(", " + item.year);
					}
				} else if (hasAlbum) {
					sb.append(item.album);
					if (hasYear) {
						sb.append(", " + item.year);
					}
				} else if (hasYear) {
					sb.append(item.year);
				}
				sb.append(")");
			} else {
				sb.append(item.title);
			}

			if (item.isRemote()) {
				if (sb.length() > 0) {
					sb.append(" " + item.uri);
				} else
					sb.append(item.uri);
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			sb.append(item.uri);
		}

		return getString(R.string.listening_to, sb.toString());
	}

    /**
     * False without a cache service or for a null or empty name; otherwise checks the path the
     * service gives for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value other than lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from the item and the Shoutcast details, if there are any.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastText;
        // Compared by identity with TrackInfo2.empty(). A song title goes below the item title
        // after a blank line, and the Shoutcast text has five lines: online when status is
        // non-zero, then current and unique listeners, peak, maximum and bitrate.
        if (result != null && result != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blank so their rows are hidden; the description comes from
        // the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts the swap to the main-thread handler: remove the
     * progress dialog, fill the fields, reset the scroll and open the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

        /**
         * OFF shows the plain repeat icon in the tint; ONE_TRACK shows the repeat-one icon and
         * ALL_TRACKS the plain icon, both in the accent that the filter after the switch applies.
         */
        private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

		/**
		 * SEQUENTIAL restores the shuffle icon in the tint; SHUFFLE keeps the drawable and applies
		 * the accent.
		 */
		private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

		/**
		 * Applies the mode to the local playlist, shuffling it when turned on, and to the
		 * service's playlist, which is shuffled only when there is no local list or hasSameOrder
		 * reports a different order from it. Then paints the icon, saves the mode, and toasts when
		 * text is given.
		 */
		private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		saveShuffleMode(shuffleMode);

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

		/**
		 * The mode goes to the service, the local playlist, the icon and the preferences; a toast
		 * follows when text is given.
		 */
		private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        saveRepeatMode(mode);

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A null TelephonyManager counts as a phone; otherwise any phone type except PHONE_TYPE_NONE
	 * does.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions need no runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package, and onActivityResult continues. Cancel or the negative button drops the
	 * request.
	 */
	private void requestSettingsPermission(final int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
			@Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
	}

	/**
	 * Second step of a sound request. Without storage permission it asks, after an explanation
	 * dialog when the platform suggests one, with pendingType as request code, and
	 * onRequestPermissionsResult finishes. With the permission it sets the sound at once from
	 * pendingType and clears the pending values.
	 */
	private void saveWithStoragePermission(final int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio594636.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
			}
		} else {
			switch (pendingType) {
				case Audio594636.RINGTONE_PERMISSION_REQUEST_CODE:
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case Audio594636.NOTIFICATION_PERMISSION_REQUEST_CODE:
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Audio594636.ALARM_PERMISSION_REQUEST_CODE:
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is pending, the
	 * storage step follows; otherwise the request is dropped. The superclass sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Audio594636.REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						saveWithStoragePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The request code is the pending sound type, and the sound is set only when the first result
	 * is granted. The pending values are cleared afterwards in every case.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Compares Environment's external storage state with MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position, as set in onCreateItemContextMenu, and the group id
		// picks the action. An id of -1 goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
			// Sound entries go straight to the storage permission step when write-settings access
			// exists, and ask for that access first otherwise.
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					} else {
						requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
					} else {
						requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(ALARM_PERMISSION_REQUEST_CODE, position);
					} else {
						requestSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case GROUP_SHARE:
				// Shares describeTrack's text as plain text; an empty description falls back to
				// the TrackNames name.
				if (shareItemEnabled) {
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							String name = describeTrack(trackInfo);
                            if (name.length() == 0) {
                                final String channelName = TrackNames.getName(this, lastTrackIndex);
                                name = getString(R.string.listening_to, channelName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;
			// Sets the pending item and opens the progress dialog, whose preparation starts the
			// fetch.
			case GROUP_INFO:
				if (playlist != null) {
					AudioItem info = playlist.getItem(position);
					if (info != null) {
                        pendingItem = info;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Download then play: the play intent is wrapped in a PendingIntent with a fresh
            // request code from IdGenerator, since PendingIntents that differ only in extras are
            // treated as the same. A second PendingIntent, reloading the playlist file, rides
            // along as an extra.
            case 11:
                // Download to the cache, then play
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;

                        final String title = item1.title;

                        final Intent playIntent =
                                new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594636_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                                Audio594636_PlaylistManager.createLoadIntent(this, "Audio594636_playlist.json");
                        final PendingIntent loadPlaylistIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent actionIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // With a bound cache service it downloads with the play intent as
                        // callback; otherwise AudioCacheService is started with a DOWNLOAD intent
                        // carrying the uri and the autoplay extras.
                        if (actionIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, actionIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                serviceIntent
                                        .putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio594636_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594636");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, through the bound service or a DOWNLOAD intent with autoplay off;
            // live streams and items that are not downloadable are skipped.
            case 12:
                // Download to the cache
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item1.uri);
                        } else {
                            final Intent serviceIntent =
                                    new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                            serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getString(R.string.Audio594636_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594636");
                break;
            // Pause and stop act only on the row that is current in the playlist the service
            // holds, with resume position 0 and auto resume off.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: the current track seeks to 0 and its cached progress resets; any other track
            // only has its cached progress reset, which needs the cache service. The list is
            // redrawn when something changed.
            case 18:
                // Rewind the track to the start
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needNotify = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; handled ones return true.
            default:
                return super.onContextItemSelected(item);
        }

		return true;
	}

	/** Shows the Shoutcast details of a live stream once they have been fetched. */
	private static final class TrackLoadCallback implements StreamInfoTask.ItemListener {
		private final Audio594636 activity;
		private final AudioItem item;

		TrackLoadCallback(Audio594636 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(TrackInfo2 result) {
			// showTrackInfo clears the fetch state and posts the dialog swap to the handler.
			activity.showTrackInfo(item, result);
		}
	}

	/** Shows the tags read from a track file. */
	private static final class InfoLoadedListener implements TrackInfoListener {
		private final Audio594636 activity;
		private final AudioItem item;

		InfoLoadedListener(Audio594636 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			activity.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
			activity.trackInfoAlbum = info != null ? info.album : null;
			activity.trackInfoArtist = info != null ? info.artist : null;
			activity.trackInfoYear = info != null ? info.year : null;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.trackInfoShowing = true;
			activity.showDialog(SHOW_TRACK_INFO_DIALOG);
		}
	}

	/** Shows the item's own details when its file could not be opened. */
	private static final class ShowInfoDialogTask implements Runnable {
		private final Audio594636 activity;
		private final AudioItem item;

		ShowInfoDialogTask(Audio594636 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// An empty TrackInfo2 makes setTrackInfo use only the item's own fields.
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/** Closes the progress dialog when there is no item to show. */
	private static final class TrackInfoErrorTask implements Runnable {
		private final Audio594636 activity;

		TrackInfoErrorTask(Audio594636 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Only removes the progress dialog; no details are shown.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
		}
	}

}
