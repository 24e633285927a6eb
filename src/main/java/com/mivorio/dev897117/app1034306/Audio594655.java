/*
 * Shows one screen's audio playlist in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService whose local broadcasts update the seek bar, times, title and rows.
 * Loading, expanding and saving of the track list go to Audio594655_PlaylistManager as service
 * intents, and the finished list comes back through the manager's static current playlist when
 * PlaylistManagerReceiver gets a broadcast. The playlist field and the bound service are the
 * shared state, and isPlaylistActive decides whether playback events belong to this screen.
 * onStart binds and registers the receivers, onStop saves, unbinds and unregisters them, and
 * onCreate either builds a fixed list or asks the manager for one. Context-menu actions lead into
 * a permission chain for setting sounds, an async track-info lookup shown in managed dialogs, and
 * cache requests to AudioCacheService.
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
import com.mivorio.dev897117.app1034306.CacheItem.CacheState;
import com.mivorio.dev897117.app1034306.Playlist.AdvanceReason;
import com.mivorio.dev897117.app1034306.Playlist.LoadMode;
import com.mivorio.dev897117.app1034306.Playlist.RepeatMode;
import com.mivorio.dev897117.app1034306.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the adapter's item and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu. Most playback-related UI updates first ask isPlaylistActive, so another
 * playlist playing in the service leaves this screen idle.
 */
public class Audio594655 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean flagEnabled = true;

	// For advertisements
	private static AdPolicy adPolicy = new AdPolicy();

	/**
	 * Managed-dialog ids for showDialog and removeDialog. Id 3 is the indeterminate progress
	 * dialog shown while track info loads, and id 2 is the finished info dialog that
	 * onPrepareDialog fills in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It stays
	 * clear of the 1 to 3 sound-type codes used for runtime permission requests.
	 */
	private static final int REQUEST_ACTIVITY_PERMISSIONS_WRITE_SETTINGS = 50;
	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, passed as the maximum age when
	 * loading the saved playlist file.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Holds the background color most recently given to applyColors for the controls bar.
	 */
	private int backgroundColor;

	/**
	 * Registered through the local broadcast manager in onStart and unregistered in onStop. It
	 * maps the service's state, position, now-playing text and error broadcasts onto the controls.
	 * Every broadcast is dropped unless this screen's playlist is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!isPlaylistActive()) {
				return;
			}

			if("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for a null or unknown name.
				String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

				switch(PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button, stops the time blink,
					// and rewinds the seek bar and elapsed label to zero before any position
					// arrives.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTimeBlink();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					// Playing re-reads duration and position from the service and starts the
					// one-second progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					// Paused flashes the elapsed time through the blinker. The other handled
					// states call resetTimeBlink to stop it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinker != null) {
							blinker.start();
						}

						break;

					case Stopped:
						// onStop drops the cached seek bar, so it is looked up again before being
						// reset.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();

						// The title is blanked only when it does not already read as the no-track
						// text, so a stop never replaces that placeholder with an empty line.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Each state change redraws all rows so per-row play state follows the service.
				// recyclerView is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts that arrive before refreshPlaybackUi has found the seek bar
				// are dropped, not queued.
				if(seekBar == null) {
					return;
				}

				// The position uses the same scale as getDuration, which refreshPlaybackUi sets as
				// the seek bar maximum, so it goes straight into setProgress. A missing extra
				// reads as 0.
				int pos = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);

				seekBar.setProgress(pos);

				setCurrentTime(TimeFormatter.format(pos));
			}
			else if("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String description = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track string. A real text becomes an empty
				// title while the service is stopped, unless the placeholder is already showing.
				if((description == null) || (description.length() == 0)) {
					description = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Clear the title once playback has stopped
					description = "";
				}

				setTrackTitle(description);
			}
			else if("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");

				// An error message replaces the track title and stays there until the next title
				// update.
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Called when binding from onStart or playTrack completes. It adopts the service and redraws
	 * the controls, then reconciles playlists. A service with no list, or an empty one, receives
	 * this screen's list. A service already holding the same playlist lends its own instance to
	 * this field and to the adapter, so both read one current index and state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef, and the null checks below
			// cover a null result from get().
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Reconnecting while this playlist is paused restarts the elapsed-time blink, so a
			// paused track still looks paused when the screen returns.
			if((audioService != null) && isPlaylistActive() && (audioService.getState() == PlaybackState.Paused)) {
				if(blinker != null) {
					blinker.start();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// resumePosition is zeroed and auto-resume turned off whenever this screen
					// hands a list to the service or adopts the service's list, as playTrack also
					// does.
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					// Point the adapter at the service's playlist
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track requested by the launching intent wins over startPlaybackPending, and
				// both are cleared after use so a later reconnect does not play again. For
				// example, AutoPlayTrack 3 plays index 3 and then autoPlayTrack goes back to -1.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if(startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The indicators are redrawn once audioService is set, because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here. audioService keeps its reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Cache service binding. On connect it calls selectFile with the shared cache file and then
	 * loadAndMerge with this screen's own cache file. On disconnect it clears the bound flag and
	 * the cache holder.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio594655_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheConnection = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Created in onCreate. Every receiver in this class registers and unregisters through it, so
	 * only broadcasts sent inside this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Registered in onStart for the result broadcasts that SetRingtoneService sends after
	 * setTrackAsSound starts it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the list
	 * the manager left in its static current playlist and keep this screen's shuffle and repeat
	 * modes. LOADED also saves the list, NOT_LOADED falls back to expanding from resources, and an
	 * expansion error ends the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is re-pointed only when it has no playlist or already holds this
				// screen's previous one. For example, a service playing another screen's list
				// gives false and keeps its list, and an unbound service gives false as well.
				boolean resetAudioService = true;

				if(audioService == null) {
					resetAudioService = false;
				}
				else if(audioService.getPlaylist() != null) {
					resetAudioService = false;

					if(audioService.getPlaylist().isSamePlaylist(playlist)) {
						resetAudioService = true;
					}
				}

				// The modes are read before the field is replaced, because both getters can fall
				// back to the current playlist. The loaded list then takes this screen's modes
				// instead of the ones saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded list through its static current playlist, not
				// through the intent. A null there leaves the screen unchanged.
				Playlist templatePlaylist = Audio594655_PlaylistManager.getCurrentPlaylist();

				if(templatePlaylist != null) {
					playlist = templatePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before the list view is rebuilt, so the current
					// index carried over from the service is in place when rows are bound.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load writes the list back with this screen's shuffle
					// and repeat modes.
					savePlaylist();

					// A service that had no playlist, or held this one, gets the loaded list with
					// resumePosition at 0.
					if(resetAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlaybackUi();

					if((audioService != null) && isPlaylistActive() && (audioService.getState() == PlaybackState.Paused)) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list can be loaded, the playlist is rebuilt from the resource
				// arrays instead, and that result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without the save, because expandPlaylist
				// asks the manager to save after expanding. The refresh progress stops whether or
				// not a list arrived.
				boolean resetAudioService = true;

				if(audioService == null) {
					resetAudioService = false;
				}
				else if(audioService.getPlaylist() != null) {
					resetAudioService = false;

					if(audioService.getPlaylist().isSamePlaylist(playlist)) {
						resetAudioService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist templatePlaylist = Audio594655_PlaylistManager.getCurrentPlaylist();

				if(templatePlaylist != null) {
					playlist = templatePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(resetAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopProgress();
			}
			else if("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action here: it ends the progress display started by
				// expandPlaylist. The STATUS extra must hold a PlaylistStatus constant name.
				String statusName = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Carry the service's current track and state over to the new playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a bound service and a new list, and does nothing without either. When the
		// service has no list, the new list is simply handed over.
		if((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null) {
				Playlist.reset();

				// When the service list does not match this screen's playlist field, the new list
				// must still be the same playlist. Otherwise the method returns and leaves the
				// service untouched.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only if it points at the item the service
					// is playing. Otherwise that item is looked up in the new list, first as an
					// item and then by URI. For example, a service item now at position 5 of the
					// new list gives index 5. An item found neither way gives -1, which
					// isValidIndex rejects below.
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so rows and saveListPosition
				// report what is actually playing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no list or the lists match, and the service then plays
			// from the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheHolder cacheConnection;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept in fields so onPrepareDialog can refill the dialog
	 * and onSaveInstanceState can carry them across recreation. trackInfoScrollY is the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows. It is parcelled on save so
	 * the fetch can start again after recreation, and it is cleared once a result is shown or the
	 * dialog is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Last live-stream URI whose stream info request failed. isNewBadHtml compares against it so
	 * that stream is not queried again, and it is saved in the instance bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list comes from the playlist manager, so it is loaded, saved and
	 * refreshed through that service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 once both the service and the list are ready. onCreate sets it false, and
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	/**
	 * Refresh item of the options menu, whose expanded action view shows progress. It is null
	 * until the menu is created, and stays null when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed. onCreateOptionsMenu honours it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view to show work in progress. If the menu is not created
	 * yet, the request is deferred through startProgressWhenReady.
	 */
	private void startProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action and clears any deferred request, so a later menu creation does
	 * not restart progress.
	 */
	private void stopProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True only when a service is bound and its playlist is the same playlist this screen shows.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Re-finds the seek bar each time and does nothing if the layout has none. An active playlist
	 * gets an enabled seek bar filled from the service, and anything else gets an idle, disabled
	 * display.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar == null) {
			return;
		}

		if((audioService != null) && isPlaylistActive()) {
			if(seekBar != null) {
				seekBar.setEnabled(true);

				// With a track loaded, the seek bar maximum becomes the duration, then the
				// position and both time labels are filled. A -1 from the service shows as 0:00.
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text is written only when no title view is cached,
					// no text is stored, or only the placeholder shows, so an error or other title
					// already shown is kept.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// The one-second updater starts only while playing, and it reschedules itself
					// until playback stops.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on each refresh. Only user drags seek, and only
				// while this playlist is active, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlaylistActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
		else {
			// With no service, or another playlist active, the controls show an idle state and the
			// seek bar is disabled so drags cannot seek.
			if(seekBar != null) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
			}

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The list is passed through setCurrentPlaylist, not through the intent. The file name
		// must match the one used by loadPlaylist and the load intents.
		Intent savePlaylistIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.action.SAVE", null, this, Audio594655_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594655_playlist.json");
		Audio594655_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text. With title T, album A, artist R and year Y, the text passed to
		// listening_to is "T (A, R, Y)". With only an artist it is "T (R)". With no title it is
		// the URI alone. When isRemote() is set, the URI follows the title part after a space.
		String nowPlaying = "";

		if(item != null) {
			if((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				nowPlaying = item.title;

				if(hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";

					if(hasAlbum) {
						nowPlaying += album;

						if(hasArtist) {
							nowPlaying += ", " + artist;
						}

						if(hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else {
						if(hasArtist) {
							nowPlaying += artist;

							if(hasYear) {
								nowPlaying += ", " + year;
							}
						}
						else if(hasYear) {
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}

				if(item.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else if((item.uri != null) && (item.uri.length() > 0)) {
				nowPlaying = item.uri;
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Asks the manager to load the saved JSON list, passing a maximum age. onCreate passes one day
	 * normally and 0 while track info is showing or being restored. The result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.action.LOAD", null, this, Audio594655_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594655_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	/**
	 * True for any non-null URI other than the last failing one. For example, after a failure on
	 * URI u, u is not new but every other non-null URI is, and null never is.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Resolves the cached name through the cache service's file path and checks the file on disk.
	 * It is false when the cache service is unbound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the task references at once, then replaces the progress dialog with the info
		// dialog on the main-thread handler. TrackInfo2.empty() is compared by reference as the
		// no-metadata marker.
		trackInfoTask = null;
		gettingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newTitle = item.title;
					String newBitrate = "";

					if((info != null) && (info != TrackInfo2.empty())) {
						String sep = System.getProperty("line.separator");

						if(info.getSongTitle().length() > 0) {
							// When the stream reports a song title, the dialog title becomes the
							// item title, a blank line, and the song title.
							newTitle = item.title + sep + sep + info.getSongTitle();
						}

						StringBuilder builder = new StringBuilder();
						// Any non-zero status counts as online.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

						builder.append(sep);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));

						builder.append(sep);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

						builder.append(sep);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));

						builder.append(sep);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));

						newBitrate = builder.toString();
					}

					// Store values in case we're asked to recreate the dialog
					trackInfoTitle = newTitle;
					// The stream statistics go into the shoutcast section, and artist, album and
					// year are blanked so onPrepareDialog hides those sections.
					trackInfoShoutcast = newBitrate;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the button with activeColor and SEQUENTIAL with inactiveColor, both through
	 * the shared setColorFilter call below. An unlisted mode sets the icon and inactive tint and
	 * returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(button != null) {
			int color = inactiveColor;

			switch(shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
	 * active, and ALL_TRACKS the plain icon tinted active. An unlisted mode returns early with the
	 * inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if(view != null) {
			int color = inactiveColor;

			switch(repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, shuffling each when
	 * SHUFFLE is chosen. It then redraws the indicator, stores the choice, and shows the message
	 * if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Only shuffle again if the lists differ
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				boolean different = true;

				if(playlist != null) {
					// hasSameOrder keeps a service list that already has the order produced above
					// from being shuffled a second time.
					different = !servicePlaylist.hasSameOrder(playlist);
				}

				if(different && (servicePlaylist != null)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE and read back by loadSavedShuffleMode, which getShuffleMode
		// consults first. commit writes the value synchronously.
		SharedPreferences preferences = getPrefs();

		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null for a silent change, and indicator taps pass a message shown
		// through the shared toast.
		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service through setRepeatMode and to this
	 * screen's playlist field, while the service's playlist object is not touched here. The choice
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();

		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A primary color of -1 means the active tint comes from the toolbar theme's primary text
	 * color. If that theme attribute is missing, activeColor keeps its previous value. Any other
	 * value is used as given, and the result tints the transport buttons, title and time labels.
	 */
	private void applyThemeColors(int primaryColor) {
		if(primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if(toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = primaryColor;
		}

		// The inactive tint starts equal to the active one, and becomes the theme's secondary text
		// color when the toolbar theme attribute exists.
		inactiveColor = activeColor;
		int textAppearance = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if(textAppearance != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textAppearance), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if(textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * not a live stream, and telephony when a ringtone is asked for. Each failure shows its own
	 * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;

				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
					else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, and the callers here pass only the three listed types.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId = 0;

		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat modes live in this named preference file, which any code in the app
	 * opening the same name shares. The list position goes to the activity's own getPreferences
	 * file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The group id carries the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Track info is offered only for a row with an item, and the
	 * ringtone option only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(showRingtoneOption && hasTelephony()) {
				menu.add(MENU_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(showNotificationOption) {
				menu.add(MENU_ID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(showAlarmOption) {
				menu.add(MENU_ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(showContextShareOption) {
				menu.add(MENU_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Routes the transport and indicator buttons. Play, pause and stop go to the service as
	 * start-service intents and need a bound service. Previous and next use the service when this
	 * playlist is active, and otherwise only move this screen's cursor.
	 */
	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}

		int id = view.getId();

		if(id == R.id.play) {
			if(audioService != null) {
				// Play always hands this screen's list to the service first, so pressing play here
				// moves the service to this playlist at the list's current index.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int playlistIndex = 0;

				if(playlist != null) {
					playlistIndex = playlist.getCurrentIndex();
				}

				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getString(R.string.Audio594655_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594655");
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev) {
			if(isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				// With the playlist inactive, previous only moves the local cursor and redraws the
				// rows, and nothing starts playing.
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		else if(id == R.id.next) {
			if(isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if(playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, and any mode other than SEQUENTIAL counts as
			// on.
			ShuffleMode shuffleMode = getShuffleMode();

			if(shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
			RepeatMode repeatMode = getRepeatMode();

			switch(repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id carries the action, as
		// onCreateItemContextMenu adds them.
		int trackIndex = item.getItemId();

		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Info stores the item and opens the progress dialog, and onPrepareDialog then starts the
		// fetch for gettingTrackItem.
		if(groupId == MENU_ID_INFO) {
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if(audioItem != null) {
					gettingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch(groupId) {
			// Each sound option needs the WRITE_SETTINGS grant first, checked by canWriteSettings.
			// Without it the user goes to the system screen, and onActivityResult continues the
			// chain into the storage permission.
			case MENU_ID_RINGTONE:
				if(showRingtoneOption) {
					if(canWriteSettings()) {
						requestSoundPermission(MENU_ID_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ID_RINGTONE, trackIndex);
					}
				}

				break;

			case MENU_ID_NOTIFICATION:
				if(showNotificationOption) {
					if(canWriteSettings()) {
						requestSoundPermission(MENU_ID_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ID_NOTIFICATION, trackIndex);
					}
				}

				break;

			case MENU_ID_ALARM:
				if(showAlarmOption) {
					if(canWriteSettings()) {
						requestSoundPermission(MENU_ID_ALARM, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ID_ALARM, trackIndex);
					}
				}

				break;

			case MENU_ID_SHARE:
				if(showContextShareOption) {
					Intent sendIntent = null;

					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if(audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);

							// buildNowPlayingText wraps its text in listening_to, so the
							// track-name fallback applies only if that string comes out empty.
							if(nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;

			// Builds a pending play request carrying the track index, the playlist id, the manager
			// prefix and the title when there is one. The cache service is then asked to download
			// the track and fire that request once it is cached. Live streams and items that are
			// not downloadable are skipped.
			case 11:
				// Download the track and play it once it is cached
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents whose intents differ only in extras would otherwise
						// resolve to one shared token.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594655_PlaylistManager.getPrefix());

						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
						}

						Intent loadIntent = Audio594655_PlaylistManager.createLoadIntent(this, "Audio594655_playlist.json");
						// The play request also carries a PendingIntent for loading this screen's
						// saved playlist file.
						playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if(pendingPlayIntent != null) {
							// The bound cache service is called directly. Without a binding, the
							// same request goes out as a DOWNLOAD intent with autoplay set.
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getString(R.string.Audio594655_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio594655");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Download without autoplay, through the bound cache service or a DOWNLOAD intent,
			// again only for downloadable items that are not live streams.
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service, and without it nothing happens.
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			// Both groups play the row the way a tap does and log a play event.
			case 14:
			case 15:
				playTrack(trackIndex);

				getAnalyticsEvent();
				getString(R.string.Audio594655_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594655");
				break;

			// Pause acts only when the row is the current track of the playlist the service holds.
			case 16:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// Rewinding seeks the service to 0 when the row is the one playing. Either way the
			// cached progress for the row's URI is zeroed when the cache service is bound. Rows
			// are redrawn only if something changed.
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}

						changed = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletes the cached copy of the row's URI, directly or through a DELETE intent when
			// the cache service is unbound.
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null) {
						if(audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteItem(audioItem.uri);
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
	 * OK and Cancel both go to one listener, which tells them apart by the button constant. Back
	 * or a touch outside the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending type and index, then acts at once if external-storage write is already
	 * granted. Otherwise it asks for the permission, first showing a rationale dialog when the
	 * platform says one is due. Declining or cancelling that dialog clears the pending pair.
	 */
	private void requestSoundPermission(final int soundType, final int trackIndex) {
		pendingRingtoneType = soundType;
		pendingTrackIndex = trackIndex;

		// Writing the sound file needs permission to write to external storage
		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Display a message if we've asked the user before and the permission was denied
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int action) {
						switch(action) {
							case DialogInterface.BUTTON_POSITIVE:
								// The sound type doubles as the request code, so
								// onRequestPermissionsResult maps MENU_ID_ALARM, 3, back to
								// TYPE_ALARM.
								ActivityCompat.requestPermissions(Audio594655.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
			}
		}
		else {
			// Already granted: the stored type is mapped to its RingtoneManager type and the
			// pending pair is cleared.
			switch(pendingRingtoneType) {
				case MENU_ID_RINGTONE:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_ID_NOTIFICATION:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ID_ALARM:
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * An empty grantResults array counts as a refusal. The pending pair is cleared after every
	 * result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch(requestCode) {
			case MENU_ID_RINGTONE:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_ID_NOTIFICATION:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ID_ALARM:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The package URI sends the user straight to this app's entry on the write-settings screen.
	 * The stored type and index wait until onActivityResult checks the grant.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		pendingRingtoneType = soundType;
		pendingTrackIndex = trackIndex;

		// Prompt the user to allow write settings on the device.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
						startActivityForResult(intent, REQUEST_ACTIVITY_PERMISSIONS_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	int lastTrackIndex = -1;

	/**
	 * Settings.System.canWrite() only exists on Android M and higher.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			// Automatically returns true if the current version of Android does not support this permission
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
	 * which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Doesn't have the service.
		if(telephonyManager == null) {
			return true;
		}

		int phoneType = telephonyManager.getPhoneType();

		// Doesn't have a Telephony transmitter
		if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * After the user returns from the write-settings screen, the grant is checked again. If
	 * granted, the stored type and index move on to the storage permission; if refused, they are
	 * cleared.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if(request == REQUEST_ACTIVITY_PERMISSIONS_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the screen and starts getting the playlist. It restores dialog and progress state
	 * from the bundle and reads an auto-play request on a fresh start. It then asks the manager to
	 * load, builds a fixed list from resources, or, while the manager is busy, waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594655_activity_title);

		// The music controls are inflated from the stub before any of the control lookups below.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout. applyColors looks that view
			// up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();

			if(view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility later.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);

		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must provide the recycler, since later code calls getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;

		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These bundle keys must stay identical to the ones onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A parcelled item still being fetched means the info dialog is being restored, which
			// also makes the playlist load below use a zero max age.
			if(gettingTrackItem != null) {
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

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we were called with an intent that tells us to start playing then we'll play automatically after the playlist has been loaded
		Intent intent = getIntent();

		// The auto-play request is read only on a fresh start, not after recreation, so rotating
		// the screen does not play it again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// With the manager idle, the list is either requested from it or built right here,
		// depending on whether the resource arrays call for expanding.
		if(!Audio594655_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594655_track_types, R.array.Audio594655_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// One day normally, and 0 while a track info dialog is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0);
			}
			else {
				// The same id string is built in expandPlaylist, so both paths give lists carrying
				// one id.
				String uniqueId = "Audio594655" + "/" + "playlist_" + "43";

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = uniqueId;
				expander = expander.addTracks(this,
						R.array.Audio594655_track_files,
						R.array.Audio594655_track_titles,
						R.array.Audio594655_track_descriptions,
						R.array.Audio594655_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The fixed list is built synchronously and shown at once, and no manager
				// broadcast follows on this path.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// because a recreated screen already has it from the bundle. The result then arrives
			// through PlaylistManagerReceiver.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio594655_track_types, R.array.Audio594655_track_files);
			}

			if(Audio594655_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs. removeDialog discards an instance, so the next showDialog
	 * builds a new one here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running fetch, clears the pending
				// item, and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			case DIALOG_TRACK_INFO:
				// The info view is inflated for each new dialog, and onPrepareDialog copies the
				// stored fields into it each time it is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear showingTrackInfo, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is forced into the action bar or removed, depending on showShareMenuItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(showShareMenuItem) {
			MenuItem item = menu.findItem(R.id.share);

			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for manager-backed lists, and a progress request made before
		// the menu existed starts now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady) {
				startProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running info task and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				handled = true;

				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// Refresh saves the scroll position first, because expanding replaces the list and
			// refreshPlaylistView restores the position from preferences.
			case R.id.refresh:
				handled = true;
				saveListPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getString(R.string.Audio594655_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio594655");
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			// Repeat choices count as handled only when a playlist exists. Otherwise the item is
			// also passed to super.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			// Share prefers the service's now-playing text, with the URI appended for remote
			// items. Without a loaded track it builds text from this playlist's current item, and
			// if the text is still empty it uses the track-name fallback.
			case R.id.share:
				handled = true;

				String nowPlaying = "";

				if((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if((item2 != null) && item2.isRemote()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += item2.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the blinker and forces the elapsed time visible, so it is never left hidden partway
	 * through a blink.
	 */
	private void resetTimeBlink() {
		if((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list position is saved on every pause so refreshPlaylistView can restore it.
	 * retainingInstance, set in onRetainCustomNonConfigurationInstance, is cleared again here.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			// Each of the five sections shows its heading, divider and text only for a non-empty
			// value, and hides all three otherwise.
			if((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(titleTextView != null) {
					String title = trackInfoTitle;

					if((title == null) || (title.length() == 0)) {
						title = getString(R.string.track_has_no_title);
					}

					titleTextView.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					String description = trackInfoArtist;

					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					String description = trackInfoAlbum;

					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					String description = trackInfoYear;

					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					String description = trackInfoShoutcast;

					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					String description = trackInfoDescription;

					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, once the view
						// has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for gettingTrackItem. Live streams use StreamInfoTask, asset items
			// AssetInfoTask, and other items MetadataLoader. Each result later replaces the
			// progress dialog with the info dialog.
			final AudioItem item = gettingTrackItem;

			if(item != null) {
				// Live streams query stream info only for a URI not already known to fail. A known
				// failing URI goes straight to an info dialog without statistics.
				if(item.type.isLiveStream()) {
					if(isNewBadHtml(item.uri)) {
						gettingTrackItem = item;

						final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener() {
							@Override
							public void onLoaded(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								// The failed URI is remembered so it is not asked again. onLoaded(null)
								// follows and shows the dialog without a status.
								if(isNewBadHtml(item.uri)) {
									lastBadHtml = item.uri;
								}
							}
						});

						trackInfoTask = task;

						task.execute(item.uri);

						return;
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}
				}

				gettingTrackItem = item;

				// One listener serves both asset and remote lookups. It fills the dialog fields
				// from the tags, using the item title when the tags have none.
				final TrackInfoListener receiver = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// null means no tags could be read.
						if(info == null) {
							onNoMetadata();
							return;
						}

						removeDialog(DIALOG_GETTING_TRACK_INFO);

						trackInfoTask = null;
						gettingTrackItem = null;

						// Store values in case we're asked to recreate the dialog
						trackInfoTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
						trackInfoAlbum = info.album;
						trackInfoArtist = info.artist;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(DIALOG_TRACK_INFO);
					}

					private void onNoMetadata() {
						showTrackInfo(item, TrackInfo2.empty());
					}
				};

				// Asset items are opened from the packaged assets under the playlist folder. For
				// example, folder Audio594655 and uri x.mp3 open Audio594655/x.mp3, while an empty
				// folder opens the uri alone.
				if(item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
					trackInfoTask = assetInfoTask;

					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : "Audio594655";

						if((folder != null) && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}

						assetInfoTask.execute(getAssets().openFd(filename));
					}
					catch(IOException e) {
						// On failure the task references are cleared, and the progress dialog is
						// removed and a no-metadata toast shown on the handler.
						e.printStackTrace();

						trackInfoTask = null;
						gettingTrackItem = null;

						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									String errorMessage = getString(R.string.no_metadata);

									Toast toast = Toast.makeText(Audio594655.this, errorMessage, Toast.LENGTH_LONG);
									toast.show();
								}
							});
						}
					}
				}
				else {
					MetadataLoader loader = new MetadataLoader(receiver);
					trackInfoTask = loader;
					loader.execute(item.uri);
				}
			}
			else if(handler != null) {
				// Without an item to look up, the progress dialog is removed and a not-found toast
				// is shown.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String errorMessage = getString(R.string.track_not_found);

						Toast toast = Toast.makeText(Audio594655.this, errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the current modes. Any shuffle
	 * mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct shuffle menu item
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

			if(subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;

				if(shuffleMode != ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(itemId);

				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the correct repeat menu item
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if(repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();

			if(subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch(repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = subMenu.findItem(itemId);

				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For manager-backed lists, coming back to the screen reruns the last finished manager step:
	 * EXPANDED expands again, and SAVED loads with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio594655_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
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
	 * Marks that the instance is being retained across a configuration change, and onPause clears
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while the info dialog shows, so otherwise onCreate reads
	 * the default 0. The other values are written every time, nulls included.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingRequested stops a second bind before the first one connects, and onStop clears
		// both flags after unbinding.
		if(!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once between onStart and onStop, and the null
		// checks prevent a double registration.
		if(audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// The controls are refreshed at once, because the service may not be connected yet and
		// onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves a manager-backed list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds the service, and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio594655_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so later lookups find them again, and no progress or blink is
		// left running.
		trackTitleView = null;
		seekBar = null;

		stopProgress();
		resetTimeBlink();
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices from the adapter are ignored.
		if(trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEvent();
		getString(R.string.Audio594655_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594655");
	}

	/**
	 * Moves this screen's cursor to the index, then, with a service bound and an adapter item at
	 * that index, hands the list over and starts the play action for that track.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem track = null;

		if(adapter != null) {
			track = (AudioItem)adapter.getItem(trackIndex);
		}

		if(track != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// The cached title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;

				// When the binding has been lost, the play intent itself is used to bind again.
				// Otherwise the controls refresh at once.
				if(!serviceBound) {
					bindingRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * statusText mirrors the shown title even when the view is missing, because the receivers
	 * compare it with the placeholder and onSaveInstanceState stores it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Time labels are looked up lazily and cached, and a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Sound type and track index waiting on a permission grant. A value of -1 in both means
	 * nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Reuses one Toast, so rapid indicator taps replace the text instead of queuing separate
	 * toasts. Empty messages are ignored.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int lastRotation = -1;
	private String statusText;

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio594655_activity_title);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	/**
	 * A background of -1 leaves the bar color unchanged. The primary color always goes on to
	 * applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void applyColors(int backgroundColor, int primaryColor) {
		if(backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if(layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the activity on the main thread. Async results post their dialog and toast work
	 * through it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that reconciles each row's cache state with the files on disk and with what
	 * the service is playing. It needs activity set before execute, checks cancellation between
	 * rows, and returns whether any state changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio594655 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both cache preferences are read once per pass.
				boolean enabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the lists differ, AudioItem.empty() is compared instead of the
					// service's current item.
					AudioItem item = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for(int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item2 = activity.playlist.getItem(i);

						if(item2 != null) {
							String uri = item2.uri;
							boolean matches = item2.isSameItem(item);

							if(activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A pinned item keeps its flag only while the cache is enabled and
								// its file exists.
								if(cacheItem.pinned) {
									boolean open = enabled && activity.isCachedFileAvailable(cacheItem.fileName);

									if(!open) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheState.DOWNLOADED) {
									boolean open = enabled && activity.isCachedFileAvailable(cacheItem.fileName);

									if(open) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									}

									changed = true;
								}

								CacheState cacheState = cacheItem.state;

								// Queued items start downloading only when auto-download is on,
								// and only if downloadable and not live.
								if(autoDownloadEnabled && (cacheState == CacheState.QUEUED)) {
									// Track is queued for download but hasn't been downloaded yet
									if(item2.isDownloadable() && !item2.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item2.uri);
									}
								}
								else if((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
									// Item says it's being played

									if(!playlistsMatch || !matches) {
										// We're not playing this track so its state can't be playing.
										activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Only the row the service is playing gets PLAYING, STREAMING or
							// PAUSED, the same states other rows were reset from above.
							if(!playlistsMatch || !matches) {
								// This is not the item currently being played.
								continue;
							}

							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
								}

								changed = true;
							}
							else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the pinned and downloaded checks run, and rows that
					// are already consistent are skipped without counting as a change.
					for(int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if(item != null) {
							String uri = item.uri;

							if(activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if(cacheItem.pinned) {
									boolean open = enabled && activity.isCachedFileAvailable(cacheItem.fileName);

									if(open) {
										continue;
									}

									activity.audioCacheService.setItemFlag(uri, false);
								}
								else if(cacheItem.state == CacheState.DOWNLOADED) {
									boolean open = enabled && activity.isCachedFileAvailable(cacheItem.fileName);

									if(open) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									}
								}
								else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			if(!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean timeBlinkVisible = false;
	/**
	 * Polls the service position once a second while playing, and stops rescheduling once it is
	 * not. A -1 position sets progress -1, which the seek bar clamps to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}

			if(seekBar == null) {
				return;
			}

			int currentPosition = audioService.getPosition();

			if(currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}

			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is requested and this
	 * playlist is active, so another list's playback never shows a pause button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showRunning = playing;

		if(showRunning) {
			if(!isPlaylistActive()) {
				showRunning = false;
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(showRunning) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(showRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both tints start at the same fixed value until applyThemeColors replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible. resetTimeBlink stops
	 * it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Menu feature switches. All start true, and onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showContextShareOption = true;
	private boolean showShareMenuItem = true;

	/**
	 * Context-menu group ids. The first three also serve as runtime permission request codes in
	 * requestSoundPermission.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION = 2;
	private static final int MENU_ID_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_INFO = 6;

	/**
	 * The saved preference wins. Because loadSavedRepeatMode supplies the name OFF as its default,
	 * the fallbacks to the playlist, the service and OFF apply only when no preference store is
	 * returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();

		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = loadSavedShuffleMode();

		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw. With nothing stored,
	 * the result is OFF.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();

		if(preferences != null) {
			String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(name);
		}

		return repeatMode;
	}

	/**
	 * Like the repeat loader, with SEQUENTIAL as the default when nothing is stored.
	 */
	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences preferences = getPrefs();

		if(preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(name);
		}

		return playlistMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		// Restore the last list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if(preferences != null) {
			int listPosition = preferences.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * NO_POSITION, as for an empty list, is saved as 0. The playback state and current index are
	 * stored alongside it when a playlist exists.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			// Store the last list position
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null) {
					editor.putInt("listIndex", listPosition);

					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Places an empty template list with this screen's id, modes and owner in the manager's static
	 * current playlist. It then passes the resource array ids, saves after expanding, and starts
	 * progress. The expanded list comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594655_PlaylistManager.class);

		String uniqueId = "Audio594655" + "/" + "playlist_" + "43";

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = uniqueId;
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio594655_PlaylistManager.setCurrentPlaylist(expander.build());

		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594655_track_files);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594655_track_titles);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594655_track_descriptions);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594655_track_types);
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594655_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadPlaylistIntent);

		startProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, then restores the scroll
	 * position. A pending play request is acted on once both list and service exist.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594655));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(playlist == null || audioService == null) {
			return;
		}

		// The requested track plays only while the service is stopped, or paused on another list.
		// For example, a service paused on this same list leaves it paused. The request is cleared
		// either way.
		if(autoPlayTrack >= 0) {
			boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

			// The requested track is played only while the service is stopped, or while it is
			// paused on another playlist. The request is cleared either way.
			if(audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			startPlaybackPending = false;
		}
		else if(startPlaybackPending) {
			boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
				playTrack(0);
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means no request.
	 */
	private int autoPlayTrack = -1;
}
