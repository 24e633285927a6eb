/*
 * Drives the audio screen. It shows a playlist in a RecyclerView, mirrors the bound AudioService's
 * playback in a seek bar, time labels, title and play/pause buttons, and sends play, pause, stop,
 * skip and mode changes to that service as Intents. The playlist comes from one of two places: the
 * manager service loads or expands it in the background and answers with local broadcasts that
 * PlaylistManagerReceiver handles, or, when the list cannot be expanded, it is built straight from
 * resource arrays. onStart binds the service and registers the three receivers, and onStop undoes
 * both, so the live controls and broadcasts apply only between those calls. Context-menu picks can
 * set a track as ringtone, notification or alarm after two permission steps, share it, manage its
 * cache entry, or fetch its tags or stream statistics through a progress dialog that then opens an
 * info dialog.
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
import com.mivorio.dev897117.app1034306.Playlist.AdvanceReason;
import com.mivorio.dev897117.app1034306.Playlist.LoadMode;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1034306.Playlist.RepeatMode;
import com.mivorio.dev897117.app1034306.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's context-menu and
 * item-click listener. Most fields hold views found lazily by id, which stay cached until onStop
 * clears titleView and seekBar. Other fields hold the state of requests still in flight, such as
 * the pending sound type and track, which permission callbacks read later.
 */
public class Audio594620 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	// PRIVATE VARIABLES
	private static boolean firstRun = true;
	/**
	 * The ad checker to use.
	 */
	private static MivorioActivity.AdPolicy adChecker = new MivorioActivity.AdPolicy();
	/**
	 * Controls background color.
	 */
	private int controlsColor;
	/**
	 * Current status text (e.g., no track, now playing, Error!).
	 */
	private String statusText;
	/**
	 * Audio service.
	 */
	private AudioService audioService;
	/**
	 * Audio service receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Whether audio cache bound.
	 */
	private boolean cacheBound;
	/**
	 * Audio cache service.
	 */
	private AudioCacheService cacheService;
	/**
	 * Ringtone receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Playlist manager receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist cache task.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * The track info view.
	 */
	private View infoView;
	/**
	 * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState records it
	 * and onPrepareDialog scrolls back to it, so a rotation keeps the reader's place in a long
	 * description.
	 */
	int infoScrollY;
	/**
	 * Texts for the track info dialog (id 2). showTrackInfo fills them and onPrepareDialog reads
	 * them. A null or empty artist, album, year, statistics or description hides that section.
	 * They all go into the saved state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream statistics text. It is blank for files and for streams that returned no
	 * info, and blank hides its section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog. It is cleared when info arrives, when an asset cannot be opened, or when
	 * the progress dialog is cancelled. It is saved as a Parcelable so a recreated activity knows
	 * a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, held so that cancelling the progress dialog or onDestroy can cancel it.
	 * showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the stream whose query last returned no info. onPrepareDialog does not query that
	 * same URI again and shows an empty result at once. It is volatile so a value written in a
	 * task callback is visible to other threads.
	 */
	volatile String lastBadUrl;
	/**
	 * Whether the playlist can be expanded.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once both the playlist and the bound service are ready.
	 * onServiceConnected and refreshPlaylistView clear it after acting, so the play happens once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains state, and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * The recycler view.
	 */
	protected RecyclerView recycler;
	/**
	 * The layout manager to use.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean showProgress;
	/**
	 * Whether the refresh action stays in the options menu. onCreate sets it from whether the
	 * playlist is expandable, and it is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is up; its OK button or a cancel clears it. It is saved so
	 * that onCreate loads the playlist with no age limit while the dialog is involved.
	 */
	boolean showingTrackInfo;
	/**
	 * The current playlist.
	 */
	private Playlist playlist;
	/**
	 * The pending cache holder.
	 */
	private CacheHolder pendingCache;
	/**
	 * The seek bar.
	 */
	private SeekBar seekBar;
	/**
	 * The current time view.
	 */
	private TextView currentTimeView;
	/**
	 * The total time view.
	 */
	private TextView totalTimeView;
	/**
	 * The title view.
	 */
	private TextView titleView;
	/**
	 * The play and pause buttons are found lazily. updatePlayPauseButtons shows one and hides the
	 * other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index passed to TrackNames.getName to build a share text when no track description is
	 * available.
	 */
	int currentIndex = -1;
	/**
	 * The pending sound type.
	 */
	private int pendingType = -1;
	/**
	 * The pending track index.
	 */
	private int pendingTrack = -1;
	/**
	 * The player type to use.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * made instead of creating a fresh toast each time.
	 */
	private Toast trackToast = null;
	/**
	 * The common highlight color to use.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for indicators in their off state. applyThemeColor sets it to the toolbar theme's
	 * secondary text color, or leaves it equal to activeColor when no toolbar theme is found.
	 */
	private int inactiveColor = -536870913;
	/**
	 * Whether service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * Whether a bind is in progress.
	 */
	private boolean bindRequested = false;
	/**
	 * Whether ringtone is allowed or not.
	 */
	private boolean ringtoneAllowed = true;
	/**
	 * Whether notification is allowed or not.
	 */
	private boolean notificationAllowed = true;
	/**
	 * Whether alarm is allowed or not.
	 */
	private boolean alarmAllowed = true;
	/**
	 * Whether share is allowed or not.
	 */
	private boolean shareAllowed = true;
	/**
	 * Whether share should be visible or not.
	 */
	private boolean shareVisible = true;
	/**
	 * Blink state of the time label.
	 */
	private boolean infoToggle = false;
	/**
	 * The handler to use.
	 */
	private final Handler handler = new Handler();
	/**
	 * The current rotation (at startup).
	 */
	private int rotation = -1;
	/**
	 * The track index to auto-play (optional).
	 */
	private int autoPlayTrack = -1;
	/**
	 * The service connection to use.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Unwraps the service from the ServiceBinder. Later steps check audioService for null,
			// so a reference that yields no service is tolerated.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed first, so the seek bar, times and title reflect the service
			// as soon as it is bound.
			refreshControls();
			// A paused track on this playlist makes the elapsed time blink, matching what the
			// Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			// Reconciles the two playlists. A service with no playlist, or an empty one, takes
			// ours. A service already holding the same playlist keeps its instance, and the
			// activity and adapter adopt that instance, so both share one current index and state.
			// A service on a different playlist is left alone.
			if (Audio594620.this.playlist != null && audioService != null) {
				// First, see if service already has a playlist
				final Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					// Service has no playlist - load ours into it
					audioService.setPlaylist(Audio594620.this.playlist);
					// Every hand-over zeroes the resume position and turns auto-resume off before
					// any play request is sent.
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (Audio594620.this.playlist.isSamePlaylist(current)) {
					// Same playlist - adopt the service's instance
					Audio594620.this.playlist = current;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)Audio594620.this.recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}
				// See if we should auto-play - do this inside the above if so we know we're loaded
				if (autoPlayTrack >= 0) {
					// Auto-play runs here because both the service and the playlist are known to
					// exist. An explicit AutoPlayTrack index from the launch Intent wins over the
					// plain first-track request, and both are cleared so the play happens only
					// once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are redrawn from the stored modes once binding completes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Marks the service unbound so onStop skips unbindService.
			serviceBound = false;
		}
	};
	/**
	 * The cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Once the cache service is bound, it selects the shared cache file and merges this
			// screen's own cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio594620_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Drops the pending cache holder along with the lost connection.
			pendingCache = null;
		}
	};
	/**
	 * The blink progress thread.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the elapsed-time label between visible and invisible. showTimeLabel
			// stops the blinker and forces the label visible, so it never stays hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(infoToggle ? View.VISIBLE : View.INVISIBLE);
				infoToggle = !infoToggle;
			}
		}
	});
	/**
	 * The progress thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position once and writes it into the seek bar and elapsed label. It
			// reposts itself every 1000 ms only while the service is playing, so the loop ends by
			// itself on pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					// A position of -1 means none is known, and the label then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// PRIVATE METHODS
	/**
	 * Starts refreshing icon if any.
	 */
	private void startRefreshing() {
		// When the refresh item exists, its action view expands at once. Otherwise showProgress
		// records the request, and onCreateOptionsMenu starts the spinner once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}
	
	/**
	 * Stops refreshing icon if any.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The remembered request is cleared as well, so a later menu creation does not restart the
		// spinner.
		showProgress = false;
	}
	
	/**
	 * Refreshes controls.
	 */
	private void refreshControls() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		// Without a seek bar in the layout, nothing here is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service plays this screen's playlist. In every
			// other case they are reset to the idle state below: disabled bar, 0:00 times,
			// no_track title and a visible play button.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress uses the same units as
					// getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the service's text only when nothing meaningful is
					// shown. An error message or other title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
					// The once-a-second progress loop starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every refresh. Only user drags seek, and only
				// when this playlist is the one playing; the elapsed label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
						// Nothing to do
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
						// Nothing to do
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeLabel();
				// Rows are rebound so they reflect the idle state.
				final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Saves the playlist to disk.
	 */
	private void savePlaylist() {
		// Publishes the playlist through the manager's static setter and asks the manager service
		// to write it to the JSON file. The writing itself happens in that service, not here.
		final Intent saveIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.action.SAVE",
				null, this, Audio594620_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594620_playlist.json");
		Audio594620_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}
	
	/**
	 * Shows time label.
	 */
	private void showTimeLabel() {
		// Stops the blinker and leaves the elapsed label visible, so a stop never leaves it hidden
		// mid-blink.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Describes track.
	 */
	private String describeTrack(final AudioItem item) {
		// Builds the description: the title, then an optional parenthesised list of album, artist
		// and year in that order, separated by commas, then the URI for remote items. Example:
		// title Song, no album, artist Band and year 1999 give Song (Band, 1999). An untitled item
		// contributes only its URI, and a null item contributes nothing. The result is always
		// wrapped by the listening_to format.
		String message = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				message = item.title;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (haveAlbum || haveArtist || haveYear) {
					message += " (";
					if (haveAlbum) {
						message += album;
						if (haveArtist) {
							message += ", " + artist;
						}
						if (haveYear) {
							message += ", " + year;
						}
					} else {
						if (haveArtist) {
							message += artist;
							if (haveYear) {
								message += ", " + year;
							}
						} else if (haveYear) {
							message += year;
						}
					}
					message += ")";
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				message += item.uri;
			}
		}
		
		// Wrap it in the formatted message
		message = getString(R.string.listening_to, message);
		return message;
	}
	
	/**
	 * Loads the playlist.
	 * @param maxAge
	 *            The maximum age.
	 */
	private void loadPlaylist(final long maxAge) {
		// Asks the manager service to read the saved JSON playlist. maxAge, in milliseconds,
		// bounds the age of the saved file; onCreate passes 0 while track info is involved.
		// PlaylistManagerReceiver later shows the list on LOADED and falls back to expanding on
		// NOT_LOADED.
		final Intent loadIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.action.LOAD",
				null, this, Audio594620_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594620_playlist.json");
		loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Shows song info.
	 * @param item
	 *            The item to use.
	 * @param info
	 *            The info to use.
	 * @param tags
	 *            The file's tags, or null.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
		// No longer waiting
		infoTask = null;
		// Clearing pendingItem means a later recreation will not restart this fetch. The UI work
		// is posted to the handler, created with the activity, so it runs on that thread whatever
		// thread called back.
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);
					final String lineBreak = System.getProperty("line.separator");
					// An empty TrackInfo2 is treated like no info: the title is the item's alone and
					// the stream section is hidden.
					if (info != null && info != TrackInfo2.empty()) {
						// Known stream?
						if (info.getSongTitle().length() > 0) {
							// For a stream that reports a song title, the title becomes the item
							// title, a blank line, then the song title.
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The statistics section lists, one per line: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners, and
						// bitrate.
						trackInfoShoutcast = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineBreak
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners)
								+ lineBreak
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineBreak
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from the file's tags and are blank for a stream;
					// onPrepareDialog hides those sections when blank.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					// The scroll is reset so a new info dialog opens at the top. showDialog(2)
					// then runs onPrepareDialog, which reads the fields set above.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Updates the shuffle icon.
	 * @param shuffleMode
	 *            The shuffle mode.
	 */
	private void updateShuffleIcon(final ShuffleMode shuffleMode) {
		// SEQUENTIAL and any unlisted mode show the shuffle drawable tinted inactive. SHUFFLE only
		// retints to the active color and keeps the current drawable.
		final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Sets the shuffle mode.
	 * @param shuffleMode
	 *            The shuffle mode to use.
	 * @param message
	 *            The message to show.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		// The activity's playlist and the service's may be different instances, so each is
		// updated. The service's list is reshuffled only if its order no longer matches the
		// freshly shuffled local list, so a shared instance is not shuffled twice.
		final Playlist current = playlist;
		if (current != null) {
			current.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				current.shuffle();
			}
		}
		
		// Apply to the service's playlist too
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (current == null || !list.hasSameOrder(current))) {
				list.shuffle();
			}
		}
		
		// Update icon
		updateShuffleIcon(shuffleMode);
		
		// Store
		final SharedPreferences settings = getPrefs();
		// The mode is stored under PLAYLIST_MODE. getShuffleMode reads preferences first, so the
		// new mode applies from now on and on later runs.
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show status
		if (message != null && message.length() > 0) {
			// Menu choices pass null and stay silent; button taps pass a message that is shown as
			// a toast.
			showToast(message);
		}
	}
	
	/**
	 * Updates the repeat icon.
	 * @param repeatMode
	 *            The repeat mode to use.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
		// OFF and unlisted modes show the plain repeat icon tinted inactive. ONE_TRACK shows the
		// repeat-one icon tinted active, and ALL_TRACKS shows the plain icon tinted active.
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Sets the repeat mode.
	 * @param repeatMode
	 *            The repeat mode to use.
	 * @param message
	 *            The message to use.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		// The mode goes straight to the service and to the local playlist, and is then stored
		// under REPEAT_MODE, which getRepeatMode reads first.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		final Playlist current = playlist;
		if (current != null) {
			current.repeatMode = repeatMode;
		}
		
		// Update icon
		updateRepeatIcon(repeatMode);
		
		// Store
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show status
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shows a simple message dialog and handles both yes/no answers.
	 * <p>
	 * The same click listener is used for both buttons.
	 * @param message
	 *            The message to show.
	 * @param positive
	 *            The button listener.
	 * @param cancel
	 *            The cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positive,
			final DialogInterface.OnCancelListener cancel) {
		// @formatter:off
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positive)
			.setNegativeButton(android.R.string.cancel, positive)
			.setOnCancelListener(cancel)
			.create()
			.show();
		// @formatter:on
	}
	
	/**
	 * Updates play/pause buttons.
	 * @param playing
	 *            Whether track is playing or not.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause is shown only when playing and this screen's playlist is the service's; in every
		// other case play is shown.
		final boolean playingIt = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingIt) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingIt) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks if new URL for HTML.
	 * @param uri
	 *            The URL to test.
	 * @return true if new URL, false otherwise.
	 */
	private boolean isNewHtml(final String uri) {
		// True for a non-null URI other than the stream that last returned no info. This lets
		// onPrepareDialog skip re-querying a stream that just failed.
		return uri != null && !uri.equals(lastBadUrl);
	}
	
	/**
	 * Sets the sound with the previously requested type, asking for storage permission first if needed.
	 * @param type
	 *            The type of sound to select.
	 * @param track
	 *            The track index to use.
	 */
	private void setSoundWithPermissionCheck(final int type, final int track) {
		// Do we have access?
		pendingType = type;
		// Type and track are stored first because the dialog and permission callbacks continue
		// later and read them from the fields. Types 1, 2 and 3 mean ringtone, notification and
		// alarm. The type doubles as the permission request code, so onRequestPermissionsResult
		// can tell the sound kind apart.
		pendingTrack = track;
		// Without storage permission, a rationale dialog comes first when the system asks for one;
		// otherwise the request goes straight out.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show a modal confirmation dialog but configure it to call back for OK before asking
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					// Callback for the Yes/No from the dialog box
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// The same listener serves both buttons, and which tells them apart.
						// Anything but the positive button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes so continue
								ActivityCompat.requestPermissions(Audio594620.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingType); // Will call back onRequestPermissionsResult
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No/cancel so reset
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};
				showConfirmDialog(message, callback, onCancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, pendingType); // Will call back onRequestPermissionsResult
			}
		} else {
			// Have permission, go
			switch (pendingType) {
				// With permission already granted, the matching RingtoneManager type is set right
				// away and the pending values are cleared.
				case 1:
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}
	
	/**
	 * Shows a toast with the given message, reusing the same toast.
	 * @param message
	 *            The message to show.
	 */
	private void showToast(final String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (trackToast == null) {
				trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (trackToast != null) {
				trackToast.setText(message);
				trackToast.show();
			}
		}
	}
	
	/**
	 * Requests write to settings permission.
	 * @param type
	 *            The type of sound to select.
	 * @param track
	 *            The track to use.
	 */
	private void requestSettingsPermission(final int type, final int track) {
		// Request permission
		pendingType = type;
		// These values are kept for onActivityResult, which resumes the request with them once the
		// system settings screen closes.
		pendingTrack = track;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			// Callback for the Yes/No from the dialog box
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes so continue
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Opens the system screen that lets this package modify settings. Request
						// code 50 routes the return to onActivityResult.
						intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
						startActivityForResult(intent, 50); // Will call back onActivityResult
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No/cancel so reset
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		};
		showConfirmDialog(message, callback, onCancel);
	}
	
	/**
	 * Sets total time.
	 * @param text
	 *            The text to set.
	 */
	private void setTotalTime(final String text) {
		// The label is found once and then cached.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Applies theme color.
	 * @param color
	 *            The color to use, or -1.
	 */
	private void applyThemeColor(final int color) {
		// A color of -1 derives the active color from the primary text color of the toolbar theme.
		// If the theme attribute is missing, the active color keeps its prior value. Any other
		// value is used as given.
		if (color == -1) {
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = color;
		}
		// The inactive color starts equal to the active one and becomes the theme's secondary text
		// color when a toolbar theme is set.
		inactiveColor = activeColor;
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}
		// Buttons and time labels take the active color. Shuffle and repeat start inactive until
		// their update methods retint them.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		final TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		final ImageView rew = (ImageView) findViewById(R.id.prev);
		if (rew != null) {
			rew.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView fwd = (ImageView) findViewById(R.id.next);
		if (fwd != null) {
			fwd.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}
	
	/**
	 * Starts setting the ringtone.
	 * @param childIndex
	 *            The index to update.
	 * @param type
	 *            The type of sound to select.
	 */
	private void startSetRingtone(final int childIndex, final int type) {
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// for ringtones a phone radio. Each failure shows its own toast. Only when all pass is
		// SetRingtoneService started with the item, the playlist folder and the RingtoneManager
		// type.
		if (isStorageMounted()) {
			final Playlist item = playlist;
			if (item != null) {
				final AudioItem start = item.isValidIndex(childIndex) ? item.getItem(childIndex) : null;
				if (start != null) {
					// Validate
					if (start.type.isLiveStream()) {
						// Cannot use live streams as sounds
						final String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						// Cannot set ringtone on WiFi
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// OK so start
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", start);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", item.folder);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					//
					// Not set
					//
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				//
				// No playlist
				//
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Do not have writeable storage
			final String typeName = getSoundTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets current time.
	 * @param text
	 *            The text to set.
	 */
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Plays track.
	 * @param childIndex
	 *            The index to play.
	 */
	private void playTrack(final int childIndex) {
		// Make sure index is right
		if (playlist != null) {
			playlist.setCurrentIndex(childIndex);
		}
		// The item comes from the adapter rather than the playlist. With no adapter or no item at
		// that index, only the index change above takes effect.
		final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(childIndex) : null;
		if (item != null) {
			// Without a bound service, nothing is played.
			if (audioService != null) {
				// Make sure service has right playlist
				audioService.setPlaylist(playlist);
				// This playlist goes into the service first, so the TRACK_INDEX extra refers to
				// this list, and the service starts with no resume position.
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
			
				// OK so play
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", childIndex);
				startService(intent); // Pass in playlist index
		
				// Reset the cached title view
				titleView = null;
				// The cached title view was dropped, so setTrackTitle finds it again. If the
				// service is not bound yet, binding with the same intent lets onServiceConnected
				// refresh the controls; when already bound, they are refreshed here.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// So just control here
					refreshControls();
				}
			}
		}
	}
	
	/**
	 * Sets track title text.
	 * @param text
	 *            The text to show.
	 */
	private void setTrackTitle(final String text) {
		// statusText records what is shown. refreshControls and the Stopped case compare it
		// against the no_track text, and it survives recreation.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Returns the string for the given sound type.
	 * @param type
	 *            The type of sound to select.
	 * @return Returns name of sound.
	 */
	private String getSoundTypeName(final int type) {
		// Maps a RingtoneManager type to its label. Any other type throws
		// IllegalArgumentException, so callers pass only the three types used in startSetRingtone.
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Returns event name.
	 */
	private static String getEventName() {
		// The result is audio_event.
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Starts playlist expander.
	 */
	private void expandPlaylist() {
		// Builds a playlist skeleton with this screen's id, modes and owner class and publishes it
		// through the manager's static setter. It then asks the manager to fill the list from the
		// four resource arrays and save it afterwards. The spinner runs until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status stops it.
		final Intent listIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio594620_PlaylistManager.class);
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio594620" + "/" + "playlist_9";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		final Playlist current = expander.build();
		Audio594620_PlaylistManager.setCurrentPlaylist(current);
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594620_track_files);
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594620_track_titles);
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594620_track_descriptions);
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594620_track_types);
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594620_playlist.json");
		listIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(listIntent);
		startRefreshing();
	}
	
	/**
	 * Refreshes playlist view.
	 */
	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise swaps the playlist into the existing one.
		// It then restores the saved scroll row.
		final RecyclerView view = recycler;
		if (view == null) {
			return;
		}
		if (view.getAdapter() == null) {
			view.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594620));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) view.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play here covers a playlist that arrives after the service is already bound.
		final Playlist local = playlist;
		if (local != null && audioService != null) {
			// See if we should auto-play - do this inside the above if so we know we're loaded
			if (autoPlayTrack >= 0) {
				final Playlist current = audioService.getPlaylist();
				final boolean sameFile = local.isSamePlaylist(current);
				// && binds tighter than ||, so this means stopped, or paused on a different
				// playlist. While the service is playing, nothing is started here.
				if (audioService.isStopped() || audioService.isPaused() && !sameFile) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final Playlist current = audioService.getPlaylist();
				final boolean sameFile = local.isSamePlaylist(current);
				if (audioService.isStopped() || audioService.isPaused() && !sameFile) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Hands the given playlist to the service, keeping the current track where possible.
	 * @param loaded
	 *            The playlist to hand over.
	 */
	private void syncServicePlaylist(final Playlist loaded) {
		// Does nothing without a service or a loaded list. When the service holds a playlist that
		// differs from the activity's but is the same list as the loaded one, the current track's
		// index is carried over. The service's playback state is copied into the loaded list,
		// which then replaces the service's list.
		if (audioService != null && loaded != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				// matches compares against the activity's list, and isSamePlaylist against the
				// loaded one. A service on an unrelated list returns here and keeps its own
				// playlist.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(loaded)) {
						return;
					}
					// Preserve track index
					int currentIndex = current.getCurrentIndex();
					// If the service's index is -1 or no longer points at the item it is playing,
					// that item is looked up in the loaded list, first as an item and then by URI.
					// Example: the service is at index 4 but its item sits at 2 in the loaded
					// list, giving 2. An item not found gives -1, which isValidIndex skips.
					if (currentIndex == -1
							|| !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						int newIndex = -1;
						if (item != null) {
							newIndex = loaded.indexOf(item);
							if (newIndex == -1) {
								newIndex = loaded.indexOfUri(item.uri);
							}
						}
						currentIndex = newIndex;
					}
					// Set index on new instance
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's playback state, so saved state and rows
				// reflect what is really playing.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Gets the SharedPreferences to use.
	 * @return The SharedPreferences to use.
	 */
	private SharedPreferences getPrefs() {
		// The mode preferences live in a named file. The list position uses getPreferences
		// instead, so the two are kept apart.
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
	}
	
	/**
	 * Returns repeat mode.
	 * @return The repeat mode to use.
	 */
	private RepeatMode getRepeatMode() {
		// Preferences come first. The playlist, the service and OFF are fallbacks only when
		// loadRepeatMode returns null. Because OFF is supplied as the default, a missing key gives
		// OFF rather than a fallback.
		RepeatMode repeatMode = Audio594620.this.loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Returns shuffle mode.
	 * @return The shuffle mode to use.
	 */
	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preferences first, with a missing key giving SEQUENTIAL,
		// and the other sources used only when no preferences are returned.
		ShuffleMode shuffleMode = Audio594620.this.loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Loads repeat mode.
	 * @return The repeat mode or null.
	 */
	private RepeatMode loadRepeatMode() {
		final SharedPreferences settings = getPrefs();
		// An unknown stored name makes valueOf throw IllegalArgumentException.
		return settings != null ? RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}
	
	/**
	 * Loads shuffle mode.
	 * @return The shuffle mode or null.
	 */
	private ShuffleMode loadShuffleMode() {
		final SharedPreferences settings = getPrefs();
		return settings != null ? ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Restores last position.
	 */
	private void restoreListPosition() {
		// Uses the activity's own preferences file; the row defaults to 0.
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves last position.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible, plus the
			// playlist's playback state and current index.
			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex == -1 ? 0 : listIndex);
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
	 * Returns whether this playlist is the one in the service.
	 */
	private boolean isPlayingThisPlaylist() {
		final Playlist local = playlist;
		// isSamePlaylist, not reference equality, decides whether service broadcasts and controls
		// apply to this screen.
		return audioService != null && local != null && local.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Check if permitted to change device settings.
	 */
	private boolean canWriteSettings() {
		final boolean haveAccess;
		// Before API 23 there is no runtime check for writing settings, so access is assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			haveAccess = Settings.System.canWrite(this);
		} else {
			haveAccess = true;
		}
		return haveAccess;
	}
	
	/**
	 * Returns whether device has a phone radio or not.
	 * @return true if has a phone radio, false otherwise.
	 */
	private boolean hasPhoneRadio() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// PRIVATE STATIC METHODS
	/**
	 * Returns whether storage is mounted or not.
	 * @return true if mounted, false otherwise.
	 */
	private static boolean isStorageMounted() {
		// True only for MEDIA_MOUNTED, so read-only or absent storage counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// PROTECTED METHODS
	/**
	 * Applies required colors.
	 * @param mainColor
	 *            The main color to use, or -1.
	 * @param infoColor
	 *            The info color to use, or -1.
	 */
	@Override
	protected final void applyColors(final int mainColor, final int infoColor) {
		// A mainColor of -1 leaves the control bar's background as it is. The info color always
		// goes through applyThemeColor, where -1 means theme-derived.
		if (mainColor != -1) {
			this.controlsColor = mainColor;
			final LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColor(infoColor);
	}
	
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Each menu item's id carries the track index and its group id the action, which
		// onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. Ringtone also needs a phone radio. Nothing is added for an invalid index.
		final Playlist local = playlist;
		if (local != null && local.isValidIndex(index)) {
			final AudioItem item = local.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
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
	public final void onItemClick(final int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		
		// Make sure service has the right playlist
		playTrack(index);
		
		//
		// Analytics
		//
		getEventName();
		getString(R.string.Audio594620_activity_title);
		// Logs a Play event for this screen.
		Analytics.logEvent("Audio", "Play", "Audio594620");
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio594620_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return Audio594620.adChecker.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the banner into the content ad container after the base refresh.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestSettingsPermission. If access
		// now exists and a request is still pending, it resumes through
		// setSoundWithPermissionCheck, which checks storage permission next. Otherwise the request
		// is dropped.
		switch (requestCode) {
			case 50:
				// Check if user agreed
				if (canWriteSettings()) {
					// Yes so try again
					if (pendingType != -1 && pendingTrack != -1) {
						setSoundWithPermissionCheck(pendingType, pendingTrack);
					}
				} else {
					// No so reset
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		//
		// Validate
		//
		if (view == null) {
			return;
		}
	
		//
		//
		// Respond to UI
		//
		//
		int id = view.getId();
		// Play hands this playlist to the service with no resume position and starts its current
		// index, or index 0 without a playlist.
		if (id == R.id.play) {
			//
			// Play button
			//
			if (audioService != null) {
				// Make sure service has the right playlist
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				// Player type 0 is sent, as in the bind intent in onStart.
				playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// Play current song
				startService(playIntent);
		
				//
				// Analytics
				//
				getEventName();
				getString(R.string.Audio594620_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594620");
			}
		} else if (id == R.id.pause) {
			//
			// Pause button
			//
			if (audioService != null) {
				// Pause current song
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			//
			// Stop button
			//
			if (audioService != null) {
				// Stop current song
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			//
			// Rewind (previous) button
			//
			if (isPlayingThisPlaylist()) {
				// While the service plays this list, it moves the track. Otherwise only the local
				// index moves and the rows redraw, so the next play starts from the new index.
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			//
			// Forward (next) button
			//
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			//
			// Shuffle mode indicator
			//
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
				// SEQUENTIAL switches back to SEQUENTIAL.
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			//
			// Repeat mode indicator
			//
			final RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. An id of -1, or an
		// unknown group, passes the item on to the base class.
		final int track = item.getItemId();
		if (track != -1) {
			// The cache service is read once. When it is unbound, download and delete fall back to
			// Intents sent to AudioCacheService.
			final AudioCacheService cache = cacheService;
			switch (item.getGroupId()) {
				case 4:
					// Share
					if (shareAllowed) {
						Intent shareIntent = null;
						final Playlist items = playlist;
						if (items != null) {
							final AudioItem current = items.getItem(track);
							if (current != null) {
								String message = describeTrack(current);
								if (message.length() == 0) {
									// With no description, the share text uses the name TrackNames
									// gives for currentIndex.
									message = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain"); //$NON-NLS-1$
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								// Not set
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 1:
					// Ringtone
					if (ringtoneAllowed) {
						// Have access?
						if (canWriteSettings()) {
							// Settings write access is checked first. If it is missing, the system
							// screen is requested, and onActivityResult later continues with the
							// storage check.
							setSoundWithPermissionCheck(1, track);
						} else {
							// Request permission
							requestSettingsPermission(1, track); // Will call back onActivityResult
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationAllowed) {
						// Have access?
						if (canWriteSettings()) {
							setSoundWithPermissionCheck(2, track);
						} else {
							// Request permission
							requestSettingsPermission(2, track); // Will call back onActivityResult
						}
					}
					break;
				case 3:
					// Alarm sound
					if (alarmAllowed) {
						// Have access?
						if (canWriteSettings()) {
							setSoundWithPermissionCheck(3, track);
						} else {
							// Request permission
							requestSettingsPermission(3, track); // Will call back onActivityResult
						}
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						final AudioItem current = playlist.getItem(track);
						if (current != null) {
							// showDialog(3) opens the progress dialog, and its onPrepareDialog
							// starts the fetch for pendingItem.
							pendingItem = current;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play
					{
						if (playlist != null) {
							final AudioItem current = playlist.getItem(track);
							if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
								// Download and play builds a PLAY PendingIntent for AudioService
								// that carries the track, playlist id, manager prefix, optional
								// title and a nested PendingIntent that reloads the saved
								// playlist. That PendingIntent goes to the cache download as the
								// autoplay intent. Each PendingIntent gets a fresh IdGenerator
								// request code, so it does not match another with the same action
								// and component.
								final int requestCode = IdGenerator.next();
								final Playlist pl = playlist;
								final String name = current.title;
								final Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", track); // Pass in playlist index
								playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
								if (pl != null) {
									playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", pl.id);
								}
								playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
										Audio594620_PlaylistManager.getPrefix());
								// Pass the title if we have one
								if (name != null && !name.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", name);
								}
								final Intent loadIntent = Audio594620_PlaylistManager.createLoadIntent(this,
										"Audio594620_playlist.json");
								playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									if (cache != null) {
										cache.download(current.uri, false, true, pendingIntent);
									} else {
										// Fall back on Intent
										final Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", current.uri);
										intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									
									//
									// Analytics
									//
									getEventName();
									getString(R.string.Audio594620_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio594620");
								} else {
									// Could not create the pending intent
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					// Download
					{
						if (playlist != null) {
							final AudioItem current = playlist.getItem(track);
							if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
								if (cache != null) {
									// Download only, without autoplay.
									cache.downloadFile(current.uri);
								} else {
									// Fall back on Intent
									final Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", current.uri);
									intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancel download
					{
						// Cancelling needs the bound cache; there is no Intent fallback.
						if (playlist != null && cache != null) {
							final AudioItem current = playlist.getItem(track);
							if (current != null) {
								cache.cancelDownload(current.uri);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track and log a Play event.
				case 14:
				case 15:
					//
					// Track or Track number
					//
					playTrack(track);
					
					//
					// Analytics
					//
					getEventName();
					getString(R.string.Audio594620_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio594620");
					break;
				case 16:
					//
					// Pause button
					//
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track)) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						
						// Pause song
						final Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(playIntent);
					}
					break;
				case 17:
					//
					// Stop button
					//
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						
						// Stop song
						final Intent playIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(playIntent);
					}
					break;
				case 18:
					//
					// Reset progress
					//
					if (audioService != null && playlist != null) {
						// See if old (paused) track
						boolean refresh = false;
						// For the playing track, the service seeks to 0 and the cached progress is
						// zeroed. For any other track only the cached progress is zeroed, which
						// needs the cache bound. Rows redraw only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(track)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cache != null) {
								cache.setItemProgress(playlist.getUri(track), 0);
							}
							refresh = true;
						} else {
							// Progress is in cache
							if (cache != null) {
								cache.setItemProgress(playlist.getUri(track), 0);
								refresh = true;
							}
						}
						if (refresh) {
							final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					//
					// Delete item
					//
					{
						// Deletes the item's cache entry through the bound service or, when
						// unbound, through a DELETE Intent.
						if (playlist != null) {
							final AudioItem current = playlist.getItem(track);
							if (current != null) {
								if (cache != null) {
									cache.deleteItem(current.uri);
								} else {
									final Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", current.uri);
									startService(intent);
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Any handled group consumes the selection, even one whose checks failed and did nothing.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the services arrive through this manager; receivers are registered
		// on it in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		//
		// Set title
		//
		setActivityTitle(R.string.Audio594620_activity_title);
		// Inflates the music controls in place of the stub. setInflatedId(NO_ID) lets the inflated
		// layout keep its own id. If inflation returns nothing, the stub is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The recycler is taken from the layout; its adapter is created later in
		// refreshPlaylistView.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// Restores dialog, title and refresh state after recreation. A saved pendingItem
			// counts as a fetch in progress.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		//
		// Do we auto-play?
		//
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Auto-play from the launch Intent is read only on a fresh start, so a recreation does
			// not play again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
	
		//
		// Load or build the playlist
		//
		if (!Audio594620_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable playlist is loaded from the saved file with
			// a one-day limit of 86,400,000 ms; otherwise it is built right away from the resource
			// arrays. When the manager is busy, the result arrives later by broadcast, and only
			// the refresh state and spinner are set.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594620_track_types,
					R.array.Audio594620_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Use no maximum age while track info is showing or being fetched
				long maxAge = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio594620" + "/" + "playlist_9";
				final PlaylistExpander withResources = expander.addTracks(this, R.array.Audio594620_track_files,
						R.array.Audio594620_track_titles, R.array.Audio594620_track_descriptions,
						R.array.Audio594620_track_types);
				withResources.loadMode = LoadMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();
				playlist = withResources.build();
	
				// Refresh views
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio594620_track_types,
						R.array.Audio594620_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio594620_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the display rotation at start-up.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Passing -1 derives the colors from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
		// is fetched. Managed dialogs are created once by onCreateDialog and filled by
		// onPrepareDialog on every show, until removeDialog discards them.
		Dialog dialog;
		switch (id) {
			case 2:
				{
					// Track info
					final LayoutInflater factory = LayoutInflater.from(this);
					// infoView is kept so onPrepareDialog and onSaveInstanceState can reach its
					// child views.
					infoView = factory.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;
			case 3:
				// Waiting for track info
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch, forgets the item and
				// discards the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio594620.this.removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when visible and removed otherwise.
		if (shareVisible) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. A spinner request made earlier starts now
		// that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference before the base teardown.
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
		// Handle item selection
		boolean result = false;
		// Repeat choices need a playlist to report handled. Shuffle choices always apply but leave
		// result false, so the base class also sees them.
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.share:
				String shareMessage = "";
				// While the service has a track, the share text is its now-playing text plus the
				// URI for remote items. Otherwise it is the local current item's description. With
				// nothing usable, it falls back to the TrackNames name for currentIndex.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += current.uri;
					}
				} else {
					final Playlist current = playlist;
					if (current != null && current.getCurrentIndex() != -1) {
						shareMessage = describeTrack(current.getCurrentItem());
					}
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); //$NON-NLS-1$
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first because refreshPlaylistView restores it when
				// the expanded list arrives.
				saveListPosition(); // Save position for scroll restore
				expandPlaylist();
			
				//
				// Analytics
				//
				getEventName();
				getString(R.string.Audio594620_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio594620");
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause.
		saveListPosition();
		retaining = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Runs on every show of dialog 2. It sets the title, or a no-title text when
				// empty, and shows artist, album, year, statistics and description each with its
				// heading and divider only when its text is non-empty.
				if (showingTrackInfo && infoView != null) {
					final TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					final View heading = infoView.findViewById(R.id.artist_heading);
					final View line = infoView.findViewById(R.id.artist_line);
					final TextView view = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					final View albumHeading = infoView.findViewById(R.id.album_heading);
					final View albumLine = infoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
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
					final View yearHeading = infoView.findViewById(R.id.year_heading);
					final View yearLine = infoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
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
					final View shoutHeading = infoView.findViewById(R.id.shoutcast_heading);
					final View shoutLine = infoView.findViewById(R.id.shoutcast_line);
					final TextView shoutView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.VISIBLE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.VISIBLE);
						}
						if (shoutView != null) {
							shoutView.setText(trackInfoShoutcast);
							shoutView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutHeading != null) {
							shoutHeading.setVisibility(View.GONE);
						}
						if (shoutLine != null) {
							shoutLine.setVisibility(View.GONE);
						}
						if (shoutView != null) {
							shoutView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = infoView.findViewById(R.id.description_heading);
					final View descriptionLine = infoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after layout, once the
							// description has its height.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// Restore the scroll position
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else{
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				//
				// Awaiting info
				//
				final AudioItem item = pendingItem;
				// Runs on every show of dialog 3 and starts one of three fetches: a stream query
				// for live streams, an AssetInfoTask for bundled assets, or a MetadataLoader for
				// other URIs. Each one ends in showTrackInfo, which removes this dialog.
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream that failed last time skips the query and shows the item's own
						// info at once.
						if (isNewHtml(item.uri)) {
							// Query the stream for its info
							pendingItem = item;
							final StreamInfoTask newTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
								@Override
								public final void onLoaded(final TrackInfo2 info) {
									if (info == null) {
										// Remember the stream that gave no info
										lastBadUrl = item.uri;
									}
									showTrackInfo(item, info, null);
								}
							});
							infoTask = newTask;
							newTask.execute(item.uri);
						} else {
							// Stream gave no info before - show what we have
							showTrackInfo(item, TrackInfo2.empty(), null);
						}
					} else {
						// Standard MP3
						pendingItem = item;
						final TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(final TrackInfo info) {
								showTrackInfo(item, null, info);
							}
						};
						if (item.isAsset()) {
							// Asset
							final AssetInfoTask newTask = new AssetInfoTask(listener);
							infoTask = newTask;
							try {
								// Asset paths are relative to the playlist folder, or to
								// Audio594620 when there is no playlist; an empty folder leaves
								// the URI as it is.
								String path = item.uri;
								final String folder = playlist != null ? playlist.folder : "Audio594620";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								final AssetFileDescriptor afd = getAssets().openFd(path);
								newTask.execute(afd);
							} catch (IOException e) {
								// Cannot start
								e.printStackTrace();
								// If the asset cannot be opened, the fetch is abandoned and the
								// progress dialog is removed without an info dialog.
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Hide dialog
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// MP3
							final MetadataLoader newTask = new MetadataLoader(listener);
							infoTask = newTask;
							newTask.execute(item.uri);
						}
					}
				} else {
					// Nothing to fetch
					if (handler != null) {
						// With no item to fetch, the progress dialog is removed in a posted
						// Runnable, after the current prepare finishes.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes; an unlisted
		// repeat mode shows as off.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				MenuItem mode = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				MenuItem mode;
				switch (repeatMode) {
					case OFF:
						mode = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						mode = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						mode = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						mode = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types from setSoundWithPermissionCheck. A granted
		// storage permission continues with startSetRingtone for pendingTrack. The pending values
		// are cleared afterwards, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Done with pending items
		pendingType = -1;
		pendingTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable list follows the manager's stored status:
		// EXPANDED expands again, SAVED reloads with a one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			// Refresh ad
			AdManager.refresh();
			final PlaylistStatus status = Audio594620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load with a maximum age of one day
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is retained across the configuration change.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves everything onCreate reads back. The info dialog's scroll offset is read from the
		// live view only while the dialog is showing; otherwise the last value is kept.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			final View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is reread at each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds at most once per start. bindRequested blocks a second bind while one is pending
		// and is reset in onStop after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when null. onStop unregisters them and sets
		// them back to null, so each is registered once per start.
		if (audioReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, receiverFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter(
					"com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
			}
		}
		// Always do refresh after binding to grab service state
		refreshControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Save playlist for start later
		if (playlistExpandable && !Audio594620_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist is saved unless the manager is already saving or expanding
			// it.
			savePlaylist();
		}
		// Cancels the cache reconciliation task if one is running.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		// Cached views are dropped so the next refresh looks them up again; the spinner stops and
		// the time label is left visible.
		titleView = null;
		seekBar = null;
		stopRefreshing();
		showTimeLabel();
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}
	
	// NESTED/INNER CLASSES
	/**
	 * Gets updates from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// PUBLIC METHODS
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync
			// the service and redraw. LOADED also resaves the list and refreshes the controls,
			// while EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and ERROR
			// stops the spinner only for ERROR_EXPANDING.
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Does the service play this playlist (or none)?
				boolean autoPlay = true;
				// && binds tighter than ||. autoPlay stays true only if the service exists and has
				// either no playlist or the same list as this screen's list, checked before that
				// list is replaced.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				// Set default/saved mode from activity
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Audio594620_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Show
					refreshPlaylistView();

					// Update
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Resave
					savePlaylist();

					// Load into service
					if (autoPlay) {
						// autoPlay only replaces the service's playlist and zeroes its resume
						// position; nothing starts playing here.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Update UI
					refreshControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Not loaded - expand it instead
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Does the service play this playlist (or none)?
				boolean autoPlay = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					autoPlay = false;
				}
				// Set default/saved mode from activity
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Audio594620_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update UI
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshing();
			} else if (!"com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev897117.app1034306.Audio594620.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no handling.
				final String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The STATUS extra is a PlaylistStatus name, and an unknown name makes valueOf
					// throw.
					final PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING:
							// Once failed, stop refreshing spinner
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Used to listen for updates from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// PUBLIC METHODS
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Nothing to do
		}
	}
	
	/**
	 * Used to listen for updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// PUBLIC METHODS
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts are ignored unless the service plays this screen's playlist, so playback
			// of another list never changes these controls.
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// No updates - not the current playlist
				return;
			}
			if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// The STATE extra is a PlaybackState name. Preparing resets the time and shows
				// pause. Stopped resets the time and blanks any title other than no_track. Playing
				// refreshes everything, and Paused starts the blink.
				final PlaybackState current = PlaybackState.valueOf(state);
				switch (current) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped
						if (seekBar == null) {
							// The seek bar is looked up again when no reference is cached.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTimeLabel();
						if (statusText != null && !statusText.equals(context.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Started
						refreshControls();
						updatePlayPauseButtons(true);
						showTimeLabel();
						break;
					case Paused:
						// Paused
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
				}
				// Just refresh - we already check for playing THIS
				final RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
				// Only a cached seek bar is updated, and a missing position counts as 0.
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, a non-empty text is blanked unless
				// no_track is already shown.
				if (message == null || message.length() == 0) {
					message = context.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(context.getString(R.string.no_track))) {
					// Override with blank text
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Gets results from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// PUBLIC METHODS
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	
	/**
	 * Cache task.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The activity whose playlist, audio service and cache service the task reads.
		 */
		Audio594620 activity;
		
		// PROTECTED METHODS
		@Override
		protected final Boolean doInBackground(final Object... params) {
			// Reconciles cache entries with the playlist and returns whether any entry changed.
			// Pinned items whose file is missing, or whose cache is disabled, lose the flag.
			// Downloaded items get the flag if the file exists and otherwise fall back to NONE.
			// With a service, queued items are requeued when auto-download is on, and stale
			// PLAYING or STREAMING states become STOPPED. The current track gets STREAMING or
			// PLAYING while playing, or PAUSED while paused.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				final AudioService service = activity.audioService;
				if (activity.audioService != null) {
					final boolean sameList = activity.playlist.isSamePlaylist(service.getPlaylist());
					// When the service is on another list, currentItem is AudioItem.empty(), so no
					// row counts as the current track below.
					final AudioItem currentItem = sameList ? service.getCurrentItem() : AudioItem.empty();
					// The loop stops early when cancelled and returns the changes made so far.
					int i = 0;
					final int n = activity.playlist.size();
					while (i < n && !isCancelled()) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean currentTrack = item.isSameItem(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								// Fix flag or null state
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Pinned but file may be missing
									final boolean allow = cacheEnabled
											&& activity.cacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!allow) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded but file may be missing
									final boolean allow = cacheEnabled
											&& activity.cacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (allow) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									// A downloaded entry always counts as changed, even when only
									// its flag was set.
									changed = true;
								}
								final CacheItem.CacheState itemState = cacheItem.state;
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									// Requeue for download
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else {
									if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
										// Was playing/streaming
										if (!sameList || !currentTrack) {
											// No longer the current track
											activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							if (sameList && currentTrack) {
								// Fix flag and state
								if (service.isPlaying()) {
									activity.cacheService.setItemState(uri,
											service.isStreaming() ? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (service.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// No current track
					int i = 0;
					// Without a service, only the flag and file checks run.
					final int n = activity.playlist.size();
					while (i < n && !isCancelled()) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								// Fix flag or null state
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Pinned but file may be missing
									final boolean allow = cacheEnabled
											&& activity.cacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!allow) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded but file may be missing
									final boolean allow = cacheEnabled
											&& activity.cacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (allow) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						i++;
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cache = activity.cacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
			// Nothing to do
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean ok = (Boolean) result;
			// A cancelled task rebinds nothing; a true result redraws all rows.
			if (!isCancelled()) {
				if (ok && activity.recycler != null) {
					// Rebind
					final RecyclerView.Adapter<?> adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
