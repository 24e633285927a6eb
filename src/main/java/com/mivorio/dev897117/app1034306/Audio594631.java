/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives an AudioService
 * bound through audioConnection for playback, and uses an AudioCacheService for downloads, system
 * sounds, sharing and a track info dialog. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio594631_PlaylistManager. The manager's local broadcasts
 * reach PlaylistManagerReceiver, which swaps the playlist field, syncs it into the service and
 * refreshes the adapter. Playback changes come back as AudioService broadcasts and as reads of the
 * bound service, and these update the seek bar, the time texts, the play/pause buttons and the
 * paused blink. onStart binds and registers the receivers, and onStop unbinds, unregisters and
 * saves an expandable playlist. The playlist, the service reference and the pending permission
 * request are shared by most methods.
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
import android.graphics.Color;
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
 * Handles its own control clicks and the PlaylistAdapter row callbacks; refreshList builds the
 * adapter with this activity as both the context-menu listener and the item-click listener.
 */
public class Audio594631 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean debugEnabled = true;
	/**
	 * Shared by every instance of the activity; shouldShowAds asks it whether ads are allowed for
	 * the key "none".
	 */
	private static MivorioActivity.AdPolicy mivorioHelper = new MivorioActivity.AdPolicy();

	/**
	 * Set only by applyColors when the list selector color is not white, and then used as the
	 * background of the music controls bar.
	 */
	private int controlsColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText" and compared against the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String trackTitle;
	/**
	 * Filled from the binder in audioConnection and cleared in onDestroy; almost every caller
	 * null-checks it because playback UI can run before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the cache actions in onContextItemSelected fall back to sending intents
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A running cache reconcile; onStop cancels it so it does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for the description scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description; saved when the dialog is showing and re-applied
	 * after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, saved and restored across recreation, and
	 * shown by onPrepareDialog, where a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before showDialog(3), read when that dialog is
	 * prepared, saved as a parcelable so the fetch restarts after recreation, and cleared when
	 * results arrive or the fetch is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The fetch started by onPrepareDialog for dialog 3; the progress dialog's cancel handler and
	 * onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info came back empty, so isNewHtml can skip asking again;
	 * volatile so a write from a listener thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * gates saving on stop, reloading on restart and the refresh menu entry.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first of refreshList or the service connection that finds both a playlist and
	 * a service starts track 0, and then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh entry; while it is null,
	 * startRefreshAnimation only records progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Deferred refresh spinner request; onCreateOptionsMenu starts the animation when it finds
	 * this set, and it survives recreation through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be open; it is cleared by its OK and cancel handlers
	 * and saved so recreation can avoid a fresh-cache playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist object; it may be a different instance from the service's, so
	 * identity with the service list is checked through isSamePlaylist rather than by reference.
	 */
	private Playlist playlist;
	private CacheHolder cacheMonitor;
	/**
	 * Views from here to pauseButton are looked up lazily and cached; onStop drops seekBar and
	 * trackTitleView so they are found again after the layout is restarted.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TrackNames.getName as the fallback text when a share message would otherwise be
	 * empty.
	 */
	int trackIndex = -1;
	/**
	 * Together with pendingTrackIndex this carries a system sound request across dialogs, the
	 * settings screen and the permission callback; -1 means none, and codes 1, 2 and 3 stand for
	 * ringtone, notification and alarm.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the one already showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors in onCreate; primaryColor marks active controls
	 * and modes, and secondaryColor marks inactive mode indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, and bindRequested is set when bindService is
	 * called, so onStart and playTrack do not bind twice before the callback arrives; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The switches from here to shareMenuEnabled decide which context menu entries and which share
	 * menu action appear.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted work runs on the thread that built the activity;
	 * showTrackInfo and the metadata error paths post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1; it is
	 * consumed once by whichever of refreshList or the service connection runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with whatever the service already holds as soon as the
	 * bind completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; get() can yield null, which is why
			// the checks below test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar and title are brought up to date first, so they show the service's
			// current track before the playlist is reconciled.
			updatePlaybackUi();
			isSeekDebugEnabled();
			// Restarts the blink if the service is paused on this playlist, because a recreated
			// activity does not receive the earlier Paused broadcast.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list for the same playlist is adopted, so the activity and
				// the service share one object and its current index; a null or empty service list
				// is replaced by ours; a non-empty service list for another playlist is left
				// alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							// The adapter still points at the old object, so it is switched to the
							// adopted list.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit track from the intent wins over the pending start at track 0; both
				// flags are cleared so playback starts only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The mode indicators are redrawn now that a service is present, since getShuffleMode
			// and getRepeatMode can fall back to it.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at "audio_cache.dat" before "Audio594631_cache.dat"
	 * is loaded and merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio594631_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The monitor is dropped on disconnect so nothing keeps working against a service that
			// has gone away.
			cacheMonitor = null;
			isCacheEnabled();
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		// Each tick shows the time if blinkOn is set and hides it otherwise, then flips the flag;
		// stopBlinking forces the text back to visible so it is never left hidden.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing; it stops re-posting once isPlaying
	 * turns false, so updatePlaybackUi or a Playing broadcast has to start it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 is passed to the seek bar as is, and the progress bar
					// clamps it to its minimum, while the text shows "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting through the seek bar keeps the updater on the UI thread, and the
						// updater stops when that view no longer runs posted work.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekDebugEnabled();
			}
		}
	};

	private static boolean isPlaybackUiEnabled()
	{
		return true;
	}

	private static boolean isSeekDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Expands the refresh item's action view if the menu already exists; otherwise it records
	 * progressWhenReady so onCreateOptionsMenu starts the spinner later, as happens when onCreate
	 * finds an expansion already running before the menu is built.
	 */
	private void startRefreshAnimation()
	{
		boolean delayStart = false;
		// Get our refresh item from the menu
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			delayStart = true;
		}
		progressWhenReady = delayStart;
	}

	/**
	 * Collapses the spinner and also clears the deferred request, so a later menu build does not
	 * start it again.
	 */
	private void stopRefreshAnimation()
	{
		// Get our refresh item from the menu
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Call this whenever we need to re-read the relevant state(s)
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls are live only when the service holds this playlist; otherwise
			// everything below is reset to the no-track state.
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it is missing or is the no-track text, or
					// when the view was dropped; playTrack nulls trackTitleView on purpose so that
					// the next call here writes the new track's title.
					if ((trackTitleView == null)
							|| (trackTitle == null)
							|| trackTitle.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 is shown as "0:00" rather than formatted.
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTimeText(TimeFormatter.format(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second updater only when audio is playing, so a paused
					// track keeps a fixed position.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is set again on each call; only changes made by the user seek, so
				// the updater's own setProgress calls never feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// Dragging while another playlist is playing moves only the time text
							// and leaves the service's position alone.
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The list is redrawn so rows stop showing a playing state once this playlist is
				// no longer the service's.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through a static setter first, and the SAVE intent then names
	 * only the JSON file to write.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.action.SAVE", null, this, Audio594631_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594631_playlist.json");
		Audio594631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Stops the blink only when the time view exists and then forces that view visible, so a stop
	 * never leaves the time hidden.
	 */
	private void stopBlinking()
	{
		if ((blinkTask != null) && (currentTimeView != null))
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Puts the seek bar and the current time back to zero; the Stopped broadcast uses it, and the
	 * seek bar is looked up if it is not cached.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Reads both modes through their fallback chains and redraws the two indicators.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds the text for the listening_to string from the item's fields. For example, title
	 * "Song", artist "A", empty album and year "1999" give "Song (A, 1999)", and with no artist
	 * but album "B" it gives "Song (B, 1999)". A remote item adds a space and its uri, an item
	 * without a title uses only its uri, and a null item formats the string with empty text.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";

		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				listeningText = trackTitle;
				if (hasArtist || hasAlbum || hasYear)
				{
					listeningText += " (";
					if (hasArtist)
					{
						listeningText += artist;
						if (hasAlbum)
						{
							listeningText += ", " + album;
						}
						if (hasYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						listeningText += album;
						if (hasYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (hasYear)
					{
						listeningText += year;
					}
					listeningText += ")";
				}
				if (item.isRemote())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					listeningText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Asks the playlist manager to load the saved JSON with the given maximum age; onCreate passes
	 * a day or 0, and the result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, where the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.action.LOAD", null, this, Audio594631_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594631_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Clears the running task and pending item right away, then posts the UI work: it dismisses
	 * progress dialog 3, fills the trackInfo fields from stream info or from file tags, and shows
	 * dialog 2. Stream info counts as missing when it is null or is the shared TrackInfo2.empty()
	 * instance.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags)
	{
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference, so only that shared instance or
					// null counts as no info.
					if ((info == null) || (info == TrackInfo2.empty()))
					{
						/*
						 * No stream information, so show what we have from the item and the file's tags
						 */
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = (tags != null) ? tags.artist : "";
						trackInfoAlbum = (tags != null) ? tags.album : "";
						trackInfoYear = (tags != null) ? tags.year : "";
						trackInfoDescription = item.description;
					}
					else
					{
						// When the stream reports a song, it is placed below the item title after
						// a blank line, for example "Station", a blank line, then "Song".
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Create the shoutcast server status
						int resId;
						// A status of 0 is shown as offline, and any other value as online.
						if (info.status == 0)
						{
							resId = R.string.metadata_status_offline;
						}
						else
						{
							resId = R.string.metadata_status_online;
						}
						String shoutcastDetails = getString(resId) + newline;

						// Current listeners
						shoutcastDetails += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline;

						// Peak listeners
						shoutcastDetails += getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline;

						// Max listeners
						shoutcastDetails += getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline;

						// Bitrate
						shoutcastDetails += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcastDetails;

						// Stream results carry no tag data, so the artist, album and year sections
						// are emptied and onPrepareDialog hides them.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription = item.description;
					}
					// The scroll is reset so a new track's description starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Receives stream info for one item and always passes it to showTrackInfo, which dismisses the
	 * progress dialog whether or not anything was found.
	 */
	private class StreamInfoListener implements StreamInfoTask.ItemListener
	{
		AudioItem item;

		StreamInfoListener(AudioItem itemToCheck)
		{
			this.item = itemToCheck;
		}

		@Override
		public void onLoaded(TrackInfo2 info)
		{
			// An empty result is remembered, so onPrepareDialog for the same stream shows empty
			// info at once instead of fetching again.
			if ((info == null) || (info == TrackInfo2.empty()))
			{
				// Remember the page so it isn't requested again
				lastBadHtml = item.uri;
			}

			// Now show the track info
			showTrackInfo(item, info, null);
		}
	}

	/**
	 * Passes only file tags, so showTrackInfo takes its no-stream-info branch and shows the item's
	 * title and description with the tag values.
	 */
	private class FileInfoListener implements TrackInfoListener
	{
		AudioItem item;

		FileInfoListener(AudioItem itemToCheck)
		{
			this.item = itemToCheck;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			// Now show the track info
			showTrackInfo(item, null, info);
		}
	}

	/**
	 * SEQUENTIAL resets the normal shuffle icon and tints it with the secondary color; SHUFFLE
	 * keeps the current drawable and tints it with the primary color; any other mode gets the
	 * normal icon in the secondary color and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then saves the name under
	 * "PLAYLIST_MODE", which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from ours, or when we
			// have no list; when both fields hold the same object it is already shuffled above and
			// is not shuffled twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the change synchronously, so the saved mode is stored before the
				// toast shows.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
	 * primary color, and ALL_TRACKS shows the repeat icon, whose theme tint is then replaced by
	 * the primary color filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the activity's list, the indicator and "REPEAT_MODE" in the
	 * shared preferences, so getRepeatMode returns the new mode on its next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * False for a null uri or for the stream whose last lookup came back empty; for example, after
	 * "x" failed, isNewHtml("x") is false and isNewHtml("y") is true.
	 */
	private boolean isNewHtml(String htmlFilename)
	{
		return (htmlFilename != null) && !htmlFilename.equals(lastBadHtml);
	}

	/**
	 * Installs a freshly loaded or expanded playlist into the service while keeping the service on
	 * the track it was playing. If the service holds a list that does not match and is not the
	 * same playlist, nothing is changed. If the service has no list, the new one is installed
	 * directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Keep the track the service is currently on
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item at that index is still
					// its current item; otherwise the current item is searched for in the new
					// list, first by item and then by uri, so a track moved from 4 to 2 becomes
					// index 2.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same playing
				// or paused state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id; closing the
	 * dialog with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Audio594631.this);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting OK Button
		alertDialog.setPositiveButton(android.R.string.ok, onClickListener);

		// Setting Cancel Button
		alertDialog.setNegativeButton(android.R.string.cancel, onClickListener);

		alertDialog.setOnCancelListener(onCancelListener);

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * The pause button shows only when audio is playing and the service holds this playlist;
	 * otherwise the play button shows, so another playlist playing leaves this screen showing
	 * play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean shouldBePlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldBePlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldBePlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = android.provider.Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false, and that hides and refuses the ringtone option.
		boolean hasPhoneService = true;

		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			if ((TelephonyManager.PHONE_TYPE_NONE == telMgr.getPhoneType()))
			{
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/**
	 * Records the request first so that the dialog, the permission callback and onActivityResult
	 * can all finish it later. With storage already granted, codes 1, 2 and 3 map straight to
	 * ringtone, notification and alarm, and the pending fields are then cleared.
	 */
	private void requestStorageThenSetSound(final int soundPermissionCode, int position)
	{
		pendingPermissionCode = soundPermissionCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The field is used rather than the parameter because the click
								// runs later; the result comes back to onRequestPermissionsResult
								// under that code and uses pendingTrackIndex.
								ActivityCompat.requestPermissions(Audio594631.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundPermissionCode);
			}
		}
		else
		{
			switch (soundPermissionCode)
			{
				case 1:
				{
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Empty or null messages are ignored; the single toast is created on first use and then
	 * reused.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the result returns
	 * to onActivityResult under request code 50, which continues with the storage step if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(final int soundPermissionCode, int position)
	{
		pendingPermissionCode = soundPermissionCode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Declining or cancelling clears the pending request so a later permission
						// result cannot act on it.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
						startActivityForResult(permissionIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Color.WHITE asks for colors derived from the toolbar theme: the primary color becomes that
	 * theme's primary text color, and if the theme attribute is absent the primary color stays as
	 * it was. The secondary color is the toolbar's secondary text color, computed from the
	 * primary, or equals the primary when there is no toolbar theme.
	 */
	private void applyThemeColors(int colorOverride)
	{
		if (colorOverride == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				colorOverride = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = colorOverride;
			}
		}
		else
		{
			primaryColor = colorOverride;
		}
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The mode indicators start with the secondary color; updateShuffleIndicator and
		// updateRepeatIndicator switch an active mode to the primary color.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * onStart registers it for the two SetRingtoneService actions; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Set the selected playlist item as a system sound of the given type.
	 *
	 * @param position the index of the item in the playlist
	 * @param type the system sound type
	 */
	private void setSystemSound(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Only non-streaming content can be set as a system sound
					if (item.type.isLiveStream())
					{
						// getSoundTypeName throws for types other than the three RingtoneManager
						// constants, which are the only ones passed here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Makes the position current in the activity's list even when no service is bound yet;
	 * playback starts only when the adapter yields an item and the service reference exists.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// Set the playlist index
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		if ((item != null) && (audioService != null))
		{
			// Refresh the service playlist
			audioService.setPlaylist(playlist);
			// Resetting resumePosition and turning off auto resume makes the chosen track start
			// from its beginning.
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			// Start playback
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);

			startService(serviceIntent);
			// Dropping the view reference lets updatePlaybackUi overwrite the title with the new
			// track's text.
			trackTitleView = null;
			// If not yet bound, the bind is requested and the connection callback updates the UI;
			// otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the text in the status bar.
	 *
	 * @param text to display in the status bar.
	 */
	private void setTrackTitle(String text)
	{
		// The text is stored even when the view cannot be found, so it is still saved and compared
		// later.
		trackTitle = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	private static String getAnalyticsEvent()
	{
		// Lower-cases the activity type and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Call this to expand the playlist
	 */
	private void expandPlaylist()
	{
		// Publishes a list built with only the id, modes and owner class, then passes the resource
		// array ids for files, titles, descriptions and types and asks for a save after expanding;
		// the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594631_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio594631/playlist_19";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio594631_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594631_track_files);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594631_track_titles);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594631_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594631_track_types);
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594631_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Builds the adapter on first use, with this activity as context and both listeners, or points
	 * the existing adapter at the current list; it then restores the scroll position and handles
	 * any pending autoplay.
	 */
	private void refreshList()
	{
		if (trackList == null)
		{
			return;
		}

		if (trackList.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594631);
			trackList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on another playlist;
				// if it is playing anything, or paused on this list, nothing starts, and the
				// request is still consumed.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlaying))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/* =================================
	 * The play mode has many sources, in
	 * the following priority order:
	 *
	 *   saved preferences
	 *   playlist
	 *   audioService
	 *   default
	 *
	 * =================================
	 */
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by the mode getters and setters; it is separate from the
		// per-activity file used for the list position.
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, and getSavedRepeatMode supplies OFF as a default, so the
	 * playlist, service and built-in fallbacks are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Returns the repeat mode saved in our preferences.
	 *
	 * @return a valid repeat mode, or null if the preferences are unavailable.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String mode = prefs.getString("REPEAT_MODE", defaultValue);
			// valueOf throws IllegalArgumentException for a stored string that is not a constant
			// name; setRepeatMode stores only name() values, so they read back cleanly.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	/**
	 * Returns the shuffle mode saved in our preferences.
	 *
	 * @return a valid shuffle mode, or null if the preferences are unavailable.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String mode = prefs.getString("PLAYLIST_MODE", defaultValue);
			// Same round trip as the repeat mode: setShuffleMode stores name(), and SEQUENTIAL is
			// the default when nothing is saved.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preferences, where saveListPosition writes; with nothing saved
		// the list scrolls to position 0.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// Restore position
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; when no row is fully visible the result is
			// NO_POSITION, which is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					// The playback state name and current index are saved next to the scroll
					// position whenever a playlist exists.
					if ((playlist != null))
					{
						// Add player state
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the edits!
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int listSelectorColor, int themeColor)
	{
		// White means the default background is kept; any other color is used as the background of
		// the music controls bar.
		if (listSelectorColor != Color.WHITE)
		{
			controlsColor = listSelectorColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id. Group 6
	 * (track info) is added only when the item exists, group 1 (ringtone) only when enabled and
	 * the device has phone service, and groups 2, 3 and 4 follow their switches. An invalid
	 * position gets no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, which an adapter may report for a row no longer bound, is ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getString(R.string.Audio594631_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio594631");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio594631_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Whether ads show is decided by the shared policy object.
		return mivorioHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Once the content is created we add our ads.
	 */
	@Override
	public final void refreshAds()
	{
		// After the base refresh, the banner is loaded again into contentAdLayout.
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 comes from the write-settings screen; if the permission is now
			// granted and a request is pending, the flow moves on to the storage permission, and
			// otherwise the pending request is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					// Permission granted. Continue processing.
					if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
					{
						requestStorageThenSetSound(pendingPermissionCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}
		// Every result, including code 50, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play pushes the activity's playlist into the service, then starts it at the list's
			// current index, or at 0 when there is no list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Ensure the service has our latest playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEvent();
					getString(R.string.Audio594631_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio594631");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// With this playlist in the service, the service moves to the previous or next
				// track; otherwise only the activity's index moves and the list is redrawn without
				// starting playback.
				if (isCurrentPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					// Inform the view its data has changed
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Inform the view its data has changed
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; the repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// onCreateItemContextMenu adds every entry with the playlist position as its item id and the
		// action as its group id, so the id is read back here as a position.
		int position = menuItem.getItemId();
		// An item id of -1 cannot be a playlist position, so it is passed to the base class.
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
			// Track info stores the item and shows progress dialog 3; preparing that dialog starts
			// the fetch, and showTrackInfo later replaces it with dialog 2.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
			{
				// Sound requests check the write-settings permission first, and only then storage,
				// so on Android M and later both permissions are in place before setSystemSound
				// runs.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSetSound(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4:
			{
				if (shareContextEnabled)
				{
					// The share text is built from the chosen row rather than from what is
					// playing; TrackNames supplies a fallback if it comes out empty.
					String listeningText = "";

					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0)
							{
								listeningText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Downloads a non-live, downloadable track and plays it once cached. A pending play
			// intent carries the index, playlist id, manager prefix, optional title and a nested
			// pending intent that reloads the saved playlist.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int serviceId = IdGenerator.next();
						Playlist newList = playlist;
						String streamTitle = audioItem.title;

						// Playback to perform once the file is cached
						Intent serviceIntentToPerform = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
						serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
						serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
						if (newList != null)
						{
							serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", newList.id);
						}
						serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594631_PlaylistManager.getPrefix());
						if ((streamTitle != null) && !streamTitle.isEmpty())
						{
							serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", streamTitle);
						}

						Intent loadIntentToPerform = Audio594631_PlaylistManager.createLoadIntent(this, "Audio594631_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator, so two
						// downloads do not end up sharing one PendingIntent with merged extras.
						serviceIntentToPerform.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntentToPerform, 0));

						PendingIntent servicePendingIntentToPerform = PendingIntent.getService(this, serviceId, serviceIntentToPerform, 0);
						if (servicePendingIntentToPerform != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes as a DOWNLOAD intent with AUTOPLAY set and the play intent
							// attached.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, servicePendingIntentToPerform);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", servicePendingIntentToPerform);
								startService(serviceIntent);
							}

							getAnalyticsEvent();
							getString(R.string.Audio594631_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio594631");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Only downloadable, non-live items are queued; without a bound cache
						// service the DOWNLOAD intent is sent with AUTOPLAY false.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Mark the file for download
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs a bound cache service; without one this entry does nothing.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);

				getAnalyticsEvent();
				getString(R.string.Audio594631_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio594631");
				break;
			}

			case 16:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause and stop are sent only when the chosen row is the current track of
						// this playlist inside the service, so they never act on another playlist.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			case 18:
			{
				if (audioService != null)
				{
					boolean updated = false;
					if (playlist != null)
					{
						// Restarting the current track seeks to 0 and clears its saved progress;
						// for any other track only the cached progress is cleared, which needs the
						// cache service, and the list is redrawn only if one of these ran.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							// This track is being played
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							updated = true;
						}
						if (updated)
						{
							// Only update the UI if we actually did something
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes the cached copy directly when the cache service is bound, and
						// otherwise sends it a DELETE intent with the uri.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio594631_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout must be inflated before the buttons below are looked up, since they
		// live inside it; NO_ID keeps the id from the inflated layout itself.
		if (stub != null)
		{
			// Inflate the appropriate layout
			stub.setLayoutResource(R.layout.music_controls);
			// Set the id of the inflated layout
			stub.setInflatedId(View.NO_ID);
			// Inflate the content of the music controls
			View inflated = stub.inflate();

			// Hide the music controls if not used
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set button clicks
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		/*
		 * The saved instance state
		 */
		if (savedInstanceState != null)
		{
			// Restoring the dialog, or a fetch that was still pending, marks restoringTrackInfo,
			// which makes the playlist load below use a maximum age of 0 instead of a day.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
			{
				setTrackTitle(trackTitle);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// See if we have a loading playlist
		if (Audio594631_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio594631_track_types,
						R.array.Audio594631_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio594631_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio594631_track_types,
					R.array.Audio594631_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Get up to 24 hours of cached results
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create a new playlist from constant values
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio594631/playlist_19";
				Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
						R.array.Audio594631_track_files,
						R.array.Audio594631_track_titles,
						R.array.Audio594631_track_descriptions,
						R.array.Audio594631_track_types);

				filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = getClass().getName();

				playlist = filledExpander.build();

				refreshList();
			}
		}

		// The volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// White asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog
			// and for saving the scroll position, and both OK and cancel clear showingTrackInfo.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch, clears the pending item and removes the dialog from
				// the managed set so it is not shown again after recreation.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							// Remove it from the managed dialogs
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share option
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If enabled, show the refresh option
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any info fetch and drops the service reference so no later callback uses them.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result = false;

		int itemId = menuItem.getItemId();
		// Going to the current track only shows the no_current_track toast.
		if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		else if (itemId == R.id.refresh)
		{
			// Save the list position
			saveListPosition();
			expandPlaylist();
			result = true;

			getAnalyticsEvent();
			getString(R.string.Audio594631_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio594631");
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			// The repeat entries count as handled only when a playlist exists; otherwise they fall
			// through to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			// The shuffle entries leave result false, so the base class also sees them after the
			// mode is set.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
		}
		else if (itemId == R.id.share)
		{
			String title = "";
			// Prefers the service's now-playing text, skipping the no-track string, and adds the
			// uri of a remote item; otherwise it uses the activity's current item; an empty result
			// falls back to TrackNames.
			if ((audioService != null) && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item = audioService.getCurrentItem();
				if ((item != null) && item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				title = buildListeningText(playlist.getCurrentItem());
			}
			if (title.length() == 0)
			{
				// Still empty
				title = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			result = true;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and the playlist state whenever the activity leaves the
		// foreground.
		saveListPosition();

		// Cleared here, so it is true only between a retain request and the next pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each showing refills every section; a null or empty value hides that section's
			// heading, line and text together.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						// A missing title shows the track_has_no_title text instead of an empty
						// heading.
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog lays out its
							// content; scrolling before layout would have no effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				// A live stream whose last lookup failed shows empty info at once; otherwise
				// StreamInfoTask fetches the stream's details.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						// Save the item so we can retry after screen rotation
						pendingInfoItem = item;

						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						/*
						 * We already tried this with no success
						 */
						showTrackInfo(item, TrackInfo2.empty(), null);
					}
				}
				else
				{
					pendingInfoItem = item;
					TrackInfoListener listener = new FileInfoListener(item);
					// Asset tracks are opened from the app's assets under the playlist folder; for
					// example, folder "music" and uri "a.mp3" give "music/a.mp3", an empty folder
					// uses the uri alone, and with no playlist the prefix is "Audio594631".
					if (item.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;

						try
						{
							String assetFilename = null;
							String assetPrefix = playlist != null ? playlist.folder : "Audio594631";
							if ((assetPrefix != null) && !"".equals(assetPrefix))
							{
								assetFilename = assetPrefix + "/" + item.uri;
							}
							else
							{
								assetFilename = item.uri;
							}
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								/*
								 * We need to do this in the UI thread
								 */
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Remove it from the managed dialogs
										removeDialog(3);

										Toast.makeText(Audio594631.this, getString(R.string.unable_to_load_metadata, item.title), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else
					{
						// Non-asset files have their metadata read by MetadataLoader from the uri.
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and a generic toast is shown.
				if (handler != null)
				{
					/*
					 * We need to do this in the UI thread
					 */
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Remove it from the managed dialogs
							removeDialog(3);

							Toast.makeText(Audio594631.this, R.string.unable_to_load_metadata_unknown, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Checks the shuffle and repeat submenu entries that match the current modes each
				// time the menu opens.
				int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItemToCheck = shuffleMenu.findItem(shuffleId);
				if (shuffleMenuItemToCheck != null)
				{
					// Set the item as checked
					shuffleMenuItemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Get the repeat menu item id to select
				int repeatId;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatMenuItemToCheck = repeatMenu.findItem(repeatId);
				if (repeatMenuItemToCheck != null)
				{
					// Set the item as checked
					repeatMenuItemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 are the sound types used by requestStorageThenSetSound; an
			// empty grant array means the request was cancelled.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every code, including ones handled by the base class.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists, an EXPANDED status starts a fresh expansion and a SAVED status
		// reloads the saved list with a day's maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio594631_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the system asks to keep state across a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch item is saved so onCreate can restart the fetch after recreation.
		if (pendingInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate defaults it to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", trackTitle);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested also covers a bind already started by playTrack, so the activity never
		// binds twice before the callback arrives.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Dynamically add the audio broadcastReceiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Dynamically add the setRingtone broadcastReceiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Dynamically add the playlist broadcastReceiver
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Puts the controls in their no-service state until the connection callback refreshes
		// them.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Audio594631_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Remove the audio service broadcast Receiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove the setRingtone service broadcast Receiver
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove the playlist broadcast Receiver
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so later lookups find the current layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call through to the superclass
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED replace the
	 * activity's list and push it into the service; NOT_LOADED starts an expansion; an ERROR whose
	 * status is ERROR_EXPANDING stops the spinner; SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before the swap: the loaded list goes straight
				// to the service only if the service exists and holds no other non-empty list.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}
				// The modes are read before the swap so the saved user choices override whatever
				// the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594631_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved again after merging, so the saved file reflects the
					// current modes.
					savePlaylist();
					if (updateService)
					{
						// updateService can only stay true when audioService is non-null, so this
						// call is reached only with a live service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isSeekDebugEnabled();
					if ((audioService != null) && isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			if ("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio594631_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isCacheEnabled();
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status))
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isCurrentPlaylistPlaying())
			{
				if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
					intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateStr))
					{
						// Preparing shows the service's title, shows the pause button right away
						// and resets the time to zero.
						case Preparing:
						{
							// Set the default text
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Playing:
						{
							isPlaybackUiEnabled();
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						// Paused shows the play button and starts the blink, which a later Playing
						// or Stopped state stops.
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopped clears the title unless it already shows the no-track text.
							if ((trackTitle != null)
									&& !trackTitle.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// After every state change the list is redrawn so rows reflect the new state.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						isSeekDebugEnabled();
					}
				}
				else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingEnabled();
					String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; when the service is stopped, new text is replaced
					// by an empty title unless no_track is already showing.
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (trackTitle != null)
								&& !trackTitle.equals(getString(R.string.no_track)))
						{
							// A stopped player clears the title
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action))
				{
					// A playback error message is shown in the title line.
					final String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with current playback on a
	 * background thread, reading everything through activity, which has to be assigned before
	 * execute. The result is true if any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
	{
		Audio594631 activity;

		@Override
		protected Boolean doInBackground(Object... arguments)
		{
			boolean cacheNeedsRefresh = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean downloadFiles = CachePreferences.isCacheEnabled();
				boolean downloadOnDemand = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					/*
					 * Get the current item, if any
					 */
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();

					for (int i = 0; i < size; i++)
					{
						// Cancellation is checked once per item, so onStop cancelling the task
						// stops the loop at the next item.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							boolean itemIsCurrent = item.isSameItem(currentItem);

							CacheItem cacheItem;
							boolean isCached = activity.audioCacheService.isInCache(url);
							if (isCached)
							{
								// The file is cached, so get the state
								cacheItem = activity.audioCacheService.getItem(url);

								// A pinned entry stays so only while caching is
								// enabled and its file exists.
								if (cacheItem.pinned)
								{
									boolean isReady = false;

									/*
									 * Do we have a local file and preference to use it
									 */
									if (downloadFiles
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
									{
										isReady = true;
									}
									if (!isReady)
									{
										activity.audioCacheService.setItemFlag(url, false);
										cacheNeedsRefresh = true;
									}
								}
								else
								{
									// A downloaded entry that is not yet pinned becomes
									// pinned if its file exists, and is reset to NONE
									// otherwise.
									if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED))
									{
										boolean isReady = false;

										/*
										 * Do we have a local file and preference to use it
										 */
										if (downloadFiles
												&& (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
										{
											isReady = true;
										}
										if (isReady)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										cacheNeedsRefresh = true;
									}
								}

								/*
								 * Fix cache state for download requests
								 */
								if (downloadOnDemand
										&& (cacheItem.state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheItem.state == CacheItem.CacheState.PLAYING)
										|| (cacheItem.state == CacheItem.CacheState.STREAMING))
								{
									if (!(isCurrentPlaylist && itemIsCurrent))
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										cacheNeedsRefresh = true;
									}
								}
							}

							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, or PAUSED.
							if (isCurrentPlaylist && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										cacheNeedsRefresh = true;
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										cacheNeedsRefresh = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									cacheNeedsRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					/*
					 * The audio service is not available, so only check
					 * that the cached files still exist
					 */
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							CacheItem cacheItem;
							boolean isCached = activity.audioCacheService.isInCache(url);
							if (isCached)
							{
								// The file is cached, so get the state
								cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.pinned)
								{
									boolean isReady = false;

									/*
									 * Do we have a local file and preference to use it
									 */
									if (downloadFiles
											&& (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
									{
										isReady = true;
									}
									if (!isReady)
									{
										activity.audioCacheService.setItemFlag(url, false);
										cacheNeedsRefresh = true;
									}
								}
								else
								{
									if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED))
									{
										boolean isReady = false;

										/*
										 * Do we have a local file and preference to use it
										 */
										if (downloadFiles
												&& (activity.audioCacheService != null)
												&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
												&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
										{
											isReady = true;
										}
										if (isReady)
										{
											activity.audioCacheService.setItemFlag(url, true);
										}
										else
										{
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										cacheNeedsRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return cacheNeedsRefresh;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Since cancelled tasks call this, check before doing anything
			if (!isCancelled() && result && (activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
