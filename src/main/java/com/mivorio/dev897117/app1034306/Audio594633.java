/*
 * Runs a screen for one audio playlist. It builds or loads the track list, binds to AudioService
 * for playback, and shows the service's state on a seek bar, time labels, a title and play/pause
 * buttons. The playlist either comes straight from resource arrays or from
 * Audio594633_PlaylistManager, which loads, expands and saves it and reports back through local
 * broadcasts handled by PlaylistManagerReceiver; playback broadcasts reach AudioServiceReceiver.
 * Both receivers and the service binding are set up in onStart and torn down in onStop, and most
 * control updates check isPlayingThisPlaylist so they react only when the service plays this
 * activity's playlist. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the activity's and the service's playlist, while context-menu actions cover track info,
 * sharing, caching and setting a track as ringtone, notification or alarm sound after permission
 * checks.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and row-context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio594633 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static String getEventName() { return "audio" + "_event"; }

    private static boolean firstRun = true;

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Ads are shown only when the shared static AdPolicy allows them for the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() { return adPolicy.isAllowed(this, "none"); }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594633_activity_title);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    /**
     * Expands the refresh item's action view while a playlist expansion runs; expandPlaylist and
     * onCreate call this, and stopProgressDone collapses it again. If the options menu has not
     * been created yet there is no refreshMenuItem, so the request is remembered in
     * startProgressPending and onCreateOptionsMenu carries it out once the item exists.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a menu created later
     * does not expand it again. It runs when expansion ends (PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING) and in onStop.
     */
    private void stopProgressDone() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

	/**
	 * Shuffle and repeat preferences live in their own named private file, separate from the
	 * activity preferences that saveListPosition and restoreListPosition use.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Get the appropriate repeat mode for the current playlist */
	private Playlist.RepeatMode getRepeatMode() {
		// Resolution order is the stored preference, then this activity's playlist, then the bound
		// service, then OFF; the later steps are reached only when readRepeatMode returns null.
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
			    /** Fall back on the default */
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same resolution order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
			    /** Fall back on the default */
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the REPEAT_MODE key with OFF as the default when the key is absent; a stored string
	 * that is not a RepeatMode constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Reads the PLAYLIST_MODE key with SEQUENTIAL as the default; setShuffleMode writes that key
	 * with mode.name(), so the stored value round-trips through valueOf.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * True only when a service is bound, this activity has a playlist, and isSamePlaylist says the
	 * service plays that same playlist; receivers and control updates use it to ignore playback of
	 * any other playlist.
	 */
	private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Snapshot of the track info dialog's contents: filled before showDialog(DIALOG_TRACK_INFO),
	 * read by onPrepareDialog, and saved and restored across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows; when it is restored
	 * non-null in onCreate the info counts as pending.
	 */
	AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
	/**
	 * Compared with an item URI by isNewStatus to decide whether stream status is fetched; saved
	 * and restored under the "LastBad7Html" key.
	 */
	volatile String lastStatusHtml;

    /** Receives broadcasts from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is dropped unless the service plays this activity's playlist, so
			// playback of another playlist never moves these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// Stopped resets the position, buttons and title; Paused starts the blinking time
				// label; Playing refreshes all controls, which also restarts the once-a-second
				// progress polling; Preparing shows the now-playing text and resets the position.
				// The STATE extra must hold a PlaybackState constant name for valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						// The seek bar is looked up again here because onStop drops the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						updatePlayButtons(false);
						resetBlink();
						if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
						    // Clear the title; later status updates from the service still get through
						    setTrackTitle("");
						}
						break;
					case Paused:
                        updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        resetBlink();
						break;
					case Preparing:
                        // The titleView is blank, so set it here.
						if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
						break;
					default:
						break;
				}
                // Every state change rebuilds the rows so the adapter redraws them against the
                // service's new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only once a seek bar has been found; before
				// refreshControls or a Stopped state looks it up, they are skipped.
				if (seekBar != null) {
				    int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track string. A real text becomes "" while
				// the service is stopped and some title other than no_track is showing, which
				// keeps the title cleared the way the Stopped case left it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
				    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while the service is stopped
				        nowPlayingText = "";
                    }
                }
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				// An error replaces the track title with its message; a missing message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Background pass that brings the cache service's per-item flags and states in line with the
	 * files on disk and with the player's current track, then redraws the list if anything
	 * changed. The activity field must be set before execute, because doInBackground reads every
	 * input through it.
	 */
	final class CacheSyncTask extends AsyncTask {

	    Audio594633 activity;

		// Run on ThreadPool executor thread
		@Override
		protected final Object doInBackground(Object[] obj) {
			// Becomes the task's result; onPostExecute redraws the list only when it is true.
			boolean listChanged = false;
			if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
			} else {
                // With caching turned off every cached file counts as gone; with auto-download on,
                // queued items start downloading during this pass.
                boolean autocache = CachePreferences.isCacheEnabled();
                boolean stayAhead = CachePreferences.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When this list is not the one playing, an empty item is used so that
                    // isSameItem matches no row as the current track.
                    AudioItem currentItem = (inCurrentPlaylist) ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    // Make sure the cached item states reflect the actual files
                    int length = activity.playlist.size();
                    // isCancelled is checked before each item so the cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item keeps its flag only while caching is on and its
                                // file still exists; otherwise the flag is cleared and the list
                                // marked changed.
                                if (cacheItem.pinned) {
                                    // Data cached
                                    if (!autocache || !activity.cachedFileExists(cacheItem.fileName)) {
                                        // Data's gone!
                                        activity.cacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned item gets the flag when its file
                                    // is present, or drops to the NONE state when it is not;
                                    // either way the list is marked changed.
                                    if (autocache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Data's still there.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Data's gone!
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // Current cache state
                                CacheItem.CacheState state = cacheItem.state;

                                // Pending state
                                if (stayAhead && state == CacheItem.CacheState.QUEUED) {
                                    // A queued item starts downloading only when auto-download is
                                    // on and the item is downloadable and not a live stream.
                                    if (item.isDownloadable()) {
                                        boolean isStream = item.type.isLiveStream();
                                        if (!isStream) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist is moved to
                                    // STOPPED.
                                    if (!inCurrentPlaylist || !currentTrack) {
                                        // This item is not currently playing
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // Current item
                            if (inCurrentPlaylist && currentTrack) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; when the service is stopped its
                                // state is left as it is.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // The player service doesn't exist.
                    int length = activity.playlist.size();
                    // Without a bound player only the file checks run; items that need no change
                    // hit continue, so they do not set listChanged.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Data cached
                                    if (autocache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Data is there
                                        continue;
                                    } else {
                                        // Data's gone!
                                        activity.cacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Data might be gone
                                    if (autocache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Data's still there.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Data's gone!
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute casts back.
            return listChanged;
		}

		// Run on the UI thread
		@Override
        protected final void onPostExecute(Object obj) {
			Boolean listChanged = (Boolean) obj;
			// A cancelled task, an unchanged list or a missing list view leaves the adapter alone.
			if (!isCancelled() && listChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}

		// Run on the UI thread
        @Override
		protected final void onCancelled() {
		}
	}

    /** Notification broadcasts from the Playlist Manager service */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles results from Audio594633_PlaylistManager: a loaded or expanded playlist replaces
		 * the activity's own, a missing saved playlist starts an expansion, and an expansion error
		 * collapses the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or plays the one this activity showed, and only then is the service switched to
				// the new copy below.
				boolean playingPrev = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the assignment, so the stored preference, or else the
                // old playlist's modes, carry over onto the newly loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio594633_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A playlist loaded from file is passed straight back to the manager to be
					// saved.
					savePlaylist();
					if (playingPrev) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
					}
                    refreshControls();
                    // A paused service that plays this list gets the blinking time label started
                    // again after the reload.
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist does not exist
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but without savePlaylist, since the expand request
				// already asks the manager to save after expanding; the refresh indicator is
				// collapsed whether or not a playlist came back.
				boolean playingPrev = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio594633_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPrev) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }
                }
                stopProgressDone();
			} else if ("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything, by collapsing the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgressDone();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /** Hands a newly loaded playlist to the service when it is playing the same playlist */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds a playlist
        // that differs from this activity's and is not the same playlist as the new one, the
        // method returns and the service is left untouched.
        if (playerService != null && newPlaylist != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different playlist than this activity.
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // If the service's index is -1 or points at an item other than the service's
                    // current item, the index is looked up in the new list, first by indexOf and
                    // then by URI; otherwise the service's index is reused. Example: the service's
                    // index 3 holds a.mp3 while b.mp3 plays, and the new list has b.mp3 at 5, so
                    // the new list's current index becomes 5.
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = playerService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply receives the
            // new one; resumePosition is reset to 0 after the hand-over, as everywhere else in
            // this class that sets the service's playlist.
            playerService.setPlaylist(newPlaylist);
            playerService.resumePosition = 0;
        }
    }

    /**
     * Registered in onStart and removed in onStop for SetRingtoneService's RINGTONE_SET and ERROR
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		} else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
    }

    /**
     * Called from the stream info task's listener, so all dialog work is posted to uiHandler,
     * which belongs to the thread that built the activity. It clears the task and pending item,
     * then fills the dialog fields: the item title, the stream's song title after two line breaks
     * when there is one, and a five-line status block; artist, album and year are blanked so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){ @Override public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String status = "";
                // The == check compares references, so an info object that merely equals
                // TrackInfo2.empty() in content still goes through the status branch.
                if (info == null || info == TrackInfo2.empty()) {
                    // No stream info. Just show the item title.
                    trackInfoTitle = item.title;
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero status reads as online. The five status lines are joined
                    // with the platform line separator and fill the stream section of the dialog.
                    status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // showingTrackInfo has to be true before showDialog, because onPrepareDialog
                // returns early without it.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewStatus(item.uri);
            }});
        }
    }

	boolean showingTrackInfo;

    /**
     * Polls the service position once a second while it plays. It posts itself again only while
     * isPlaying is true, so the loop ends on pause or stop and is restarted by refreshControls,
     * for example when a Playing broadcast arrives.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerService == null) {
            } else if (seekBar != null) {
                int position = playerService.getPosition();
                // The service reports -1 when it has no position, and the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else { 
                    seekBar.setProgress(position);
                    setTimeCurrentText("0:00");
                }
                if (playerService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
            }
        }
    };

    /**
     * Rebuilds the control strip from the service. When the service plays this playlist the seek
     * bar is enabled, sized to the track duration and positioned, and its listener seeks the
     * service; otherwise every control goes back to the idle state with the no_track title and the
     * rows are redrawn. The seek bar is looked up on every call because onStop clears the cached
     * reference.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // Refresh the title in case it was changed
                    if (titleView == null || trackTitleText == null
                        || trackTitleText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no title view has been found yet or no
                        // real title is showing, so a status or error text already in the title
                        // stays.
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    position = playerService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTimeTotalText((position != -1) ? TimeFormatter.format(position) : "0:00");
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since the setProgress calls from the poller and
                        // receivers reach this listener with fromUser false; the time label
                        // follows a drag even when the service has moved to another playlist.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
            	RecyclerView.Adapter adapter = trackList.getAdapter();
            	if (adapter != null) {
            	    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays this activity's
     * playlist, play in every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((show) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Starts playback of the row at index. The activity's playlist moves to index first, then the
	 * playlist goes to the service and the play intent carries TRACK_INDEX. If no service is bound
	 * yet, the same intent is used to bind, and onServiceConnected refreshes the controls when the
	 * binding completes.
	 */
	private void playTrack(int index) {
	    if (playlist != null) {
	        // Keep this activity's playlist position up to date
            playlist.setCurrentIndex(index);
        }
    	RecyclerView.Adapter adapter = trackList.getAdapter();
		// The item comes from the adapter; nothing is sent when the adapter or the item is missing
		// or no service is bound.
		AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
		if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
		    playerService.resumePosition = 0;
            playerService.setAutoResume(false);
		    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
			startService(intent);
            // Dropping titleView makes setTrackTitle look the view up again on its next call.
            titleView = null;
			if (serviceBound) {
                refreshControls();
            } else {
                this.bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
	    playTrack(position);
        // Analytics
		getEventName();
		getString(R.string.Audio594633_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594633");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	    // Each entry's group id selects the action in onContextItemSelected and its item id
	    // carries the row position; an invalid row or missing playlist adds nothing.
	    if (playlist == null || !playlist.isValidIndex(position)) {
	        return;
        }
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone service, matching setRingtone, which rejects ringtones
		// on devices without one.
		if (showSetRingtone && hasPhoneService()) {
			// Group 1: Set as phone ringtone
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showSetNotification) {
			// Group 2: Set as notification sound
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
        if (showSetAlarm) {
            // Group 3: Set as alarm sound
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (showShareContextItem) {
			// Group 4: Share selected item
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Play resumes through the service with this activity's playlist at its current index,
            // or index 0 when there is no playlist.
            case R.id.play: // Continue if/when paused
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics
                    getEventName();
                    getString(R.string.Audio594633_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594633");
                }
                break;
            case R.id.pause:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
				break;
            case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
                }
				break;
            case R.id.prev:
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the activity's playlist cursor moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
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
                break;
        }
    }

    /**
     * The text is kept in trackTitleText even when no view is found, because onSaveInstanceState
     * saves it and other methods compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        trackTitleText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeCurrentText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTimeTotalText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * One Toast is created and then reused, so each call replaces its text; a null or empty text
     * shows nothing.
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
     * Acts only once currentTimeView has been looked up; it stops the blinking and leaves the
     * label visible.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * SHUFFLE keeps the current drawable and applies the main tint; every other mode restores the
	 * shuffle icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (indicator != null) {
	        switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

	/**
	 * The activity's playlist is reordered when shuffle turns on, and the service's playlist is
	 * reordered too when there is no activity playlist or the two orders differ. The mode is
	 * written under PLAYLIST_MODE with commit, which writes synchronously; a null or empty message
	 * skips the toast, which is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (playerService != null) ? playerService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Remember the mode
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

	/**
	 * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the main tint; the last setColorFilter call is the one
	 * that takes effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, redraws the indicator and
	 * stores the mode under REPEAT_MODE, the key readRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Remember the mode
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

	/**
	 * Uses the activity's own preferences from getPreferences, not getPrefs, and scrolls to the
	 * stored first row, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0 when no row is fully
	 * visible. The playlist's playback state name and current index are written alongside it.
	 */
	private void saveListPosition() {
		if (trackLayoutManager != null) {
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
     * True only when external storage reports MEDIA_MOUNTED, which setRingtone requires.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on devices without
     * a cellular radio, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Whether the cached file at the given path is still on the device */
    private boolean cachedFileExists(String path) {
        // False when no cache service is bound or the name is empty; otherwise the cache service
        // turns the name into a full path before the File check.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id is the row position, as set up in
		// onCreateItemContextMenu; an item id of -1 goes to the superclass.
		final int groupId = item.getGroupId();
		final int position = item.getItemId();
		if (position == -1) {
		    return super.onContextItemSelected(item);
        }
		Intent intent = null;
		switch (groupId) {
            // On API 23 and later without the write-settings grant, the user is first sent to the
            // settings screen, and the storage permission is asked for afterwards in
            // onActivityResult. The list position travels as the position argument.
            case 1: // Set as ringtone
				if (showSetRingtone) {
				    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, position);
                    } else {
				        requestSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, position);
                    }
				}
                break;
		    case 2: // Set as notification sound
				if (showSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, position);
                    }
                }
				break;
            case 3: // Set as alarm sound
                if (showSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM, position);
                    } else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM, position);
                    }
                }
                break;
			case 4: // Share
			    // Start an activity to choose what app to send this to.
			    if (showShareContextItem) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The shared text is built from the item's tags and, for remote items,
                            // its URI.
                            String sendString = buildNowPlayingText(audioItem);
                            if (sendString.length() == 0) {
                                sendString = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sendString);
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
			case 6: // Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
					    // The info is fetched in onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS,
					    // which reads pendingItem.
					    pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
            // Downloads the item through the cache service along with an autoplay PendingIntent
            // that starts AudioService on this row; non-downloadable items and live streams are
            // skipped.
            case 11: // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable()) {
                        // Is it a stream?
                        boolean isStream = downloadItem.type.isLiveStream();
                        if (!isStream) {
                            // Download this item, then play it
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594633_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            // The play intent also carries a service PendingIntent for loading the
                            // saved playlist file.
                            Intent loadIntent = Audio594633_PlaylistManager.createLoadIntent(this, "Audio594633_playlist.json");
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Each PendingIntent here gets its own IdGenerator request code;
                            // PendingIntent.getService hands back an existing PendingIntent for an
                            // equal intent with the same code, so distinct codes keep one
                            // download's intent from being merged with another's.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Let the cache service do the downloading and play when done
                                    intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                // Analytics
                                getEventName();
                                getString(R.string.Audio594633_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594633");
                            }
                        }
                    }
                }
                break;
            // Caches the file without playing it, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false; live streams are skipped.
            case 12: // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isStream = audioItem.type.isLiveStream();
                        if (!isStream) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15: // Open
                playTrack(position);
                // Analytics
                getEventName();
                getString(R.string.Audio594633_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594633");
                break;
            case 16: // Pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (playerService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);
                        Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (playerService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);
                        Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
			case 18: // Restart
                // Restart rewinds the service to 0 when the row is the one playing; for any other
                // row it only resets the cached progress, which needs a bound cache service. Rows
                // are redrawn only when something was reset.
                if (playerService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
			// Deletes the downloaded copy, either directly or through a DELETE intent to
			// AudioCacheService.
			case 19: // Delete from device
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Builds the share text as "title (album, artist, year)" with missing tags left out, wrapped
     * in the listening_to string. Example: title Song, no album, artist Band, year 1999 gives
     * "Song (Band, 1999)", and with no tags at all just "Song". An item without a title uses its
     * URI instead.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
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
                    // Has metadata tags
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
                // Remote items also get their URI after a space, for example "Song (Band) "
                // followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // No title. Just show the URI or filename
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /** Set the current set as the phone's ringtone, notification sound, or alarm sound */
	private void setRingtone(int position, int type) {
	    if (!hasExternalStorage()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // Can't set an Internet stream as a ringtone.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        // Add audio item to intent
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
        // Add playlist folder to intent
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // Add type to intent
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist from the resource arrays in Audio594633_PlaylistManager. An expander
     * holding only the id, modes and owner is put in the manager's static slot, and the EXPAND
     * intent carries the resource ids of the file, title, description and type arrays and asks for
     * the result to be saved to the playlist file. The refresh indicator stays expanded until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594633_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	// The same id that onCreate gives the playlist it builds in memory.
    	expander.id = "Audio594633" + "/" + "playlist_21";
    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	// Set the static structure in the PlaylistManagerService
    	Audio594633_PlaylistManager.setCurrentPlaylist(expander.build());
    	// Expand the Playlist on the Service
    	intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594633_track_files);
    	intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594633_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594633_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594633_track_types);
    	intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594633_playlist.json");
    	// Save it after expanding it
    	intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
        stopProgress();
    }

    private void savePlaylist() {
        // The SAVE intent carries only the filename, so the playlist itself travels through the
        // manager's static slot, which is set before the service is started.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.SAVE", null, this, Audio594633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594633_playlist.json");
        // Set the static structure in the PlaylistManagerService
        Audio594633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long cacheDuration) {
        // Asks the manager to load the playlist file; the results are handled as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. cacheDuration goes out as
        // MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.LOAD", null, this, Audio594633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594633_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list: the adapter is created on the first call and handed the
     * new playlist afterwards, then the saved scroll position is restored. With a bound service it
     * also consumes a pending autoplay, playing only when the service is stopped or paused on
     * another playlist; autoPlayTrack is cleared either way, so it runs at most once.
     */
    private void setupTrackList() {
        if (trackList == null) return;
		// Playlist checks
        if (trackList.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594633);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
	        if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

	/**
	 * Set when stopProgress runs before the options menu exists; onCreateOptionsMenu then expands
	 * the refresh item.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist can be expanded, and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager rather than straight from the resource arrays;
     * onStop and onRestart save or reload it only in that case.
     */
    private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
	private SeekBar seekBar;
    private boolean retainingInstance;
    int currentIndex = -1;
    /**
     * Asks setupTrackList or onServiceConnected to play track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Row to play from the launch intent's AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * The activity's own playlist; after binding it can be replaced by the service's instance of
     * the same playlist, after which both refer to one object.
     */
    private Playlist playlist;
    private CacheHolder cacheWatcher;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request code and row waiting on a permission answer or the settings screen; -1 means nothing
     * is pending, and both are reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText".
     */
    private String trackTitleText;
	private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor;
    private int tintColor = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
     * keeps onStart and playTrack from binding again while a bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private View trackInfoView;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Permission request codes; each one also selects the RingtoneManager type once the permission
     * is granted.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;

    /** Context menu items to show/hide (all true by default) */
    private boolean showSetRingtone = true;
    private boolean showSetNotification = true;
    private boolean showSetAlarm = true;
    private boolean showShareContextItem = true;
    private boolean showShareOption = true;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which gives the
     * blinking shown while paused.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioServiceReceiver audioReceiver;
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
	/**
	 * Created while the activity is constructed, so its posts run on that thread.
	 */
	private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * On connect the service is taken from the binder, the controls are refreshed, and the
     * playlists are matched up: an empty service playlist receives this activity's, and an equal
     * one replaces the activity's so both share the service's instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Update the controls
            refreshControls();
            if (playerService != null && isPlayingThisPlaylist()) {
                if (playerService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of this playlist
                        playlist = serviceList;
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Unlike setupTrackList, a pending autoplay here starts without checking whether
                // the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared audio_cache.dat is selected first and this screen's own cache file is
     * then merged in; on disconnect the flag and watcher are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594633_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio594633_activity_title);
		// The control bar is inflated from a ViewStub; NO_ID as the inflated id keeps the inflated
		// layout's own id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		boolean trackInfoPending;
		// Restores track info, title and menu flags; a saved pending item means the info dialog
		// was still loading, so it also counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after a rotation does
		// not play it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is idle, an expandable playlist is loaded from its file and any other
		// playlist is built right here from the resource arrays. The file's max age is 86400000,
		// one day in milliseconds, the same value onRestart spells out as 24*60*60*1000, or 0
		// while track info is shown or pending.
		if (!Audio594633_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594633_track_types, R.array.Audio594633_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio594633/playlist_21";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio594633_track_files,
						R.array.Audio594633_track_titles, R.array.Audio594633_track_descriptions,
						R.array.Audio594633_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupTrackList();
			}
		} else {
			// While the manager is busy, its broadcasts deliver the playlist later; only a fresh
			// start works out expandability, and a running expansion shows the refresh indicator.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio594633_track_types, R.array.Audio594633_track_files);
			}
			if (Audio594633_PlaylistManager.isExpanding(this)) {
				stopProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no explicit tint, so the tint is taken from the toolbar theme.
		applyTintColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once; the track info view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState. Closing the info dialog by OK or cancel clears
		// showingTrackInfo, and cancelling the progress dialog cancels the running info task.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
			case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		             @Override
		             public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
		             }
		        });
                return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refills the info dialog every time it is shown, and for the progress dialog starts
		// fetching info for pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
			    // Returns without filling when the dialog was not opened through the info flow
			    // that sets showingTrackInfo.
			    if (!showingTrackInfo) return;
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
                        // An empty title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title);
						textView.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown only when its value is
					// non-empty; the same pattern repeats for album, year, stream status and
					// description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
							    // The scroll is posted so it runs after the text has been laid
							    // out, restoring the offset saved in onSaveInstanceState.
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
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = pendingItem;
				// With no item, the dialog is removed and a toast shown from a posted runnable,
				// after this prepare call has returned.
				if (item == null) {
					if (uiHandler != null) {
	        			uiHandler.post(new Runnable(){ @Override public void run() {
	        				removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    		            	Toast.makeText(Audio594633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}});
					}
					break;
				}
				// Live streams fetch status through StreamInfoTask only for a URI different from
				// lastStatusHtml; otherwise the info dialog opens with empty info.
				if (item.type.isLiveStream()) {
					if (isNewStatus(item.uri)) {
					    pendingItem = item;
						StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
		            		@Override
		            		public void onLoaded(TrackInfo2 info) {
					            showTrackInfo(item, info);
					        }
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					break;
				}
				pendingItem = item;
				// Shared by the asset and metadata tasks: a null result falls back to the item
				// title, the stream section is blanked, and the info dialog replaces the progress
				// dialog.
				TrackInfoListener callback = new TrackInfoListener() {
		            @Override
		            public void onTrackInfo(TrackInfo trackInfo) {
		                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
		                if (trackInfo == null) {
		                    // Nothing loaded. Just show the item title.
		                    trackInfo = new TrackInfo();
		                    trackInfo.title = item.title;
		                }
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoTitle = trackInfo.title;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        pendingItem = null;
                        currentTask = null;
		            }
				};
				// Asset items are opened from the app's assets under the playlist folder, or under
				// "Audio594633" when there is no playlist; an empty folder leaves the bare URI.
				// Example: folder "music" and URI "a.mp3" open "music/a.mp3". A failed open clears
				// the task state and shows a toast.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					currentTask = assetTask;
					try {
						String filename = item.uri;
						String playlistFolder = (playlist != null) ? playlist.folder : "Audio594633";
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							filename = playlistFolder + "/" + filename;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
	        			if (uiHandler != null) {
	        				uiHandler.post(new Runnable(){ @Override public void run() {
	        					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        					Toast.makeText(Audio594633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        				}});
	        			}
					}
				} else {
					// Any other item has its tags read from its URI by MetadataLoader.
					MetadataLoader metadataTask = new MetadataLoader(callback);
					currentTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				}
				break;
			}
		}
	}

	private boolean isNewStatus(String uri) {
	    // True for a non-null URI that differs from lastStatusHtml.
	    return uri != null && !uri.equals(lastStatusHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem item;
				switch (repeatMode) {
					case ONE_TRACK:
						item = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues the ringtone flow after the system permission dialog: a grant calls
        // setRingtone for the saved row with the type matching the request code, and a denial does
        // nothing more. The pending request is cleared in every case.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant now present, the flow moves on to
        // the storage permission for the saved request and row; without it the pending request is
        // dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its button argument;
        // dismissing the dialog with back calls cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(final int requestCode, int position) {
        // Remembers the request and row, then explains and opens the system write-settings screen
        // for this package with REQUEST_SETTINGS; declining or cancelling drops the pending
        // request.
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    private void requestStoragePermission(final int requestCode, int position) {
		// Saves the request and row, then asks for WRITE_EXTERNAL_STORAGE, first showing an
		// explanation when the system says one is due. When the permission is already held,
		// setRingtone runs at once with the type matching requestCode and the pending request is
		// cleared.
		pendingPermissionRequest = requestCode;
		pendingPosition = position;
        // Check if the Storage permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int button) {
	                    switch (button) {
	                        case Dialog.BUTTON_POSITIVE: {
	                            ActivityCompat.requestPermissions(Audio594633.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
	                            break;
	                        }
	                        default: {
	                            pendingPermissionRequest = -1;
	                            pendingPosition = -1;
	                            break;
	                        }
	                    }
	                }
	            }, new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    pendingPermissionRequest = -1;
	                    pendingPosition = -1;
	                }
	            });
            } else {
                // The result is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
		} else {
			switch (requestCode) {
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM: {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
			}
			pendingPermissionRequest = -1;
			pendingPosition = -1;
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries report unhandled so the superclass also sees them; repeat entries count
        // as handled only when there is a playlist. The result is handled or else the superclass's
        // answer.
        boolean handled = true;
        switch (item.getItemId()) {
		    case R.id.shuffle_mode_on:
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
		        break;
		    case R.id.shuffle_mode_off:
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
		        break;
		    case R.id.repeat_mode_off:
				if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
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
		    case R.id.repeat_mode_all:
				if (playlist != null) {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
		        break;
			case R.id.refresh:
		  		// The scroll position is saved before the list is rebuilt.
		  		saveListPosition();
	            expandPlaylist();
		  		getEventName();
		  		getString(R.string.Audio594633_activity_title);
		  		Analytics.logEvent("Audio", "Refresh", "Audio594633");
		        break;
			case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
            case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
			    // The share text comes from the service's now-playing text plus the URI for remote
			    // items; else from the playlist's current item; else from TrackNames for
			    // currentIndex.
			    final String sep = " ";
                String nowPlayingText = "";
				if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
					AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += sep;
                        }
                        nowPlayingText += currentItem.uri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
			default:
				handled = false;
				break;
		}
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        // Share is pinned to the action bar when enabled, otherwise removed from the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only when needRefreshAction is set, and a deferred stopProgress
		// is carried out now that refreshMenuItem exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				stopProgress();
			}
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
	public final void refreshAds() {
        super.refreshAds();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected final void applyColors(int primaryColor, int textColor) {
		// -1 as primaryColor leaves the control bar color unchanged; textColor goes to
		// applyTintColor, where -1 means take the color from the toolbar theme.
		if (primaryColor != -1) {
			accentColor = primaryColor;
	        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
	        if (controls != null) {
		        controls.setBackgroundColor(accentColor);
	        }
		}
        applyTintColor(textColor);
	}

	private void applyTintColor(int primaryTint) {
		// The main tint is the given color or the toolbar theme's primary text color; the
		// secondary tint starts equal to it and becomes the theme's secondary text color when a
		// toolbar theme exists. The main tint goes on the transport buttons and the title and time
		// text, the secondary on the shuffle and repeat indicators.
		if (primaryTint != -1) {
			tintColor = primaryTint;
		} else {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
            }
		}
		secondaryTint = tintColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), tintColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
        textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
        image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
    }

	@Override
	public void onStart() {
		// Binds to AudioService unless already bound or a bind is outstanding, registers the three
		// local receivers once each, and refreshes the controls; onStop undoes all of it.
		super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

	@Override
	public void onResume() {
        super.onResume();
    }

	@Override
	public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition finds it later.
        saveListPosition();
        retainingInstance = false;
	}

    @Override
    protected void onUserLeaveHint() {
	}

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio594633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync, unbinds the player and unregisters the receivers so nothing
        // reaches this activity while it is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // Dropping these references makes the views be looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopProgressDone();
        resetBlink();
    }

    private CacheSyncTask cacheSyncTask;

	@Override
	protected void onRestart() {
	    super.onRestart();
        // An expandable playlist is refreshed from the manager's last status: EXPANDED runs the
        // expansion again and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio594633_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any info task still running and drops the service reference before the
        // superclass runs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
		playerService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private AudioService playerService;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the keys onCreate reads back; the dialog's scroll offset is read from the live
        // view only while the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }
}
